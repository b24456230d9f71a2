package jp.co.velralio.tamago.clicker.controller.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import common.util.text.builder.MimeTypeBuilder;
import jp.co.velralio.tamago.clicker.controller.link.LinkOpener;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;

/**
 * The LinkDownloader has an async task to download an image to a file<br>
 * It uses LinkOpener to resolve short link urls<br>
 * It shows a progress dialog while downloading.<br>
 * 
 * If user touched cancel button in progress, the current task will stop.<br>
 * After successful download of image, 
 * LinkDownloader notifies the result to the listener.<br>
 * 
 */
public class LinkDownloader implements LinkOpener.LinkOpenListener,
	DialogInterface.OnClickListener,
	DialogInterface.OnCancelListener {

	// Tag
    private static final String TAG = LinkDownloader.class.getSimpleName();

    /**
     * The link download listener.
     */
    public interface DownloadCallback {
		/**
		 * When link downloaded
		 * @param downloadFile donwload file
		 * @param link link url
		 */
		void onDownloaded(File downloadFile, String link);
		/**
		 * When the download is cancelled.
		 */
		void onDismissed();
		/**
		 * When some error occured.
		 * @param error  error message
		 */
		void onArError(String error);
	}
    
    // Supporting extensions of image.
    // jpg, jpeg, jpe, gif, png, bmp
    public static final List<String> SUPPORTED_EXTENSIONS =
        Arrays.asList(new String[] { "jpg", "jpeg", "jpe", "gif", "png", "bmp" });

    // callback object
    private DownloadCallback callback;

    // current Activity
    private Activity activity;
	// already recieved link
    private Link link;
    // file name
    private String fileName;
    // progress dialog
    private ProgressDialog progressDialog;
    /// Checks whether currently downloading
    private boolean downloading;
    /// Destination directory
    private String directory;
    /// DownloadTask to obtain link image
    private DownloadTask downloadTask;
    /// File to download link image
    private File downloadFile;
    /// LinkOpener to request short link url
    private LinkOpener linkTask;
    /// Last resolved link url
    public static String lastLinkUrl;

    /**
     * Construct
     * @param activity previous activity calls
     * @param callback callback objecct
     */
    public LinkDownloader(Activity activity, DownloadCallback callback) {
        // Only stores references. The progress dialog is created later, by attach() or
        // startDownload().
        this.activity = activity;
        this.callback = callback;
    }
 
    /**
     * Dismiss previous progress dialog and clear previous task,
     * and show message of error
     * @param errorMessage resource name of the error message
     */
    private void showError(String errorMessage) {
        // Dismiss first, so the dialog goes away even when there is no activity or callback to
        // report to.
        dismissProgress();

        // Checks whether we have a valid state.
        if (activity == null || callback == null) {
            return;
        }

        // Error string code is returned from DownloadTask.
        if (StringUtil.isNotEmpty(errorMessage)) {
            // errorMessage is a string resource name, not display text. It is looked up by name
            // and the localized text goes to the callback. An empty name dismisses the dialog but
            // reports nothing.
            String msg = activity.getString(ResourceHelper.getResourceId(activity,
                    errorMessage, ResourceType.STRING));
            callback.onArError(msg);
            clearTasks();
        }
    }

    /**
     * Dismiss dialog if currently displayed
     */
    private void dismissProgress() {
        // The reference is kept when the dialog is not showing. In that case attach() reshows the
        // same dialog instead of creating a new one.
        if (progressDialog != null && progressDialog.isShowing() && (activity != null)) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Show Progress dialog
     */
    private void showProgress() {
    	// Requires progressDialog to be non-null. Both callers create it just before calling this.
    	if (activity != null ) {
            // Back key cancels the dialog and reaches onCancel() and then cancelAll(). Touching
            // outside the dialog does not cancel it.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            
            progressDialog.setMessage(activity.getString(ResourceHelper.getResourceId(activity,
                    "zclicker_ids_lbl_ar_retrieving_image", ResourceType.STRING)));
            // The negative button routes to onClick(), which also runs cancelAll().
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    activity.getString(ResourceHelper.getResourceId(activity,
                            "zclicker_ids_lbl_cancel", ResourceType.STRING)), this);
            progressDialog.setOnCancelListener(this);

            progressDialog.show();
    	}
    }

    /**
     * Stop all tasks, delete the temporary file and notify the listener.
     */
    private void cancelAll() {

        // Clearing this flag makes the copy loop in downloadUrl() stop at its next chunk.
        downloading = false;
        
        // The dialog closes itself on cancel or button press. Dropping the reference lets attach()
        // build a fresh one next time.
        progressDialog = null;
        
        if (linkTask != null) {
        	// true interrupts the worker thread. A cancelled AsyncTask never calls
        	// onPostExecute(), so onDismissed() below is the only notification.
        	linkTask.cancel(true);
        }
        
        if (downloadTask != null) {
        	downloadTask.cancel(true);
        }

        clearTasks();

        // destroy the temporary file, if it exists.
        if (downloadFile != null && downloadFile.exists()) {
            // Removes the partial file. downloadFile is null if the task had not yet reached
            // doInBackground().
            downloadFile.delete();
        }

        if (callback != null) {
            callback.onDismissed();
        }
    }

    /**
     * Release references to the tasks
     */
    private void clearTasks() {
        // Key events are unblocked only when a link task exists, because clearLinkTask() does
        // that.
        if (linkTask != null) {
            clearLinkTask();
        }
        if (downloadTask != null) {
            downloadTask = null;
        }
    }
    
    /**
     *  Clear async task for link url
     */
    private void clearLinkTask() {
        if (linkTask != null) {
            linkTask = null;
        }
        // activity must be a ClickerBaseActivity. The same cast is made when keys are blocked in
        // startDownload().
        if (activity != null) {
        	((ClickerBaseActivity)activity).keyEventsBlocked = false;
        }
    }

    /**
     * Dereferences progressDialog without a null check, so callers must only use it while a dialog
     * exists.
     */
    public final void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
    
    /**
     * Attach to Activity with callback listener.
     * @param activity current activity
     * @param callback callback listener
     */
    public final void attach(Activity activity, DownloadCallback callback) {
    	// Rebinds to a new activity and callback, for example after the activity is recreated. The
    	// existing dialog is reused if one is held.
    	this.activity = activity;
    	this.callback = callback;
    	
    	if (progressDialog == null) {
            // From Android 9 the dialog uses the app's alert style, and its window is sized to
            // wrap its content.
            if (AppEnvironment.isAndroid9OrLater()) {
                progressDialog = new ProgressDialog(activity, ResourceHelper.getResourceId(activity,
                        "zclicker_AlertStyle", ResourceType.STYLE));
                Window window = progressDialog.getWindow();
                window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            } else {
            progressDialog = new ProgressDialog(activity);
        }
            showProgress();
    	} else {
            if (!progressDialog.isShowing()) {
                showProgress();
            }
    	}
    }
    
    /**
     * LinkOpener resolved the link url, so the download can start
     * 
     * @param link resolved link url
     */
    @Override
    public final void onLinkResolved(String link) {
        // Unblocks key events before the download starts. The downloadTask check keeps a second
        // resolution from starting a second download.
        clearLinkTask();
        if (downloadTask == null && link != null) {
        	// Reuses the directory, file name and Link stored by the startDownload() call that
        	// began the resolution.
        	startDownload(link, directory, fileName, this.link);
        }
    }

    // Interface for LinkOpener
    @Override
    public final void onLinkFailed(String error) {
    	// LinkOpener's own message is not shown. A fixed resource name is reported instead.
    	showError("zclicker_ids_err_msg_cannot_open_link");
    }
    
    // Interface for LinkOpener
    @Override
    public final void onLinkCancelled() {
    	if (activity != null) {
    		// Only releases the tasks. The dialog is not dismissed and the callback is not
    		// notified.
    		clearTasks();
    	}
    }

    /**
     * Start download image as a temporary file.
     * @param url URL to download
     * @param destinationDir dir to store file
     * @param file filename to strore
     * @param link link object
     */
    public final void startDownload(String url, String destinationDir, String file, Link link) {
        // Stored before validation, so onLinkResolved() can restart with the same values after a
        // short link resolves.
        directory = destinationDir;
        fileName = file;
        this.link = link;

        // Both the file name and the directory must be non-empty.
        if (!StringUtil.isNotEmpty(file) || !StringUtil.isNotEmpty(destinationDir)) {
            String.format("Invalid filename: %s or directory: %s", file,
                    destinationDir);
            showError("zclicker_ids_err_msg_cannot_open_link");
            return;
        }
        
        // First, check if the URL input is valid.
        try {
            // Checks syntax only. Nothing is fetched here.
            new URL(url);
        } catch (MalformedURLException error) {
            error.getLocalizedMessage();
            showError("zclicker_ids_err_msg_cannot_open_link");
            return;
        }

        // attach() may already have created and shown the dialog. In that case it is left as is.
        if (progressDialog == null) {
        	if (activity != null) {
                if (AppEnvironment.isAndroid9OrLater()) {
                    progressDialog = new ProgressDialog(activity, ResourceHelper.getResourceId(activity,
                            "zclicker_AlertStyle", ResourceType.STYLE));
                    Window window = progressDialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                } else {
                progressDialog = new ProgressDialog(activity);
            }
                showProgress();
        	}
        }

        // Short links are resolved first. The method returns here and the download resumes in
        // onLinkResolved() with the resolved URL.
        if (LinkOpener.isShortLink(url)) {
            // Short url, resolve it on an async task first.
            if (!NetworkUtil.isNetworkAvailable(activity)) {
                showError("zclicker_ids_err_msg_cannot_open_link");
                return;
            }
            
            // The null check keeps a second resolver from starting while one is running. Keys stay
            // blocked until clearLinkTask().
            if (linkTask == null && activity != null) {
                linkTask = new LinkOpener(activity,
                        LinkDownloader.this, true, Link.LinkType.SHOPPING);
                linkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        url);
                ((ClickerBaseActivity)activity).keyEventsBlocked = true;
            }
            return;
        }

        String downloadUrl = url;
        // Placeholders and user tags are substituted only when a Link is given. An empty result is
        // an error.
        if (link != null ) {
        	// Resolve dynamic link url
            downloadUrl = LinkTextResolver.resolveLinkPlaceholders(
            		activity, link, downloadUrl);
            // Resolve user tags
            downloadUrl = LinkTextResolver.replaceUserTags(activity, downloadUrl);
            if (!StringUtil.isNotEmpty(downloadUrl)) {
                showError("zclicker_ids_err_msg_cannot_open_link");
                return;
            }        	
        }
        
        // Cut the query parameter
        String pathUrl = StringUtil.truncateAt(downloadUrl, "?");

        // For supported image extensions, we can fire a task to download it.
        if (DownloadUtils.isDownloadableUrl(pathUrl, SUPPORTED_EXTENSIONS)) {
        	// Static, so it is shared by every instance. It keeps the full URL, query included,
        	// and is what onDownloaded() receives.
        	lastLinkUrl = downloadUrl;
            downloadTask = new DownloadTask();
            // Argument order must match doInBackground(): URL, directory, file name.
            downloadTask.execute(pathUrl, destinationDir, file);
        } else {
            String.format(
                    "Unsupported file extension: from url:%s ", pathUrl);
            showError("zclicker_ids_err_msg_cannot_open_link");
            return;
        }
        
    }

    // Dialog cancel listener
    @Override
    public void onCancel(DialogInterface arg0) {
    	cancelAll();
    }
    
    // Dialog button listener
	@Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel button on progress dialog is clicked.
        cancelAll();
    }

    /**
     * Asynctask to download link image.
     *
     */
    public final class DownloadTask extends AsyncTask<String, Void, String> {
        /**
         * Download image from the url into the download file
         * @param url The url to load
         * @return message if error else null.
         */
        private String downloadUrl(URL url) {
            // URL description for logging.
            String urlForLogging = url.toString();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection connection = null;
            // 10000 ms, that is 10 seconds, is used for both the connect timeout and the read
            // timeout.
            int connectionTimeOut = 10000;
            String result = null;
            try {
                // Open connection.
                connection = (HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(connectionTimeOut);
                connection.setReadTimeout(connectionTimeOut);

                // Only 200 is accepted. Any other status returns the cannot-open message without
                // creating the file.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(connection.getInputStream());
                } else {
                    String.format(
                            "HTTP response error from %s, status code is %d.",
                            urlForLogging,
                            responseCode);
                    return "zclicker_ids_err_msg_cannot_open_link";
                }

                outputStream = new FileOutputStream(downloadFile);
                
                byte data[] = new byte[1024];
                int count;
                // The loop also ends when the download is cancelled or the activity is detached.
                // The partial file is then still checked below.
                while (downloading && (count = inputStream.read(data)) != -1 && !isCancelled()
                		&& LinkDownloader.this.activity != null) {
                    outputStream.write(data, 0, count);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // The file has been downloaded. Check if it is valid.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Reads only the image header, so no pixels are allocated. Width or height stays
                // -1 when the file cannot be decoded as an image.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(
                        downloadFile.getAbsolutePath(), bounds);
                if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) {
                	result = "zclicker_ids_err_msg_cannot_open_link";
                }
            } catch (IOException e) {
                e.getLocalizedMessage();
                // I/O failures report a different message from HTTP status failures.
                return "zclicker_ids_err_msg_failed_to_download_ar_image";
            } finally {

                // Runs on every exit. Closing the streams again after the normal close above has
                // no effect.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    	e.getLocalizedMessage();
                    }
                }
                if (outputStream != null) {
	                try {
	                    outputStream.close();
	                } catch (IOException e) {
	                	e.getLocalizedMessage();
	                }
	            }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        /**
         * Downloads AR contents in background.
         */
        @Override
        public final String doInBackground(String... params) {
            // Set on the worker thread. cancelAll() clears it from the UI thread to stop the copy
            // loop.
            downloading = true;
            // Expects exactly three values: URL, directory, file name.
            if (params.length != 3) { // Parameter:URL,directory,filename
            	new StringBuilder("Invalid arguments. Expected count is 3 but actual is ").append(params.length);
                return "zclicker_ids_err_msg_failed_to_download_ar_image";
            }

            // Extract directory and filename.
            String urlStr = params[0];
            String destinationDir = params[1];
            String filename = params[2];

            if (!StringUtil.isNotEmpty(filename)) {
                return "zclicker_ids_err_msg_failed_to_download_ar_image";
            }

            // Make sure that the directory can be made.
            // Create the file directory if it does not exist.
            File directory = new File(destinationDir);
            // mkdirs() also returns false when the directory already exists, so isDirectory()
            // separates that case from a real failure.
            if (!directory.mkdirs() && !directory.isDirectory()) {
                new StringBuilder("Destination is not a directory. ").append(directory.toString());
                return "zclicker_ids_err_msg_failed_to_download_ar_image";
            }

            // Make the file.
            if (!destinationDir.substring(destinationDir.length() - 1).equals("/")) {
            	destinationDir = new StringBuilder(destinationDir).append("/").toString();
            }
            
            // Remove previous file for retry
            downloadFile = new File(
                    MimeTypeBuilder.concat(destinationDir, filename));
            // Clears a file left by an earlier attempt so a retry starts empty.
            if (downloadFile.exists()) {
            	downloadFile.delete();
            }
            
            try {
            	URL url = new URL(urlStr);
                return downloadUrl(url);
            } catch (MalformedURLException e) {
                e.getLocalizedMessage();
                return "zclicker_ids_err_msg_failed_to_download_ar_image";
            }
        }

        /**
         * Task to download in background has finished.
         */
        @Override
        public final void onPostExecute(String result) {
            // Not called for a cancelled task. The dismissed case is handled in cancelAll().
            super.onPostExecute(result);
            
            // Download finished, so we can dismiss the dialog now.
            dismissProgress();

            // Message is not empty. So this may be an error.
            if (StringUtil.isNotEmpty(result)) {
                // A non-empty result is a string resource name, which showError() resolves.
                showError(result);
            } else {
            	if (callback != null) {
            		// Passes the shared static URL, not this instance's own value.
            		callback.onDownloaded(downloadFile, lastLinkUrl);
            	}
            	clearTasks();
            }
        }
    }


}
