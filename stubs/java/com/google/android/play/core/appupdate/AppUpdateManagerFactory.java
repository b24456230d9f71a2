/*
 * Stand-in for Google Play Core's in-app update factory (com.google.android.play.core.appupdate),
 * which Maven Central does not serve. Only the member SplashActivity calls.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext());
    }
}
