package jp.co.velralio.tamago.clicker;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;

/**
 * The host application: starts the clicker and its push notifications, as an app embedding the
 * SDK does. The push credentials come from the string resources clicker_push_app_id,
 * clicker_push_secret_key and clicker_push_sender_id.
 */
public class ClickerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ClickerSDK.initializeClicker(this);
        ClickerSDK.initializeNotifications(this,
                getString(ResourceHelper.getResourceId(this, "clicker_push_app_id", ResourceType.STRING)),
                getString(ResourceHelper.getResourceId(this, "clicker_push_secret_key", ResourceType.STRING)),
                getString(ResourceHelper.getResourceId(this, "clicker_push_sender_id", ResourceType.STRING)),
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
