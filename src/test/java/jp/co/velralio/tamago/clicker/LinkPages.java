package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import standins.LogServer;
import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

import jp.co.velralio.tamago.clicker.controller.rvs.PageJsonParser;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.HotspotLinksView;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;

/**
 * Puts a recognised page into the database as a scan does (the recognition server's page JSON,
 * PageJsonParser, PageDao) and opens it as the history tab does; taps its link bars.
 */
final class LinkPages {

    /** Pages saved in this run: the database lives as long as the process state of the app. */
    private static int pages;

    private LinkPages() {
    }

    /** Starts the app from its launcher intent (the splash screen makes the database). */
    static Activity startApp() throws Exception {
        StandIns.start();
        // The system creates the manifest's content providers when the process starts; Robolectric
        // creates them only on first use by authority, after the stores read their static URIs.
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(
                    Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        return AppDriver.follow(AppDriver.start(AppDriver.launchIntent()), 1000);
    }

    /** Installs an app whose activity views URLs of the given schemes, as other apps on a phone do. */
    static void installViewer(String name, String... schemes) throws Exception {
        ComponentName viewer = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(viewer, filter);
    }

    /** A link of the page JSON: {"DESC", "URL", "TYPE", "ID"}. */
    static JSONObject link(String title, String url, int type, String id) throws Exception {
        return new JSONObject().put("DESC", title).put("URL", url).put("TYPE", type).put("ID", id);
    }

    /** Saves a page with one hotspot holding the links, returns its database id. */
    static int save(JSONObject... links) throws Exception {
        return save(null, links);
    }

    /** Saves a page captured at the location (or none), with one hotspot holding the links. */
    static int save(PageCaptureLocation location, JSONObject... links) throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        JSONObject hotspot = new JSONObject().put("id", 7).put("LEFT", 5).put("TOP", 5)
                .put("RIGHT", 30).put("BOTTOM", 30).put("links", new JSONArray(links));
        JSONObject json = new JSONObject()
                .put("hotspots", new JSONArray().put(hotspot))
                .put("thumbnail", new JSONObject().put("mimetype", "image/png")
                        .put("image", Base64.getEncoder().encodeToString(png.toByteArray())))
                .put("RECOGX", 10).put("RECOGY", 10)
                .put("docname", "Guide").put("title", "Spring guide").put("id", "P-" + (++pages))
                .put("revision", "1").put("page_no", "3");
        Page page = new PageJsonParser().parse(json);
        page.captureLocation = location;
        if (!PageDao.savePage(RuntimeEnvironment.getApplication(), page)) {
            throw new IllegalStateException(PageDao.getLastError());
        }
        return page.pageId;
    }

    /** Opens the saved page as a tap on its history entry does. */
    static Activity open(int dbPageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageDisplayActivity.class);
        intent.putExtra("dbPageId", dbPageId);
        Activity activity = AppDriver.start(intent);
        AppDriver.idle(1500);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return activity;
    }

    /** The link bars of the selected hotspot. */
    static HotspotLinksView bars(Activity activity) {
        PageHotspotsView hotspots = (PageHotspotsView) AppDriver.view(activity, "zclicker_pageHotspotsView");
        return hotspots.hotspotLinks;
    }

    /** Taps the link bar at the index, as a finger does (a while after the last tap). */
    static void tap(Activity activity, int index) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        View bar = bars(activity).linkViews.get(index).findViewById(
                activity.getResources().getIdentifier("zclicker_buttonControl", "id", activity.getPackageName()));
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppDriver.idle(100);
    }

    /** The texts of a dialog's window, one per line. */
    static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Waits until the log server holds the given number of logs, letting the app run. */
    static List<LogServer.Log> logs(int count) {
        for (int i = 0; i < 100 && LogServer.logs.size() < count; i++) {
            AppDriver.idle(50);
        }
        return LogServer.logs;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next activity the app asked the system to start. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
