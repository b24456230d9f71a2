package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import jp.co.velralio.tamago.clicker.controller.rvs.PageJsonParser;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.HotspotLinksView;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;
import standins.LogServer;
import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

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
        // Each test is a new process of the app, but the classes of the run keep their static
        // state: the SDK's start is made again for this test's application.
        Field initialized = ClickerSDK.class.getDeclaredField("clickerInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        ClickerSDK.initializeClicker(RuntimeEnvironment.getApplication());
        Field sharedFolders = FileProvider.class.getDeclaredField("sCache");
        sharedFolders.setAccessible(true);
        ((Map<?, ?>) sharedFolders.get(null)).clear();
        // The system creates the manifest's content providers when the process starts; Robolectric
        // creates them only on first use by authority, after the stores read their static URIs.
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(
                    Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        return AppDriver.follow(AppDriver.start(AppDriver.launchIntent()), 3000);
    }

    /** Installs an app whose activity views URLs of the given schemes, as other apps on a phone do. */
    static void installViewer(String name, String... schemes) {
        install(name, Intent.ACTION_VIEW, schemes);
    }

    /** Installs an app whose activity takes the action (on URLs of the given schemes, if any). */
    static void install(String name, String action, String... schemes) {
        ComponentName viewer = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(action);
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
        return save(location, null, links);
    }

    /** Saves a page with the page's disable options (or none), with one hotspot holding the links. */
    static int save(PageCaptureLocation location, JSONArray disable, JSONObject... links) throws Exception {
        JSONObject hotspot = new JSONObject().put("id", 7).put("LEFT", 5).put("TOP", 5)
                .put("RIGHT", 30).put("BOTTOM", 30).put("links", new JSONArray(links));
        JSONObject json = new JSONObject()
                .put("hotspots", new JSONArray().put(hotspot))
                .put("thumbnail", new JSONObject().put("mimetype", "image/png")
                        .put("image", Base64.getEncoder().encodeToString(png())))
                .put("RECOGX", 10).put("RECOGY", 10)
                .put("docname", "Guide").put("title", "Spring guide").put("id", "P-" + (++pages))
                .put("revision", "1").put("page_no", "3").putOpt("disable", disable);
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

    /** The app's web display fragment in the activity. */
    static WebDisplayFragment webDisplay(Activity activity) {
        return (WebDisplayFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(
                activity.getResources().getIdentifier("zclicker_fragment_webdisplay", "id", activity.getPackageName()));
    }

    /**
     * A small web server of the test's own on localhost (port 0): /s/... redirects to /final...,
     * /gone/... is not found, other paths answer with a body made for their extension. It keeps the paths asked for.
     */
    static final class Files {
        final HttpServer server;
        final String base;
        final List<String> hits = new CopyOnWriteArrayList<>();

        Files() throws Exception {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                hits.add(path);
                if (path.startsWith("/gone/")) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                if (path.startsWith("/s/")) {
                    exchange.getResponseHeaders().set("Location", base + "/final?from=" + path.substring(3));
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
                byte[] body = path.endsWith(".png") || path.endsWith(".jpg") ? png()
                        : path.endsWith(".ics") ? "BEGIN:VCALENDAR\nEND:VCALENDAR\n".getBytes()
                        : path.endsWith(".vcf") ? "BEGIN:VCARD\nEND:VCARD\n".getBytes()
                        : path.endsWith(".pdf") ? "%PDF-1.4\n%%EOF\n".getBytes()
                        : "<html><body>page</body></html>".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        /** Waits until the path was asked for, letting the app run. */
        boolean asked(String path) {
            for (int i = 0; i < 60 && !hits.contains(path); i++) {
                AppDriver.idle(50);
            }
            return hits.contains(path);
        }

        void stop() {
            server.stop(0);
        }
    }

    static byte[] png() {
        try {
            BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the shown text view with the text, as a finger does. */
    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                view.performClick();
                AppDriver.idle(100);
                return;
            }
        }
        throw new AssertionError("No text " + text);
    }
}
