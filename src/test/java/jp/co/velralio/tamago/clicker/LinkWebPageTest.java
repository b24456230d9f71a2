/*
 * Robolectric tests of how the in-app browser handles URLs its page navigates to, media the page
 * long-presses and files its form asks for. `setUp` serves files from a local server: `files.base`
 * is its URL and `asked` tells whether a path was requested. It saves a page linking to the served
 * shop page, taps the link and builds the browser from the recorded intent. `LinkPages.navigate`
 * returns true where the app takes the URL itself and false where the WebView is left to load it.
 * Permission requests are answered through `LinkPages.grant` or the activity's result callback,
 * and downloads go through the shadow DownloadManager.
 */
package jp.co.velralio.tamago.clicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the in-app browser does with the page's own navigation: special URLs,
 * long-press media download and file upload, called as the WebView calls its handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkWebPageTest {

    /**
     * Set afresh in each `setUp` and shared by the test that follows.
     */
    private LinkPages.Files files;
    private WebDisplayFragment browser;
    private Activity web;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        AppDriver.launch();
        // Besides http and https, registers the myapp scheme, so that the app URL test has an
        // activity to open.
        AppDriver.installApp("browser", Intent.ACTION_VIEW, "http", "https", "myapp");
        files = LinkPages.files();
        // A 40x40 PNG served for the AR link test.
        files.put("/ar.png", LinkPages.image(40, 40, "png"));
        // `put` returns the full served URL, which becomes the link's target.
        String shop = files.put("/shop.html", "<html><body>shop</body></html>".getBytes());
        Activity page = LinkPages.open(LinkPages.save(LinkPages.link("Shop", shop, 0, "L1")));
        LinkPages.tap(page, 0);
        web = AppDriver.start(AppDriver.started());
        AppDriver.idle(600);
        browser = LinkPages.webDisplay(web);
        webView = browser.webView;
    }

    @Test
    public void scanSchemeGoesBackToTheCamera() {
        // The scan scheme sets the activity's result and finishes the browser instead of loading
        // anything.
        assertTrue(LinkPages.navigate(web, "clicker-transition-to-scan-screen://"));
        assertEquals(1048582, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());
    }

    @Test
    public void externalAndAppUrlsOpenOutside() {
        // A URL whose query holds [ext] leaves as a VIEW intent with the URL unchanged, brackets
        // included. A plain URL on the same host stays in the WebView, which is why navigate
        // returns false for it at the end.
        assertTrue(LinkPages.navigate(web, "https://shop.example/p?tag=[ext]"));
        Intent intent = AppDriver.started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://shop.example/p?tag=[ext]", intent.getDataString());
        // A non-web scheme also leaves as a VIEW intent, resolved by the myapp registration.
        assertTrue(LinkPages.navigate(web, "myapp://open"));
        assertEquals("myapp://open", AppDriver.started().getDataString());
        assertEquals(false, LinkPages.navigate(web, "https://shop.example/next"));
    }

    @Test
    public void arImageLinkStartsTheArViewer() {
        // The image named in the url parameter is fetched from the server before the AR viewer
        // starts, and the same URL becomes its ar_url extra.
        assertTrue(LinkPages.navigate(web, "clicker-ar://image?url=" + files.base + "/ar.png"));
        assertTrue(files.asked("/ar.png"));
        // Lets the fetch finish so that the viewer's start is recorded.
        AppDriver.idle(500);
        Intent intent = AppDriver.started();
        assertEquals(ARViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(files.base + "/ar.png", intent.getStringExtra("ar_url"));
    }

    @Test
    public void documentsStartTheirDownloads() {
        // The documents are gone from the server: what is tested is that their downloads start.
        assertTrue(LinkPages.navigate(web, files.base + "/gone/event.ics"));
        // The first document asks for a permission with request code 7, and the file is requested
        // only after the grant. The later documents are fetched without another grant in this
        // test.
        assertEquals(7, shadowOf(web).getLastRequestedPermission().requestCode);
        LinkPages.grant(web);
        assertTrue(files.asked("/gone/event.ics"));

        assertTrue(LinkPages.navigate(web, files.base + "/gone/card.vcf"));
        assertTrue(files.asked("/gone/card.vcf"));

        // A PDF first shows a dialog with the redirection message, and it is fetched only after
        // the positive button.
        assertTrue(LinkPages.navigate(web, files.base + "/gone/guide.pdf"));
        AlertDialog redirect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(web.getString(R.string.zclicker_ids_lbl_pdf_redirection_detected),
                shadowOf(redirect).getMessage().toString());
        redirect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        assertTrue(files.asked("/gone/guide.pdf"));
    }

    @Test
    public void pdfDownloadedAfterTurningTheScreenOpens() {
        // A minimal PDF that is actually served, unlike the missing documents above.
        files.put("/guide.pdf", "%PDF-1.4\n%%EOF\n".getBytes());
        // The permission is granted beforehand, so the PDF flow asks for nothing.
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Builds a new browser from the same intent and recreates it, as turning the screen does;
        // the download is started from the recreated instance.
        Activity turned = Robolectric.buildActivity(web.getClass(), web.getIntent()).setup().recreate().get();
        AppDriver.idle(600);
        assertTrue(LinkPages.navigate(turned, files.base + "/guide.pdf"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Long enough for the download to finish and for the PDF display activity to start.
        AppDriver.idle(1500);
        assertNotNull(LinkPages.started("PDFDisplayActivity"));
    }

    @Test
    public void longPressedImageIsDownloaded() throws Exception {
        // The bridge the page's script calls under the name HTMLOUT. Its method is found by
        // reflection and takes the JSON the page sends: the element's tag and a list of URLs.
        Object bridge = shadowOf(webView).getJavascriptInterface("HTMLOUT");
        Method getHtmlNode = bridge.getClass().getMethod("getHtmlNode", String.class);
        // The page calls the bridge on the WebView's own thread.
        Thread bridgeThread = new Thread(() -> {
            try {
                // Describes a long-pressed IMG with a single URL on the local server.
                getHtmlNode.invoke(bridge, "{\"tag\":\"IMG\",\"urls\":[{\"url\":\"" + files.base + "/photo.jpg\"}]}");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        bridgeThread.start();
        // Joining ensures the bridge call has posted its work before the main looper runs it.
        bridgeThread.join();
        AppDriver.idle(100);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press menu offers Download as its first item; choosing it leads to a
        // confirmation dialog.
        assertEquals("Download", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        AppDriver.idle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        // Confirming asks for a permission with request code 6.
        assertEquals(6, shadowOf(web).getLastRequestedPermission().requestCode);
        // The app polls the download manager from its own thread until the download ends, posting
        // its progress all the while, so the system's part is played here before the main looper
        // runs again: the permission is granted, the download is taken and finishes.
        ShadowActivity.PermissionsRequest asked = shadowOf(web).getLastRequestedPermission();
        shadowOf(web.getApplication()).grantPermissions(asked.requestedPermissions);
        // An int array starts as zeros, and zero is PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        web.onRequestPermissionsResult(6, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        DownloadManager downloads = (DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits up to 200 rounds of 10 ms, two seconds, for the app's thread to enqueue the
        // download.
        for (int i = 0; i < 200 && shadowOf(downloads).getRequestCount() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        enqueued.moveToFirst();
        // The request is found by the id of the one enqueued row.
        DownloadManager.Request request = shadowOf(downloads).getRequest(
                enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID)));
        enqueued.close();
        // Marking the request successful is what ends the app's polling.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        AppDriver.idle(100);
        assertEquals(files.base + "/photo.jpg", shadowOf(request).getUri().toString());
        // The destination takes its name from the URL's last path segment, photo.jpg, in the
        // Download directory.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/photo.jpg"));
    }

    @Test
    public void formFileUploadGetsThePickedFile() throws Exception {
        // With a camera app installed, the chooser can offer a capture intent alongside the file
        // picker.
        AppDriver.installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE);
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Returning true means the app keeps the callback and will answer it later. The params ask
        // for a single image file.
        assertTrue(chrome.onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
            }
        }));
        // The file chooser first asks for a permission with request code 10, and opens only after
        // the grant.
        assertEquals(10, shadowOf(web).getLastRequestedPermission().requestCode);
        LinkPages.grant(web);
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The camera intent is offered as an initial intent of the chooser, and its EXTRA_OUTPUT
        // is where the camera writes the photo.
        Intent[] camera = (Intent[]) chooser.intent.getExtras().get(Intent.EXTRA_INITIAL_INTENTS);
        Uri photo = camera[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera answers with no data: the page gets the file the camera wrote.
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, picked[0]);
    }
}
