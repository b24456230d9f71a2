/*
 * Robolectric tests of the home and how-to tabs of the main tab host. Each tab is reached by its
 * tag through `AppDriver.tab`, and its `WebTabFragment` is found in the tab activity's main
 * layout. URL handling is driven by calling `shouldOverrideUrlLoading` directly through `navigate`
 * and then checking the recorded VIEW intents. Error, progress and page-finished events come from
 * the shadow's clients, and touches from a dispatched MotionEvent. `listen` puts a listener into
 * ClickerSDK's static state, which has to happen before the tab opens for the start load to be
 * reported.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.location.GpsLocationTracker;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home and how-to web tabs, started as the tab host starts them: their URLs and
 * settings from zclicker_settings (home: navigation allowed, an external URL list; how-to: no
 * navigation, the open-in-external button, full screen), the error page, the reload after a new
 * location and the hand-over to the host's OnLoadUrlListener.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkWebTabTest {

    /**
     * The start URLs the two tabs are expected to load first, taken from zclicker_settings.
     */
    private static final String HOME = "https://clicker.example/home.html";
    private static final String HOW_TO = "https://clicker.example/howto.html";

    /**
     * Each load the host is told of, as "TYPE url", in order.
     */
    private final List<String> handedOver = new ArrayList<>();

    private MainTabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        AppDriver.installed();
        tabs = (MainTabsActivity) AppDriver.launch();
        AppDriver.installApp("browser", Intent.ACTION_VIEW, "http", "https");
    }

    /**
     * Switches the host to the tab with this tag and lets its start-up work run.
     */
    private Activity tab(String tag) {
        Activity activity = AppDriver.tab(tabs, tag);
        AppDriver.idle(600);
        return activity;
    }

    /**
     * The tab's fragment sits in the container with id zclicker_mainLayout, resolved by name.
     */
    private static WebTabFragment fragment(Activity activity) {
        return (WebTabFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(
                activity.getResources().getIdentifier("zclicker_mainLayout", "id", activity.getPackageName()));
    }

    /**
     * Calls the client as the WebView would for a navigation and idles, so that an activity start
     * it posts is recorded. Returns true where the tab kept the URL out of the WebView.
     */
    private static boolean navigate(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        AppDriver.idle(100);
        return handled;
    }

    /**
     * Registered in ClickerSDK's static state, so it must be set before `tab` starts the load it
     * should see.
     */
    private void listen() {
        ClickerSDK.setOnLoadUrlListener(new ClickerSDK.OnLoadUrlListener() {
            @Override
            public void onLoadUrl(UrlType urlType, String url) {
                handedOver.add(urlType + " " + url);
            }

            @Override
            public boolean onLoadUrlCancelled(UrlType urlType, String url) {
                return false;
            }
        });
    }

    @Test
    public void homeTabBrowsesInPlaceAndSendsListedUrlsOut() {
        Activity home = tab("home");
        WebTabFragment tab = fragment(home);
        WebView webView = tab.webView;
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Home", home.getTitle().toString());
        assertEquals(View.VISIBLE, tab.toolbar.getVisibility());
        assertEquals(View.GONE, AppDriver.view(home, "zclicker_imageButtonOpenInIconWebTab").getVisibility());
        // An ordinary page of the site stays in the home tab. A URL on the external list, matched
        // here with its trailing slash, leaves as a VIEW intent.
        assertFalse(navigate(webView, "https://clicker.example/news.html"));
        assertTrue(navigate(webView, "https://clicker.example/external.html/"));
        assertEquals("https://clicker.example/external.html/", AppDriver.started().getDataString());

        // The start page fails: the error page, whose retry loads it again.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", HOME);
        assertEquals(View.VISIBLE, tab.errorLayout.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // Retry loads the start page again, hiding the error layout and showing the WebView.
        tab.retryButton.performClick();
        AppDriver.idle(600);
        assertEquals(View.GONE, tab.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void howToTabSendsLinksOutAndGoesFullScreen() {
        Activity howTo = tab("howto");
        WebTabFragment tab = fragment(howTo);
        WebView webView = tab.webView;
        assertEquals(HOW_TO, shadowOf(webView).getLastLoadedUrl());
        assertEquals("How to", howTo.getTitle().toString());
        // Redirects of the start page load in place; once the user touched the page, links go out.
        assertFalse(navigate(webView, "https://clicker.example/howto/start.html"));
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(navigate(webView, "https://clicker.example/howto/step2.html"));
        assertEquals("https://clicker.example/howto/step2.html", AppDriver.started().getDataString());

        View openIn = AppDriver.view(howTo, "zclicker_imageButtonOpenInIconWebTab");
        assertEquals(View.VISIBLE, openIn.getVisibility());
        // Open-in asks for confirmation first, and the positive button sends out the tab's start
        // URL, not the last link followed.
        openIn.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        assertEquals(HOW_TO, AppDriver.started().getDataString());

        // The full-screen button is shown once the progress reaches 100.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.VISIBLE, tab.fullscreenButton.getVisibility());
        tab.fullscreenButton.performClick();
        // Full screen sets the fragment's flag and swaps the button for the unfullscreen one;
        // pressing that brings the full-screen button back.
        assertTrue(tab.fullscreenMode);
        assertEquals(View.VISIBLE, tab.unfullscreenButton.getVisibility());
        tab.unfullscreenButton.performClick();
        assertEquals(View.VISIBLE, tab.fullscreenButton.getVisibility());
    }

    @Test
    public void newLocationReloadsTheStartPage() {
        Activity home = tab("home");
        WebView webView = fragment(home).webView;
        // Moves away from the start page, so that a reload of HOME is visible in the last loaded
        // URL.
        webView.loadUrl("https://clicker.example/news.html");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setTime(System.currentTimeMillis());
        // A fresh GPS fix is given to the tracker singleton; the start page is reloaded once the
        // host has been left and returned to.
        GpsLocationTracker.getInstance(home).onLocationChanged(fix);
        AppDriver.leaveAndReturn();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        // Once the reloaded start page finishes, the history is cleared, so back cannot return to
        // the page visited before.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void loadsAreHandedToTheHost() {
        listen();
        Activity howTo = tab("howto");
        WebView webView = fragment(howTo).webView;
        // The start load of the how-to tab is reported as HOWTO_URL, and after a touch an outgoing
        // link is reported as HOWTO_EXTERNAL_URL.
        assertEquals("HOWTO_URL " + HOW_TO, handedOver.get(0));
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(navigate(webView, "https://clicker.example/howto/step2.html"));
        assertEquals("HOWTO_EXTERNAL_URL https://clicker.example/howto/step2.html", handedOver.get(1));
    }
}
