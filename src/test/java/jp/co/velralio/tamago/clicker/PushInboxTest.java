/*
 * Calls the static PushSdk API on a launched, registered install. A bundle whose growthpush JSON
 * has notificationId is stored; one with any other key is rejected. removeNotification lowers the
 * unread count and marks the item read, but the item can still be fetched. dismissNotification
 * takes it out of the list. launchActivity starts SplashActivity with the push message when its
 * flag is true, and a plain ACTION_MAIN restart when it is false.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.tamago.clicker.model.NotificationItem;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.SplashActivity;
import standins.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push inbox API answers from the stored notifications and the registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PushInboxTest {

    @Test
    public void theInboxApiAnswersFromTheStoredNotificationsAndTheRegistration() throws Exception {
        AppDriver.installed();
        Activity tabs = AppDriver.launch();
        PushServer.Client client = PushApp.client();
        Bundle push = new Bundle();
        push.putString("growthpush", "{\"notificationId\":9}");
        push.putString("message", "Opening hours");

        NotificationItem item = PushSdk.parseNotification(push, false);

        assertEquals(item, PushSdk.getNotifications().get(0));
        assertEquals("Opening hours", PushSdk.getNotification(9).title);
        // The bundle's "message" text becomes the title; the message field stays empty because no
        // other key is given.
        assertEquals("", PushSdk.getNotification(9).message);
        push.putString("growthpush", "{\"id\":10}");
        // Under "id" instead of notificationId nothing is parsed or stored, so the count below
        // stays 1.
        assertNull(PushSdk.parseNotification(push, false));
        assertEquals(1, PushSdk.getNotificationCount());

        PushSdk.removeNotification(9);

        assertEquals(0, PushSdk.getNotificationCount());
        // Removing affects the count only: the item is still returned, now marked read.
        assertTrue(PushSdk.getNotification(9).read);

        PushSdk.dismissNotification(9);

        assertTrue(PushSdk.getNotifications().isEmpty());
        // PushApp.client() waited for the token, so the client id must equal it.
        assertEquals(client.token, PushSdk.getClientId());

        // notificationId is restored because the second parse above replaced it.
        push.putString("growthpush", "{\"notificationId\":9}");
        PushSdk.launchActivity(tabs, true, push);
        // getNextStartedActivity takes the intent off the queue, so the next call sees the
        // restart.
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("notification_action", splash.getAction());
        assertEquals("Opening hours", splash.getStringExtra("message"));

        PushSdk.launchActivity(tabs, false, push);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, restart.getAction());
        assertFalse(restart.hasExtra("message"));
    }
}
