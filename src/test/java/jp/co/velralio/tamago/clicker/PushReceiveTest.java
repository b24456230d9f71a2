/*
 * Runs one push scenario through the app's receive path and checks each outcome in turn. The app
 * is launched and closed, and a push is stored unread and posted as a system notification whose
 * tap opens the notifications handler. After a relaunch, a push broadcasts "notifications_updated"
 * and posts a heads-up under id 999 that is gone about two seconds later. A push with an empty
 * title is neither stored nor broadcast, and saving 101 more items trims the store to 100. The
 * steps share the notification store and the notification manager, so their order matters.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.store.NotificationStore;
import jp.co.velralio.tamago.clicker.model.NotificationItem;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.NotificationsHandlerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receive a push: in the background a notification is posted that opens the app; in
 * the foreground the list is told and a short heads-up shows; a push without text is dropped; only
 * the newest 100 notifications are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {

    @Test
    public void pushesAreSavedAndShownInBackgroundAndForeground() throws Exception {
        AppDriver.installed();
        AppDriver.launch();
        AppDriver.close();
        // The notification lookups below find the posted notifications only under this tag, which
        // is built from the package name.
        String tag = "GrowthPush" + RuntimeEnvironment.getApplication().getPackageName();
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // The app is closed here, so this is the background case. The stored item keeps the second
        // argument as its title and the third as its message, while the notification text and the
        // tap intent's "message" extra both carry the title.
        PushApp.push(1, "Sale today", "https://clicker.example/sale.html");

        NotificationItem item = PushSdk.getNotification(1);
        assertEquals("Sale today", item.title);
        assertEquals("https://clicker.example/sale.html", item.message);
        assertFalse(item.read);
        Notification posted = shadowOf(manager).getNotification(tag, 1);
        assertEquals("latest_notif_channel_id", posted.getChannelId());
        assertEquals("Sale today", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotificationsHandlerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Sale today", tap.getStringExtra("message"));

        // Relaunching puts the app in the foreground, so the next push takes the foreground path.
        AppDriver.launch();
        final List<String> broadcasts = new ArrayList<>();
        // The receiver is registered after the relaunch, so only broadcasts from the pushes below
        // are counted.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent.getAction());
                    }
                }, new IntentFilter("notifications_updated"));

        // An empty third argument still makes a valid push: it is stored, giving a count of 2,
        // broadcast once, and shown as a heads-up that has no content intent.
        PushApp.push(2, "New arrivals", "");

        assertEquals(2, PushSdk.getNotificationCount());
        assertEquals(1, broadcasts.size());
        Notification headsUp = shadowOf(manager).getNotification(tag, 999);
        assertEquals(Notification.PRIORITY_MAX, headsUp.priority);
        assertNull(headsUp.contentIntent);
        // The check that follows holds only once the heads-up has been cancelled, which the test
        // expects within 2.1 s.
        Thread.sleep(2100);
        assertNull(shadowOf(manager).getNotification(tag, 999));

        PushApp.push(3, "", "https://clicker.example/empty.html");

        assertNull(PushSdk.getNotification(3));
        assertEquals(1, broadcasts.size());

        long now = System.currentTimeMillis();
        // The loop runs for i = 0 to 100, saving ids 100 to 200 with rising times, so 103 items
        // exist. The newest 100 are kept, id 200 comes first, and the three oldest (ids 1, 2 and
        // 100) are dropped.
        for (int i = 0; i <= 100; i++) {
            NotificationStore.saveItem(new NotificationItem(100 + i, "n" + i, now + 1 + i, false, ""));
        }
        List<NotificationItem> kept = PushSdk.getNotifications();
        assertEquals(100, kept.size());
        assertEquals(200, kept.get(0).id);
        assertTrue(PushSdk.getNotification(100) == null && PushSdk.getNotification(1) == null);
    }
}
