/*
 * Handles a launch Intent that carries a Clicker URL and shows the splash layout in portrait while
 * it does. The theme is set after super.onCreate but before setContentView, so the splash layout
 * is inflated with it. The URL is passed to ClickerSDK.processClickerURLScheme only for a VIEW
 * action that is not a relaunch from history. Clicker is then started when this activity is the
 * task root or the URL was handled, and the activity always finishes.
 */
package jp.co.velralio.tamago.clicker.debug;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;

/**
 * This class is to handle a Clicker URL scheme passed in the launch intent.
 *
 */
public class DebugURLSchemeHandlerActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // theme
        setTheme(ResourceHelper.getResourceId(this,
                "zclicker_DefaultTheme", ResourceType.STYLE));

        // orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // content
        setContentView(ResourceHelper.getResourceId(this,
                "zclicker_activity_splash", ResourceType.LAYOUT));

        // get data from Intent
        Intent intent = getIntent();

        // process the URL requested from clicker
        String arUrl = intent.getData() != null ? intent.getData().toString() : null;
        // Nonzero when the user reopened the task from the recent apps list, so an old link is not
        // processed a second time.
        final int historyFlag = intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        boolean handled = false;
        // A null data URI is still passed through when the action is VIEW.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && historyFlag == 0) {
            handled = ClickerSDK.processClickerURLScheme(this, arUrl);
        }

        // start Clicker
        if (isTaskRoot() || handled) {
            // Example: a relaunch from history into an existing task gives handled false and no
            // task root, so the activity only finishes.
            ClickerSDK.startClicker(this, true);
        }

        // finish
        finish();
    }
}
