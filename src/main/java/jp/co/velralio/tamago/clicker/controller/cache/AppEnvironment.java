/*
 * Static helpers for app and device facts: version name and code from the package manager,
 * API-level and tablet tests, night mode, storage permission, fixed build flags, and a launcher
 * for the main tabs screen. They keep no state of their own. isBlockingScreenShown reads static
 * flags owned by the overlay, onboarding and push-tag screens. startMainTabs reads the LaunchState
 * singleton unless the SDK mode flag is set. Context-taking methods other than isDestroyed cope
 * with a null context by returning a default or doing nothing.
 */
package jp.co.velralio.tamago.clicker.controller.cache;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.state.LaunchState;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.OnboardingActivity;
import jp.co.velralio.tamago.clicker.view.PushTagInitialSettingsActivity;
import jp.co.velralio.tamago.clicker.view.fragments.OverlayState;

public class AppEnvironment {
    public static final String TAG = "b";

    /**
     * Resolves the string resource by name at run time. A null context (NullPointerException) or
     * an unknown resource (NotFoundException) both yield the empty string.
     */
    public static String getVersionLabelPrefix(Context context) {
        String s = "";
        try {
            s = context.getResources()
                    .getString(ResourceHelper.getResourceId(context, "zclicker_ids_lbl_app_ver_prefix",
                    ResourceType.STRING));
        } catch (NullPointerException | Resources.NotFoundException e) {}
        return s;
    }

    /**
     * The launched activity gets FLAG_ACTIVITY_CLEAR_TOP, so if MainTabsActivity is already in the
     * task, every activity above it is finished.
     */
    public static void startMainTabs(Context context, Bundle extras, String action) {
        if (context == null) {
            return;
        }
        boolean sdkMode = BookmarkClicker.isSdkMode();
        String screen = null;
        String cameraQuery;
        if (!sdkMode) {
            LaunchState launchState = LaunchState.getInstance();
            cameraQuery = launchState.cameraQuery;
            screen = launchState.pendingScreen;
        } else {
            cameraQuery = null;
        }
        Intent intent = new Intent(context, MainTabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A pending screen wins over the camera query. For example, pendingScreen "x" with
        // cameraQuery "q" gives screen "x", while an empty pendingScreen with "q" gives "camera".
        // In SDK mode both are null and no screen extra is set here.
        if (screen != null && !screen.isEmpty()) {
            intent.putExtra("screen", screen);
        } else if (cameraQuery != null && !cameraQuery.isEmpty()) {
            intent.putExtra("screen", "camera");
        }
        // Extras are merged after the screen choice, so a "screen" key inside extras replaces the
        // one chosen above.
        if (extras != null && !extras.isEmpty()) {
            intent.putExtras(extras);
        }
        // The action is set only when StringUtil.isNotEmpty accepts it; otherwise the intent has
        // no action.
        if (StringUtil.isNotEmpty(action)) {
            intent.setAction(action);
        }
        context.startActivity(intent);
    }

    /**
     * True when OverlayState.shown is set, when PushTagInitialSettingsActivity.isResumed is set,
     * or when OnboardingActivity.onboardingVisible is set while needsRuntimePermissions holds.
     * Because && binds tighter than || and needsRuntimePermissions is fixed to true, any one of
     * the three flags is enough.
     */
    public static boolean isBlockingScreenShown() {
        return OverlayState.shown || needsRuntimePermissions() && OnboardingActivity.onboardingVisible
                || PushTagInitialSettingsActivity.isResumed;
    }

    /**
     * Looks the name up first by getPackageName and, if that yields null, again by the
     * ApplicationInfo package name. A null context throws inside the first try, is swallowed, and
     * skips the retry. The result is never null: a missing name becomes "".
     */
    public static String getVersionName(Context context) {
        String s = null;
        try {
            s = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {}
        if (s == null && context != null) {
            String packageName = context.getApplicationInfo().packageName;
            try {
                s = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {}
        }
        if (s == null) {
            return "";
        }
        return s;
    }

    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * Same two-step lookup as getVersionName, for the integer versionCode. Zero is both the
     * failure value and the retry trigger, so an app whose real code is 0 is looked up twice and
     * still returns 0.
     */
    public static int getVersionCode(Context context) {
        int i = 0;
        try {
            i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {}
        if (i == 0 && context != null) {
            String packageName = context.getApplicationInfo().packageName;
            try {
                i = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {}
        }
        return i;
    }

    public static boolean isAndroid9OrLater() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isAndroid8OrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Android 5 (API 21) or later: the level of the features its callers switch on (mixed content
     * mode, CookieManager.flush/removeAllCookies, finishAndRemoveTask, the in-app PDF viewer).
     */
    public static boolean isAppEnabled() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * A tablet is a device whose smallest screen width is at least 600dp.
     */
    public static boolean isTabletDevice() {
        // Reads the system-wide configuration, so no context is needed. A smallest width of 600dp
        // counts as a tablet; 599dp does not.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * activity must not be null; there is no guard here.
     */
    public static boolean isDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    @TargetApi(23)
    public static boolean hasStoragePermission(Context context) {
        // needsRuntimePermissions always returns true, so the permission check below always runs.
        if (!needsRuntimePermissions()) {
            return true;
        }
        // 0 is PackageManager.PERMISSION_GRANTED; any other result, or a null context, gives
        // false. checkSelfPermission exists from API 23, the level the annotation declares.
        return context != null && context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    public static boolean needsRuntimePermissions() {
        return true;
    }

    // Unwraps ContextWrappers until an Activity is found.
    public static boolean isActivityFinishing(Context context) {
        // Each pass replaces context with its base context, so an Activity wrapped in one or more
        // ContextWrappers is still found. Anything that is neither an Activity nor a
        // ContextWrapper, null included, ends the search with false.
        for (; !(context instanceof Activity); context = ((ContextWrapper) context).getBaseContext()) {
            if (!(context instanceof ContextWrapper)) {
                return false;
            }
        }
        return ((Activity) context).isFinishing();
    }

    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * The mask keeps only the night bits of uiMode. For example, 0x21 masks to 0x20 (32) and
     * returns true, while 0x11 masks to 0x10 (16) and returns false. A null context returns false.
     */
    public static boolean isNightMode(Context context) {
        if (context == null) {
            return false;
        }
        // UI_MODE_NIGHT_MASK / UI_MODE_NIGHT_YES
        return (context.getResources().getConfiguration().uiMode & 0x30) == 32;
    }

    public static boolean isReleaseMode() {
        return true;
    }

    public static boolean isDemoMode() {
        return false;
    }
}
