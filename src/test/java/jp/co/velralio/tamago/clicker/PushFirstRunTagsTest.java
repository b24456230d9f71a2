/*
 * Removing the preference that records the first-run push-tag choice makes launch open
 * PushTagInitialSettingsActivity. The user picks position 1 in the first spinner and 2 in the
 * second, and OK leads to the main tabs. The test then waits for the device to register with the
 * push server and for the tags to arrive. "north" and "events" are the values expected at those
 * positions.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.PushTagInitialSettingsActivity;
import standins.PushServer;

import static org.junit.Assert.assertEquals;

/**
 * The first-run push-tag choice online: OK sends the chosen tags to the push server,
 * then the main tabs open.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFirstRunTagsTest {

    @Test
    public void okSendsTheChosenTagsToThePushServer() throws Exception {
        AppDriver.installed();
        // commit() writes at once, so the launch that follows already sees the preference gone.
        AppDriver.prefs().edit().remove("pref_pushtag_initial_settings_already_set").commit();
        Activity choice = AppDriver.launch();
        assertEquals(PushTagInitialSettingsActivity.class, choice.getClass());

        PushApp.select(choice, "zclicker_spinner_pushtag0", 1);
        PushApp.select(choice, "zclicker_spinner_pushtag1", 2);
        AppDriver.view(choice, "zclicker_pushtaginitialsettings_okbutton").performClick();
        Activity next = AppDriver.follow(choice);
        PushServer.Client client = PushApp.client();
        // Tags may reach the server after the client registers, so this polls for up to 5 s before
        // checking both.
        AppDriver.until(() -> client.tags.containsKey("topic"), 5000);

        assertEquals("north", client.tags.get("area"));
        assertEquals("events", client.tags.get("topic"));
        assertEquals(MainTabsActivity.class, next.getClass());
    }
}
