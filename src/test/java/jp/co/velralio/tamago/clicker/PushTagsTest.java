package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standins.PushServer;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Push tags from the settings: a changed spinner sends its tag to the push server
 * behind a progress dialog; a failed send is kept as unsent with an error row and is sent again
 * when the app is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTagsTest {

    @Test
    public void aChangedTagIsSentAndAFailedOneIsResentOnResume() throws Exception {
        Activity more = SettingsApp.openSettings().getActivity();
        PushServer.Client client = PushApp.client();

        PushApp.select(more, "zclicker_spinnerPushTag1", 1);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("news", client.tags.get("topic"));

        StandIns.stop();
        PushApp.select(more, "zclicker_spinnerPushTag0", 2);

        assertEquals("{\"area\":\"south\"}", AppDriver.prefs().getString("pref_pushtag_unsent_list", null));
        assertEquals(View.VISIBLE, AppDriver.view(more, "zclicker_tableRowPushTagError").getVisibility());
        assertNull(client.tags.get("area"));

        StandIns.start();
        AppDriver.leaveAndReturn();
        AppDriver.until(() -> "south".equals(client.tags.get("area")), 5000);

        assertEquals("south", client.tags.get("area"));
        assertFalse(AppDriver.prefs().getString("pref_pushtag_unsent_list", "{}").contains("area"));
        assertEquals(View.GONE, AppDriver.view(more, "zclicker_tableRowPushTagError").getVisibility());
    }
}
