package jp.co.velralio.tamago.clicker.collection;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.ClickerDatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.store.LinkStore;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.fragment.LastClicksFragment;
import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The collection jobs' way in: a returning user's start up to the main tabs, pages stored by the
 * app's own stores as a scan stores them, and the tab content started as the tab host starts it.
 */
final class CollectionApp {

    private CollectionApp() {
    }

    /** Launches the app as a user who has been through onboarding; returns the main tabs. */
    static MainTabsActivity start() throws Exception {
        StandIns.start();
        // Each test is a new process: the manifest's providers are created (Robolectric does not),
        // and the app's state from an earlier test in this JVM is set up again for this test's
        // application, as a process start does.
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class));
        }
        ReflectionHelpers.setStaticField(ClickerSDK.class, "clickerInitialized", false);
        ReflectionHelpers.setStaticField(ClickerDatabaseHelper.class, "_instance", null);
        ClickerSDK.initializeClicker(app);
        app.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0).edit()
                .putBoolean("pref_camera_onboarding_already_shown", true)
                .putBoolean("pref_location_onboarding_already_shown", true)
                .putBoolean("pref_rvs_logs_onboarding_already_shown", true)
                .putBoolean("pref_pushtag_initial_settings_already_set", true)
                .commit();
        Activity activity = AppDriver.start(AppDriver.launchIntent());
        // The splash waits for the server check, which takes real time.
        for (int i = 0; i < 50 && !(activity instanceof MainTabsActivity); i++) {
            activity = AppDriver.follow(activity, 500);
        }
        return (MainTabsActivity) activity;
    }

    /** Starts a tab's activity inside the main tabs, as the tab host does with its content intent. */
    static <T extends Activity> T tab(MainTabsActivity tabs, Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(tabs, type));
        shadowOf(controller.get()).setParent(tabs);
        T activity = controller.setup().get();
        AppDriver.idle(300);
        return activity;
    }

    /**
     * Saves a recognised page with one hotspot holding a web link per title, through PageDao as
     * the scan does; returns its links as stored.
     */
    static List<Link> savePage(Context context, String serverPageId, String... titles) throws Exception {
        ArrayList<Link> links = new ArrayList<>();
        for (String title : titles) {
            links.add(new Link(title, 1, "https://clicker.example/" + title, 1, title, null, null));
        }
        ArrayList<Hotspot> hotspots = new ArrayList<>();
        hotspots.add(new Hotspot(1, new Rect(0, 0, 40, 40), links, 0, null, null, null, null, null, null, null));
        Page page = new Page(Integer.MIN_VALUE, "doc", serverPageId, "0", serverPageId, png(), 5, 5,
                hotspots, null, null, null, null, null, null, null, null, null, null, null, null, null,
                "image/png", null, true);
        if (!PageDao.savePage(context, page)) {
            throw new AssertionError(PageDao.getLastError());
        }
        return LinkStore.getLinksByPage(context, page.pageId);
    }

    /** Lets the app run until the condition holds (background work takes real time). */
    static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppDriver.idle(100);
        }
    }

    /** Lets a little time pass, so that the next save is newer. */
    static void tick() {
        AppDriver.idle(50);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static View view(Activity activity, String idName) {
        return AppDriver.view(activity, idName);
    }

    static <T extends View> T view(View parent, String idName) {
        return parent.findViewById(parent.getResources().getIdentifier(idName, "id",
                parent.getContext().getPackageName()));
    }

    /**
     * Finishes an activity that the caller started with the intent, handing its result back as
     * the system does; returns the result code.
     */
    static int back(Activity activity, Activity caller, Intent started) {
        activity.finish();
        int resultCode = shadowOf(activity).getResultCode();
        shadowOf(caller).receiveResult(started, resultCode, shadowOf(activity).getResultIntent());
        AppDriver.idle(300);
        return resultCode;
    }

    /** A finger's tap on the view's centre: down, then up, through its window. */
    static void tap(View view) {
        swipe(view, 0);
    }

    /** A finger held on the view's centre until the long press fires. */
    static void longPress(View view) {
        swipe(view, Integer.MIN_VALUE);
    }

    /**
     * A finger put down on the view's centre, moved sideways by dx pixels (held for a long press
     * when dx is MIN_VALUE) and lifted.
     */
    static void swipe(View view, int dx) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx == Integer.MIN_VALUE) {
            AppDriver.idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
            dx = 0;
        } else if (dx != 0) {
            window.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppDriver.idle(300);
    }

    /** The recent-pages strip of a collection screen. */
    static ViewGroup recentStrip(FragmentActivity activity) {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof LastClicksFragment) {
                return view(fragments.get(i).getView(), "zclicker_lastClickLayout");
            }
            fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** The recent-page cells that show a page thumbnail. */
    static int recentPages(FragmentActivity activity) {
        ViewGroup strip = recentStrip(activity);
        int shown = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View cell = strip.getChildAt(i);
            ImageView image = view(cell, "zclicker_lastClickContent");
            if (view(cell, "zclicker_nonEmptyLayout").getVisibility() == View.VISIBLE
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
                shown++;
            }
        }
        return shown;
    }

    /** The dialog on top and its visible text. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
