/*
 * Rewrites image URLs in message blocks to density-specific variants and downloads them into the
 * shared bitmap cache. The caller first runs scaleImageUrls, which edits the blocks in place and
 * returns the new URLs. Those URLs are then passed to ImageDownloadTask, which fetches them off
 * the main thread and stores the decoded bitmaps under the same URL strings. On success it reports
 * the message as received through the reporter's callback and completion. The reporter must be an
 * Interceptor.ImageLoadTarget for that report to be made.
 */
package app.message;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.message.data.Block;
import app.message.data.ButtonBlock;
import app.message.data.ImageBlock;
import app.message.data.Notification2;
import app.message.dispatch.Dispatcher;
import app.message.dispatch.Interceptor;
import app.message.dispatch.Session;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ImageScaler
{
    public interface ImageTarget {}

    public Notification2    message  = null;
    public ImageTarget      reporter = null;
    public float            density;

    public
    ImageScaler(Notification2 message, float density, ImageTarget reporter)
    {
        this.message  = message;
        this.reporter = reporter;
        this.density  = density;
    }

    public final String
    scaleUrl(String url)
    {
        int ratio = (int)Math.ceil(this.density);

        // Densities of 1 or less round to a ratio of at most 1, and the URL is returned unchanged.
        if(ratio <= 1) return(url);

        String[] components = url.split("/");
        String   last       = components[components.length - 1];
        int      dot        = last.lastIndexOf('.');

        String fname = (dot < 0)
            ? String.format("%s@%dx", last, ratio)
            : String.format("%s@%dx%s", last.substring(0, dot), ratio, last.substring(dot));

        return(
            String.format(
                "%s/%s",
                TextUtils.join("/", Arrays.copyOf(components, components.length - 1)),
                fname
            )
        );
    }

    /**
     * Only image and button blocks are rewritten; all other block types are skipped. The returned
     * list holds the new URLs in block order, matching the keys the download task will use in the
     * cache.
     */
    public final List<String>
    scaleImageUrls(List<Block> blocks)
    {
        List<String> scaled = new ArrayList<>();

        for(Block block: blocks)
        {
            switch(block.type)
            {
                case image:
                    ImageBlock image = (ImageBlock)block;

                    String ihref = this.scaleUrl(image.media.url);
                    scaled.add(ihref);
                    // The block is changed in place, so later lookups by its URL use the scaled
                    // key.
                    image.media.url = ihref;

                    break;

                case button:
                    ButtonBlock button = (ButtonBlock)block;

                    String bhref = this.scaleUrl(button.media.url);
                    scaled.add(bhref);
                    button.media.url = bhref;

                    break;
            }
        }

        return(scaled);
    }

    /**
     * Fetches each URL in order and caches its decoded bitmap. The loop stops at the first
     * exception and the task returns false. Responses outside the 2xx range are skipped without
     * failing the task.
     */
    static public class ImageDownloadTask
        extends AsyncTask<String, Void, Boolean>
    {
        public ImageTarget reporter = null;

        public
        ImageDownloadTask(ImageTarget reporter)
        {
            this.reporter = reporter;
        }

        @Override
        public Boolean
        doInBackground(String... urls)
        {
            try
            {
                for(String url: urls)
                {
                    URL                 u =new URL(url);
                    HttpURLConnection conn= (HttpURLConnection)u.openConnection();

                    try
                    {
                        conn.setRequestMethod("GET");
                        // Each connect and read waits at most ten seconds, so a stalled server
                        // raises an exception that ends the whole batch.
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.connect();

                        int status = conn.getResponseCode();

                        if(status >= 200 && status < 300)
                        {
                            InputStream in = conn.getInputStream();

                            try
                            {
                                // LruCache rejects a null value, so a stream that does not decode
                                // as a bitmap makes put throw and fails the run.
                                MessageManager.cache.bitmaps.put(
                                    url,
                                    BitmapFactory.decodeStream(in)
                                );
                            }
                            finally
                            {
                                in.close();
                            }
                        }
                    }
                    finally
                    {
                        // Runs whether or not the response was read, so each URL's connection is
                        // released before moving on.
                        conn.disconnect();
                    }
                }
            }
            catch(Exception ex)
            {
                Objects.requireNonNull((Interceptor.ImageLoadTarget)this.reporter);

                return(false);
            }
            
            return(true);
        }

        /**
         * Runs on the main thread after the download; a false result reports nothing.
         */
        @Override
        public void
        onPostExecute(Boolean result)
        {
            if(result)
            {
                Interceptor.ImageLoadTarget target = (Interceptor.ImageLoadTarget)this.reporter;
                Dispatcher.Callback callback = target.callback;
                Session.Completion completion = target.interceptor.completion;

                ((MessageReporter)callback).reportReceived(completion);
            }
        }
    }
}
