/*
 * Robolectric tests that open the settings fragment through SettingsApp, click its rows and check
 * boxes, and then check the preferences written, the intents started, the cookies kept and the
 * sound played. The helper find resolves a view id from its resource name at runtime. The helper
 * open clicks a row, lets posted work run for 100 ms and returns the next activity intent that the
 * application shadow recorded. Hooks set on ClickerSDK (a host button, a URL listener) must be in
 * place before openSettings builds the screen, or the screen will not use them.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.rvs.LinkTypes;
import jp.co.velralio.tamago.clicker.controller.sound.SoundManager;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: its switches, version label, rows and help pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The id is resolved by name in the activity's package, and getView must already be non-null,
     * so the fragment's view has to exist before any lookup.
     */
    private static View find(SettingsFragment fragment, String idName) {
        return fragment.getView().findViewById(fragment.getResources().getIdentifier(
                idName, "id", fragment.getActivity().getPackageName()));
    }

    @Test
    public void switchesWriteTheirPreferencesAndTheScreenShowsItsRows() throws Exception {
        // Collects every view handed to the host button's listener, so the test can count clicks.
        final List<View> clicked = new ArrayList<>();
        // The id is resolved on the application, not the fragment, because the button is
        // registered before any settings fragment exists.
        int helpTable = RuntimeEnvironment.getApplication().getResources().getIdentifier(
                "zclicker_tableLayoutHelpGroup", "id", RuntimeEnvironment.getApplication().getPackageName());
        // Registered before openSettings, so the screen adds this row to the help table while it
        // builds.
        ClickerSDK.addButtonToSettingsScreen("Host help", helpTable, clicked::add);
        SettingsFragment settings = SettingsApp.openSettings();

        // The label is compared as exact text, prefix included.
        assertEquals("Version 3.8.0", ((TextView) find(settings, "zclicker_versionLabel")).getText().toString());
        // Push-tag rows: one per configured tag; GPS rows only before runtime permissions.
        assertEquals(View.VISIBLE, find(settings, "zclicker_tableRowPushTag1").getVisibility());
        // Only the first push-tag row is shown, which matches a single configured tag.
        assertEquals(View.GONE, find(settings, "zclicker_tableRowPushTag2").getVisibility());
        assertEquals(View.GONE, find(settings, "zclicker_tableRowGpsSettings").getVisibility());

        TableLayout table = (TableLayout) find(settings, "zclicker_tableLayoutHelpGroup");
        // The host row is taken as the table's last child, so host buttons are expected to come
        // after every built-in help row.
        TableRow hostRow = (TableRow) table.getChildAt(table.getChildCount() - 1);
        assertEquals("Host help", ((TextView) hostRow.getChildAt(0)).getText().toString());
        // performClick calls the listener at once, so the list already holds the entry without
        // idling.
        hostRow.performClick();
        assertEquals(1, clicked.size());

        // The preferences are read through the same helper the fragment writes through.
        SharedPreferences prefs = PreferenceHelper.getPreferences(settings.getActivity());
        ((CheckBox) find(settings, "zclicker_checkBoxAutoOpenLinks")).performClick();
        ((CheckBox) find(settings, "zclicker_checkBoxSounds")).performClick();
        ((CheckBox) find(settings, "zclicker_checkBoxQRDetection")).performClick();
        // Each read uses the opposite of the expected value as its default, so a key the click
        // never wrote fails the assertion instead of passing by default.
        assertFalse(prefs.getBoolean("pref_key_item_links", true));
        assertTrue(prefs.getBoolean("pref_key_item_sounds", false));
        assertTrue(prefs.getBoolean("pref_key_qr_detection_enabled", false));

        // Web pages clear cookies while the web cookie switch is off and keep them once it is on.
        CookieManager cookies = CookieManager.getInstance();
        // The cookie is set before the page opens; starting a page while the cookie switch is off
        // must remove it.
        cookies.setCookie("https://clicker.example/", "session=1");
        // The FAQ row serves only as a way to start a web page.
        AppDriver.start(open(settings, "zclicker_tableRowFaq"));
        assertEquals(null, cookies.getCookie("https://clicker.example/"));
        ((CheckBox) find(settings, "zclicker_checkBoxWebCookie")).performClick();
        // Again the default is the opposite of the expected value, so the switch must really have
        // written true.
        assertTrue(prefs.getBoolean("pref_key_web_cookie_enabled", false));
        cookies.setCookie("https://clicker.example/", "session=2");
        AppDriver.start(open(settings, "zclicker_tableRowFaq"));
        // With the switch now on, the same page start leaves the fresh cookie in place.
        assertEquals("session=2", cookies.getCookie("https://clicker.example/"));

        // With sounds on, a recognised page plays the success sound.
        Activity page = SettingsApp.recognised((MainTabsActivity) settings.getActivity().getParent(),
                new Link("News", LinkTypes.Kind.WEB, "https://clicker.example/news", 1, "L1", null, null));
        // The SoundPool is taken by reflection from the SoundManager singleton so its shadow can
        // report which raw resource ids were played.
        SoundPool sounds = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(page.getResources().getIdentifier(
                "zclicker_success", "raw", page.getPackageName())));
    }

    /**
     * Returns null when the click started no activity; the URL listener test relies on this.
     */
    private static Intent open(SettingsFragment settings, String row) {
        find(settings, row).performClick();
        // Lets the click's posted work run before the started intent is read.
        AppDriver.idle(100);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void helpAndInfoRowsOpenTheirPages() throws Exception {
        SettingsFragment settings = SettingsApp.openSettings();
        // Each entry is a row id name, the expected data URI and the expected title extra; version
        // info is a raw resource URI, not a web URL.
        String[][] pages = {
                {"zclicker_tableRowFaq", "https://clicker.example/faq.html", "FAQ"},
                {"zclicker_tableRowManual", "https://clicker.example/manual.html", "Manual"},
                {"zclicker_tableRowContactSupport", "https://clicker.example/contact.html", "Contact support"},
                {"zclicker_tableRowAbout", "https://clicker.example/about.html", "About"},
                {"zclicker_tableRowLegal", "https://clicker.example/legal.html", "Legal"},
                {"zclicker_tableRowVersionInfo", "file:///android_res/raw/zclicker_versioninfo.html", "Version info"}};
        for (String[] page : pages) {
            Intent intent = open(settings, page[0]);
            // Every help or info row opens the same web display activity and differs only in data
            // and title.
            assertEquals(WebDisplayActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(page[1], intent.getDataString());
            assertEquals(page[2], intent.getStringExtra("KEY_CUSTOM_TITLE"));
        }
        // The app settings row opens the system's application details screen, with a "package:"
        // URI for this app.
        Intent appSettings = open(settings, "zclicker_tableRowAppSettings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + settings.getActivity().getPackageName(), appSettings.getDataString());

        // The started FAQ activity is idled for 200 ms so its web view has loaded a URL before the
        // shadow is asked for it.
        Activity faq = AppDriver.start(open(settings, "zclicker_tableRowFaq"));
        AppDriver.idle(200);
        assertEquals("https://clicker.example/faq.html", shadowOf(findWebView(faq.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void contactSupportFallsBackToMailAndAHostListenerGetsTheSettingsUrl() throws Exception {
        final List<String> loaded = new ArrayList<>();
        // The listener records each load as type and URL. Once it is set, the FAQ row hands its
        // URL to the host and does not start a page itself.
        ClickerSDK.setOnLoadUrlListener(new ClickerSDK.OnLoadUrlListener() {
            @Override
            public void onLoadUrl(UrlType urlType, String url) {
                loaded.add(urlType + " " + url);
            }

            @Override
            public boolean onLoadUrlCancelled(UrlType urlType, String url) {
                return true;
            }
        });
        SettingsFragment settings = SettingsApp.openSettings();

        // A contact value without a URL scheme makes the row build a mailto SENDTO intent, with an
        // empty subject and body, in place of a web page.
        settings.contactSupportUrl = "help@mail.example";
        Intent mail = open(settings, "zclicker_tableRowContactSupport");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@mail.example?subject=&body=", mail.getDataString());

        // No activity is started here; the only trace of the click is the listener's last entry,
        // typed SETTINGS_URL.
        assertEquals(null, open(settings, "zclicker_tableRowFaq"));
        assertEquals("SETTINGS_URL https://clicker.example/faq.html", loaded.get(loaded.size() - 1));
        // The host answers with the URL to show; the settings screen opens it.
        ClickerSDK.setUrl(UrlType.SETTINGS_URL, "https://clicker.example/faq.html?lang=en");
        // setUrl's page start is posted, so idling comes before the intent is read; the title
        // stays FAQ although the URL changed.
        AppDriver.idle(100);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://clicker.example/faq.html?lang=en", page.getDataString());
        assertEquals("FAQ", page.getStringExtra("KEY_CUSTOM_TITLE"));
    }

    /**
     * Depth-first search in child order that returns the first WebView found, or null when the
     * tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
