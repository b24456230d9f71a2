package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standins.PushServer;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Push tags from the settings (jobs.md 32): a changed spinner sends its tag to the push server
 * behind a progress dialog; a failed send is kept as unsent with an error row and is sent again
 * when the app is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTagsTest {

    @Test
    public void aChangedTagIsSentAndAFailedOneIsResentOnResume() throws Exception {
        StandIns.start();
        PushApp app = PushApp.installed();
        TabActivity tabs = (TabActivity) app.launch();
        AppDriver.idle(1000);
        tabs.getTabHost().setCurrentTabByTag("more");
        Activity more = app.tab(tabs);
        ((View) PushApp.find(more.getWindow().getDecorView(), "Settings").getParent())
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppDriver.idle(500);
        PushServer.Client client = PushServer.client();
        assertEquals("NONE", client.tags.get("area"));

        PushApp.select(more, "zclicker_spinnerPushTag1", 1);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("news", client.tags.get("topic"));

        StandIns.stop();
        PushApp.select(more, "zclicker_spinnerPushTag0", 2);

        assertEquals("{\"area\":\"south\"}", PushApp.prefs().getString("pref_pushtag_unsent_list", null));
        assertEquals(View.VISIBLE, AppDriver.view(more, "zclicker_tableRowPushTagError").getVisibility());
        assertEquals("NONE", client.tags.get("area"));

        StandIns.start();
        app.leaveAndReturn();
        AppDriver.idle(1000);

        assertEquals("south", client.tags.get("area"));
        assertFalse(PushApp.prefs().getString("pref_pushtag_unsent_list", "{}").contains("area"));
        assertEquals(View.GONE, AppDriver.view(more, "zclicker_tableRowPushTagError").getVisibility());
    }
}
