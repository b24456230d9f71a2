/*
 * Sends and receives Intents through LocalBroadcastManager, so they stay inside this app's
 * process. An instance registers itself with a filter, hands each received Intent to its public
 * listener, and unregisters itself.
 */
package jp.co.velralio.tamago.clicker.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = LocalBroadcastReceiver.class.getSimpleName();

    public interface OnIntentListener {
        public void onIntentReceived(Intent intent);
    }

    /**
     * Lets register and unregister be called repeatedly, because only the first matching call
     * reaches LocalBroadcastManager.
     */
    private boolean registered = false;

    /**
     * Set by the owner before registering; when it is null, received Intents are dropped.
     */
    public OnIntentListener listener;

    /**
     * Send the broadcast intent to application
     * @param context Context
     * @param intent The intent to broadcast
     */
    public static void sendLocalBroadcast(Context context, Intent intent) {
        // A null context returns without sending.
        if (context == null) {
            return;
        }
        new StringBuilder("[sendLocalBroadcast] Sending Intent Action: ").append(intent.getAction());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public final void unregister(Context context) {
        if (registered) {
            LocalBroadcastManager
                    .getInstance(context).unregisterReceiver(this);
            registered = false;
        }
    }

    public final void register(Context context, IntentFilter filter) {
        if (!registered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            registered = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder("[onReceive] Intent Action: ").append(intent.getAction());
        if (listener != null) {
            listener.onIntentReceived(intent);
        }
    }
}
