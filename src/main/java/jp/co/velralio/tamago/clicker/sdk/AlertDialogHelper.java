/*
 * Holds the content of a single alert dialog in static fields. Callers fill these with the setters
 * and arm them with markReady. show builds and displays the dialog only while it is armed and no
 * dialog of its own is showing, then disarms it. dismiss closes a showing dialog, clears all
 * content and listeners, and fires a one-shot callback. Because the state is shared and static,
 * setter calls made before show overwrite earlier ones.
 */
package jp.co.velralio.tamago.clicker.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

/**
 * Helper class that handles the {@link AlertDialog} shown on behalf of the host app
 */

public final class AlertDialogHelper {
    private static final String TAG = AlertDialogHelper.class.getSimpleName();
    /**
     * Set by markReady and cleared after a dialog is shown, so each display needs a fresh
     * markReady call.
     */
    private static boolean ready;
    private static AlertDialog dialog;
    private static DialogInterface.OnClickListener negativeListener;
    private static DialogInterface.OnClickListener positiveListener;
    private static AlertDismissCallback dismissCallback;

    private static String title;
    private static String message;
    private static String negativeText;
    private static String positiveText;
    
    private AlertDialogHelper() {

    }

    public interface AlertDismissCallback {
        void onAlertDismissed();
    }

    public static void show(final Context presentingContext, DialogInterface.OnDismissListener onDismissListener) {
        if (!ready || (dialog != null && dialog.isShowing())) {
            return;
        }
        // When both title and message are empty, nothing is built and ready stays true, so a later
        // show with content can still display.
        if (StringUtil.isNotEmpty(title) || StringUtil.isNotEmpty(message)) {
            // On Android 9 and later, the builder uses a style looked up by resource name; earlier
            // versions use the context's default theme.
            AlertDialog.Builder dialogBuilder = (AppEnvironment.isAndroid9OrLater() ?
                    new AlertDialog.Builder(presentingContext, ResourceHelper
                            .getResourceId(presentingContext, "zclicker_AlertStyle", ResourceType.STYLE)) :
                    new AlertDialog.Builder(presentingContext));
            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message);

            String cancelText = presentingContext.getString(ResourceHelper.getResourceId(presentingContext,
                    "zclicker_ids_lbl_cancel", ResourceType.STRING));
            String okText = presentingContext.getString(ResourceHelper.getResourceId(presentingContext,
                    "zclicker_ids_lbl_ok", ResourceType.STRING));
            boolean supportedPositiveText = StringUtil.isNotEmpty(positiveText);
            boolean supportedNegativeText = StringUtil.isNotEmpty(negativeText);
            boolean hasNegativeListener = negativeListener != null;
            boolean hasPositiveListener = positiveListener != null;

            // Example: a positive listener with no positive text gives a button labelled with the
            // resource OK text; positive text with no listener gives a button that only closes the
            // dialog.
            if (supportedPositiveText || supportedNegativeText
                    || hasNegativeListener || hasPositiveListener) {
                if (hasPositiveListener) {
                    dialogBuilder.setPositiveButton((supportedPositiveText ? positiveText : okText),
                            positiveListener);
                } else if (supportedPositiveText) {
                    dialogBuilder.setPositiveButton(positiveText, null);
                } // don't add button

                if (hasNegativeListener) {
                    // Back-key cancellation is routed to the negative listener as BUTTON_NEGATIVE,
                    // and the listener is read when the cancel happens, not when the dialog is
                    // built.
                    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getNegativeListener().onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                    dialogBuilder.setNegativeButton((supportedNegativeText ? negativeText : cancelText),
                            negativeListener);
                } else if (supportedNegativeText) {
                    dialogBuilder.setNegativeButton(negativeText, null);
                }// don't add button
            } else {
                // at least one button is needed
                dialogBuilder.setNeutralButton(okText, null);
            }

            dialog = dialogBuilder.create();
            if(AppEnvironment.isAndroid9OrLater())
            {
                // The layout is applied after create() on the created window, sizing it to its
                // content on Android 9 and later.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            if (onDismissListener != null) {
                // Attached after show(), and only when a listener is given; it replaces nothing
                // set by the builder.
                dialog.setOnDismissListener(onDismissListener);
            }
            // Disarms the helper so a repeated show cannot rebuild or replace the dialog now on
            // screen.
            ready = false;
            
        }
    }

    public static void setTitle(String alertTitle) {
        title = alertTitle;
    }
    
    public static void setMessage(String alertMessage) {
        message = alertMessage;
    }

    public static void setNegativeText(String negativeButtonText) {
        negativeText = negativeButtonText;
    }

    public static void setPositiveText(String positiveButtonText) {
        positiveText = positiveButtonText;
    }

    public static void markReady() {
        ready = true;
    }

    public static void setNegativeListener(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
    }

    public static void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    public static DialogInterface.OnClickListener getNegativeListener() {
        return negativeListener;
    }

    public static void dismiss() {
        // This acts only while the dialog is showing; if it was already closed by a button or back
        // press, the fields keep their values and the callback is not run.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            title = null;
            message = null;
            negativeText = null;
            positiveText = null;
            negativeListener = null;
            positiveListener = null;
            if (dismissCallback != null) {
                dismissCallback.onAlertDismissed();
                // Cleared after firing, so each registered callback runs at most once.
                dismissCallback = null;
            }
        }
    }

    public static AlertDialog getDialog() {
        return dialog;
    }

    public static void setDismissCallback(AlertDismissCallback callback) {
        dismissCallback = callback;
    }

    public static boolean isReady() {
        return ready;
    }
}
