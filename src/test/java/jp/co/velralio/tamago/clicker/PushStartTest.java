package jp.co.velralio.tamago.clicker;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import standins.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Push start and device registration: the app's start turns push on from the ping,
 * registers the device token with the push server, sends the Launch event and the user id, and
 * updates the registration when the token changes.
 */
@RunWith(RobolectricTestRunner.class)
public class PushStartTest {

    @Test
    public void startRegistersTheDeviceAndUpdatesItWhenTheTokenChanges() throws Exception {
        AppDriver.installed();
        AppDriver.launch();
        PushServer.Client client = PushApp.client();
        AppDriver.until(() -> client.events.size() == 1 && client.tags.containsKey("userId"), 5000);

        String token = FirebaseInstanceId.getInstance().l().token;
        assertEquals("placeholder-app-id", client.applicationId);
        assertEquals(Arrays.asList("POST " + token), client.registrations);
        assertEquals("production", client.environment);
        assertEquals(Arrays.asList("Launch"), client.events);
        assertEquals(BookmarkClicker.getUserId().toString(), client.tags.get("userId"));
        assertEquals(token, PushSdk.getClientId());
        // Play services' advertising id cannot be read here, so neither value is sent.
        assertFalse(client.tags.containsKey("AdvertisingID") || client.tags.containsKey("TrackingEnabled"));

        FirebaseInstanceId.getInstance().b();
        String newToken = FirebaseInstanceId.getInstance().l().token;
        AppDriver.close();
        AppDriver.launch();
        AppDriver.until(() -> client.registrations.size() == 2 && client.events.size() == 2, 5000);

        assertEquals(Arrays.asList("POST " + token, "PUT " + newToken), client.registrations);
        assertEquals(1, PushServer.clients.size());
        assertEquals(Arrays.asList("Launch", "Launch"), client.events);
        assertEquals(newToken, PushSdk.getClientId());
    }
}
