package jp.co.velralio.tamago.clicker;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.PushTagInitialSettingsActivity;
import standins.PushServer;
import standins.StandIns;

import static org.junit.Assert.assertEquals;

/**
 * The first-run push-tag choice online (jobs.md 6): OK sends the chosen tags to the push server,
 * then the main tabs open.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFirstRunTagsTest {

    @Test
    public void okSendsTheChosenTagsToThePushServer() throws Exception {
        StandIns.start();
        PushApp app = PushApp.installed();
        PushApp.prefs().edit().remove("pref_pushtag_initial_settings_already_set").commit();
        Activity choice = app.launch();
        assertEquals(PushTagInitialSettingsActivity.class, choice.getClass());

        PushApp.select(choice, "zclicker_spinner_pushtag0", 1);
        PushApp.select(choice, "zclicker_spinner_pushtag1", 2);
        AppDriver.view(choice, "zclicker_pushtaginitialsettings_okbutton").performClick();
        Activity next = app.start(null);

        assertEquals("north", PushServer.client().tags.get("area"));
        assertEquals("events", PushServer.client().tags.get("topic"));
        assertEquals(MainTabsActivity.class, next.getClass());
    }
}
