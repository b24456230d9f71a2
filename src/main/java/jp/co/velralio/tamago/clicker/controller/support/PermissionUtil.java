package jp.co.velralio.tamago.clicker.controller.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;

/**
 * Utility class for permissions
 *
 */
public final class PermissionUtil {

    /**
     * Request permission.
     *
     * @param permission
     *            request permission.
     * @param requestCode
     *            Permission requestCode
     * @param activity
     *            requester.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermission(String permission, int requestCode, Activity activity) {
        // Nothing is requested on devices where AppEnvironment reports no runtime permissions are
        // needed.
        if (AppEnvironment.needsRuntimePermissions()) {

            // The request is made for this one permission only. The result comes back to the
            // activity's onRequestPermissionsResult with requestCode.
            boolean showRequestPermissionUI = activity.shouldShowRequestPermissionRationale(permission);

            if (showRequestPermissionUI || StringUtil.isNotEmpty(null) == false) {
                // Request permission.
                activity.requestPermissions(new String[]{permission}, requestCode);
            } else {
                // Show reason dialog.
                DialogUtil.showAlertDialog(activity, null, null, null);
            }
        }
    }

    /**
     * Check has permission.
     *
     * @param context {@link Context}
     * @param permission check permission, ex "android.permission.CAMERA"
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted.
        return context != null
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
