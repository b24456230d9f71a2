/*
 * Runs the first-time push tag setup screen: it hosts the settings fragment, and when the user
 * confirms or skips, it sends each chosen tag through PushTagManager. It counts the per-tag
 * callbacks, then records setup as done and opens the main tabs. Sent and failed results set each
 * item's unsent flag by list position, and failed tag values are stored as unsent once every
 * callback has arrived. If the screen pauses while sends are running, the session is cleared and
 * pendingFinish defers completion until the next resume.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagTask;
import jp.co.velralio.tamago.clicker.controller.rvs.ZipLogs;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.Campaign2;
import jp.co.velralio.tamago.clicker.view.activity.ClickerSimpleActivity;
import jp.co.velralio.tamago.clicker.view.fragment.PushTagInitialSettingsFragment;

public class PushTagInitialSettingsActivity extends ClickerSimpleActivity
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener,
        PushTagTask.Callback, PushTagInitialSettingsFragment.PushTagInitialSettingsFragmentCallback {

    private static final String TAG = PushTagInitialSettingsActivity.class.getSimpleName();

    /**
     * Static flag set true in onResume and false only in onDestroy, so it stays true while the
     * screen is paused.
     */
    public static boolean isResumed = false;

    /**
     * The batch being sent; both tag callbacks index into it by position and compare
     * processedCount with its size, so it must be set before any send starts.
     */
    private List<Campaign2> items;

    private Button skipButton;

/**
 * Counts callbacks of either kind; the batch is finished when it reaches items.size(). Example: 3
 * tags, 2 sent and 1 failed, so the third callback completes the batch, whichever kind it is.
 */
private int processedCount = 0;
    /**
     * Becomes true once any tag fails; tagValues then maps each failed tag key to its value for
     * storage as unsent.
     */
    private boolean anyTagSaved = false;
    private Map<String, String> tagValues = new HashMap<>();

    /**
     * Set in onPause while sends are running. While it is true completeAndFinish does nothing, so
     * a callback arriving during the pause cannot finish; onResume clears it first and then
     * finishes.
     */
    private boolean pendingFinish = false;

    /**
     * Marks setup done, sets the manager's saving flag, opens the main tabs and closes this
     * screen.
     */
    private void completeAndFinish() {
        if (pendingFinish) return;
        PushTagManager.markInitialSettingsDone(this);
        PushTagManager.getInstance().saving = true;
        AppEnvironment.startMainTabs(this, null, null);
        finish();
    }

    /**
     * Passes the manager an empty map of running values and hides the progress dialog; it touches
     * only manager state, so it can be static.
     */
    private static void clearSession() {
        Map<String, String> empty = new HashMap<>();
        PushTagManager.getInstance().collectRunningValues(empty);
        PushTagManager.getInstance().dismissProgress();
    }

    @Override
    public void onBackPressed() {
        // The cleanup below still runs after the default Back handling.
        super.onBackPressed();
        if (PushTagManager.getInstance().hasRunningTasks()) {
            clearSession();
        }
        BookmarkClicker.setClickerStarted(false);
        ZipLogs.getInstance().zipped = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ResourceHelper.getResourceId(this, "zclicker_DefaultTheme",ResourceType.STYLE));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getResourceId(this,"zclicker_activity_pushtaginitialsettings",ResourceType.LAYOUT));

        skipButton = (Button) findViewById(ResourceHelper.getResourceId(this, "zclicker_pushtaginitialsettings_skipbutton", ResourceType.VIEW));
        skipButton.setOnClickListener(this);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            PushTagInitialSettingsFragment frag = new PushTagInitialSettingsFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(ResourceHelper.getResourceId(this, "zclicker_pushtaginitialsettings_mainlayout", ResourceType.VIEW), frag);
            ft.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isResumed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (PushTagManager.getInstance().hasRunningTasks()) {
            pendingFinish = true;
            clearSession();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (pendingFinish) {
            pendingFinish = false;
            completeAndFinish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        clearSession();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clearSession();
    }

    @Override
    public void onClick(View v) {
        if (v == skipButton) {
            // Skip works on the manager's stored list, with its statuses reset, not on the
            // fragment's current choices.
            List<Campaign2> saved = PushTagManager.getInstance().pushTagList;
            PushTagManager.resetStatuses(saved);
            // Notifications on with network sends every tag; on but offline reconciles the list
            // and queues all entries as unsent; off only reconciles.
            if (BookmarkClicker.isPushNotificationEnabled(PushTagInitialSettingsActivity.this)) {
                if (NetworkUtil.isNetworkAvailable(PushTagInitialSettingsActivity.this)) {
                    onSettingsConfirmed(saved);
                } else {
                    PushTagManager.reconcileSavedList(PushTagInitialSettingsActivity.this, saved, null);
                    PushTagManager.addUnsentEntries(PushTagInitialSettingsActivity.this, saved);
                    completeAndFinish();
                }
            } else {
                PushTagManager.reconcileSavedList(PushTagInitialSettingsActivity.this, saved, null);
                completeAndFinish();
            }
            // Runs after every path, including the asynchronous send, so setup is recorded before
            // the send callbacks arrive.
            PushTagManager.markInitialSettingsDone(PushTagInitialSettingsActivity.this);
        }
    }

    @Override
    public final void onFinished() {
        completeAndFinish();
    }

    @Override
    public final void onSettingsConfirmed(List<Campaign2> pushTagList) {
        // A null or empty list sends nothing and finishes at once.
        if (pushTagList != null && !pushTagList.isEmpty()) {
            PushTagManager.getInstance().showProgressDialog(this, this, this);
            items = pushTagList;
            // Counters reset for each batch, so a second confirmation counts from zero.
            processedCount = 0;
            anyTagSaved = false;
            tagValues = new HashMap<>();
            PushTagManager manager = PushTagManager.getInstance();
            List<Campaign2> list = items;
            if (list == null) {
                return;
            }
            // Clears earlier send tasks before the new batch is started.
            manager.sendTasks.clear();
            // Each tag is sent with its list position; the callbacks report back with it.
            for (int i = 0; i < list.size(); i++) {
                Campaign2 item = list.get(i);
                // The index i comes back in the callbacks and picks the item whose unsent flag is
                // updated.
                manager.startSendTask(this, this, item.tag.key, item.selectedValue, i);
            }
        } else {
            completeAndFinish();
        }
    }

    @Override
    public final void onTagSent(String tagName, String tagValue, int position) {
        processedCount++;
        // The position guard skips the flag update for an index beyond the list, but the callback
        // is still counted.
        if (position < items.size()) items.get(position).unsent = false;
        if (processedCount == items.size()) {
            PushTagManager.reconcileSavedList(this, items, null);
            PushTagManager.getInstance().dismissProgress();
            // The unsent map is written only if an earlier callback in this batch failed.
            if (anyTagSaved) PushTagManager.addUnsentMap(this, tagValues);
            completeAndFinish();
        }
    }

    @Override
    public final void onTagFailed(String tagName, String tagValue, int position) {
        processedCount++;
        anyTagSaved = true;
        tagValues.put(tagName, tagValue);
        if (position < items.size()) items.get(position).unsent = true;
        if (processedCount == items.size()) {
            PushTagManager.reconcileSavedList(this, items, null);
            PushTagManager.getInstance().dismissProgress();
            PushTagManager.addUnsentMap(this, tagValues);
            completeAndFinish();
        }
    }

    @Override
    public final void closeClicker() {
        // Clears running values and the progress dialog before the base class closes the clicker.
        Map<String, String> empty = new HashMap<String, String>();
        PushTagManager.getInstance().collectRunningValues(empty);
        PushTagManager.getInstance().dismissProgress();
        super.closeClicker();
    }

}
