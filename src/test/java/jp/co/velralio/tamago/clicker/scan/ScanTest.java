package jp.co.velralio.tamago.clicker.scan;

import android.content.Intent;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import jp.co.velralio.tamago.clicker.controller.sound.SoundManager;
import jp.co.velralio.tamago.clicker.controller.store.DisableOptionStore;
import jp.co.velralio.tamago.clicker.controller.store.HistoryManager;
import jp.co.velralio.tamago.clicker.controller.store.HotspotStore;
import jp.co.velralio.tamago.clicker.controller.store.LinkStore;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.controller.store.PageDisableOptionStore;
import jp.co.velralio.tamago.clicker.controller.store.RvsInfoDao;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import standins.RecognitionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning a printed page from the camera tab (jobs.md 10).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScanDevice.Host.class, ScanDevice.Spec.class, ScanDevice.Group.class, ScanDevice.Tabs.class,
        ScanDevice.NoSandbox.class, ScanDevice.Frame.class, ScanDevice.Session.class})
public class ScanTest {

    @Test
    public void tapOnAPrintedPageStoresItAndOpensItsDisplay() throws Exception {
        ScanApp.prefs().edit().putBoolean("pref_key_item_sounds", true).commit();
        ScanApp.openCameraTab();
        Intent next = ScanApp.scan(ScanApp.photo("spring"));

        assertEquals(PageDisplayActivity.class.getName(), next.getComponent().getClassName());
        List<Page> pages = PageDao.findPagesByServerId(ScanApp.app, "spring-1");
        assertEquals(1, pages.size());
        int pageId = pages.get(0).pageId;
        assertEquals(pageId, next.getIntExtra("dbPageId", -1));
        assertEquals(2, HotspotStore.getHotspots(ScanApp.app, pageId).size());
        assertEquals(4, LinkStore.getLinksByPage(ScanApp.app, pageId).size());
        assertEquals("facebook", PageDisableOptionStore.getOptionsForPage(ScanApp.app, pageId).get(0).label);
        assertEquals(1, HistoryManager.getHistories(ScanApp.app).size());
        assertEquals("collection", DisableOptionStore.getDisableOptions(ScanApp.app,
                LinkStore.getLinksByPage(ScanApp.app, pageId).get(3).id).get(0).label);
        assertNotNull(RvsInfoDao.findRvsInfoById(ScanApp.app, PageDao.findPageById(ScanApp.app, pageId).rvsInfo.id));
        SoundPool sounds = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(ScanApp.app.getResources().getIdentifier("zclicker_success", "raw", ScanApp.app.getPackageName())));
    }

    @Test
    public void pictureOfNoRegisteredPageIsRetriedThenShowsTheError() throws Exception {
        ScanApp.openCameraTab();
        assertNull(ScanApp.scan(ScanApp.unregistered()));

        // AutoCaptureRetryMaxCount (4) stills were searched, each answered "not found".
        assertEquals(4, RecognitionServer.searches.size());
        assertEquals("404", RecognitionServer.searches.get(3).get("status"));
        assertEquals("Not recognized\nThe image could not be recognized. Please try again.\nOK\n", ScanApp.errorShown());
    }
}
