package jp.co.velralio.tamago.clicker.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import standins.RecognitionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Searching a file picked from the gallery, decoded as a phone decodes it: a
 * picture of a page is searched like a camera frame, a text file is no picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScanDevice.Frame.class, ScanDevice.Session.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanPickTest {

    private Intent pick;

    @Before
    public void openTheGallery() {
        ScanApp.openCameraTab();
        // The system answers the storage permission request (code 3) made on the camera tab.
        ScanApp.tabs.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pick = AppDriver.started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
    }

    @Test
    public void pictureFromTheGalleryIsSearchedLikeACameraFrame() throws Exception {
        Intent next = ScanApp.pick(pick, ScanApp.photo("flyer"));
        assertEquals(PageDisplayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PageDao.findPagesByServerId(ScanApp.app, "flyer-1").get(0).pageId, next.getIntExtra("dbPageId", -1));
        assertEquals(1, RecognitionServer.searches.size());
    }

    @Test
    public void aPickedFileThatIsNoPictureIsNotRecognizedAndNotSent() throws Exception {
        assertNull(ScanApp.pick(pick, "a note, not a picture".getBytes()));
        assertTrue(ScanApp.errorShown().startsWith("Not recognized"));
        assertTrue(RecognitionServer.searches.isEmpty());
    }
}
