package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.velralio.tamago.clicker.controller.rvs.PageJsonParser;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;
import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's and the system's part in the media tests: starts the app, keeps the files a test
 * serves on its own local HTTP server (port 0), puts a recognised page into the database as a scan
 * does, opens it, taps its link bars, navigates a web view, answers permission requests and dialogs.
 */
final class MediaApp {

    /** Path -> body of the files the local server answers; any other path gets 404. */
    static final Map<String, byte[]> FILES = new HashMap<>();

    private MediaApp() {
    }

    /** Starts the app from its launcher intent and the file server; returns the server's base URL. */
    static String start() throws Exception {
        StandIns.start();
        AppDriver.follow(AppDriver.start(AppDriver.launchIntent()), 1000);
        Application app = RuntimeEnvironment.getApplication();
        // A new process: FileProvider's folders are read afresh (each test has its own data folders).
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The system creates the manifest's providers when the process starts.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        FILES.clear();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = FILES.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** An image file of the given size and format ("png", "jpg"...). */
    static byte[] image(int width, int height, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** A link of the page JSON. */
    static JSONObject link(String title, String url, int type) throws Exception {
        return new JSONObject().put("DESC", title).put("URL", url).put("TYPE", type).put("ID", title);
    }

    /** Saves a recognised page with one hotspot holding the links and opens it. */
    static Activity openPage(JSONObject... links) throws Exception {
        JSONObject hotspot = new JSONObject().put("id", 7).put("LEFT", 5).put("TOP", 5)
                .put("RIGHT", 30).put("BOTTOM", 30).put("links", new JSONArray(links));
        Page page = new PageJsonParser().parse(new JSONObject()
                .put("hotspots", new JSONArray().put(hotspot))
                .put("thumbnail", new JSONObject().put("mimetype", "image/png")
                        .put("image", Base64.getEncoder().encodeToString(image(40, 40, "png"))))
                .put("docname", "Guide").put("title", "Spring guide").put("id", "P-" + System.nanoTime()).put("revision", "1"));
        PageDao.savePage(RuntimeEnvironment.getApplication(), page);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageDisplayActivity.class);
        Activity activity = AppDriver.start(intent.putExtra("dbPageId", page.pageId));
        AppDriver.idle(1000);
        return activity;
    }

    /** Taps the link bar at the index, as a finger does. */
    static void tap(Activity page, int index) {
        PageHotspotsView hotspots = (PageHotspotsView) AppDriver.view(page, "zclicker_pageHotspotsView");
        View bar = hotspots.hotspotLinks.linkViews.get(index).findViewById(
                page.getResources().getIdentifier("zclicker_buttonControl", "id", page.getPackageName()));
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppDriver.idle(300);
    }

    /** Opens a web page in the in-app browser. */
    static FragmentActivity openWeb(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebDisplayActivity.class);
        FragmentActivity web = (FragmentActivity) AppDriver.start(intent.setData(Uri.parse(url)));
        AppDriver.idle(300);
        return web;
    }

    /** The page in the web view goes to the URL (a tapped link), as the WebView reports it. */
    static void navigate(FragmentActivity web, String url) {
        WebDisplayFragment fragment = (WebDisplayFragment) web.getSupportFragmentManager().getFragments().get(0);
        shadowOf(fragment.webView).getWebViewClient().shouldOverrideUrlLoading(fragment.webView, url);
        AppDriver.idle(300);
    }

    /** Answers the activity's last permission request as the user does, granting it, and lets the app run. */
    static void grant(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        AppDriver.idle(1500);
    }

    /**
     * The next activity the app asks for (within 3 s) whose action or class name ends with the text,
     * or null.
     */
    static Intent started(String name) {
        for (int waited = 0; waited < 3000; waited += 100) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                String what = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
                if (what != null && what.endsWith(name)) {
                    return intent;
                }
            }
            AppDriver.idle(100);
        }
        return null;
    }

    /** The message of the alert dialog shown last. */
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
}
