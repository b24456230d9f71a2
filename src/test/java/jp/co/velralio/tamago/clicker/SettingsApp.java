package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.MoreMenuTableRow;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;
import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * Takes the settings tests from the app's start to the screen their jobs begin on: the launcher
 * intent of a second run (onboarding and the push-tag setup already done), the main tabs, then the
 * tab's activity, which Robolectric's TabHost does not start itself (started here from the tab's
 * own intent, with the main tabs as its parent, as the LocalActivityManager would).
 */
final class SettingsApp {

    private SettingsApp() {
    }

    /** Starts the app from its launcher intent and returns the main tabs once they are reached. */
    static MainTabsActivity launch() throws Exception {
        StandIns.start();
        // The clicker's state lives in statics that outlast a test: each test starts the
        // application of its own as a new process would, with the manifest's providers created.
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        ReflectionHelpers.setStaticField(ClickerSDK.class, "clickerInitialized", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app.onCreate();
        PreferenceHelper.getPreferences(app).edit()
                .putBoolean("pref_camera_onboarding_already_shown", true)
                .putBoolean("pref_location_onboarding_already_shown", true)
                .putBoolean("pref_rvs_logs_onboarding_already_shown", true)
                .putBoolean("pref_pushtag_initial_settings_already_set", true).commit();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the previous run left started is not part of this start
        }
        Activity current = AppDriver.start(AppDriver.launchIntent());
        for (int i = 0; i < 100 && !(current instanceof MainTabsActivity); i++) {
            current = AppDriver.follow(current, 200);
        }
        return (MainTabsActivity) current;
    }

    /** Starts the activity of the main tabs' tab with the given tag, as the tab host does. */
    @SuppressWarnings("unchecked")
    static Activity tab(TabActivity tabs, String tag) throws Exception {
        ShadowTabHost host = shadowOf(tabs.getTabHost());
        Intent intent = shadowOf(host.getSpecByTag(tag)).getContentAsIntent();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        shadowOf(controller.get()).setParent(tabs);
        Activity activity = controller.setup().get();
        AppDriver.idle(100);
        return activity;
    }

    /** From the start to the settings screen: the more tab, then its row for the settings tab. */
    static SettingsFragment openSettings() throws Exception {
        MoreMenuActivity more = (MoreMenuActivity) tab(launch(), "more");
        String label = more.getString(more.getResources().getIdentifier(
                "zclicker_ids_lbl_tab_settings", "string", more.getPackageName()));
        ViewGroup table = (ViewGroup) AppDriver.view(more, "zclicker_moremenu_table");
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            if (row instanceof MoreMenuTableRow
                    && ((TextView) row.findViewById(more.getResources().getIdentifier(
                    "zclicker_moremenu_row_text", "id", more.getPackageName()))).getText().toString().equals(label)) {
                long now = SystemClock.uptimeMillis();
                row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            }
        }
        AppDriver.idle(200);
        return more.notifyLoadUrlCancelled();
    }

    /**
     * From the main tabs to the page display of a page recognised with the given links: the camera
     * tab gets the page as the recognition task hands it over, and the page display it asks for
     * is started.
     */
    static Activity recognised(MainTabsActivity tabs, Link... links) throws Exception {
        FragmentActivity scan = (FragmentActivity) tab(tabs, "camera");
        CameraCaptureFragment camera = (CameraCaptureFragment) scan.getSupportFragmentManager().findFragmentById(
                scan.getResources().getIdentifier("zclicker_fragment_cameracapture", "id", scan.getPackageName()));
        Page page = new Page(0, "Spring issue", "Spring issue", "server-1", new byte[]{1}, 0, 0, "");
        page.hotspots.add(new Hotspot(1, new Rect(0, 0, 100, 100), new ArrayList<>(Arrays.asList(links)), 0,
                "", "", "", "", "Story", "", ""));
        camera.onPage(page);
        AppDriver.idle(100);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next.getComponent() == null
                || !next.getComponent().getClassName().equals(PageDisplayActivity.class.getName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity display = AppDriver.start(next);
        AppDriver.idle(300);
        return display;
    }
}
