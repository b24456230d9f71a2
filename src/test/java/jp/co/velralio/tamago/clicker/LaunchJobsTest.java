/*
 * Tests of the launch, onboarding and main-tab flows, each driven through AppDriver under
 * Robolectric. A test first seeds the install: preferences, granted permissions, an old database,
 * or system properties that steer the update check. It then starts the launcher intent, runs the
 * main looper with until() until the app reaches a state, and uses follow() to start the activity
 * the app asked for next. Finally it checks the screen reached and what was stored. The static
 * helpers below are shared by several tests: for example, readThePolicyAndAccept and
 * answerPermission answer the onboarding's dialogs and permission requests the way the system
 * would.
 */
package jp.co.velralio.tamago.clicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velralio.tamago.clicker.controller.store.NotificationStore;
import jp.co.velralio.tamago.clicker.model.NotificationItem;
import jp.co.velralio.tamago.clicker.view.CameraCaptureActivity;
import jp.co.velralio.tamago.clicker.view.HomeActivity;
import jp.co.velralio.tamago.clicker.view.HowToActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.NotificationListActivity;
import jp.co.velralio.tamago.clicker.view.OnboardingActivity;
import jp.co.velralio.tamago.clicker.view.PushTagInitialSettingsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;
import jp.co.velralio.tamago.clicker.view.fragment.ForceUpdateFragment;
import jp.co.velralio.tamago.clicker.view.fragment.RVSCheckFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;

import static jp.co.velralio.tamago.clicker.AppDriver.prefs;
import static jp.co.velralio.tamago.clicker.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch, onboarding and main tab jobs, each run from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    /**
     * System properties live in the JVM, not in the test's application, so the two set by the
     * update-check tests are cleared here; otherwise they would still steer the update check in
     * later tests.
     */
    @After
    public void tearDown() {
        System.clearProperty("playcore.availableVersionCode");
        System.clearProperty("playcore.unavailable");
    }

    /** An install whose onboarding and first push-tag choice were done on an earlier run. */
    static void installed() {
        // With both flags set and both permissions granted, the launch goes from the splash screen
        // straight to the main tabs, as coldStartChecksTheServerAndOpensTheMainTabs asserts.
        AppDriver.installed(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Looks up the fragment in the splash container by its id name; this returns null until a
     * fragment is added, so the instanceof checks in until() are simply false at first instead of
     * throwing.
     */
    static Fragment splashFragment(Activity splash) {
        return ((FragmentActivity) splash).getSupportFragmentManager()
                .findFragmentById(splash.getResources().getIdentifier(
                        "zclicker_fragmentcontainer_splash", "id", splash.getPackageName()));
    }

    @Test
    public void coldStartChecksTheServerAndOpensTheMainTabs() {
        installed();
        // Uses start rather than launch so the test can look at the splash screen's own fragment
        // before the app moves on.
        final Activity splash = AppDriver.start(AppDriver.launchIntent());
        // The server-check fragment must show within 3 seconds of real time, and its text is read
        // while it is still on screen.
        assertTrue(until(() -> splashFragment(splash) instanceof RVSCheckFragment, 3000));
        assertTrue(AppDriver.text(splash).contains("Checking the server"));

        // The splash screen finishes by itself once its checks end; follow() with 300 ms of quiet
        // then starts the activity the splash screen asked for.
        assertTrue(until(splash::isFinishing, 10000));
        Activity next = AppDriver.follow(splash, 300);

        assertEquals(MainTabsActivity.class, next.getClass());
        assertTrue(splash.isFinishing());
        assertEquals("camera", ((MainTabsActivity) next).getTabHost().getCurrentTabTag());
        // A completed launch leaves the push-enabled flag, the module id, database version 5 in
        // the preferences, and the database file on disk.
        assertTrue(prefs().getBoolean("pref_rvs_server_push_enabled_status", false));
        assertEquals("MOD-0001", prefs().getString("ModuleID", ""));
        assertEquals(5, prefs().getInt("pref_key_db", 0));
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("ClickerV2.sqlite").exists());
    }

    @Test
    public void anOlderDatabaseIsMigratedWithTheMigrationScreen() {
        installed();
        // Builds a version-4 database whose Page table lacks the columns that version 5 adds, and
        // records 4 in pref_key_db, so the launch finds an older schema to migrate.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("ClickerV2.sqlite"), null);
        old.execSQL("CREATE TABLE Page (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, docName VARCHAR)");
        old.setVersion(4);
        old.close();
        prefs().edit().putInt("pref_key_db", 4).commit();

        SplashActivity splash = (SplashActivity) AppDriver.start(AppDriver.launchIntent());
        // pref_key_db turning 5 marks the end of the migration, so the status text and the schema
        // are checked only after that.
        assertTrue(until(() -> prefs().getInt("pref_key_db", 0) == 5, 3000));

        assertEquals("Updating the saved data…", splash.migrationFragment.statusText.getText().toString());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("ClickerV2.sqlite").getPath(), null, 0);
        assertEquals(5, db.getVersion());
        // The columns and the table that version 5 adds are there (a query of a missing one throws).
        db.rawQuery("SELECT campaignId, rvsInfoId FROM Page", null).close();
        db.rawQuery("SELECT COUNT(*) FROM Client", null).close();
        db.close();
        // The splash screen finishes only after the migration, and then opens the main tabs as on
        // a normal launch.
        assertTrue(until(splash::isFinishing, 10000));
        assertEquals(MainTabsActivity.class, AppDriver.follow(splash, 300).getClass());
    }

    @Test
    public void aFailedUpdateCheckLetsTheLaunchGoOn() {
        // No installed() here, so with the update check made to fail, a fresh install still gets
        // past the splash screen and lands on the onboarding.
        System.setProperty("playcore.unavailable", "true");
        Activity splash = AppDriver.start(AppDriver.launchIntent());
        assertTrue(until(splash::isFinishing, 10000));
        assertEquals(OnboardingActivity.class, AppDriver.follow(splash, 300).getClass());
    }

    @Test
    public void aNewerAppVersionStopsTheLaunchOnTheUpdateScreen() {
        // With a newer version code available, the launch waits on the update fragment; the
        // condition also waits for the install button to show, so that its text and buttons can be
        // read.
        System.setProperty("playcore.availableVersionCode", "2");
        final Activity splash = AppDriver.start(AppDriver.launchIntent());
        assertTrue(until(() -> splashFragment(splash) instanceof ForceUpdateFragment
                && ((ForceUpdateFragment) splashFragment(splash)).installButton.isShown(), 3000));
        ForceUpdateFragment update = (ForceUpdateFragment) splashFragment(splash);

        String text = AppDriver.text(splash);
        assertTrue(text, text.contains("A new version is available. Please update the app from the Play Store."));
        assertTrue(update.laterButton.isShown());
        // Nothing has been started before the user taps, so the store intent checked next comes
        // from the install button alone.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        update.installButton.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.velralio.tamago.clicker",
                store.getDataString());

        // Later lets the launch go on; as in a fresh install, it reaches the onboarding.
        update.laterButton.performClick();
        assertTrue(until(splash::isFinishing, 10000));
        assertEquals(OnboardingActivity.class, AppDriver.follow(splash, 300).getClass());
    }

    @Test
    public void onboardingAsksForConsentAndThePermissions() {
        // launch() follows past the splash screen; a fresh install rests on the onboarding, whose
        // pager has four pages.
        OnboardingActivity onboarding = (OnboardingActivity) AppDriver.launch();
        assertEquals(4, onboarding.viewPager.getAdapter().getCount());

        // Accepting the consent sets the logs-onboarding flag and moves the pager to page 2, the
        // camera page.
        readThePolicyAndAccept(onboarding).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(prefs().getBoolean("pref_rvs_logs_onboarding_already_shown", false));
        assertEquals(2, onboarding.viewPager.getCurrentItem());

        // The camera page asks for the camera (granted), the location page for the location (denied).
        visible(onboarding, "zclicker_onboarding_btn").performClick();
        AppDriver.idle(100);
        // The camera request must carry request code 1; once it is granted, the pager moves on to
        // page 3.
        assertEquals(Manifest.permission.CAMERA, answerPermission(onboarding, 1, true));
        assertEquals(3, onboarding.viewPager.getCurrentItem());
        visible(onboarding, "zclicker_onboarding_btn").performClick();
        AppDriver.idle(100);
        // Denying the location with request code 2 must write pref_key_gps as false (it is read
        // with a default of true, so false proves it was written) and finish the onboarding. The
        // push-tag screen follows because that choice has not been made yet.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermission(onboarding, 2, false));

        assertTrue(prefs().getBoolean("pref_camera_onboarding_already_shown", false));
        assertTrue(prefs().getBoolean("pref_location_onboarding_already_shown", false));
        assertFalse(prefs().getBoolean("pref_key_gps", true));
        assertTrue(onboarding.isFinishing());
        assertEquals(PushTagInitialSettingsActivity.class, AppDriver.follow(onboarding, 500).getClass());
    }

    /**
     * On the privacy page, Accept waits until the policy page was read to its end (as its web
     * page reports back); then it asks for the consent. Returns that question.
     */
    static AlertDialog readThePolicyAndAccept(OnboardingActivity onboarding) {
        // Page 1 is the privacy page; its Accept button starts out disabled.
        onboarding.viewPager.setCurrentItem(1);
        AppDriver.idle(100);
        Button accept = (Button) visible(onboarding, "zclicker_onboarding_btn");
        assertFalse(accept.isEnabled());
        visible(onboarding, "zclicker_onboarding_url_text").performClick();
        // Tapping the policy link must open the policy URL, flagged as coming from the privacy
        // policy; receiveResult then hands back the result the policy page would give once it was
        // read to its end, and that result enables Accept.
        Intent policy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://clicker.example/privacy.html", policy.getDataString());
        assertTrue(policy.getBooleanExtra("EXTRA_KEY_FROM_PRIVACY_POLICY", false));
        shadowOf(onboarding).receiveResult(policy, 1048577,
                new Intent().putExtra("EXTRA_KEY_ENABLE_ACCEPT", true));
        assertTrue(accept.isEnabled());
        accept.performClick();
        AppDriver.idle(100);
        // Returns the most recent dialog shown, which is the consent question raised by Accept.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you accept the privacy policy?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        return question;
    }

    /**
     * Answers the activity's last permission request as the system's permission screen does
     * (granted or denied), checking its request code; returns the permission asked for.
     */
    static String answerPermission(Activity activity, int requestCode, boolean granted) {
        // Only the first requested permission is answered, so the activity is expected to ask for
        // one permission per request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        String permission = request.requestedPermissions[0];
        // The permission is granted before the result is dispatched, so a permission check inside
        // the activity's callback agrees with the result it receives.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // dispatchRequestPermissionsResult is not public, so it is reached through reflection; it
        // reads the names and results from the intent extras and passes them to the activity's
        // permission callback, the same path the system's answer takes.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, result));
        AppDriver.idle(100);
        return permission;
    }

    /** The view with the id on the page the pager shows. */
    static View visible(OnboardingActivity onboarding, String idName) {
        // Builds the tag that FragmentPagerAdapter gives each page ("android:switcher:" + pager id
        // + ":" + position), so the lookup finds the page at the pager's current position.
        Fragment page = onboarding.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + onboarding.viewPager.getId() + ":" + onboarding.viewPager.getCurrentItem());
        return page.getView().findViewById(
                onboarding.getResources().getIdentifier(idName, "id", onboarding.getPackageName()));
    }

    @Test
    public void offlineTheChosenPushTagsAreQueuedAndTheTabsOpen() {
        installed();
        // Clearing the push-tag flag makes the launch stop on the push-tag screen, and with no
        // active network the chosen tags cannot be sent.
        prefs().edit().remove("pref_pushtag_initial_settings_already_set").commit();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity tags = AppDriver.launch();
        assertEquals(PushTagInitialSettingsActivity.class, tags.getClass());
        String text = AppDriver.text(tags);
        assertTrue(text, text.contains("Area") && text.contains("Topic"));

        Spinner area = (Spinner) AppDriver.view(tags, "zclicker_spinner_pushtag0");
        // The area spinner has four entries; selecting position 2 is saved as "south", while the
        // topic, left untouched, is saved as "NONE".
        assertEquals(4, area.getAdapter().getCount());
        area.setSelection(2);
        AppDriver.idle(100);
        AppDriver.view(tags, "zclicker_pushtaginitialsettings_okbutton").performClick();

        // Offline, the choice is queued as JSON under pref_pushtag_unsent_list instead of being
        // sent, and the flag is still set, so the launch goes on to the tabs.
        assertEquals("{\"area\":\"south\",\"topic\":\"NONE\"}", prefs().getString("pref_pushtag_unsent_list", ""));
        assertTrue(prefs().getBoolean("pref_pushtag_initial_settings_already_set", false));
        assertEquals(MainTabsActivity.class, AppDriver.follow(tags, 500).getClass());
    }

    @Test
    public void theTabsShowTheirScreensKeepTheBackHistoryAndTheBadge() {
        installed();
        MainTabsActivity tabs = (MainTabsActivity) AppDriver.launch();
        // Five tab buttons are shown, and the camera tab is the one open after launch.
        assertEquals(5, tabs.getTabWidget().getChildCount());
        assertTrue(tabs.getCurrentActivity() instanceof CameraCaptureActivity);
        TextView title = (TextView) AppDriver.view(tabs, "zclicker_titleText");

        assertTrue(AppDriver.tab(tabs, "home") instanceof HomeActivity);
        assertTrue(AppDriver.tab(tabs, "howto") instanceof HowToActivity);
        assertTrue(AppDriver.tab(tabs, "notifications") instanceof NotificationListActivity);
        assertEquals("News", title.getText().toString());

        // Back returns to the previously shown tab rather than leaving the app: from notifications
        // to howto, then to home.
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("howto", tabs.getTabHost().getCurrentTabTag());
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("home", tabs.getTabHost().getCurrentTabTag());

        // An unread item, followed by the notifications_updated broadcast, shows the badge with 1;
        // marking it read and sending notification_read hides the badge again.
        NotificationStore.saveItem(new NotificationItem(7, "News", System.currentTimeMillis(), false, "https://clicker.example/n7"));
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent("notifications_updated"));
        AppDriver.idle(100);
        TextView badge = (TextView) tabs.getTabWidget().findViewWithTag("notifications_badge");
        assertTrue(badge.isShown());
        assertEquals("1", badge.getText().toString());
        NotificationStore.markAsRead(7);
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent("notification_read"));
        AppDriver.idle(100);
        assertFalse(badge.isShown());
    }

    @Test
    public void theMoreTabListsTheOtherTabsAndOpensThem() {
        installed();
        MainTabsActivity tabs = (MainTabsActivity) AppDriver.launch();
        // Collection has no tab button of its own; it is reached through the More tab's table.
        assertEquals(null, tabs.getTabWidget().findViewWithTag("collection"));

        MoreMenuActivity more = (MoreMenuActivity) AppDriver.tab(tabs, "more");
        TableLayout table = (TableLayout) AppDriver.view(more, "zclicker_moremenu_table");
        String rows = AppDriver.text(more);
        assertTrue(rows, rows.contains("Collection") && rows.contains("Settings"));

        long now = SystemClock.uptimeMillis();
        // Row 2 of the More table is expected to open the settings fragment; only a down event is
        // sent, as AppDriver.tab does for tab buttons.
        table.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppDriver.idle(200);
        assertTrue(moreFragment(more) instanceof SettingsFragment);
    }

    /**
     * Returns the fragment that the More screen shows in its layout container, or null when none
     * has been added.
     */
    private static Fragment moreFragment(MoreMenuActivity more) {
        return more.getSupportFragmentManager().findFragmentById(
                more.getResources().getIdentifier("zclicker_moremenu_layout", "id", more.getPackageName()));
    }
}
