/*
 * Stand-in for Google Play Core's update information, which Maven Central does not serve. Only
 * the members SplashActivity calls.
 */
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {

    private final String packageName;
    private final int availableVersionCode;
    private final int updateAvailability;

    AppUpdateInfo(String packageName, int availableVersionCode, int updateAvailability) {
        this.packageName = packageName;
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
    }

    public String packageName() {
        return packageName;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }
}
