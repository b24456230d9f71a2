package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import jp.co.velralio.tamago.clicker.controller.rvs.PageJsonParser;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.HotspotLinksView;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;
import standins.LogServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's and the web's part in the link and media tests: puts a recognised page into the
 * database as a scan does (the recognition server's page JSON, PageJsonParser, PageDao), opens it
 * as the history tab does and taps its link bars; opens and navigates the in-app browser; answers
 * permission requests and dialogs; serves the files a test puts on a web server of its own.
 */
final class LinkPages {

    /** Pages saved in this run: the database lives as long as the process state of the app. */
    private static int pages;

    private static Files files;

    private LinkPages() {
    }

    /** A link of the page JSON: {"DESC", "URL", "TYPE", "ID"}. */
    static JSONObject link(String title, String url, int type, String id) throws Exception {
        return new JSONObject().put("DESC", title).put("URL", url).put("TYPE", type).put("ID", id);
    }

    /** Saves a page with one hotspot holding the links, returns its database id. */
    static int save(JSONObject... links) throws Exception {
        return save(null, null, links);
    }

    /**
     * Saves a page captured at the location (or none), with the page's disable options (or none)
     * and one hotspot holding the links; returns its database id.
     */
    static int save(PageCaptureLocation location, JSONArray disable, JSONObject... links) throws Exception {
        JSONObject hotspot = new JSONObject().put("id", 7).put("LEFT", 5).put("TOP", 5)
                .put("RIGHT", 30).put("BOTTOM", 30).put("links", new JSONArray(links));
        JSONObject json = new JSONObject()
                .put("hotspots", new JSONArray().put(hotspot))
                .put("thumbnail", new JSONObject().put("mimetype", "image/png")
                        .put("image", Base64.getEncoder().encodeToString(image(40, 40, "png"))))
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
        Activity activity = AppDriver.start(intent.putExtra("dbPageId", dbPageId));
        AppDriver.idle(1500);
        return activity;
    }

    /** The link bars of the selected hotspot. */
    static HotspotLinksView bars(Activity activity) {
        return ((PageHotspotsView) AppDriver.view(activity, "zclicker_pageHotspotsView")).hotspotLinks;
    }

    /** Taps the link bar at the index, as a finger does (a while after the last tap). */
    static void tap(Activity activity, int index) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        View bar = AppDriver.view(bars(activity).linkViews.get(index), "zclicker_buttonControl");
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppDriver.idle(300);
    }

    /** Waits until the log server holds the given number of logs, letting the app run. */
    static List<LogServer.Log> logs(int count) {
        AppDriver.until(() -> LogServer.logs.size() >= count, 5000);
        return LogServer.logs;
    }

    /**
     * The next activity the app asks for (within 3 s) whose action or class name ends with the text,
     * or null.
     */
    static Intent started(String name) {
        Intent[] found = new Intent[1];
        AppDriver.until(() -> {
            for (Intent intent = AppDriver.started(); intent != null; intent = AppDriver.started()) {
                String what = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
                if (what != null && what.endsWith(name)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, 3000);
        return found[0];
    }

    /** Opens a web page in the in-app browser. */
    static FragmentActivity openWeb(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebDisplayActivity.class);
        FragmentActivity web = (FragmentActivity) AppDriver.start(intent.setData(Uri.parse(url)));
        AppDriver.idle(600);
        return web;
    }

    /** The app's web display fragment in the activity. */
    static WebDisplayFragment webDisplay(Activity activity) {
        return (WebDisplayFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.zclicker_fragment_webdisplay);
    }

    /** The page in the browser goes to the URL (a tapped link), as the WebView reports it; returns whether the app took it. */
    static boolean navigate(Activity web, String url) {
        WebDisplayFragment fragment = webDisplay(web);
        boolean handled = shadowOf(fragment.webView).getWebViewClient().shouldOverrideUrlLoading(fragment.webView, url);
        AppDriver.idle(300);
        return handled;
    }

    /** Answers the activity's last permission request as the user does, granting it, and lets the app run. */
    static void grant(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        AppDriver.idle(1500);
    }

    /** The message of the alert dialog shown last, or null when none shows. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Presses the button with the label in the alert dialog shown last. */
    static void press(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
                button.performClick();
                AppDriver.idle(500);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The bytes behind a content URI the app handed on. */
    static byte[] read(Uri uri) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** An image file of the given size and format ("png", "jpg"...). */
    static byte[] image(int width, int height, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This test's web server (an earlier test's is stopped). */
    static Files files() throws IOException {
        if (files == null || files.app != RuntimeEnvironment.getApplication()) {
            if (files != null) {
                files.server.stop(0);
            }
            files = new Files();
        }
        return files;
    }

    /**
     * A web server of the test's own on this machine (port 0): answers the files put in it by
     * path, any other path with 404, and keeps the paths asked for. Its handlers run on threads of
     * their own, so one may take its time.
     */
    static final class Files {
        final Application app = RuntimeEnvironment.getApplication();
        final HttpServer server;
        final String base;
        final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        final List<String> hits = new CopyOnWriteArrayList<>();

        private Files() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                hits.add(path);
                byte[] body = bodies.get(path);
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
        }

        /** Serves the body at the path; returns its URL. */
        String put(String path, byte[] body) {
            bodies.put(path, body);
            return base + path;
        }

        /** Waits until the path was asked for, letting the app run. */
        boolean asked(String path) {
            return AppDriver.until(() -> hits.contains(path), 3000);
        }
    }
}
