/*
 * Keeps at most one indeterminate progress dialog in static fields, and each showDialog call
 * either updates it in place or builds a new one. The cancel button and the back-key cancel both
 * go to the listener stored by setCancelListener. The dialog's own dismiss listener calls
 * onDialogDismissed, which tears down state and fires the one-shot DismissCallback. dismissDialog
 * is where the dialog reference and the showing flag are reset. Set the cancel listener before
 * showDialog, because the button takes the listener value at that call.
 */
package jp.co.velralio.tamago.clicker.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

public class ProgressDialogHelper {

    private static final String TAG = "e";

    /**
     * One-shot callback, fired and then cleared by onDialogDismissed.
     */
    private static ProgressDialogHelper.DismissCallback dismissCallback = null;
    private static ProgressDialog dialog = null;
    private static DialogInterface.OnClickListener cancelListener = null;
    /**
     * Public flag that dismissDialog resets to false. While it is true, showDialog replaces a
     * titled dialog and onDialogDismissed does nothing.
     */
    public static boolean showing = false;

    public static void showDialog(
            @Nullable final Context context, @Nullable final String title,
            @Nullable final String message, @Nullable String cancelButtonText) {
        // Nothing is shown when there is no context, its activity is finishing, or both title and
        // message are null or empty. Either one alone is enough to proceed.
        if (context == null || AppEnvironment.isActivityFinishing(context) ||
                (!StringUtil.isNotEmpty(title) && !StringUtil.isNotEmpty(message))) {
            return;
        }
        // A null or empty button label falls back to the localized cancel string resource.
        if (!StringUtil.isNotEmpty(cancelButtonText)) {
            cancelButtonText = context.getString(ResourceHelper.getResourceId(
                    context, "zclicker_ids_lbl_cancel", ResourceType.STRING));
        }
        // dismissDialog nulls the dialog, so this sends control to the build branch below instead
        // of an in-place update.
        if (showing && StringUtil.isNotEmpty(title)) {
            dismissDialog();
        }
        // A dialog that is already visible is reused by swapping its texts and listeners, without
        // creating a new window.
        if (dialog != null && dialog.isShowing()) {
            dialog.setTitle(title);
            dialog.setMessage(message);
            // The listener is looked up when the cancel happens, so a later setCancelListener
            // still applies to back-key cancels.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(
                        @Nullable final DialogInterface dialog) {
                    if (getCancelListener() != null) {
                        getCancelListener().onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    cancelButtonText, cancelListener);
            // The dialog is showing here, so its button view exists, and setText relabels that
            // view directly as well as the stored button text.
            final Button negativeButton =
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setText(cancelButtonText);
            negativeButton.invalidate();
        } else {
            // On Android 9 and later the dialog uses the library's alert style and wraps its
            // content instead of taking the window's default size.
            if (AppEnvironment.isAndroid9OrLater()) {
                dialog = new ProgressDialog(context,
                        ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                dialog = new ProgressDialog(context);
            }
            // The back key cancels, which triggers the cancel listener, but a touch outside the
            // dialog does not.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    cancelButtonText, cancelListener);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(
                        @Nullable final DialogInterface i) {
                    // Only the current dialog counts. A late dismiss event from a dialog that has
                    // since been replaced is ignored.
                    if (i == dialog) {
                        onDialogDismissed();
                    }
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(
                        @Nullable final DialogInterface dialog) {
                    if (getCancelListener() != null) {
                        getCancelListener().onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            // The activity is checked again just before show, and showing is skipped if it began
            // finishing in the meantime.
            if (!AppEnvironment.isActivityFinishing(context)) {
                dialog.show();
            }
        }
    }

    /**
     * Acts only when the showing flag is false and a dialog is held. It clears the dialog, drops
     * the cancel listener, and fires the dismiss callback once before clearing it.
     */
    public static void onDialogDismissed() {
        if (!showing && dialog != null) {
            dismissDialog();
            cancelListener = null;
            if (dismissCallback != null) {
                dismissCallback.onDismiss();
                dismissCallback = null;
            }
        }
    }

    public static void setDismissCallback(
            @Nullable final DismissCallback dismissCallback) {
        ProgressDialogHelper.dismissCallback = dismissCallback;
    }

    public static void setCancelListener(
            @Nullable final DialogInterface.OnClickListener listener) {
        ProgressDialogHelper.cancelListener = listener;
    }

    /**
     * The first dismiss runs only while the owning activity is alive. The second check still
     * dismisses a dialog that is showing when its activity is finishing. The reference and the
     * flag are reset even when no dialog was held.
     */
    public static synchronized void dismissDialog() {
        if (dialog != null && !AppEnvironment.isActivityFinishing(dialog.getContext())) {
            dialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        showing = false;
    }

    @Nullable
    public static ProgressDialog getDialog() {
        return dialog;
    }

    @Nullable
    public static DialogInterface.OnClickListener getCancelListener() {
        return cancelListener;
    }

    public interface DismissCallback {

        void onDismiss();
    }

}
