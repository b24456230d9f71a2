/*
 * Stand-in for Google Play Core's update availability values, which Maven Central does not serve.
 * UPDATE_AVAILABLE is the value SplashActivity checks; UPDATE_NOT_AVAILABLE is what the stand-in
 * manager reports otherwise.
 */
package com.google.android.play.core.install.model;

public final class UpdateAvailability {

    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private UpdateAvailability() {
    }
}
