/*
 * Downloads one calendar file from a URL into the app's calendar directory on a background task
 * while a cancellable progress dialog is shown. The constructor builds and shows the dialog.
 * doInBackground turns its arguments into strings for downloadCalendar, which checks its inputs,
 * opens the connection, and copies the stream to a file while publishing progress. onPostExecute
 * dismisses the dialog and passes the listener either the file or the error text. Cancelling the
 * dialog clears the shared downloading flag, deletes the partial file and cancels the task. The
 * flag and downloadFile are volatile because the worker thread and the UI thread both read and
 * write them.
 */
package jp.co.velralio.tamago.clicker.controller.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import common.util.text.builder.MimeTypeBuilder;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.task.StringLoadingTask;

/**
 * Error text is carried in text, which onPostExecute() hands to onCalendarError().
 */
public class CalendarDownloader extends StringLoadingTask 
	implements DialogInterface.OnClickListener,
	DialogInterface.OnCancelListener {
	// Tag
    private static final String TAG = CalendarDownloader.class.getSimpleName();

    /**
     * Callbacks run on the UI thread. onDownloaded or onCalendarError comes from onPostExecute,
     * and onCancelled comes from cancelDownload when the dialog is cancelled.
     */
    public interface DownloadListener {
		/**
		 * When calendar downloaded
		 * @param downloadFile donwload file
		 */
		void onDownloaded(File downloadFile);
		/**
		 * When cancelled.
		 */
		void onCancelled();
		/**
		 * When some error occured.
		 * @param error  error message
		 */
		void onCalendarError(String error);
	}
    
    // Supporting extensions
    public static final List<String> CALENDAR_EXTENSIONS =
        Arrays.asList(new String[] { "ics" });

    // callback object
    private DownloadListener listener;

    // current Activity
    private Activity activity;
    // progress dialog
    private ProgressDialog progressDialog;
    /// Checks whether currently downloading
    private volatile boolean downloading;
    /// Destination directory
    private String destinationDir;
    /// File to download
    private volatile File downloadFile;

    /**
     * Must run with a live activity, because the dialog is built and shown here and showProgress
     * reads strings through the activity.
     */
    public CalendarDownloader(Activity activity,
    		DownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The directory is resolved only once. A null or empty result is not rejected here but is
        // reported as an error later by downloadCalendar.
        destinationDir= ClickerStorage.getCalendarDir(activity);
        
        // On Android 9 and later the dialog takes a style looked up by resource name, and its
        // window wraps its content.
        if (AppEnvironment.isAndroid9OrLater()) {
        	progressDialog = new ProgressDialog(activity,
        			ResourceHelper.getResourceId(this.activity,
                            "zclicker_AlertStyle", ResourceType.STYLE));
            Window window = progressDialog.getWindow();
            window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else {
            progressDialog = new ProgressDialog(activity);
        }
    	// Comes last because showProgress uses both activity and progressDialog, which are set
    	// above.
    	showProgress();
    }

    
    /**
     * Downloads Calendar.
     */
	private Boolean downloadCalendar(String... params) {
		// Set before any check so that cancelDownload, which clears it, can stop the copy loop
		// below.
		downloading = true;
        // Exactly two arguments are needed: the URL and a filename pattern. For example,
        // execute(url) alone gives a length of 1 and returns false.
        if (params.length != 2) { // Parameter:URL,filename
        	new StringBuilder("Invalid arguments. Expected count is 2 but actual is ").append(params.length);
        	loadText(activity, "zclicker_ids_err_msg_cannot_open_link");
        	return false;
        }

        // Extract urlStr and file name.
        String urlStr = params[0];
        String filenameStr = params[1];

        // Both the filename and the destination directory must be non-empty. The trailing-slash
        // step below relies on this, because substring(length - 1) needs at least one character.
        if (!StringUtil.isNotEmpty(filenameStr) || !StringUtil.isNotEmpty(destinationDir)) {
            String.format("Invalid filename or Invalid destinationDirStr. %s, %s", 
            				filenameStr == null ? "null" : filenameStr,
                            destinationDir == null ? "null" : destinationDir);
            loadText(activity, "zclicker_ids_err_msg_cannot_open_link");
            return false;
        }

        // The URL is accepted only if DownloadUtils matches it against CALENDAR_EXTENSIONS, which
        // holds only "ics".
        if (!DownloadUtils.isDownloadableUrl(urlStr, CALENDAR_EXTENSIONS)) {
        	loadText(activity, "zclicker_ids_err_msg_cannot_open_link");
            return false;
            
        }
        // Insert the extension of the url into the filename pattern.
        filenameStr = String.format(filenameStr, 
        		MimeTypeMap.getFileExtensionFromUrl(urlStr));
        String.format("urlStr:%s destinationStr:%s filenameStr:%s", urlStr, destinationDir, filenameStr);
        
        // Checking urlStr.
        URL url;
        // The URL is parsed after the filename is formatted. A malformed URL gets the
        // saving-calendar message, not the cannot-open-link one.
        try {
        	url = new URL(urlStr);
        } catch (MalformedURLException error) {
        	error.getLocalizedMessage();
        	loadText(activity, "zclicker_ids_err_msg_error_saving_calendar");
        	return false;
        }

        // Make sure that the directory can be made.
        // Create the file directory if it does not exist.
        File directory = new File(destinationDir);
        // mkdirs returns false when the directory already exists, so isDirectory tells an existing
        // directory apart from a failure to create one.
        if (!directory.mkdirs() && !directory.isDirectory()) {
        	new StringBuilder("Destination is not a directory. ").append(directory.toString());
        	loadText(activity, "zclicker_ids_err_msg_error_saving_calendar");
        	return false;
        }
        // Writability is checked only when AppEnvironment reports that runtime permissions are not
        // needed.
        if (!AppEnvironment.needsRuntimePermissions()
        		&& !directory.canWrite()) {
	        new StringBuilder("Cannot write to folder. ").append(directory.toString());
	        loadText(activity, "zclicker_ids_err_msg_error_saving_calendar");
	        return false;
        }

        // Make the file.
        if (!destinationDir.substring(
        		destinationDir.length() - 1).equals("/")) {
        	// Adds a trailing slash, so "/x/cal" becomes "/x/cal/". Because destinationDir is a
        	// field, the change persists for later use.
        	destinationDir = new StringBuilder(destinationDir).append("/").toString();
        }
        
    	// This connection reads the content length and also supplies the data stream.
    	URLConnection connection;
    	try {
    		// Opening and connecting are separate steps, and a failure in either gives the same
    		// error and returns false.
    		connection = url.openConnection();
    	} catch (IOException error) {
    		error.getLocalizedMessage();
    		loadText(activity, "zclicker_ids_err_msg_error_saving_calendar");
    		return false;
    	}
        try {
        	connection.connect();
        } catch (IOException error) {
        	error.getLocalizedMessage();
        	loadText(activity, "zclicker_ids_err_msg_error_saving_calendar");
        	return false;
        }
    
    	// Calcurate length
    	int fileLength = connection.getContentLength();

        InputStream inputStream;
		try {
			// getContentLength above returns -1 when the server sends no length, and that value is
			// passed on to formatProgress unchanged.
			inputStream = new BufferedInputStream(connection.getInputStream());
		} catch (IOException error) {
			error.getLocalizedMessage();
			loadText(activity, "zclicker_ids_err_msg_error_saving_calendar");
			return false;
		}
		// The file is assigned only after the input stream opens. Before that, cancelDownload
		// finds downloadFile null and has nothing to delete.
		downloadFile = new File(
				MimeTypeBuilder.build(new StringBuilder(), 
						destinationDir, filenameStr));
        OutputStream outputStream;
        try {
        	// If the output file cannot be opened, the already open input stream is closed before
        	// returning.
        	outputStream = new FileOutputStream(downloadFile);
        } catch (FileNotFoundException error) {
        	error.getLocalizedMessage();
        	closeQuietly(inputStream);
        	loadText(activity, "zclicker_ids_err_msg_error_saving_calendar");
        	return false;
        }
        
        // Reads 1024 bytes at a time, and each read publishes the running total. For example,
        // three full reads give totalBytes 3072 against fileLength.
        byte[] data = new byte[1024];
        long totalBytes = 0;
        try {
	        int count;
	        // Stops on cancel, when the flag is cleared, or when the activity is detached. Data
	        // written so far stays in the file unless the download was cancelled.
	        while (downloading && (count = inputStream.read(data)) != -1 
	        		&& !isCancelled() 
	        		&& activity != null) {
	        	// totalBytes is a long, so the running total does not overflow an int on large
	        	// files.
	        	totalBytes +=count;
	        	publishProgress(new String[] { DownloadUtils.formatProgress(totalBytes, fileLength) });
	            outputStream.write(data, 0, count);
	        }
	        outputStream.flush();
	        // The output is closed before the cancel check, so the file can be deleted even if the
	        // loop ended early.
	        outputStream.close();
	        // A cancel may have run before downloadFile was set, so the file is removed here.
	        if (!downloading || isCancelled()) {
	        	downloadFile.delete();
	        	return false;
	        }

        } catch (IOException error) {
            error.getLocalizedMessage();
            // Both streams are closed on a read or write failure. The partly written file is not
            // deleted on this path.
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            String msg = "";
            // With no attached activity the error text stays empty.
            if (activity != null) {
                msg = activity.getString(ResourceHelper.getResourceId(activity,
                        "zclicker_ids_err_msg_error_saving_calendar", ResourceType.STRING));
            }
            // The text field is set directly here, instead of through loadText as on the other
            // error paths.
            text = msg;
            return false;
        }

        try {
        	// The input stream is closed only on this path. A failure to close it turns a finished
        	// download into a false result.
        	inputStream.close();
        } catch (IOException e) {
        	e.getLocalizedMessage();
        	return false;
        }

        return true;
	}
	
    /**
     * Swallows IOException from close. The argument must not be null.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Runs on the UI thread from the dialog. Clearing the flag makes the worker's loop stop at its
     * next check, and a file that already exists is deleted.
     */
    private void cancelDownload() {
    	downloading = false;
    	// Destroy the temporary file, if it exists.
    	if (downloadFile != null && downloadFile.exists()) {
    		downloadFile.delete();
    	}
    	if (listener != null) {
    		listener.onCancelled();
    	}
    }

    /**
     * Requires a non-null dialog. It sets the dialog to null, so a later attach builds a fresh
     * one.
     */
    public final void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
    
    /**
     * Rebinds the task to a new activity and listener, with the same style choice as the
     * constructor, when the dialog was released. An existing dialog is shown again only if it is
     * hidden. In both cases showProgress loads the strings through the new activity.
     */
    public final void attach(Activity activity,
    		DownloadListener listener) {
    	this.activity = activity;
    	this.listener = listener;
    	
    	if (progressDialog == null) {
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
	
    /*=====================================================================*
     *  Progress Dialog	
     *=====================================================================*/
	/**
	 * Show Progress dialog
	 */
	private void showProgress() {
		// Cancelable, so the back key calls onCancel. Touches outside the dialog do not cancel it.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Determinate mode suits progress that grows from byte counts.
		progressDialog.setIndeterminate(false);

		progressDialog.setMessage(activity.getString(ResourceHelper.getResourceId(activity,
			            "zclicker_ids_lbl_retrieving_calendar", ResourceType.STRING)));
		// The negative button sends clicks to onClick on this object, which cancels the same way
		// onCancel does.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
			            activity.getString(ResourceHelper.getResourceId(activity,
			                            "zclicker_ids_lbl_cancel", ResourceType.STRING)), this);
		progressDialog.setOnCancelListener(this);

		// show() needs the activity's window to be live.
		progressDialog.show();
	}

	/*=====================================================================*
	 *  Implements StringLoadingTask::doInBackground
	 *=====================================================================*/
	@Override
	public Object doInBackground(Object... params) {
		// execute(url, name) on this raw task passes an Object[], so the strings are copied over.
		return downloadCalendar(Arrays.copyOf(params, params.length, String[].class));
	}

	/*=====================================================================*
	 *  Implements StringLoadingTask::onPostExecute
	 *=====================================================================*/
	@Override
	public void onPostExecute(Object result) {
		// doInBackground always returns the Boolean from downloadCalendar.
		Boolean ret = (Boolean)result;
		super.onPostExecute(ret);
		
		// Marks the download finished before the listener is called.
		downloading = false;
        // The dialog is dismissed only while it is showing and an activity is attached. A dialog
        // already nulled by hideProgress is skipped.
        if (progressDialog != null && progressDialog.isShowing() && (activity != null)){
            progressDialog.dismiss();
        }

        // Unboxes the result. true hands over the completed file, and false hands over whatever
        // the text field holds.
        if (ret) {
        	listener.onDownloaded(downloadFile);
        } else {
        	listener.onCalendarError(text);
        }
	}

	/*=====================================================================*
	 *  Implements DialogInterface.OnCancelListener::onCancel
	 *=====================================================================*/
	@Override
	public void onCancel(DialogInterface dialog) {
		// cancelDownload runs first to clear the flag, delete the file and notify the listener.
		// Then cancel(true) interrupts the worker thread.
		cancelDownload();
		cancel(true);
	}

	/*=====================================================================*
	 *  Implements DialogInterface.OnClickListener::onClick
	 *=====================================================================*/
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A tap on the negative button does the same as cancelling the dialog.
		cancelDownload();
		cancel(true);		
	}
}
