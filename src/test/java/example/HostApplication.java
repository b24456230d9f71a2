package example;

import android.app.Application;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;

/**
 * Example of a host app embedding the clicker: its Application initializes the clicker and the
 * clicker's push notifications once per process.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ClickerSDK.initializeClicker(this);
        ClickerSDK.initializeNotifications(this, "host-app-id", "host-secret-key", "host-sender-id", false);
    }
}
