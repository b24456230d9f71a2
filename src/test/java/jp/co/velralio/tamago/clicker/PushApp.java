package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import standins.PushServer;

/**
 * The push service's and the user's part in the push tests: delivers push messages to the
 * manifest's push receiver as the push service does, picks spinner options, and waits for the
 * push server's client of the install.
 */
final class PushApp {

    private PushApp() {
    }

    /** The push server's client of the install, once the app has registered the device. */
    static PushServer.Client client() {
        AppDriver.until(() -> PushServer.client() != null && PushServer.client().token != null, 10000);
        return PushServer.client();
    }

    /** Delivers a push message as the push service does. */
    static void push(int id, String message, String url) {
        Bundle data = new Bundle();
        data.putString("growthpush", "{\"notificationId\":" + id + "}");
        data.putString("message", message);
        data.putString("url", url);
        data.putString("sound", "true");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
        AppDriver.idle(100);
    }

    /** The user opens the spinner and picks the option at position. */
    static void select(Activity activity, String spinner, int position) {
        Spinner view = (Spinner) AppDriver.view(activity, spinner);
        view.performClick();
        AppDriver.idle(100);
        view.setSelection(position);
        AppDriver.idle(1000);
    }
}
