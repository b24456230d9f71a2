/*
 * Robolectric tests of the in-app browser that a tapped link opens. Each test launches the app and
 * registers an app for web URLs. `openBrowser` then saves a page of two links, taps the first and
 * builds the browser activity from the intent the tap recorded. The shadow WebView runs no page,
 * so the tests call its client and chrome-client callbacks themselves, in the order a real load
 * would. They then check the views by resource name, the loads and reloads the shadow counted, the
 * dialogs shown, the shared cookie store and the activity result. The privacy-policy test instead
 * reaches the browser from a button of the launched activity.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;
import standins.LogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app browser opened from a link of a recognised page: its title, controls and
 * row of the page's links, the page's JS dialogs and the cookie setting.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkWebDisplayTest {

    /**
     * The activity returned by the launch; only the privacy-policy test uses it, to find its
     * button by text.
     */
    private Activity start;

    @Before
    public void setUp() throws Exception {
        start = AppDriver.launch();
        // Registers an app named browser for ACTION_VIEW on http and https, so that view intents
        // for web URLs have an activity to resolve to.
        AppDriver.installApp("browser", Intent.ACTION_VIEW, "http", "https");
    }

    /** Opens a page with two web links and taps the first, then starts the browser it asks for. */
    private WebDisplayFragment openBrowser() throws Exception {
        // The second link's URL has a prefix before a bar; the row check expects only the URL
        // after the bar to be loaded. The ids L1 and L2 are what the open log reports back.
        Activity page = LinkPages.open(LinkPages.save(
                LinkPages.link("Shop", "https://shop.example/item", 0, "L1"),
                LinkPages.link("Menu", "shopping|https://shop.example/menu", 0, "L2")));
        // The tap only records the intent it starts; the next line builds the browser activity
        // from that recorded intent.
        LinkPages.tap(page, 0);
        Activity web = AppDriver.start(AppDriver.started());
        // Lets delayed work of the starting activity run before its fragment is looked up.
        AppDriver.idle(600);
        return LinkPages.webDisplay(web);
    }

    private static View view(Activity activity, String id) {
        return AppDriver.view(activity, id);
    }

    @Test
    public void browserShowsTheLinkWithItsControls() throws Exception {
        WebDisplayFragment browser = openBrowser();
        Activity web = browser.getActivity();
        WebView webView = browser.webView;
        assertEquals("https://shop.example/item", shadowOf(webView).getLastLoadedUrl());
        // The title text sits inside the included title bar, so its id is resolved by name and
        // looked up within that bar.
        TextView title = view(web, "zclicker_webTitleBarLayout")
                .findViewById(web.getResources().getIdentifier("zclicker_titleText", "id", web.getPackageName()));
        assertEquals("Shop", title.getText().toString());
        assertEquals(View.VISIBLE, view(web, "zclicker_webLinkActionIcon").getVisibility());

        // The page loads: the stop button gives way to refresh, and the open is logged.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://shop.example/item", null);
        assertEquals(View.VISIBLE, view(web, "zclicker_webLinkStopIcon").getVisibility());
        assertEquals(View.GONE, view(web, "zclicker_webLinkRefreshIcon").getVisibility());
        client.onPageFinished(webView, "https://shop.example/item");
        assertEquals(View.GONE, view(web, "zclicker_webLinkStopIcon").getVisibility());
        assertEquals(View.VISIBLE, view(web, "zclicker_webLinkRefreshIcon").getVisibility());
        // The one log request the open produced. Its body holds the server's reply 200 and the
        // tapped link's id, nested under campaign, page, spot and link.
        LogServer.Log log = LinkPages.logs(1).get(0);
        assertEquals("telemetry.example", log.host);
        assertEquals(200, log.body.getInt("reply"));
        assertEquals("L1", log.body.getJSONObject("campaign").getJSONObject("page").getJSONObject("spot")
                .getJSONObject("link").getString("id"));

        view(web, "zclicker_webLinkRefreshIcon").performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // The row of the page's links switches the page.
        View row = view(web, "zclicker_linkLayout");
        // One child per link saved on the page, so two here.
        assertEquals(2, ((android.view.ViewGroup) row).getChildCount());
        ((android.view.ViewGroup) row).getChildAt(1).findViewById(
                web.getResources().getIdentifier("zclicker_backgroundButton", "id", web.getPackageName())).performClick();
        // Tapping the second child loads its URL without the text before the bar.
        assertEquals("https://shop.example/menu", shadowOf(webView).getLastLoadedUrl());

        // The shadow reports no history unless told otherwise, so the back icon is pressed with
        // history present.
        shadowOf(webView).setCanGoBack(true);
        view(web, "zclicker_webLinkBackIcon").performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // Full screen hides the bars; the other button brings them back.
        view(web, "zclicker_imageButtonFullscreen").performClick();
        // Full screen hides both the title bar and the bottom toolbar; leaving it brings back the
        // title bar.
        assertEquals(View.GONE, view(web, "zclicker_webTitleBarLayout").getVisibility());
        assertEquals(View.GONE, view(web, "zclicker_webDisplayToolbar").getVisibility());
        view(web, "zclicker_imageButtonUnfullscreen").performClick();
        assertEquals(View.VISIBLE, view(web, "zclicker_webTitleBarLayout").getVisibility());
    }

    @Test
    public void pageDialogsAnswerThePage() throws Exception {
        WebDisplayFragment browser = openBrowser();
        WebView webView = browser.webView;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] answered = new boolean[1];
        // The receiver runs when the dialog completes the result; `getResult` is true for a
        // confirmed result and false for a cancelled one.
        JsResult alert = new JsResult(result -> answered[0] = result.getResult());
        // Returning true tells the WebView that the app shows the dialog itself and will complete
        // the result.
        assertTrue(chrome.onJsAlert(webView, "https://shop.example/item", "Saved", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The page at \"https://shop.example\" says:", shadowOf(dialog).getTitle().toString());
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's answer reaches the receiver only after the main looper runs.
        AppDriver.idle(50);
        assertTrue(answered[0]);

        JsResult confirm = new JsResult(result -> answered[0] = result.getResult());
        chrome.onJsConfirm(webView, "https://shop.example/item", "Delete?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(50);
        // The negative button on a confirm cancels the result rather than confirming it.
        assertTrue(shadowOf(confirm).wasCancelled());

        String[] typed = new String[1];
        // The prompt is given "Ann" as its default value; pressing OK without typing hands that
        // default back to the page.
        JsPromptResult prompt = new JsPromptResult(result -> typed[0] = ((JsPromptResult) result).getStringResult());
        chrome.onJsPrompt(webView, "https://shop.example/item", "Name?", "Ann", prompt);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        assertEquals("Ann", typed[0]);
    }

    @Test
    public void cookiesAreClearedUnlessKept() throws Exception {
        // CookieManager is a process-wide singleton, so both opens below share this store.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://shop.example", "cart=1");
        openBrowser();
        // Without the cookie preference set, opening the browser removes the cookie set before, so
        // the store returns null.
        assertNull(cookies.getCookie("https://shop.example"));

        // The preference is stored before the second open so that the new browser reads it.
        AppDriver.prefs().edit().putBoolean("pref_key_web_cookie_enabled", true).apply();
        cookies.setCookie("https://shop.example", "cart=2");
        openBrowser();
        assertEquals("cart=2", cookies.getCookie("https://shop.example"));
    }

    @Test
    public void fullScreenVideoClosesWithBack() throws Exception {
        WebDisplayFragment browser = openBrowser();
        WebView webView = browser.webView;
        // The view handed to `onShowCustomView`, as the WebView does for an HTML5 video going full
        // screen; its callback records that the app asked for it to be hidden.
        View video = new View(browser.getActivity());
        boolean[] hidden = new boolean[1];
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // While the custom view shows, the WebView is gone and the custom view is the first child
        // of the full-screen container.
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(video, ((android.view.ViewGroup) view(browser.getActivity(),
                "zclicker_html5webview_fullscreen_content")).getChildAt(0));
        // Back during the custom view closes it through the callback and brings the WebView back,
        // without finishing the activity.
        browser.getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(browser.getActivity().isFinishing());
    }

    @Test
    public void privacyPolicyReadToItsEndEnablesDone() throws Exception {
        // Finds the button by its visible text in the launched activity's window.
        AppDriver.find(start.getWindow().getDecorView(), "Read the privacy policy").performClick();
        Activity web = AppDriver.start(AppDriver.started());
        AppDriver.idle(600);
        WebDisplayFragment browser = LinkPages.webDisplay(web);
        WebView webView = browser.webView;
        assertEquals("https://clicker.example/privacy.html", shadowOf(webView).getLastLoadedUrl());
        // The policy page hides the toolbar and the full-screen button, and its done button starts
        // disabled.
        assertEquals(View.GONE, view(web, "zclicker_webDisplayToolbar").getVisibility());
        assertEquals(View.GONE, view(web, "zclicker_imageButtonFullscreen").getVisibility());
        assertFalse(((WebDisplayActivity) web).returnButton.isEnabled());

        // The page loads and is shown to its end: done is enabled and the acceptance returned.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://clicker.example/privacy.html", null);
        client.onPageFinished(webView, "https://clicker.example/privacy.html");
        // Lets the work posted after the finished load run before the done button is checked.
        AppDriver.idle(600);
        assertTrue(((WebDisplayActivity) web).returnButton.isEnabled());
        // The result is set while the activity is still open; its intent carries
        // EXTRA_KEY_ENABLE_ACCEPT as true.
        assertEquals(1048577, shadowOf(web).getResultCode());
        assertTrue(shadowOf(web).getResultIntent().getBooleanExtra("EXTRA_KEY_ENABLE_ACCEPT", false));
        // The policy page cannot leave for the camera.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "clicker-transition-to-scan-screen://"));
    }
}
