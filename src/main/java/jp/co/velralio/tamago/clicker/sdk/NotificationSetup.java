package jp.co.velralio.tamago.clicker.sdk;

import android.content.Context;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;

import net.http.JsonHttpClient;

/**
 * Prepares the push client when the host app turns notifications on: the context PushSdk works
 * with and the push server it talks to.
 */
public final class NotificationSetup {

    private static final String RAW_SETTINGS = "zclicker_settings";

    /**
     * Base URL of the push server when zclicker_settings has no "PushServerURL".
     */
    private static final String DEFAULT_PUSH_SERVER_URL = "https://push.example/";

    private NotificationSetup() {
    }

    /**
     * Reads the push server's base URL from the "PushServerURL" key of zclicker_settings (once per
     * call) and hands the application context to PushSdk.
     */
    public static void initialize(Context context) {
        String settings = (String) ResourceHelper.readRawResource(context, RAW_SETTINGS);
        JsonHttpClient.shared = new JsonHttpClient(
                JsonConfig.getString(settings, "PushServerURL", DEFAULT_PUSH_SERVER_URL));
        PushSdk.setAppContext(context);
    }
}
