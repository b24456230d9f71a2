/*
 * Checks the rating prompt two ways. End to end, four pages handed to the camera screen raise the
 * use and significant-event counters, and the prompt appears only after the app is left and
 * launched again. Directly against AppRater, the counters, the later and never choices and a
 * version change decide whether showRateDialogIfNeeded shows it. prompt() finds the dialog by
 * title among those ShadowDialog recorded, so restart() clears that record before relaunching.
 */
package jp.co.velralio.tamago.clicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velralio.tamago.clicker.controller.rating.AppRater;
import jp.co.velralio.tamago.clicker.controller.rating.AppRaterPreferences;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app rating prompt: counted on each recognised page, offered at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRatingTest {

    /** The rating prompt among the dialogs shown, or null. */
    private static AlertDialog prompt() {
        // Only a shown AlertDialog whose title is Rate Clicker counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && "Rate Clicker".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Leaves the app with Back on the main tabs, then starts it again at the camera tab. */
    private static FragmentActivity restart(MainTabsActivity tabs) throws Exception {
        // Back on the main tabs leaves the app.
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Dialogs from the first session must not count as the new start's prompt.
        ShadowDialog.reset();
        // Clears started activities so the next read returns the store intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return (FragmentActivity) AppDriver.tab((MainTabsActivity) AppDriver.launch(), "camera");
    }

    @Test
    public void fourRecognisedPagesBringThePromptAtTheNextStart() throws Exception {
        AppDriver.installed();
        MainTabsActivity tabs = (MainTabsActivity) AppDriver.launch();
        CameraCaptureFragment camera = SettingsApp.camera(tabs);
        FragmentActivity scan = camera.getActivity();
        assertNull(prompt());
        for (int i = 0; i < 4; i++) {
            // What the recognition task hands the camera screen for each recognised page.
            camera.onPage(new Page(0, "Page " + i, "Page " + i, "server-" + i, new byte[]{1}, 0, 0, ""));
            AppDriver.idle(100);
        }
        // Both counters reach 4 after the four pages.
        assertEquals(4, AppRaterPreferences.getInt(scan, "UsesCount", 0));
        assertEquals(4, AppRaterPreferences.getInt(scan, "SignificantEventCount", 0));
        // The prompt does not appear during the session that reached the counts.
        assertNull(prompt());

        FragmentActivity next = restart(tabs);
        AlertDialog prompt = prompt();
        assertEquals("Remind me later", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("No, thanks", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Rating opens the store page and marks the current version as rated.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.co.velralio.tamago.clicker", store.getDataString());
        assertTrue(AppRaterPreferences.getBoolean(next, "CurrVersionRated"));
    }

    /** The rules the prompt rests on, asked as ClickerBaseActivity.onResume asks them. */
    @Test
    public void promptFollowsTheCountersAndTheChoices() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppRater rater = AppRater.getInstance();
        // Sets up this version's counters before the significant-event count is set by hand.
        rater.appLaunched(activity);
        AppRaterPreferences.putInt(activity, "SignificantEventCount", 3);
        // Three events are too few: no prompt.
        rater.showRateDialogIfNeeded(activity, true);
        assertNull(prompt());
        AppRaterPreferences.putInt(activity, "SignificantEventCount", 4);
        // Four events, but no prompt while the second argument is false; the next call with true
        // shows it.
        rater.showRateDialogIfNeeded(activity, false);
        assertNull(prompt());
        rater.showRateDialogIfNeeded(activity, true);

        // Later: asked again only once a day has passed since.
        prompt().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle(50);
        // Right after Later, the prompt stays away.
        rater.showRateDialogIfNeeded(activity, true);
        assertNull(prompt());
        // 25 × 3600 × 1000 = 90,000,000 ms, 25 hours back, more than a day, so the prompt shows
        // again.
        AppRaterPreferences.putLong(activity, "RateLaterDate", System.currentTimeMillis() - 25 * 3600 * 1000L);
        rater.showRateDialogIfNeeded(activity, true);

        // Never: not asked again, until a new version starts the counts over.
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(50);
        // With the later date cleared, only the never choice can keep the prompt away.
        AppRaterPreferences.putLong(activity, "RateLaterDate", 0);
        rater.showRateDialogIfNeeded(activity, true);
        assertNull(prompt());
        // A stored version that differs makes appLaunched clear RateNever, count this launch as
        // use 1 and zero the events.
        AppRaterPreferences.putString(activity, "CurrVersion", "3.7.0");
        rater.appLaunched(activity);
        assertFalse(AppRaterPreferences.getBoolean(activity, "RateNever"));
        assertEquals(1, AppRaterPreferences.getInt(activity, "UsesCount", 0));
        assertEquals(0, AppRaterPreferences.getInt(activity, "SignificantEventCount", -1));
    }
}
