package app.registration.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Takes the push messages the device receives (NotificationsHost.pushReceiver).
 */
public interface ReceiverListener {
    void onReceive(Context context, Intent intent);
}
