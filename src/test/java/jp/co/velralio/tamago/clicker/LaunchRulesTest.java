package jp.co.velralio.tamago.clicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ini.IniLoader;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.OnboardingActivity;
import standins.StandIns;

import static jp.co.velralio.tamago.clicker.AppDriver.launch;
import static jp.co.velralio.tamago.clicker.AppDriver.prefs;
import static jp.co.velralio.tamago.clicker.AppDriver.until;
import static jp.co.velralio.tamago.clicker.LaunchJobsTest.installed;
import static jp.co.velralio.tamago.clicker.LaunchJobsTest.readThePolicyAndAccept;
import static jp.co.velralio.tamago.clicker.LaunchJobsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The error paths the launch rests on: the recognition server out of reach, a database that
 * cannot be migrated, a missing or unreadable INI file, location services that are off, and a
 * refused privacy policy.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRulesTest {

    @Test
    public void withTheServerOutOfReachTheTabsOpenOnHomeWithPushOff() {
        installed();
        // The servers stop only after installed(), so only the launch itself meets an unreachable
        // recognition server.
        StandIns.stop();
        MainTabsActivity tabs = (MainTabsActivity) launch();
        assertEquals("home", tabs.getTabHost().getCurrentTabTag());
        // The default of true makes this assert fail unless the app actually wrote false for the
        // push setting.
        assertFalse(prefs().getBoolean("pref_rvs_server_push_enabled_status", true));
    }

    @Test
    public void aFailedMigrationOffersToDeleteTheDataAndStartsAgain() {
        installed();
        // Version 4 without the Page table that the upgrade to version 5 alters.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("ClickerV2.sqlite"), null);
        // The file's user version and pref_key_db are both set to 4, so the launch attempts the
        // upgrade to version 5 rather than treating this as a fresh install.
        old.setVersion(4);
        old.close();
        prefs().edit().putInt("pref_key_db", 4).commit();

        Activity splash = AppDriver.start(AppDriver.launchIntent());
        // The error dialog shows only after the app has run for a while, so until runs the looper
        // and polls for up to 5000 ms instead of checking at once.
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The saved data could not be updated.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // While the dialog is open, the stored version stays at 4, so the failed upgrade recorded
        // no progress.
        assertEquals(4, prefs().getInt("pref_key_db", 0));

        // The negative button deletes the data. The app then starts again: the splash finishes,
        // the stored version becomes 5, and following the splash's started activities reaches the
        // tabs.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(until(splash::isFinishing, 10000));
        assertEquals(5, prefs().getInt("pref_key_db", 0));
        assertEquals(MainTabsActivity.class, AppDriver.follow(splash, 300).getClass());
    }

    /** A host activity of an app whose package holds the given assets instead of the app's own. */
    public static class Host extends Activity {
        /**
         * The field is static because Robolectric constructs the activity itself, so a test must
         * set it before buildActivity.
         */
        static AssetManager assets;

        @Override
        public Context getApplicationContext() {
            // Only the application context is wrapped. Code that asks it for assets gets the
            // test's AssetManager, while every other call reaches the real context.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public AssetManager getAssets() {
                    return assets;
                }
            };
        }
    }

    @Test
    public void withoutAnIniFileStartingTheClickerShowsTheIniErrorAndEnds() {
        // The system AssetManager holds framework assets only, so the app's INI file cannot be
        // found through it.
        Host.assets = AssetManager.getSystem();
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        ClickerSDK.startClicker(host, true);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Configuration error", shadowOf(error).getTitle().toString());
        assertEquals("The configuration file was not found.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // No activity is started, so the clicker stopped at the INI error.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(BookmarkClicker.isPushNotificationEnabled(host));
        // The negative button closes the dialog, and after the looper runs, the host activity is
        // finishing.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        assertTrue(host.isFinishing());
    }

    @Test
    public void anIniFileThatDoesNotDecryptIsReportedAsSuch() throws Exception {
        // This builds a one-entry APK in the cache directory whose INI entry holds plain,
        // unencrypted JSON. The loader can then find the file but cannot decrypt it.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad-ini.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/CAS7.ini"));
            zip.write("{\"ModuleID\":\"plain\"}".getBytes("UTF-8"));
        }
        AssetManager assets = AssetManager.class.newInstance();
        // A fresh AssetManager pointed at that APK is served through a wrapped application
        // context, in the same way Host does it.
        assets.addAssetPath(apk.getPath());
        Context app = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        // loadFromAssets returns false, and the pair from getIniError names the decryption message
        // in its second element. The missing ModuleID shows that nothing from the unreadable file
        // reached the preferences.
        assertFalse(IniLoader.loadFromAssets(app));
        assertEquals("zclicker_ids_err_msg_ini_decryption", IniLoader.getIniError(app).second);
        assertNull(prefs().getString("ModuleID", null));
    }

    @Test
    public void withLocationServicesOffTheLocationPageOpensTheirSettings() {
        // The camera permission is granted and the log and push onboarding flags are set
        // beforehand, so onboarding keeps just two pages, which the count of 2 checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        prefs().edit().putBoolean("pref_rvs_logs_onboarding_already_shown", true)
                .putBoolean("pref_pushtag_initial_settings_already_set", true).commit();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and network providers are off, so no location source is enabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        OnboardingActivity onboarding = (OnboardingActivity) launch();
        assertEquals(2, onboarding.viewPager.getAdapter().getCount());

        // Page 1, the second page, carries the location button that this test presses.
        onboarding.viewPager.setCurrentItem(1);
        AppDriver.idle(100);
        visible(onboarding, "zclicker_onboarding_btn").performClick();
        AppDriver.idle(100);
        AlertDialog servicesOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location services are off. Turn them on in the settings.",
                ((TextView) servicesOff.findViewById(android.R.id.message)).getText().toString());
        servicesOff.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);

        // Dismissing the dialog marks the location onboarding as shown, finishes onboarding and
        // starts two activities in this order: the system location settings first, then the tabs.
        assertTrue(prefs().getBoolean("pref_location_onboarding_already_shown", false));
        assertTrue(onboarding.isFinishing());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.getNextStartedActivity().getAction());
        assertEquals(MainTabsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInterruptedLocationRequestCountsAsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        prefs().edit().putBoolean("pref_rvs_logs_onboarding_already_shown", true)
                .putBoolean("pref_pushtag_initial_settings_already_set", true).commit();
        OnboardingActivity onboarding = (OnboardingActivity) launch();
        onboarding.viewPager.setCurrentItem(1);
        AppDriver.idle(100);
        visible(onboarding, "zclicker_onboarding_btn").performClick();
        AppDriver.idle(100);
        // The request goes out with code 2, and the empty result below is sent back with the same
        // code so the activity matches it to this request.
        assertEquals(2, shadowOf(onboarding).getLastRequestedPermission().requestCode);
        // The system ends the request without an answer: its results are empty.
        ReflectionHelpers.callInstanceMethod(Activity.class, onboarding, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 2),
                ReflectionHelpers.ClassParameter.from(Intent.class, null));
        // pref_key_gps reads false even against a default of true, so an empty result was stored
        // as a refusal, and onboarding still ends.
        AppDriver.idle(100);

        assertFalse(prefs().getBoolean("pref_key_gps", true));
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void refusingThePrivacyPolicyClosesTheApp() {
        OnboardingActivity onboarding = (OnboardingActivity) launch();
        // With nothing set, launch opens the onboarding with the policy. readThePolicyAndAccept
        // returns the policy dialog, and its negative button refuses the policy.
        readThePolicyAndAccept(onboarding).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        AlertDialog mustAccept = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must accept the privacy policy to use the app.",
                ((TextView) mustAccept.findViewById(android.R.id.message)).getText().toString());

        // Confirming the refusal finishes onboarding without marking it shown, without starting
        // the clicker and without asking for any activity.
        mustAccept.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        assertTrue(onboarding.isFinishing());
        assertFalse(prefs().getBoolean("pref_rvs_logs_onboarding_already_shown", false));
        assertFalse(BookmarkClicker.isClickerStarted());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
