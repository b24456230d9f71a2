/*
 * Downloads one PDF in the background while a cancellable progress dialog shows, then reports the
 * outcome through a DownloadListener. The constructor builds and shows the dialog, and
 * doInBackground hands the single URL to download. download follows at most one Location redirect,
 * reads the content length, and streams the body into a randomly named file in the hidden storage
 * directory, publishing progress as it goes. onProgressUpdate rewrites the dialog message and
 * onPostExecute dismisses it before calling the listener. The dialog's back-key cancel and its
 * negative button both delete any partial file and report cancellation; releaseDialog and attach
 * move the dialog to a new activity.
 */
package jp.co.velralio.tamago.clicker.controller.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.ViewGroup.LayoutParams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.task.StringLoadingTask;

/**
 * PDF ダウンロードタスク.
 * <p>URL へリダイレクト可能な場合、リダイレクト先 URL のファイルをダウンロードする.</p>
 *
 */
public class PdfDownloadTask extends StringLoadingTask
    implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    /** タグ. */
    public static final String tag = PdfDownloadTask.class.getSimpleName();

    /**
     * ダウンロード処理の結果を通知する.
     */
    public interface DownloadListener {

        /**
         * ダウンロードが成功した.
         * @param pdfFile ダウンロードした PDF ファイル
         */
        public void onDownloadComplete(File pdfFile);

        /**
         * ダウンロードが失敗した.
         * @param msg エラーメッセージ
         */
        public void onDownloadFailed(String msg);

        /**
         * ダウンロードがキャンセルされた.
         */
        public void onDownloadCancelled();
    }

    /** The activity. */
    public Activity activity;

    /** The destination dir. */
    public String destinationDir;

    /** The pdf file. */
    public File pdfFile;

    /** The running. */
    public boolean running;

    /** The progress dialog. */
    public ProgressDialog progressDialog;

    /** The downloading message. */
    public String downloadingMessage;

    /** ダウンロード処理の結果に従って処理するリスナ. */
    public DownloadListener listener;

    /**
     * Instantiates a new task.
     *
     * @param activity アクティビティ
     * @param loadingListener ダウンロード処理リスナ
     */
    public PdfDownloadTask(Activity activity, DownloadListener loadingListener) {
    	super();

        this.activity = activity;
        this.listener = loadingListener;
        // The target folder is fixed from the activity here; download later appends a trailing
        // slash to this field once it has been checked.
        this.destinationDir = ClickerStorage.getHiddenDir(activity);

        // create ProgressDialog
        if (AppEnvironment.isAndroid9OrLater()) {
            // On Android 9 and later the dialog uses a style looked up by name, and its window is
            // sized to wrap its content.
            int styleId = ResourceHelper.getResourceId(
            		activity, "zclicker_AlertStyle", ResourceType.STYLE);
        	progressDialog = new ProgressDialog(activity, styleId);
        	progressDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else {
        	progressDialog = new ProgressDialog(activity);
        }

        if (activity != null) {
            // downloadingMessage is used as a format string, and showProgressMessage fills it with
            // the formatted progress text.
            downloadingMessage = activity.getString(
                    ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_downloading_pdf",
                            ResourceType.STRING));
        }

        // show ProgressDialog
        showProgress();        		
    }

    /**
     * ダウンロード.
     *
     * @param params the params
     * @return the boolean
     */
    private Boolean download(String... params) {
        // result stays FALSE on every early return; only the complete copy path returns TRUE.
        Boolean result = Boolean.FALSE;
        // The copy loop and onProgressUpdate both read this flag, and cancelDownload clears it to
        // stop them.
        this.running = true;

        // Check arguments
        if (params.length != 1) {
            // Exactly one URL is accepted; any other count falls through to the shared failure at
            // the end.
            new StringBuilder("Invalid arguments. Expected count is 1 but actual is ").append(params.length);
        } else if (!StringUtil.isNotEmpty(destinationDir)) {
            String.format("Invalid destinationDirStr. %s", destinationDir == null ? "null" : destinationDir);
        } else {
        	String urlStr = params[0];
            String.format("urlStr:%s destinationStr:%s", urlStr, destinationDir);

            // check the URL and the destination directory
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.getLocalizedMessage();
                loadText(activity, "zclicker_ids_err_msg_error_saving_pdf");
                return result;
            }

            File destinationDir = new File(this.destinationDir);
            // mkdirs returns false for a folder that already exists, so isDirectory separates an
            // existing folder from a failed create.
            if (!destinationDir.mkdirs() && !destinationDir.isDirectory()) {
                new StringBuilder("Destination is not a directory. ").append(destinationDir.toString());
                loadText(activity, "zclicker_ids_err_msg_error_saving_pdf");
                return result;
            } else if (!AppEnvironment.needsRuntimePermissions() && !destinationDir.canWrite()) {
                new StringBuilder("Cannot write to folder. ").append(destinationDir.toString());
                loadText(activity, "zclicker_ids_err_msg_error_saving_pdf");
                return result;
            }

            // make the file name and download
            if (!this.destinationDir.endsWith("/")) {
                // The file name is appended directly at file creation, so a folder "dir" must
                // become "dir/" first.
                this.destinationDir = this.destinationDir + "/";
            }
            try {
            	// The cast requires an http or https URL. This first connection has redirects
            	// turned off so that only the Location header is read.
            	HttpURLConnection huc = (HttpURLConnection)url.openConnection();
            	huc.setInstanceFollowRedirects(false);
            	String redirected = huc.getHeaderField( "Location" );
            	huc.disconnect();
            	if(StringUtil.isNotEmpty(redirected)){
            		// A relative Location such as a bare path is resolved against the original
            		// URL; only this one redirect hop is taken.
            		url = new URL(url, redirected);
            	}

                // This second connection serves only to read the content length, which is -1 when
                // the server does not send it.
                URLConnection urlconnection = url.openConnection();
                urlconnection.connect();
                int lengthOfFile = urlconnection.getContentLength();
                if (urlconnection instanceof HttpURLConnection) ((HttpURLConnection) urlconnection).disconnect();

                InputStream input;
                try {
                    // A third open fetches the body that is actually saved.
                    input = new BufferedInputStream(url.openStream());
                    pdfFile = new File(this.destinationDir + ClickerStorage.randomName());
                } catch (IOException e) {
                    e.getLocalizedMessage();
                    loadText(activity, "zclicker_ids_err_msg_error_saving_pdf");
                    return result;
                }

                OutputStream output;
				try {
					output = new FileOutputStream(pdfFile);
				} catch (FileNotFoundException e) {
	                e.getLocalizedMessage();
	                // The input is already open, so it is closed before reporting the failure.
	                try { input.close(); } catch (IOException ignored) { }
                    loadText(activity, "zclicker_ids_err_msg_error_saving_pdf");
	                return result;
				}
                byte data[] = new byte[1024];

                long total = 0;
                int count;

                try {
                    // The loop ends at end of stream, or early when running is cleared, the task
                    // is cancelled, or the activity is gone.
                    while (running && (count = input.read(data)) != -1) {
                        if (isCancelled() || activity == null) {
                            break;
                        }
                        total += count;
                        // total is cumulative, so after three full reads of the 1024-byte buffer
                        // it is 3072, formatted against lengthOfFile.
                        publishProgress(new String[] {DownloadUtils.formatProgress(total, lengthOfFile)});
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                } catch (IOException e) {
	                e.getLocalizedMessage();
                    // This path sets the error text directly, or an empty string when there is no
                    // activity. onPostExecute passes that text to onDownloadFailed.
                    text = (activity != null) ? activity.getString(ResourceHelper.getResourceId(activity,
                            "zclicker_ids_err_msg_error_saving_pdf", ResourceType.STRING)) : "";
                    try { input.close(); } catch (IOException ignored) { }
                    try { output.close(); } catch (IOException ignored) { }
                    // A failed write leaves no partial file behind.
                    pdfFile.delete();
	                return result;
                }

                try {
                	input.close();
                } catch (IOException e) {
	                e.getLocalizedMessage();
	                return result;
                }
                return Boolean.TRUE;

            } catch (IOException e) {
                e.getLocalizedMessage();
            }
        }
        // Shared failure tail: the error string resource name goes to loadText and FALSE is
        // returned.
        loadText(activity, "zclicker_ids_err_msg_error_saving_pdf");
        return result;
    }

    /**
     * Show the percentage progress message.
     * @param message the progress percentage message
     */
    private void showProgressMessage(String message) {
        // After releaseDialog nulls the dialog, progress messages are skipped until attach builds
        // a new one.
        if (progressDialog != null && activity != null) {
            String formatted = String.format(downloadingMessage, message);
            progressDialog.setMessage(formatted);
        }
    }

    /**
     * Cancel the download.
     */
    private void cancelDownload() {
        // Clearing running makes the worker loop exit at its next check and makes later progress
        // updates dismiss the dialog.
        running = false;
        if (pdfFile != null && pdfFile.exists()) {
            pdfFile.delete();
        }
        // The listener hears of the cancellation here, right after the partial file is deleted.
        listener.onDownloadCancelled();
    }

    /**
     * Show the progress dialog.
     */
    private void showProgress() {
        // The back key cancels the dialog and reaches onCancel, but a touch outside the dialog
        // does not.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        // The negative button's label is a resource looked up by name, and its clicks go to
        // onClick.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_cancel", ResourceType.STRING)), this);

        progressDialog.setOnCancelListener(this);
        
    	progressDialog.show();
    	// The first message shows zero bytes of an unknown total.
    	showProgressMessage(DownloadUtils.formatProgress(0.0, 0));        
    }

    /**
     * Dismiss the progress dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && activity != null) {
            progressDialog.dismiss();
        }
    }

	/**
	 * Dismisses the dialog and drops it, so a following attach builds a fresh one bound to the new
	 * activity.
	 */
	public final void releaseDialog() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
        progressDialog = null;
    }

	/**
	 * Rebinds the task to a new activity and listener. It recreates the dialog the same way as the
	 * constructor if it was released, or re-shows it if it is only hidden.
	 */
	public final void attach(Activity activity, DownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
		if (progressDialog == null) {
	        if (AppEnvironment.isAndroid9OrLater()) {
	            int styleId = ResourceHelper.getResourceId(
	            		activity, "zclicker_AlertStyle", ResourceType.STYLE);
	        	progressDialog = new ProgressDialog(activity, styleId);
	        	progressDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        } else {
	        	progressDialog = new ProgressDialog(activity);
	        }
	        
	        // re-show ProgressDialog
	        showProgress();        		        					
		} else {
			if (!progressDialog.isShowing()) {
				// re-show ProgressDialog
				showProgress();        		        				
			}
		}
	}

    //
    // AsyncTask
    //

    @Override
    public void onProgressUpdate(Object[] values) {
        // The values are cast to String[], matching the single-element String array passed to
        // publishProgress.
        super.onProgressUpdate((String[])values);
        if (running) {
            // Update the progress
            String progress = ((String[]) values)[0];
            showProgressMessage(progress);
        } else {
            // Stop
            dismissProgress();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see jp.co.velralio.tamago.clicker.task.StringLoadingTask#onPostExecute
     * (java.lang.Object)
     */
    @Override
    public void onPostExecute(Object value) {
        // The value is the Boolean that download returned.
        boolean result = ((Boolean) value).booleanValue();
        super.onPostExecute(result);
        running = false;
        dismissProgress();
        if (result) {
            // Complete
            listener.onDownloadComplete(pdfFile);
        } else {
            // Failed
            listener.onDownloadFailed(this.text);
        }
    }

	@Override
	public Object doInBackground(Object[] params) {
		// Arrays.copyOf with String[].class turns the Object[] parameters into a String[] for
		// download. A non-String element throws ArrayStoreException.
		return download(Arrays.copyOf(params, params.length, String[].class));
	}

	//
    // DialogInterface.OnCancelListener
    //

    @Override
    public void onCancel(DialogInterface dialog) {
        // Deletes the partial file and notifies the listener, then cancel(true) flags the task so
        // the copy loop's isCancelled check breaks.
        cancelDownload();
        this.cancel(true);
    }

    //
    // DialogInterface.OnClickListener
    //

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button runs the same cancellation as a dialog cancel.
        cancelDownload();
        this.cancel(true);
    }
}
