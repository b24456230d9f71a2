package jp.co.velralio.tamago.clicker;

import android.app.Application;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.tamago.clicker.controller.location.FusedLocator;
import jp.co.velralio.tamago.clicker.controller.notification.ActivityLifecycleTracker;
import jp.co.velralio.tamago.clicker.controller.location.GpsLocationTracker;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.store.ClickerDatabaseHelper;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;

import static org.robolectric.util.ReflectionHelpers.setStaticField;

/**
 * The process state a test starts from. Robolectric gives each test a new application but keeps
 * the classes (and their static state) of earlier tests, so the state the SDK keeps for the
 * process is dropped here and the application's start (which initializes the SDK) runs again, as
 * in a new process.
 */
final class SdkProcess {

    private SdkProcess() {
    }

    static Application fresh() {
        Application app = RuntimeEnvironment.getApplication();
        setStaticField(ClickerSDK.class, "clickerInitialized", false);
        setStaticField(ClickerDatabaseHelper.class, "_instance", null);
        setStaticField(UrlSchemeSettings.class, "instance", null);
        setStaticField(GpsLocationTracker.class, "instance", null);
        FusedLocator.instance = null;
        BookmarkClicker.setClickerStarted(false);
        BookmarkClicker.resetState();
        BookmarkClicker.setLoadUrlListener(null);
        BookmarkClicker.setResumeListener(null);
        MainTabsActivity.isRunning = false;
        TabHostActivity.exitRequested = false;
        ClickerBaseActivity.sCustomUrlAlertShown = false;
        ClickerBaseActivity.returnButtonPressed = false;
        ClickerBaseActivity.setLastLocation(null);
        ActivityLifecycleTracker.getInstance().activityCounts.clear();
        app.unregisterActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
        app.onCreate();
        return app;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0);
    }
}
