package jp.co.velralio.tamago.clicker.controller.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import jp.co.velralio.tamago.clicker.controller.link.LinkOpener;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A utility to download media files from the network through the {@link DownloadManager}.
 */
public class MediaDownloader implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, LinkOpener.LinkOpenListener {

    private static final String TAG = MediaDownloader.class.getSimpleName();

    private Activity activity = null;

    private DownloadManager downloadManager;

    private ProgressDialog progressDialog;

    private String progressMessage;

    /** A list of downloadable media extensions. */
    public static final List<String> MEDIA_EXTENSIONS = Arrays.asList("jpg", "jpeg", "jpe", "gif", "png", "bmp", "tiff", "tif", "ico", "heic", "heif",
        "aac", "mp3", "aa", "aax", "m4a", "aiff", "aif", "aifc", "wav", "m4v", "mp4", "mov");

    /** A list of HEIC extensions. */
    public static final List<String> HEIC_EXTENSIONS = Arrays.asList("heic", "heif");

    /**
     * The polling thread writes these values. The completion receiver and the posted UI runnables
     * read them.
     */
    private int bytesSoFar = 0;
    private int totalBytes = 0;
    /**
     * 0 means nothing has been enqueued. cleanup removes a download only when this is non-zero.
     */
    private long downloadId = 0;

    private Runnable pollTask = null;
    private BroadcastReceiver completionReceiver = null;
    private Future<?> pollFuture = null;
    private Handler handler = null;
    private LinkOpener linkResolver;

    /**
     * When set, its placeholders and user tags are filled into the URL before downloading. If the
     * resolved URL is empty, an error is shown.
     */
    public Link link = null;

    /**
     * Set when the download is cancelled; read by the polling thread and written under this
     * object's monitor.
     */
    private volatile boolean cancelled = false;

    /**
     * Constructs a new {@link MediaDownloader} object.
     *
     * @param activity the referred {@link Activity} object
     */
    public MediaDownloader(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Disconnect from the download {@link BroadcastReceiver} and {@link DownloadManager}.
     * 
     * @param downloadManagerComplete {@code true} if the {@link DownloadManager} reported the download as done.
     */
    private void cleanup(final boolean downloadManagerComplete) {
        // Discard the link resolver
        if (linkResolver != null) {
            resetResolver();
        }

        // Clear out the DownloadManager.
        if (!downloadManagerComplete && downloadManager != null && downloadId != 0) {
            downloadManager.remove(downloadId);
            downloadId = 0;
            downloadManager = null;
        }

        // Kill polling thread
        if (pollTask != null) {
            // Interrupting the poll thread does not stop the loop by itself, because the loop
            // checks cancelled.
            pollFuture.cancel(true);
            pollTask = null;
        }

        // Kill receiver
        if (completionReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The field is cleared on every path, so cleanup can run more than once.
            try {
                if (activity != null) {
                    activity.unregisterReceiver(completionReceiver);
                }
                completionReceiver = null;
            } catch (IllegalArgumentException e) {
                completionReceiver = null;
            } catch (Exception e) {
                completionReceiver = null;
            }
        }
    }

    /**
     * Show an error message which is associated with the download.
     */
    private void showDownloadError() {
        // Remove the downloading dialog
        dismissDialog();

        // Without an activity, no alert is shown and cleanup is not run here.
        if (activity != null) {
            // Show error message
            DialogUtil.showAlertDialog(activity, this, this,
                    activity.getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_error_download",
                            ResourceType.STRING)));

            // Specify that the download has completed unsuccessfully
            cleanup(false);
        }
    }

    /**
     * Dismiss the downloading {@code ProgressDialog}.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // The field is nulled only after a dismiss. startDownload builds a new dialog only
            // while it is null.
            progressDialog = null;
        }
    }

    /**
     * Update progress message of the downloading {@code ProgressDialog}.
     * 
     * @param progress the message to be set on the downloading {@code ProgressDialog}
     */
    private void updateMessage(final String progress) {
        if ((progressDialog != null) && (activity != null)) {
            // progressMessage is a pattern with one %s that receives the formatted progress.
            String completeProgress = String.format(progressMessage, progress);

            progressDialog.setMessage(completeProgress);
        }
    }

    /** Discard the link resolver. */
    private void resetResolver() {
        if (linkResolver != null) {
            linkResolver = null;
        }
        // activity must be a ClickerBaseActivity, or the cast below throws ClassCastException.
        if (activity != null) {
            // Reenable keypress events if we were doing the resolve
            ((ClickerBaseActivity) activity).keyEventsBlocked = false;
        }
    }

    /** Cancel the running download. */
    private void cancelDownload() {
        // This lock is shared with the enqueue block of the poll thread. A cancel either comes
        // before the enqueue, which is then skipped, or after it, when downloadId is set and
        // cleanup can remove the download.
        synchronized (this) {
            cancelled = true;
            // The dialog has already been closed by the cancel, so let the next download build a new one.
            progressDialog = null;
            if (linkResolver != null) {
                // Stop the running link resolver
                linkResolver.stop();
            } else {
                // No resolver to terminate, do the cleanup directly
                cleanup(false);
            }
        }
    }

    /**
     * Notification that the link has been resolved; starts downloading the resolved URL.
     * 
     * @param extUrl the resolved URL to start downloading
     */
    @Override
    public final void onLinkResolved(final String extUrl) {
        resetResolver();

        // A non-null pollTask means a download is already being polled, so a second resolved URL
        // is ignored.
        if (pollTask == null && extUrl != null) {
            startDownload(extUrl);
        }
    }

    /**
     * Notification that the link resolve operation was cancelled.
     */
    @Override
    public final void onLinkCancelled() {
        if (activity != null) {
            cleanup(false);
        }
    }

    /**
     * Notification that the resolve operation failed.
     * 
     * @param originalUrl the original URL of the resource to resolve
     */
    @Override
    public final void onLinkFailed(final String originalUrl) {
        showDownloadError();
    }

    public final void startDownload(final String currentUrl) {
        if ((UrlUtils.canOpenWithApp(activity, currentUrl)) && (NetworkUtil.isNetworkAvailable(activity))) {
            synchronized (this) {
                // Cleared so that an earlier cancel cannot stop this new download.
                cancelled = false;
            }
            if (this.progressDialog == null && activity != null) {
                if (AppEnvironment.isAndroid9OrLater()) {
                    progressDialog = new ProgressDialog(activity,
                            ResourceHelper.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
                    progressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    progressDialog = new ProgressDialog(activity);
                }
                progressMessage = activity.getString(ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_downloading_media",
                        ResourceType.STRING));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(ResourceHelper.getResourceId(activity,
                        "zclicker_ids_lbl_cancel", ResourceType.STRING)), this);
                progressDialog.setOnCancelListener(this);
                progressDialog.show();
                // formatProgress(0, 0) gives "0%".
                updateMessage(DownloadUtils.formatProgress(0, 0));
            }
            // Short links are resolved first. onLinkResolved then calls startDownload with the
            // final URL, and the existing dialog is reused.
            if (LinkOpener.isShortLink(currentUrl)) {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    showDownloadError();
                    return;
                }
                if (linkResolver == null && activity != null) {
                    linkResolver = new LinkOpener(activity, this, true, Link.LinkType.OTHER);
                    linkResolver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentUrl);
                    ((ClickerBaseActivity) activity).keyEventsBlocked = true;
                }
                return;
            }
            String targetUrl = currentUrl;
            if (link != null) {
                targetUrl = LinkTextResolver.resolveLinkPlaceholders(activity, link, targetUrl);
                targetUrl = LinkTextResolver.replaceUserTags(activity, targetUrl);
                if (targetUrl == null || targetUrl.isEmpty()) {
                    showDownloadError();
                    return;
                }
            }
            completionReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        // The filter receives completions of every download, not only this one.
                        // The UI is closed only when the polled byte counts show this download
                        // complete and non-empty.
                        if (bytesSoFar == totalBytes && bytesSoFar > 0) {
                            // We are done, so kill the UI
                            dismissDialog();
                            cleanup(true);
                        }
                    }
                }
            };
            if (activity != null) {
                activity.registerReceiver(completionReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            }
            // The Handler binds to the calling thread's Looper, so startDownload must run on the
            // UI thread for the posted updates to reach the UI.
            handler = new Handler();
            final String downloadUrl = targetUrl;
            pollTask = new Runnable() {
                @Override
                public final void run() {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

                    // Attempt to determine the file name and MIME type.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
                    try {
                        String encodedUrl = URLEncoder.encode(Uri.parse(downloadUrl).getPath(), "UTF-8");
                        extension = MimeTypeMap.getFileExtensionFromUrl(encodedUrl);
                    } catch (UnsupportedEncodingException e) {
                        e.getLocalizedMessage();
                        // Keep the extension taken from the unencoded URL.
                    }

                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            extension.toLowerCase(Locale.getDefault()));

                    HttpURLConnection urlConnection = null;
                    String contentDisposition = null;
                    String currentMimeType = mimeType;
                    try {
                        urlConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                        // The one-second timeouts keep the header lookup short. If it fails,
                        // contentDisposition stays null and the file name is guessed from the URL
                        // alone.
                        urlConnection.setConnectTimeout(1000);
                        urlConnection.setReadTimeout(1000);
                        contentDisposition = urlConnection.getHeaderField("Content-Disposition");

                        // If we couldn't find a MIME type, try it again with the content.
                        if (currentMimeType == null) {
                            currentMimeType = urlConnection.getContentType();
                        }

                    } catch (IOException e) {
                        e.getLocalizedMessage();
                        // Don't worry about it, we can still guess the output name
                        // from the URL.
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                    String filename = null;
                    // The name is taken from Content-Disposition first, then from the URL, with
                    // the MIME type used to choose an extension.
                    filename = URLUtil.guessFileName(downloadUrl, contentDisposition, currentMimeType);

                    // If at this point, filename is null or still empty, we have no idea what it
                    // could be.
                    if (filename == null || filename.isEmpty()) {
                        filename = new String("Untitled");
                    }

                    // We can guarantee that the value of filename is not null/empty at this point
                    request.setDescription(filename);
                    request.setTitle(filename);

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // The file is saved to the public Downloads directory under the guessed name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                    request.setMimeType(currentMimeType);

                    synchronized (MediaDownloader.this) {
                        // Only call download if cancelDownload hasn't happened yet.
                        if (cancelled) {
                            return;
                        }
                        downloadId = downloadManager.enqueue(request);
                    }

                    while (!cancelled) {
                        // A detached activity cancels the download, which also removes the
                        // enqueued download.
                        if (activity == null) {
                            cancelDownload();
                            return;
                        }
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = downloadManager.query(query);
                        if (c.moveToFirst()) {
                            // DownloadManager reports a total size of -1 until the size is known.
                            bytesSoFar = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            totalBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_FAILED) {
                                // The download has failed.
                                c.close();
                                // Not touching UI on "non-UI" thread
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showDownloadError();
                                    }
                                });
                                return;
                            } else if (status == DownloadManager.STATUS_PAUSED
                                    || status == DownloadManager.STATUS_PENDING) {
                                // A paused or pending download with no network is treated as a
                                // failure.
                                if (!NetworkUtil.isNetworkAvailable(activity)) {
                                    // The download cannot go on without a network.
                                    c.close();
                                    // Not touching UI on "non-UI" thread
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showDownloadError();
                                        }
                                    });
                                    return;
                                }
                            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                // We're done, so finish the download.
                                c.close();
                                // Not touching UI on "non-UI" thread
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        dismissDialog();
                                        // Passing true keeps the completed file in DownloadManager.
                                        cleanup(true);
                                    }
                                });
                                return;
                            }
                        }
                        c.close();
                        // Skips the update while nothing has arrived and the total is still
                        // unknown, so "0%" stays on screen.
                        if (bytesSoFar != 0 || totalBytes != -1) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    updateMessage(DownloadUtils
                                            .formatProgress(bytesSoFar, totalBytes));
                                }
                            });
                        }

                    }
                }
            };
            // Each download gets its own single-thread executor. pollFuture is kept so that
            // cleanup can cancel it.
            ExecutorService pollExecutor = Executors.newSingleThreadExecutor();
            pollFuture = pollExecutor.submit(pollTask);
            pollExecutor.shutdown();
        } else {
            showDownloadError();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The error alert also uses this object as its listener. Only the progress dialog's cancel
        // stops the download.
        if (dialog.equals(progressDialog)) {
            // Cancel download process in background
            cancelDownload();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog.equals(progressDialog)) {
            // Cancel download process in background
            cancelDownload();
        }
    }
}
