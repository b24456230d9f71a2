/*
 * Receives notification intents in a translucent activity without a title and passes them on. When
 * the extras carry a non-empty "message" string, the intent is forwarded through the launcher of
 * the registered PushNotificationReceiver, if one exists, and the activity finishes. Intents
 * without such a message leave the activity open.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import app.registration.NotificationsHost;
import app.registration.receiver.ReceiverListener;
import jp.co.velralio.tamago.clicker.controller.notification.PushNotificationReceiver;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;

public class NotificationsHandlerActivity extends FragmentActivity {

    /**
     * Returns a launcher only when NotificationsHost.pushReceiver is a PushNotificationReceiver. Anything else, including
     * null, gives null.
     */
    private static PushNotificationReceiver.NotificationLauncher getNotificationHandler() {
        ReceiverListener receivedListener = NotificationsHost.pushReceiver;

        if (receivedListener != null && receivedListener instanceof PushNotificationReceiver) {
            PushNotificationReceiver receiver = (PushNotificationReceiver) receivedListener;
            return receiver.launcher;
        }
        return null;
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // finish runs whenever a message is present, even when no launcher is available to
            // forward the intent.
            if (extras != null && StringUtil.isNotEmpty(extras.getString("message"))) {
                final PushNotificationReceiver.NotificationLauncher notificationHandler = getNotificationHandler();
                if (notificationHandler != null) {
                    getNotificationHandler().forwardIntent(this, intent);
                }
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Translucent);

        handleIntent();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A reused instance processes each new intent the same way as the first one.
        handleIntent();
    }
}
