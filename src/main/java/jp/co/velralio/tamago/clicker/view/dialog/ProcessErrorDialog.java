package jp.co.velralio.tamago.clicker.view.dialog;

import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.controller.rvs.ErrorReport;
import jp.co.velralio.tamago.clicker.controller.rvs.ReportHeader;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

/**
 * Dialog to notify user of error information.
 */
public final class ProcessErrorDialog extends DialogFragment implements
        DialogInterface.OnClickListener {

    /**
     * Tag identifying this dialog.
     */
    public static final String TAG = ProcessErrorDialog.class.getSimpleName();

    /**
     * Error message reported.
     */
    private String errorMessage;

    /**
     * Implemented to receive events back from ProcessErrorDialog instances.
     */
    public interface ErrorListener {

        /**
         * Called when error dialog is dismissed.
         */
        void onErrorDismissed();
    }

    /**
     * Creates a new instance of the dialog with the input error message.
     *
     * @param error the service error response to display
     * @return a new ProcessErrorDialog instance.
     */
    public static ProcessErrorDialog newInstance(String error) {
        ProcessErrorDialog dialog = new ProcessErrorDialog();

        Bundle args = new Bundle();
        args.putString("error", error);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Called when this dialog is canceled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The cast is unchecked, so a target fragment that does not implement ErrorListener throws
        // a ClassCastException. A null target passes the cast and is skipped. Canceling, for
        // example with the back key, notifies the listener just as the OK button does.
        ErrorListener listener = (ErrorListener) getTargetFragment();
        if (listener != null) {
            listener.onErrorDismissed();
        }
        super.onCancel(dialog);
    }

    /**
     * Adds your implementation of the DialogInterface.OnClickListener interface to this dialog.
     *
     * @param dialog the dialog that received the click.
     * @param which  the button that was clicked (e.g. BUTTON1) or the
     *               position of the item clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast is unchecked, like in onCancel.
        ErrorListener listener = (ErrorListener) getTargetFragment();

        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    listener.onErrorDismissed();
                }
                break;
        }

        // The dialog is dismissed for any button, but only the negative (OK) button notifies the
        // listener.
        dialog.dismiss();
    }

    /**
     * Called when a new instance of the dialog is created.
     *
     * @param savedInstanceState If saved state is present the dialog restores its state from the
     *                           previous instance.
     * @return a new dialog built with the specified parameters.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get error message
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, errorMessage stays null and falls through to the generic server
            // error.
            errorMessage = args.getString("error");
        }

        // Build the dialog
        FragmentActivity activity = getActivity();
        View view = LayoutInflater.from(activity).
                inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_dialog_error",
                        ResourceType.LAYOUT), null);

        TextView title = view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_errorTitle", ResourceType.VIEW));
        TextView message = view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_errorMessage", ResourceType.VIEW));

        //If run on Android 9 or later.
        AlertDialog.Builder builder;
        if (AppEnvironment.isAndroid9OrLater()) {
            builder = new AlertDialog.Builder(activity,
                    ResourceHelper.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        builder.setView(view);
        // Routes cancellation, such as the back key, to onCancel so that the listener is always
        // told the dialog went away.
        builder.setOnCancelListener(this);

        // Error strings are matched exactly and case-sensitively. Any other text, including null,
        // shows the generic server error. Every branch except this recognition failure records the
        // displayed message in the error report.
        if ("invalid response from rvs server".equals(errorMessage)) {
            title.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_title_detection_failed", ResourceType.STRING));
            message.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_recog_error_msg", ResourceType.STRING));
        } else if ("clickersdk is expired".equals(errorMessage)) {
            title.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_title_server_error", ResourceType.STRING));
            message.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_clickersdk_expired_error_msg", ResourceType.STRING));
            // Add error report info.
            ErrorReport report = ErrorReport.getInstance(activity);
            report.addField(ReportHeader.ERROR_MESSAGE, activity.getString(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_lbl_clickersdk_expired_error_msg", ResourceType.STRING)));

        } else if ("clickersdk is out of range".equals(errorMessage)) {
            title.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_title_server_error", ResourceType.STRING));
            message.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_clickersdk_version_out_of_range_error_msg", ResourceType.STRING));
            // Add error report info.
            ErrorReport report = ErrorReport.getInstance(activity);
            report.addField(ReportHeader.ERROR_MESSAGE, activity.getString(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_lbl_clickersdk_version_out_of_range_error_msg", ResourceType.STRING)));
        } else if ("incorrect application name".equals(errorMessage)) {
            title.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_title_server_error", ResourceType.STRING));
            message.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_appname_incorrect_error_msg", ResourceType.STRING));
            // Add error report info.
            ErrorReport report = ErrorReport.getInstance(activity);
            report.addField(ReportHeader.ERROR_MESSAGE, activity.getString(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_lbl_appname_incorrect_error_msg", ResourceType.STRING)));
        } else if ("no uuid found".equals(errorMessage)) {
            // This message is shown without a title.
            title.setVisibility(View.GONE);
            message.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_uuid_error_msg", ResourceType.STRING));
            // Add error report info.
            ErrorReport report = ErrorReport.getInstance(activity);
            report.addField(ReportHeader.ERROR_MESSAGE, activity.getString(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_lbl_uuid_error_msg", ResourceType.STRING)));
        } else {
            title.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_title_server_error", ResourceType.STRING));
            message.setText(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_server_error_msg", ResourceType.STRING));
            // Add error report info.
            ErrorReport report = ErrorReport.getInstance(activity);
            report.addField(ReportHeader.ERROR_MESSAGE, activity.getString(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_lbl_server_error_msg", ResourceType.STRING)));
        }

        builder.setNegativeButton(
                ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING),
                this);

        AlertDialog dialog = builder.create();
        // Only the OK button or the back key closes the dialog, and both notify the listener.
        dialog.setCanceledOnTouchOutside(false);

        //If run on Android 9 or later.
        if (AppEnvironment.isAndroid9OrLater()) {
            // The window size is set after create() so that it wraps its content on Android 9 or
            // later.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

}
