/*
 * Drives ClickerSDK the way a host app does, either from the example HostActivity or from the
 * clicker screen the app launches. Each test makes calls and then reads the result from several
 * places: the intents the application started (through Robolectric shadows), the dialogs shown,
 * shared preferences, and static state in BookmarkClicker and the SDK helper classes. The setUp
 * method only captures the application, so each test sets up its own starting state through
 * AppDriver or a host activity.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import example.HostActivity;
import app.registration.NotificationsHost;
import jp.co.velralio.tamago.clicker.controller.notification.ActivityLifecycleTracker;
import jp.co.velralio.tamago.clicker.controller.notification.PushNotificationReceiver;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPage;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.sdk.AlertDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.SettingsButtonRegistry;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.OnboardingActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ClickerSDK calls a host app makes, from the example host app (package example) or from the
 * screen the clicker shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkApiTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void hostAppStartsTheClickerOnce() {
        // initializeClicker runs again after the application has already set up, and the same
        // cache object comes back, so a second initialisation does not replace the caches.
        Object caches = BookmarkClicker.getFullSizeCache();
        ClickerSDK.initializeClicker(app);
        assertSame(caches, BookmarkClicker.getFullSizeCache());

        // Setting up HostActivity already starts the splash screen with no action and puts
        // BookmarkClicker in SDK mode, while the host itself stays open.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertNull(splash.getAction());
        assertTrue(BookmarkClicker.isSdkMode());
        assertFalse(host.isFinishing());
        // The clicker is already started, so this further call starts no activity.
        ClickerSDK.startClicker(host, false);
        assertNull(shadowOf(app).getNextStartedActivity());

        // This test does not call AppDriver.installed(), so following the splash ends on the
        // onboarding screen.
        Activity shown = AppDriver.follow(AppDriver.start(splash));
        assertTrue(shown instanceof OnboardingActivity);
    }

    @Test
    public void startClickerShowsTheStartupErrorWithoutAnIni() {
        // NoIniHost hands the SDK an empty AssetManager, so startClicker finds no configuration
        // file: it starts nothing and shows the error dialog instead.
        NoIniHost host = Robolectric.buildActivity(NoIniHost.class).setup().get();
        ClickerSDK.startClicker(host, true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(BookmarkClicker.isClickerStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Configuration error", shadowOf(dialog).getTitle().toString());
        assertEquals("The configuration file was not found.", shadowOf(dialog).getMessage().toString());
        // The host finishes only after the dialog is dismissed and the looper has run briefly.
        dialog.dismiss();
        AppDriver.idle(50);
        assertTrue(host.isFinishing());
    }

    @Test
    public void restartAppRelaunchesTheLauncherScreen() {
        Activity shown = AppDriver.launch();
        // restartApp finishes the given screen and starts the launcher component. The mask test
        // requires FLAG_ACTIVITY_CLEAR_TOP and allows other flags alongside it.
        ClickerSDK.restartApp(shown);
        assertTrue(shown.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDriver.launchIntent().getComponent(), restart.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void withoutTheLocationDialogTheOnboardingAsksNoLocation() {
        Activity host = AppDriver.start(new Intent(app, HostActivity.class));
        // With the location dialog turned off, the onboarding gets three pages, passed as the
        // "onboarding_content" parcelable list, and none of them has the location-info title.
        ClickerSDK.setDisplaysLocationPermissionDialog(host, false);
        Activity shown = AppDriver.follow(host);
        List<OnboardingPage> pages = shown.getIntent().getParcelableArrayListExtra("onboarding_content");
        assertEquals(3, pages.size());
        for (OnboardingPage page : pages) {
            assertFalse("zclicker_ids_msg_onboarding_location_info".equals(page.title));
        }
    }

    @Test
    public void notificationsAreSetUpFromTheAppStart() {
        // ClickerApplication, the manifest's application, called initializeNotifications.
        SharedPreferences prefs = AppDriver.prefs();
        // These three values are already in preferences before any screen is launched, which shows
        // that the application's creation wrote them.
        assertEquals("placeholder-app-id", prefs.getString("pref_notifications_app_id", null));
        assertEquals("placeholder-secret-key", prefs.getString("pref_notifications_secret_key", null));
        assertEquals("placeholder-sender-id", prefs.getString("pref_google_cloud_sender_id", null));
        assertTrue(NotificationsHost.pushReceiver instanceof PushNotificationReceiver);
        Activity shown = AppDriver.launch();
        // The lifecycle tracker counts the launched screen once, keyed by its class name.
        assertEquals(Integer.valueOf(1),
                ActivityLifecycleTracker.getInstance().activityCounts.get(shown.getClass().getName()));
    }

    @Test
    public void hostDialogsReachTheVisibleScreen() {
        AppDriver.launch();
        final List<Integer> clicks = new ArrayList<>();
        // The dialog shows on the visible screen only after the looper runs, hence the idle.
        // Clicking its positive button calls the listener with BUTTON_POSITIVE.
        ClickerSDK.showAlertDialog("From the host", "Hello", "Go", null, (d, which) -> clicks.add(which), null);
        AppDriver.idle(100);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("From the host", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        ClickerSDK.showAlertDialog("Second", "Again", null, null, null, null);
        AppDriver.idle(100);
        // AlertDialogHelper holds the dialog that is currently shown, and hideAlertDialog sets it
        // back to null. ProgressDialogHelper behaves the same way below.
        assertTrue(AlertDialogHelper.getDialog().isShowing());
        ClickerSDK.hideAlertDialog();
        assertNull(AlertDialogHelper.getDialog());

        ClickerSDK.showProgressDialog("Working", "Please wait", null, null);
        AppDriver.idle(100);
        assertTrue(ProgressDialogHelper.getDialog().isShowing());
        ClickerSDK.hideProgressDialog();
        assertNull(ProgressDialogHelper.getDialog());

        View.OnClickListener row = v -> { };
        // Buttons are grouped under the key 7 and keyed by label. The call with an empty label
        // adds nothing, so "Host help" is the only label listed.
        ClickerSDK.addButtonToSettingsScreen("Host help", 7, row);
        ClickerSDK.addButtonToSettingsScreen("", 7, row);
        assertEquals(List.of("Host help"), new ArrayList<>(SettingsButtonRegistry.getListeners().get(7).keySet()));
    }

    @Test
    public void closeClickerClosesTheVisibleScreenAndTheHostHearsPauseAndResume() {
        final List<String> heard = new ArrayList<>();
        ClickerSDK.setOnClickerResumeListener(new ClickerSDK.OnClickerResumeListener() {
            @Override
            public void onClickerPaused() {
                heard.add("paused");
            }

            @Override
            public void onClickerResume() {
                heard.add("resumed");
            }
        });
        Activity shown = AppDriver.launch();
        // Clearing the list drops whatever was heard during the launch, so only the pause and
        // resume from leaving and returning are checked.
        heard.clear();
        AppDriver.leaveAndReturn();
        assertEquals(List.of("paused", "resumed"), heard);

        // After the looper runs, closeClicker has finished the visible screen and cleared the
        // started flag.
        ClickerSDK.closeClicker();
        AppDriver.idle(100);
        assertTrue(shown.isFinishing());
        assertFalse(BookmarkClicker.isClickerStarted());
    }

    @Test
    public void cleanupAskedByTheHostRunsAtTheNextStart() throws Exception {
        // Files are placed in the hidden and contact directories before the launch; with
        // setShouldCleanup(true), the next start deletes both of them.
        File hidden = new File(ClickerStorage.getHiddenDir(app), "page.pdf");
        hidden.getParentFile().mkdirs();
        hidden.createNewFile();
        File contact = new File(ClickerStorage.getContactDir(app), "card.vcf");
        contact.getParentFile().mkdirs();
        contact.createNewFile();
        ClickerSDK.setShouldCleanup(true);
        AppDriver.launch();
        assertFalse(hidden.exists());
        assertFalse(contact.exists());
    }

    @Test
    public void closeClickerClosesTheMainTabs() {
        // Once the app is installed, the launch reaches MainTabsActivity. Here closeClicker starts
        // an intent carrying shouldCloseClicker, and starting that intent finishes the tabs and
        // clears isRunning.
        AppDriver.installed();
        assertTrue(AppDriver.launch() instanceof MainTabsActivity);
        ClickerSDK.closeClicker();
        Intent close = shadowOf(app).getNextStartedActivity();
        assertTrue(close.getBooleanExtra("shouldCloseClicker", false));
        Activity closing = AppDriver.start(close);
        assertTrue(closing.isFinishing());
        assertFalse(MainTabsActivity.isRunning);
    }

    @Test
    public void openWebPageShowsTheHostPage() {
        Activity host = AppDriver.start(new Intent(app, HostActivity.class));
        // Clearing the queue makes the null check below see only what openWebPage starts.
        shadowOf(app).clearNextStartedActivities();
        ClickerSDK.openWebPage(host, "clicker://page", "Ignored");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Three things change in the started intent: "[uiid]" in the URL becomes
        // ClickerSDK.getUUID(), "^" in the title becomes a newline, and the intent is marked as
        // coming from the host app.
        ClickerSDK.openWebPage(host, "https://clicker.example/help?device=[uiid]", "Host^Help");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebDisplayActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://clicker.example/help?device=" + ClickerSDK.getUUID(), page.getDataString());
        assertEquals("Host\nHelp", page.getStringExtra("KEY_CUSTOM_TITLE"));
        assertTrue(page.getBooleanExtra("EXTRA_KEY_ISFROMHOSTAPP", false));
        Activity web = AppDriver.start(page);
        AppDriver.idle(100);
        // The screen text is passed as the assertion message, so a failure shows what the page
        // displayed.
        assertTrue(AppDriver.text(web), AppDriver.text(web).contains("Host\nHelp"));
    }

    /** A host screen in an app whose package holds no INI file: its assets are empty. */
    public static class NoIniHost extends Activity {
        /**
         * Only the application context's assets are replaced; everything else falls through to the
         * real context.
         */
        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public AssetManager getAssets() {
                    return new AssetManager();
                }
            };
        }
    }
}
