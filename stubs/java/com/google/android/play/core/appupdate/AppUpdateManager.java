/*
 * Stand-in for Google Play Core's in-app update manager, which Maven Central does not serve.
 * There is no Play Store to ask: the installed package is compared with the version code that the
 * run names in the system property "playcore.availableVersionCode" (none by default, so no update
 * is reported). A run that sets "playcore.unavailable" to true gets the failed task that a device
 * without the store service gives. Only the member SplashActivity calls.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManager {

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        if (Boolean.getBoolean("playcore.unavailable")) {
            return Task.forFailure(new IllegalStateException("The Play Store service is not available"));
        }
        String packageName = context.getPackageName();
        int installedVersionCode;
        try {
            installedVersionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Task.forFailure(e);
        }
        int availableVersionCode = Integer.getInteger("playcore.availableVersionCode", installedVersionCode);
        int availability = availableVersionCode > installedVersionCode
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        return Task.forResult(new AppUpdateInfo(packageName, availableVersionCode, availability));
    }
}
