/*
 * Simpler base for activities without a title bar. While started, it listens for progress, alert
 * and close-clicker broadcasts, and closeClicker resets the shared BookmarkClicker state before
 * finishing. Its lifecycle keeps the same BookmarkClicker flags as the fuller base activity, but
 * every recreation counts as restoring, and the pause bookkeeping in onStop runs only when a
 * resume listener is registered.
 */
package jp.co.velralio.tamago.clicker.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.receiver.LocalBroadcastReceiver;
import jp.co.velralio.tamago.clicker.sdk.AlertDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

/**
 * This is abstract class all simple activities that are used will extend
 * 
 */

public abstract class ClickerSimpleActivity extends FragmentActivity implements
    LocalBroadcastReceiver.OnIntentListener {

    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so broadcasts arrive
     * only while started.
     */
    private LocalBroadcastReceiver apiReceiver;

    /**
     * Passed to AlertDialogHelper for alerts raised by broadcast or by showAlertDialog. It is null
     * unless a subclass sets it.
     */
    public DialogInterface.OnDismissListener dismissListener = null;

    /**
     * Set true by closeClicker just before finish.
     */
    public boolean finishing = false;

    public static final String TAG = ClickerSimpleActivity.class
        .getSimpleName();

    @Override
    public final void onIntentReceived(Intent intent) {

        // Each handled action returns at once; unknown actions fall through and do nothing.
        Log.d(TAG, "[onApiBroadcastReceive] Intent Action: "
            + intent.getAction() + " on " + getLocalClassName());

        // See if the intent is for opening the progress dialog
        if ("ACTION_SHOW_PROGRESS_DIALOG".equals(intent.getAction())
            && !isFinishing()) {

            // Uses the overridable showProgressDialog, and only while the activity is not
            // finishing.
            showProgressDialog(
                intent.getStringExtra("extra_progress_dialog_title"),
                intent.getStringExtra("extra_progress_dialog_msg"),
                intent
                    .getStringExtra("extra_progress_dialog_btn"));
            return;
        }

        // See if the intent is for opening the alert dialog
        else if (intent.getAction().equals("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID")) {
            // The alert is shown with this activity's dismissListener.
            AlertDialogHelper.show(this, dismissListener);
            return;
        }
        // See if the clicker close request
        else if ("close_clicker".equals(intent.getAction())) {
            // A close_clicker broadcast ends the clicker through closeClicker.
            closeClicker();
            return;
        }
        // Display the alert dialog
        else if (intent.getAction().equals("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID")) {
            showAlertDialog();
            return;
        }

    }

    public void showProgressDialog(String title, String msg, String buttonText) {
        // Subclasses can override this to present the progress dialog differently.
        ProgressDialogHelper.showDialog(this, title, msg, buttonText);
    }

    public void closeClicker() {
        // Clears the started flag and resets shared state before marking a new start and
        // clearing the pending notification flag of PushSdk. Only then does the activity finish.
        BookmarkClicker.setClickerStarted(false);
        BookmarkClicker.resetState();
        BookmarkClicker.markStarting();
        PushSdk.getInstance().active = false;
        this.finishing = true;
        finish();
    }

    public void showAlertDialog() {
        AlertDialogHelper.show(this, dismissListener);
    }

    /**
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // Dismisses any alert held by AlertDialogHelper before finishing.
        AlertDialogHelper.dismiss();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            BookmarkClicker.setPaused(true);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every creation of a simple activity clears MainTabsActivity's running flag.
        MainTabsActivity.isRunning = false;
        // Unlike the fuller base activity, every recreation from saved state marks restoring and
        // clears startup-done, not only the first.
        if (savedInstanceState == null) {
            BookmarkClicker.setRestoring(false);
        } else {
            BookmarkClicker.setRestoring(true);
            BookmarkClicker.setStartupDone(false);
        }

        apiReceiver = new LocalBroadcastReceiver();
        apiReceiver.listener = this;
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        AlertDialogHelper.dismiss();
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        BookmarkClicker.setSuspended(true);
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        BookmarkClicker.setSuspended(false);

        // The resume listener fires only while restoring with startup not done. Restoring is
        // cleared only when a listener exists.
        if (BookmarkClicker.getResumeListener() != null
            && BookmarkClicker.isRestoring() && !BookmarkClicker.isStartupDone()) {

            BookmarkClicker.setRestoring(false);

            BookmarkClicker.getResumeListener().onClickerResume();
        }

        // A prepared alert is shown on resume without this activity's dismissListener.
        if (AlertDialogHelper.isReady() == true) {
            AlertDialogHelper.show(this, null);
        }
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // Register Broadcast receiver
        IntentFilter apiFilter = new IntentFilter();

        // Only these three actions reach onIntentReceived.
        apiFilter.addAction("ACTION_SHOW_PROGRESS_DIALOG");

        apiFilter.addAction("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID");

        apiFilter.addAction("close_clicker");

        apiReceiver.register(this, apiFilter);
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        // Without a resume listener, none of the flags change here, not even suspended.
        if (BookmarkClicker.getResumeListener() != null) {

            if (BookmarkClicker.isSuspended()) {
                // A stop after a pause that is neither a back press nor a finished startup reports
                // the pause once, then marks restoring.
                if (!BookmarkClicker.isPaused()
                    && !BookmarkClicker.isStartupDone()) {
                    if (!BookmarkClicker.isRestoring()) {
                        BookmarkClicker.getResumeListener().onClickerPaused();
                    }
                    BookmarkClicker.setRestoring(true);
                }
                BookmarkClicker.setStartupDone(false);
            }

            BookmarkClicker.setSuspended(false);
        }

        apiReceiver.unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Clears the paused flag set by a fragment back press once the window loses focus.
        if (BookmarkClicker.isPaused() && !hasFocus) {
            BookmarkClicker.setPaused(false);
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
