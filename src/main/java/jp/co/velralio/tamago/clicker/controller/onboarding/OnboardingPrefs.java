/*
 * Keeps one-time flags for the camera and location onboarding screens and the location error and
 * permission dialogs in the preferences returned by PreferenceHelper. Each shouldShow method reads
 * a flag that defaults to false when missing. Each mark method writes true for a flag, so the
 * matching check turns false from then on. The location checks also need "pref_key_gps_enabled",
 * which reads as true when missing. The camera check also needs
 * AppEnvironment.needsRuntimePermissions(). All working methods are static, and the singleton
 * instance holds no fields.
 */
package jp.co.velralio.tamago.clicker.controller.onboarding;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;

/**
 * Stores which onboarding screens and location dialogs have already been shown.
 */
public final class OnboardingPrefs {
    private static final String PREF_CAMERA_ONBOARDING_ALREADY_SHOWN =
            "pref_camera_onboarding_already_shown";
    private static final String PREF_LOCATION_ONBOARDING_ALREADY_SHOWN =
            "pref_location_onboarding_already_shown";
    private static final String PREF_LOCATION_SERVICES_ERROR_ALREADY_SHOWN =
            "pref_location_services_error_already_shown";
    private static final String PREF_LOCATION_SERVICES_PERMISSION_ALREADY_SHOWN =
            "pref_location_services_permission_already_shown";

    // Singleton
    private OnboardingPrefs() {
    }

    /**
     * Creates the instance on first call and then keeps returning it; nothing else is done with it
     * here.
     */
    public static OnboardingPrefs getInstance() {
        if (null == OnboardingPrefs.instance) {
            OnboardingPrefs.instance = new OnboardingPrefs();
        }
        return OnboardingPrefs.instance;
    }

    private static OnboardingPrefs instance = null;

    /**
     * Writes true under whatever key is passed; a shouldShow check only reacts if that key matches
     * one of the private constants. commit writes synchronously before returning.
     */
    public static void markShown(Context context, String preferenceName) {
        final SharedPreferences.Editor editor
                = PreferenceHelper.getPreferences(context).edit();

        editor.putBoolean(preferenceName, true);
        editor.commit();
    }

    /**
     * Stores the flag under "pref_key_gps"; the location checks below read "pref_key_gps_enabled"
     * instead.
     */
    public static void setGpsEnabled(Context context, boolean enable) {
        final SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();
        editor.putBoolean("pref_key_gps", enable);
        editor.commit();
    }

    /**
     * Example: the flag is unset and runtime permissions are needed, so this returns true; after
     * the flag is written it returns false.
     */
    public static boolean shouldShowCameraOnboarding(Context context) {
        return (!PreferenceHelper.getPreferences(context).getBoolean(
                PREF_CAMERA_ONBOARDING_ALREADY_SHOWN, false)
                && AppEnvironment.needsRuntimePermissions());
    }

    /**
     * On a fresh install neither key exists, so this returns true until the flag is written or GPS
     * is switched off.
     */
    public static boolean shouldShowLocationOnboarding(Context context) {
        final SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        return (prefs.getBoolean("pref_key_gps_enabled", true)
                && !prefs.getBoolean(PREF_LOCATION_ONBOARDING_ALREADY_SHOWN, false));
    }

    /**
     * Uses its own key, so the error dialog and the permission dialog are each tracked apart from
     * the onboarding screen.
     */
    public static boolean shouldShowLocationErrorDialog(Context context) {
        final SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        return (prefs.getBoolean("pref_key_gps_enabled", true)
                && !prefs.getBoolean(PREF_LOCATION_SERVICES_ERROR_ALREADY_SHOWN, false));
    }

    public static boolean shouldShowLocationPermissionDialog(Context context) {
         final SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        return (prefs.getBoolean("pref_key_gps_enabled", true)
                && !prefs.getBoolean(PREF_LOCATION_SERVICES_PERMISSION_ALREADY_SHOWN, false));
    }

    /**
     * Synchronous commit, so an immediate shouldShowLocationErrorDialog call already sees true.
     */
    public static void markLocationErrorShown(Context context) {
        final SharedPreferences.Editor editor
                = PreferenceHelper.getPreferences(context).edit();
        editor.putBoolean(PREF_LOCATION_SERVICES_ERROR_ALREADY_SHOWN, true);
        editor.commit();
    }

    public static void markLocationPermissionShown(Context context) {
        final SharedPreferences.Editor editor
                = PreferenceHelper.getPreferences(context).edit();
        editor.putBoolean(PREF_LOCATION_SERVICES_PERMISSION_ALREADY_SHOWN, true);
        editor.commit();
    }
}
