package jp.co.velralio.tamago.clicker.controller.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.task.StringLoadingTask;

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

/**
 * A background task that fetches a VCARD file through a network connection.
 */
public class ContactDownloadTask extends StringLoadingTask implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {

    private static final String TAG = ContactDownloadTask.class.getSimpleName();

    private Activity activity;

    private DownloadCallback callback;

    private String destDir;

    /**
     * Entries must stay lowercase, because isDownloadableUrl lowercases the URL extension before
     * looking it up in this list.
     */
    public static final List<String> VCARD_EXTENSIONS = Arrays.asList("vcf", "vcard");

    private ProgressDialog progressDialog;

    /**
     * The read loop runs only while this is true. cancelAndCleanup and onPostExecute clear it, and
     * the loop stops before its next read.
     */
    private volatile boolean running;

    /**
     * Set just before the output stream is opened. A cancel after that point deletes whatever part
     * of the file was already written.
     */
    private volatile File destFile;

    /**
     * onContactDownloaded or onContactError is called from onPostExecute with the final result.
     * onContactCancelled is called when the user cancels the progress dialog.
     */
    public interface DownloadCallback {
        void onContactDownloaded(File savedFile);

        void onContactCancelled();

        void onContactError(String errorMessage);
    }

    /**
     * Constructs a new {@link ContactDownloadTask} object.
     *
     * @param activity referred {@link Activity} object
     * @param callback {@link DownloadCallback} object
     */
    public ContactDownloadTask(final Activity activity,
                               final DownloadCallback callback) {
        this.activity = activity;
        this.callback = callback;

        destDir = ClickerStorage.getContactDir(activity);

        // From Android 9 on, the dialog uses the app's alert style and wraps its content. Older
        // versions keep the platform default dialog.
        if (AppEnvironment.isAndroid9OrLater()) {
            progressDialog = new ProgressDialog(activity, ResourceHelper.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
            progressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            progressDialog = new ProgressDialog(activity);
        }
        // The dialog is shown from the constructor, so the task must be built on the UI thread.
        showProgressDialog();
    }

    @Override
    public Object doInBackground(Object[] params) {
        // Callers must pass exactly two strings: the URL and the file name pattern.
        return downloadContact(Arrays.copyOf(params, params.length, String[].class));
    }

    /**
     * Downloads a VCF file from the URL to the contact directory.
     *
     * @param params parameters for the task<br> urlStr -- URL of VCF file to be downloaded<br>
     *               filenameStr -- format of the name of file to be saved to
     * @return a Boolean value indicating the result,
     * {@code true} if the download has been succeeded, otherwise {@code false}
     */
    private Boolean downloadContact(String[] params) {
        running = true;

        Boolean result = false;

        // Verify all arguments
        if (params.length != 2) {
            String temp = "Invalid arguments. Expected count is 2 but actual is ";
            temp += params.length;

            loadText(activity, "zclicker_ids_err_msg_cannot_open_link");
            return result;
        }

        // Extract the arguments (even if they are empty)
        String urlStr = params[0];
        // This is a format pattern that receives the URL's extension as its only argument.
        String filenameStr = params[1];

        if (!StringUtil.isNotEmpty(filenameStr) || !StringUtil.isNotEmpty(destDir)) {
            // Report an error if the filename or the destination is empty
            String temp = "Invalid filename or Invalid destinationDirStr. ";
            temp += (filenameStr == null) ? "null" : filenameStr;
            temp += ", ";
            temp += (destDir == null) ? "null" : destDir;

            loadText(activity, "zclicker_ids_err_msg_cannot_open_link");
            return result;
        }

        // Make sure this looks like a VCF URL.
        if (DownloadUtils.isDownloadableUrl(urlStr, VCARD_EXTENSIONS) == false) {
            loadText(activity, "zclicker_ids_err_msg_cannot_open_link");
            return result;
        }

        // Build the filename from the extension of the URL
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(urlStr);
        // For example, "contact.%s" with ".../card.vcf" gives "contact.vcf". A pattern with no
        // specifier ignores the extension. A pattern that needs two or more arguments makes
        // String.format throw MissingFormatArgumentException.
        String strFilename = String.format(filenameStr, fileExtension);

        String temp = "urlStr:" + urlStr;
        temp += " destinationStr:" + destDir;
        temp += " filenameStr:" + strFilename;

        // Check URL parsing.
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.getLocalizedMessage();

            loadText(activity, "zclicker_ids_err_msg_error_saving_contact");
            return result;
        }

        // Make sure the destination folder exists and is writable
        File destdir = new File(destDir);
        // mkdirs also returns false when the directory already exists. That case is accepted, and
        // only a path that is not a directory fails.
        if (!destdir.mkdirs()) {
            // The folder already exists or it cannot be created. Verify for writing:
            if (!destdir.isDirectory()) {
                String temp2 = "Destination is not a directory. ";
                temp2 += destdir.toString();

                // Show error
                loadText(activity, "zclicker_ids_err_msg_error_saving_contact");
                return result;
            }
        }
        // When runtime permissions apply, this check is skipped. A missing write permission then
        // shows up as FileNotFoundException when the output stream is opened.
        if (!AppEnvironment.needsRuntimePermissions() && !destdir.canWrite()) {
            String temp2 = "Cannot write to folder. ";
            temp2 += destdir.toString();

            // Show error
            loadText(activity, "zclicker_ids_err_msg_error_saving_contact");
            return result;
        }

        // destDir is known to be non-empty from the earlier check, so substring cannot go out of
        // range. The trailing slash lets destDir + strFilename form a valid path.
        if (!destDir.substring(destDir.length() - 1).equals("/")) {
            destDir += "/";
        }

        URLConnection connection = null;
        try {
            connection = url.openConnection();
        } catch (IOException e) {
            e.getLocalizedMessage();

            loadText(activity, "zclicker_ids_err_msg_error_saving_contact");
            return result;
        }

        // Connect to the http server
        try {
            connection.connect();
        } catch (IOException e) {
            e.getLocalizedMessage();

            loadText(activity, "zclicker_ids_err_msg_error_saving_contact");
            return result;
        }
        // this will be useful to display download percentage
        // might be -1: server did not report the length
        int fileLength = connection.getContentLength();
        // download the file
        InputStream input = null;
        try {
            input = new BufferedInputStream(connection.getInputStream());
        } catch (IOException e) {
            e.getLocalizedMessage();

            loadText(activity, "zclicker_ids_err_msg_error_saving_contact");
            return result;
        }

        destFile = new File(destDir + strFilename);
        OutputStream output = null;
        try {
            output = new FileOutputStream(destFile);
        } catch (FileNotFoundException e) {
            e.getLocalizedMessage();
            closeQuietly(input);

            loadText(activity, "zclicker_ids_err_msg_error_saving_contact");
            return result;
        }

        // From here the result stays true unless writing, flushing or closing throws, or the task is cancelled.
        result = true;

        // The file is copied in 1 KiB chunks, and progress is published once per chunk.
        byte[] data = new byte[1024];
        long total = 0;
        int count;
        try {
            while (running) {
                // read the next chunk of the file
                count = input.read(data);
                // -1 marks the end of the stream. A cancelled task or a detached activity also
                // ends the copy.
                if (count == -1 || isCancelled() || activity == null) {
                    break;
                }
                total += count;
                // publishing the progress....
                String sizeInfo = DownloadUtils.formatProgress(total, fileLength);
                publishProgress(sizeInfo);
                // write data to file
                output.write(data, 0, count);
            }
            // flush and close streams
            output.flush();
            output.close();
            // A cancel may have run before destFile was set, so the file is removed here.
            if (!running || isCancelled()) {
                destFile.delete();
                result = false;
            }
        } catch (IOException e) {
            e.getLocalizedMessage();
            closeQuietly(output);
            closeQuietly(input);
            destFile.delete();

            if (activity != null) {
                // Sets the message that onPostExecute later passes to onContactError. It is empty
                // when no activity is attached to resolve the string.
                text = activity.getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_error_saving_contact",
                        ResourceType.STRING));
            } else {
                text = "";
            }

            result = false;
            return result;
        }

        try {
            // On success, the input is closed after the output has been closed.
            input.close();
        } catch (IOException e) {
            e.getLocalizedMessage();

            result = false;
            return result;
        }

        return result;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            e.getLocalizedMessage();
        }
    }

    private void showProgressDialog() {
        // Back-key cancel reaches onCancel. A touch outside the dialog does not dismiss it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(activity.getString(ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_retrieving_contact",
                ResourceType.STRING)));
        // The negative button is handled by onClick, which cancels the same way as onCancel.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_cancel", ResourceType.STRING)), this);
        progressDialog.setOnCancelListener(this);
        progressDialog.show();
    }

    /** {@inheritDoc} */
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelAndCleanup();
        // running is cleared, the partial file deleted and the callback told before the task
        // itself is cancelled with interruption.
        cancel(true);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        cancelAndCleanup();
        cancel(true);
    }

    private void cancelAndCleanup() {
        running = false;
        if (destFile != null && destFile.exists()) {
            destFile.delete();
        }
        if (callback != null) {
            callback.onContactCancelled();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPostExecute(Object retval) {
        // retval must be a Boolean, because it is unboxed in the if below.
        Boolean result = (Boolean) retval;
        super.onPostExecute(result);

        running = false;

        // The dialog is dismissed only while an activity is attached.
        if ((progressDialog != null) && (progressDialog.isShowing()) && (activity != null)) {
            // Task completed, kill the spinner
            progressDialog.dismiss();
        }

        if (result) {
            callback.onContactDownloaded(destFile);
        } else {
            callback.onContactError(text);
        }
    }

    /**
     * Dismiss the running {@code ProgressDialog}.
     */
    public final void dismissDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Nulled so that attach builds a fresh dialog for the next activity.
        progressDialog = null;
    }

    /**
     * Set the new {@link Activity} object and callback.
     *
     * @param newActivity the new {@link Activity} object
     * @param callback the new {@link DownloadCallback} object
     */
    public final void attach(final Activity newActivity, final DownloadCallback callback) {
        // Rebinds the task after the activity is recreated. The dialog is rebuilt if dismissDialog
        // dropped it, or shown again if it is hidden.
        activity = newActivity;
        this.callback = callback;

        if (progressDialog == null) {
            if (AppEnvironment.isAndroid9OrLater()) {
                progressDialog = new ProgressDialog(newActivity, ResourceHelper.getResourceId(newActivity, "zclicker_AlertStyle", ResourceType.STYLE));
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                progressDialog = new ProgressDialog(newActivity);
            }
            showProgressDialog();
        } else if (!progressDialog.isShowing()) {
            showProgressDialog();
        }
    }
}
