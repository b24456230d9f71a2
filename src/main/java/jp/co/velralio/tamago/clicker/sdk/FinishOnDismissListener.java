/*
 * Finishes the activity it was built with whenever the dialog it is attached to is dismissed, by
 * any route; with a null activity it does nothing.
 */
package jp.co.velralio.tamago.clicker.sdk;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    private Activity activity;
    public FinishOnDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (activity != null) {
            activity.finish();
        }
    }
}
