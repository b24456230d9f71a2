/*
 * Opens the clicker through its URL scheme, either from a browsable VIEW intent or through the
 * example host. It then checks the parsed UrlSchemeSettings, the tab shown, the back and return
 * paths to the caller, and that an invalid value raises only one alert. It also covers the host's
 * answers when the web tabs load URLs, and tests UrlSchemeParser directly. setUp marks the app
 * installed and adds an app that opens hostapp: links, so the caller in SCHEME counts as valid.
 * Helpers open a scheme intent and follow it to the tabs, count alerts by message, and search a
 * view tree.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import example.HostActivity;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeParser;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ClickerWebView;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clicker URL scheme, the return to the app that called it, and the host app's control of the
 * web tabs' loading.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkSchemeTest {

    /**
     * The decoded form of the caller parameter in SCHEME.
     */
    private static final String CALLER = "hostapp://back";
    /**
     * The part before "/custom" becomes rvsServerUrl, and the query parameters fill the other
     * settings.
     */
    private static final String SCHEME = "clicker://clicker.example/custom?caller=hostapp%3A%2F%2Fback";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With the app installed, a scheme start lands on MainTabsActivity instead of onboarding.
        AppDriver.installed();
        // The calling app, which opens its own hostapp: links.
        AppDriver.installApp("host", Intent.ACTION_VIEW, "hostapp");
    }

    @Test
    public void schemeOpensTheCollectionAndBackReturnsToTheCaller() {
        // screen=collection selects the More tab, and "%20" in the title decodes to a space.
        MainTabsActivity tabs = open(SCHEME + "&screen=collection&backButtonTitle=Host%20app");
        UrlSchemeSettings settings = UrlSchemeSettings.getInstance();
        assertEquals("clicker://clicker.example", settings.rvsServerUrl);
        assertEquals(CALLER, settings.caller);
        assertEquals("collection", settings.screen);
        assertEquals("Host app", settings.backButtonTitle);
        // Collection is an entry of the More menu on a phone.
        assertEquals("more", tabs.getTabHost().getCurrentTabTag());
        assertTrue(AppDriver.text(tabs.getCurrentActivity()).contains("Recent"));

        // Back with a caller set starts a VIEW intent for the caller, finishes the tabs, empties
        // the caller and stops the clicker.
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals(CALLER, back.getDataString());
        assertTrue(tabs.isFinishing());
        assertEquals("", UrlSchemeSettings.getInstance().caller);
        assertFalse(BookmarkClicker.isClickerStarted());
    }

    @Test
    public void hostSchemeOpensTheCameraAndTheReturnButtonGoesBack() {
        HostActivity host = (HostActivity) AppDriver.start(new Intent(app, HostActivity.class));
        shadowOf(app).clearNextStartedActivities();
        // Embedded: a scheme arriving while the host is up is refused, the host applies it before
        // starting the clicker.
        String server = "https://api.service.example/v2/public/search/DB-0001";
        String scheme = server + "/custom?caller=hostapp%3A%2F%2Fback&screen=scan&backButtonTitle=Back%20home";
        // While the host is up, processClickerURLScheme refuses the scheme and returns false. The
        // PreStart variant accepts it, and the settings take effect when startClicker follows.
        assertFalse(ClickerSDK.processClickerURLScheme(host, scheme));
        assertTrue(ClickerSDK.processClickerURLSchemePreStart(host, scheme));
        ClickerSDK.startClicker(host, false);
        MainTabsActivity tabs = (MainTabsActivity) AppDriver.follow(host);
        // The value "scan" maps to the camera tab, and everything before "/custom" is kept as the
        // server URL.
        assertEquals("camera", tabs.getTabHost().getCurrentTabTag());
        assertEquals(server, UrlSchemeSettings.getInstance().rvsServerUrl);

        // The return button shows the backButtonTitle. Clicking it starts a VIEW of the caller,
        // leaves the tabs running and resets the screen setting to "".
        Button returnButton = (Button) AppDriver.view(tabs, "zclicker_returnButton");
        assertEquals(View.VISIBLE, returnButton.getVisibility());
        assertEquals("Back home", returnButton.getText().toString());
        returnButton.performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(CALLER, back.getDataString());
        // Embedded, the clicker stays behind the caller; its state is reset.
        assertFalse(tabs.isFinishing());
        assertEquals("", UrlSchemeSettings.getInstance().screen);
    }

    @Test
    public void invalidSchemeValuesAlertOnce() {
        // "map" is not a known screen, so one alert with the invalid-values message appears.
        // Switching tabs before or after dismissing it does not show it again.
        MainTabsActivity tabs = open(SCHEME + "&screen=map");
        String message = app.getString(R.string.zclicker_ids_err_msg_invalid_custom_url_values);
        assertEquals(1, alertsSaying(message));
        tabs.switchToTab("home");
        AppDriver.idle(100);
        assertEquals(1, alertsSaying(message));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        tabs.switchToTab("camera");
        AppDriver.idle(100);
        assertEquals(1, alertsSaying(message));
    }

    @Test
    public void hostAnswersTheWebTabsUrlLoads() {
        HostActivity host = (HostActivity) AppDriver.start(new Intent(app, HostActivity.class));
        MainTabsActivity tabs = (MainTabsActivity) AppDriver.follow(host);
        tabs.switchToTab("home");
        AppDriver.idle(200);
        // Switching to the home tab makes the host receive exactly one report, "HOME_URL "
        // followed by an https URL.
        assertEquals(1, host.reported.size());
        // The URL after the prefix is the one the host passed back, so the home web view's last
        // loaded URL must equal it.
        String url = host.reported.get(0).substring("HOME_URL ".length());
        assertTrue(host.reported.get(0), host.reported.get(0).startsWith("HOME_URL https://"));
        Activity home = tabs.getCurrentActivity();
        // The host answered with setUrl: the home tab's web view loads the URL.
        assertEquals(url, shadowOf(find(home.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        // Both calls address the home web view through ClickerWebView.HOME_WEBVIEW; the idles let
        // them reach its layout.
        ClickerSDK.setProgressIndicatorVisibility(ClickerWebView.HOME_WEBVIEW, true);
        AppDriver.idle(50);
        assertEquals(View.VISIBLE, AppDriver.view(home, "zclicker_layoutLoadingWebTab").getVisibility());
        ClickerSDK.showErrorMessageInWebView("The host is offline", ClickerWebView.HOME_WEBVIEW);
        AppDriver.idle(50);
        assertEquals(View.VISIBLE, AppDriver.view(home, "zclicker_layoutFailedToLoad").getVisibility());
        assertEquals("The host is offline",
                ((TextView) AppDriver.view(home, "zclicker_textViewErrorMessage")).getText().toString());

        tabs.switchToTab("camera");
        AppDriver.idle(100);
        // Leaving the home tab makes the host's latest report "cancelled HOME_URL".
        assertEquals("cancelled HOME_URL", host.reported.get(host.reported.size() - 1));
    }

    @Test
    public void parserRules() {
        Map<String, String> plain = UrlSchemeParser.parseUrlScheme(app, "clicker://clicker.example/page");
        // Without a "/custom" part, the whole URL becomes rvsServerUrl and no other key is set.
        assertEquals(Map.of("rvsServerUrl", "clicker://clicker.example/page"), plain);

        Map<String, String> map = UrlSchemeParser.parseUrlScheme(app,
                "https://s.example/v2/CUSTOM?screen=&SCREEN=Scan&caller=hostapp%3A%2F%2Ffirst"
                        + "&caller=hostapp://second&backButtonTitle=%E6%88%BB%E3%82%8B");
        // This one URL shows several rules: the "/custom" match ignores case; "SCREEN=Scan" fills
        // in the empty "screen=" and maps to camera; caller keeps the first value; the
        // percent-encoded UTF-8 title is decoded.
        assertEquals("https://s.example/v2", map.get("rvsServerUrl"));
        assertEquals("camera", map.get("screen"));
        assertEquals("hostapp://first", map.get("caller"));
        assertEquals("戻る", map.get("backButtonTitle"));
        assertNull(map.get("isInvalidScheme"));

        // A caller no app opens, or an unknown screen, marks the scheme invalid; a later valid
        // screen clears the mark.
        assertEquals("true", UrlSchemeParser.parseUrlScheme(app, "x/custom?caller=nobody%3A%2F%2Fx").get("isInvalidScheme"));
        // So does a title that doesn't decode.
        assertEquals("true", UrlSchemeParser.parseUrlScheme(app, "x/custom?backButtonTitle=100%").get("isInvalidScheme"));
        // The later valid screen replaces "map" and clears the invalid mark, and a caller that is
        // absent comes back as "".
        Map<String, String> screens = UrlSchemeParser.parseUrlScheme(app, "x/custom?screen=map&screen=collection");
        assertEquals("collection", screens.get("screen"));
        assertNull(screens.get("isInvalidScheme"));
        assertEquals("", screens.get("caller"));
    }

    private MainTabsActivity open(String url) {
        // The component is resolved through the package manager, so the intent goes to whichever
        // activity the manifest registers for this browsable VIEW.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        view.setComponent(app.getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
        Activity shown = AppDriver.follow(AppDriver.start(view));
        // The started-activity queue is cleared, so later checks see only intents started after
        // the tabs are shown.
        shadowOf(app).clearNextStartedActivities();
        return (MainTabsActivity) shown;
    }

    private static int alertsSaying(String message) {
        int count = 0;
        // Every alert with this message among the dialogs Robolectric records as shown is counted,
        // so a dismissed alert still counts and a second one would raise the count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The search is depth-first and checks the given view before its children. It returns the
     * first match in child order, or null when nothing in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
