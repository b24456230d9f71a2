/*
 * Runs a camera-tab scan end to end under Robolectric: a photo of a page is captured and searched
 * on RecognitionServer, and a match is stored and opened in PageDisplayActivity. The tests check
 * what a match leaves in the local stores, the retries on an unknown picture (limited by count and
 * by elapsed time), scanning with a QR detector that is not operational, a search without
 * ModuleID, and a match whose page answer does not parse. RecognitionServer.searches holds one map
 * per search, with keys such as status and clicker-moduleid, and the assertions read those maps.
 */
package jp.co.velralio.tamago.clicker.scan;

import android.content.Intent;
import android.media.SoundPool;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppDriver;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning a printed page from the camera tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScanDevice.Frame.class, ScanDevice.Session.class})
public class ScanTest {

    @Test
    public void tapOnAPrintedPageStoresItAndOpensItsDisplay() throws Exception {
        // Sounds are switched on first, so the success sound can be checked at the end.
        AppDriver.prefs().edit().putBoolean("pref_key_item_sounds", true).commit();
        ScanApp.openCameraTab();
        // scan() gives the intent of the screen that the scan opens. The later tests take a null
        // from it to mean the scan ended in an error.
        Intent next = ScanApp.scan(ScanApp.photo("spring"));

        assertEquals(PageDisplayActivity.class.getName(), next.getComponent().getClassName());
        List<Page> pages = PageDao.findPagesByServerId(ScanApp.app, "spring-1");
        // Exactly one page row for spring-1 shows that the match was stored once.
        assertEquals(1, pages.size());
        int pageId = pages.get(0).pageId;
        assertEquals(pageId, next.getIntExtra("dbPageId", -1));
        assertEquals(2, HotspotStore.getHotspots(ScanApp.app, pageId).size());
        // The spring page keeps 2 hotspots and 4 links. The page carries the disable option
        // facebook, and its fourth link (index 3) carries collection.
        assertEquals(4, LinkStore.getLinksByPage(ScanApp.app, pageId).size());
        assertEquals("facebook", PageDisableOptionStore.getOptionsForPage(ScanApp.app, pageId).get(0).label);
        assertEquals(1, HistoryManager.getHistories(ScanApp.app).size());
        assertEquals("collection", DisableOptionStore.getDisableOptions(ScanApp.app,
                LinkStore.getLinksByPage(ScanApp.app, pageId).get(3).id).get(0).label);
        // The RVS info row must exist too, looked up by the id the stored page points to.
        assertNotNull(RvsInfoDao.findRvsInfoById(ScanApp.app, PageDao.findPageById(ScanApp.app, pageId).rvsInfo.id));
        // The SoundPool is read from SoundManager's private field, and the success sound is
        // checked by its raw resource id.
        SoundPool sounds = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(ScanApp.app.getResources().getIdentifier("zclicker_success", "raw", ScanApp.app.getPackageName())));
    }

    @Test
    public void pictureOfNoRegisteredPageIsRetriedThenShowsTheError() throws Exception {
        ScanApp.openCameraTab();
        // Null here means no display was opened.
        assertNull(ScanApp.scan(ScanApp.unregistered()));

        // AutoCaptureRetryMaxCount (4) stills were searched, each answered "not found".
        assertEquals(4, RecognitionServer.searches.size());
        // status is the code the server answered with. Index 3 is the fourth and last search.
        assertEquals("404", RecognitionServer.searches.get(3).get("status"));
        assertTrue(ScanApp.errorShown().startsWith("Not recognized\nThe image could not be recognized."));
    }

    @Test
    public void qrDetectionWithoutPlayServicesLeavesTheScanWorking() throws Exception {
        // QR detection is turned on before the tab opens, because the detector field is read right
        // after opening.
        AppDriver.prefs().edit().putBoolean("pref_key_qr_detection_enabled", true).commit();
        ScanApp.openCameraTab();
        // The detector is built, but Play services' on-device part is not here.
        assertFalse(((BarcodeDetector) ReflectionHelpers.getField(ScanApp.fragment, "barcodeDetector")).isOperational());
        // The page is still searched and displayed even though the detector cannot run.
        Intent next = ScanApp.scan(ScanApp.photo("recipe"));
        assertEquals(PageDisplayActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void retriesStopAtTheDurationLimit() throws Exception {
        ScanApp.openCameraTab();
        // tap() and frame() step through one capture by hand, so captureStart can be moved between
        // the two stills.
        ScanApp.tap();
        ScanApp.frame(ScanApp.unregistered());
        // captureRequested is still true after the first not-found answer, so a retry still is
        // awaited.
        assertTrue(ScanApp.fragment.captureRequested);
        // The retry's still comes 11 s after the tap, past AutoCaptureRetryDurationLimit (10 s).
        ScanApp.fragment.captureStart -= 11000;
        ScanApp.frame(ScanApp.unregistered());

        // Only 2 stills were searched, not the 4 the count limit allows: 11000 ms is past the 10 s
        // limit, so the retry ends in the error.
        assertEquals(2, RecognitionServer.searches.size());
        assertTrue(ScanApp.errorShown().startsWith("Not recognized"));
    }

    @Test
    public void aSearchWithoutModuleIdIsRefusedAsAServerError() throws Exception {
        ScanApp.openCameraTab();
        // ModuleID is removed after the tab opens, and the search goes out with no
        // clicker-moduleid key.
        AppDriver.prefs().edit().remove("ModuleID").commit();
        assertNull(ScanApp.scan(ScanApp.photo("spring")));

        // The server refuses the search with 400, and the app shows its server error rather than
        // Not recognized.
        assertEquals("400", RecognitionServer.searches.get(0).get("status"));
        assertNull(RecognitionServer.searches.get(0).get("clicker-moduleid"));
        assertTrue(ScanApp.errorShown().startsWith("Server error\nA server error occurred."));
    }

    @Test
    public void aPageAnswerThatDoesNotParseCountsAsNotRecognized() throws Exception {
        // The server's page folder is swapped for a temporary copy that holds the spring picture
        // and a page answer with no hotspots.
        File data = RecognitionServer.data;
        File broken = Files.createTempDirectory("pages").toFile();
        Files.copy(new File(data, "spring.png").toPath(), new File(broken, "spring.png").toPath());
        // A page without hotspots.
        Files.write(new File(broken, "spring.json").toPath(), "{\"id\": \"spring-1\", \"title\": \"Spring\"}".getBytes());
        RecognitionServer.data = broken;
        // The finally puts the saved folder back even when an assertion inside fails, so later
        // tests read the full page data.
        try {
            ScanApp.openCameraTab();
            assertNull(ScanApp.scan(ScanApp.photo("spring")));
        } finally {
            RecognitionServer.data = data;
        }
        // The server still answers 200: the picture matched, and only the app's handling of the
        // answer fails.
        assertEquals("200", RecognitionServer.searches.get(0).get("status"));
        assertTrue(ScanApp.errorShown().startsWith("Not recognized"));
        // A null from the lookup shows that nothing of the broken page was stored.
        assertNull(PageDao.findPagesByServerId(ScanApp.app, "spring-1"));
    }
}
