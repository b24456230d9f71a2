/*
 * Decides whether sharing is offered by reading the boolean "ShareFunctionEnabled" from the raw
 * "zclicker_settings" resource through JsonConfig, with true as the fallback.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.content.Context;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;

public class ShareHelper {
  private static final String TAG = "a";

  public static boolean isShareFunctionEnabled(Context appContext) {
    // Share Function is enabled in default
    boolean isShareFunctionEnabled = true;

    // Without a context the resource cannot be read, so the default of true is returned.
    if (appContext == null) {
      return isShareFunctionEnabled;
    }

    final String settingJson = (String) ResourceHelper.readRawResource(appContext, "zclicker_settings");

    // true is passed as the fallback, so sharing stays enabled unless the settings turn it off.
    isShareFunctionEnabled = JsonConfig.getBoolean(settingJson, "ShareFunctionEnabled", true);
    String logStr = "ShareFunctionEnabled: " + String.valueOf(isShareFunctionEnabled);

    return isShareFunctionEnabled;
  }
}
