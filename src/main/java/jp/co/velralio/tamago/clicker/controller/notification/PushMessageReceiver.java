package jp.co.velralio.tamago.clicker.controller.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.registration.NotificationsHost;

/**
 * Entry point of incoming push messages: the push service delivers each message as a broadcast
 * (com.google.android.c2dm.intent.RECEIVE) whose extras are the message's data ("growthpush",
 * "message", "url", "sound"). It is handed to the receiver the app set up in
 * ClickerSDK.initializeNotifications; before that it is dropped.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NotificationsHost.pushReceiver != null) {
            NotificationsHost.pushReceiver.onReceive(context, intent);
        }
    }
}
