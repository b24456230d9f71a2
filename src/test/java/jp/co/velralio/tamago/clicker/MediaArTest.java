/*
 * Robolectric tests of the AR photo viewer opened from a page's camera link. `openViewer` serves
 * the overlay picture, adds a back camera with flash and a front one without, and taps the link.
 * It then checks the viewer's intent, starts the viewer and raises the preview surface through
 * `openCamera`. The camera delivers no frame, so `capture` presses the snap button and runs the
 * fragment's merge task on a 640x480 JPEG it makes itself. `assertSavedAndShared` then reads back
 * the MediaStore row and the bytes that the share intent points to. The gallery test replaces the
 * capture with a photo inserted into MediaStore with an EXIF orientation.
 */
package jp.co.velralio.tamago.clicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.fragment.ARViewerCameraFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AR photo: the overlay picture of a camera link over the live camera, a capture merged with the
 * overlay and the date stamp, retake, save to Pictures and share; the gallery photo instead of a
 * capture. Robolectric's camera opens and previews but delivers no frame: where the camera's image
 * reader would hand the JPEG to the fragment's merge task, the test hands in a JPEG of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaArTest {

    /**
     * Appended to the overlay URL and passed unchanged into the viewer's ar_url extra.
     */
    private static final String STAMP = "?dateformat=2&sizepos=l1&color=255,0,0";

    @Test
    public void cameraLinkCaptureRetakeSaveAndShare() throws Exception {
        ARViewerActivity viewer = openViewer();
        // Both the overlay picture and the date stamp image are shown over the camera.
        assertNotNull(((ImageView) AppDriver.view(viewer, "zclicker_ar_img")).getDrawable());
        assertNotNull(((ImageView) AppDriver.view(viewer, "zclicker_date_img")).getDrawable());

        View flash = AppDriver.view(viewer, "zclicker_arcamera_flash_button");
        flash.performClick();
        // Turning the flash on switches the button's drawable to the on-state selector.
        assertEquals(resource(viewer, "zclicker_selector_btn_camera_flash_on_states"),
                shadowOf(((ImageView) flash).getDrawable()).getCreatedFromResId());
        // The front camera of this device has no flash: switching dims the flash button.
        View switchButton = AppDriver.view(viewer, "zclicker_arcamera_switch_button");
        switchButton.performClick();
        AppDriver.idle(300);
        // The front camera was set up without a flash, so the flash button is dimmed to alpha 0.2,
        // and it returns to 1 on the back camera.
        assertEquals(0.2f, flash.getAlpha(), 0);
        switchButton.performClick();
        AppDriver.idle(300);
        assertEquals(1f, flash.getAlpha(), 0);

        capture(viewer);
        // The 640x480 frame is turned upright by the sensor orientation of 90 degrees, so the
        // merged image is 480 wide and 640 high.
        assertEquals("480x640", size(BitmapFactory.decodeFile(
                ImageSaver.getTempImageFile(viewer, "tempOutputImage.jpg").getPath())));
        AppDriver.view(viewer, "zclicker_arpreview_retake").performClick();
        // After OK, the viewer returns to the camera fragment and the temporary merged image is
        // deleted.
        assertEquals("Retake the picture?", LinkPages.alert());
        LinkPages.press("OK");
        assertTrue(fragment(viewer) instanceof ARViewerCameraFragment);
        assertFalse(ImageSaver.getTempImageFile(viewer, "tempOutputImage.jpg").exists());

        // The new camera fragment needs its surface callbacks again before the snap button is
        // enabled.
        openCamera(viewer);
        capture(viewer);
        AppDriver.view(viewer, "zclicker_arpreview_save").performClick();
        // The save asks for a permission, and the image is written only after the grant.
        LinkPages.grant(viewer);
        assertSavedAndShared(viewer, "480x640");
    }

    @Test
    public void turningTheScreenWhileTheImageSavesKeepsTheViewerRunning() throws Exception {
        ARViewerActivity viewer = openViewer();
        capture(viewer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The save runs in the background only once the screen has turned.
        List<Runnable> held = new ArrayList<>();
        // Holds the save's background runnable instead of running it, so that the activity can be
        // recreated first.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppDriver.view(viewer, "zclicker_arpreview_save").performClick();
        viewer.recreate();
        // Restores the usual executor before the held save is run on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Thread save = new Thread(() -> held.forEach(Runnable::run));
        save.start();
        save.join();
        AppDriver.idle(500);
        // The save completing after the recreation leaves the viewer running.
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void galleryPhotoIsMergedInsteadOfACapture() throws Exception {
        ARViewerActivity viewer = openViewer();
        AppDriver.view(viewer, "zclicker_arcamera_gallery_button").performClick();
        Intent pick = LinkPages.started(Intent.ACTION_PICK);
        // The gallery app answers with a landscape photo that its EXIF data turns upright.
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(viewer)));
        LinkPages.grant(viewer);
        AppDriver.idle(1000);
        View photo = AppDriver.view(viewer, "zclicker_argallery_movableImage");
        // The 640x480 photo with EXIF orientation 6 is shown turned, as 480x640.
        assertEquals("480x640", size(((BitmapDrawable) ((ImageView) photo).getDrawable()).getBitmap()));

        AppDriver.view(viewer, "zclicker_argallery_save").performClick();
        AppDriver.idle(1500);
        assertSavedAndShared(viewer, "480x640");
        // The photo still shown is not recycled by the save.
        assertFalse(((BitmapDrawable) ((ImageView) photo).getDrawable()).getBitmap().isRecycled());
    }

    /** Starts the app on a device with a back camera (with flash) and a front one, opens a page's camera link. */
    private static ARViewerActivity openViewer() throws Exception {
        // The overlay is a 30x40 PNG on the local server; the camera permission is granted so that
        // the viewer can open the camera.
        AppDriver.launch();
        LinkPages.Files files = LinkPages.files();
        String base = files.base;
        files.put("/frame.png", LinkPages.image(30, 40, "png"));
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // The link's URL carries a frame prefix before the bar; the viewer's ar_url is the part
        // after it.
        Activity page = LinkPages.open(LinkPages.save(LinkPages.link("Photo frame", "frame|" + base + "/frame.png" + STAMP, 8, "Photo frame")));
        LinkPages.tap(page, 0);
        Intent intent = LinkPages.started("ARViewerActivity");
        assertEquals(base + "/frame.png" + STAMP, intent.getStringExtra("ar_url"));
        // The viewer's data points at the temporary PNG, which the overlay is saved to before the
        // viewer starts.
        assertEquals(ImageSaver.getTempImageFile(page, "tempARImage.png").getPath(), intent.getData().getPath());
        ARViewerActivity viewer = (ARViewerActivity) AppDriver.start(intent);
        openCamera(viewer);
        return viewer;
    }

    /**
     * Both cameras report a sensor orientation of 90 and a maximum digital zoom of 4, and only the
     * back one reports a flash.
     */
    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // JPEG (BLOB) and preview (implementation defined) streams of 640x480.
        StreamConfiguration[] streams = {new StreamConfiguration(0x21, 640, 480, false),
                new StreamConfiguration(0x22, 640, 480, false)};
        // No minimum frame durations or stall durations are listed for the streams.
        StreamConfigurationDuration[] none = {};
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(streams, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, true, true));
        return camera;
    }

    /** The preview surface of the camera screen comes up, as the window system reports it. */
    private static void openCamera(ARViewerActivity viewer) {
        // Calls `surfaceCreated` and then `surfaceChanged` at 1080x1440 on every registered
        // callback, as the window system would. The snap button is then expected to be enabled.
        SurfaceView surface = (SurfaceView) AppDriver.view(viewer, "zclicker_surfaceView");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1440);
        }
        AppDriver.idle(300);
        assertTrue(AppDriver.view(viewer, "zclicker_arcamera_snap_button").isEnabled());
    }

    /** Snaps; the test's JPEG frame (landscape, as the sensor gives it) goes to the merge task. */
    private static void capture(ARViewerActivity viewer) throws Exception {
        AppDriver.view(viewer, "zclicker_arcamera_snap_button").performClick();
        ARViewerCameraFragment camera = (ARViewerCameraFragment) fragment(viewer);
        // `CreateMergedImageTask` is an inner class of the fragment, so it is created on the
        // current camera fragment and handed the test's JPEG bytes.
        camera.new CreateMergedImageTask().execute(LinkPages.image(640, 480, "jpg"));
        AppDriver.idle(1000);
    }

    /**
     * Checks the saved dialog, the ACTION_SEND image/jpeg chooser, and the MediaStore row of the
     * shared URI. IS_PENDING 0 means the row was released after writing. Finally it decodes the
     * stored JPEG to check its size.
     */
    private static void assertSavedAndShared(FragmentActivity viewer, String size) throws Exception {
        assertEquals("The image was saved.", LinkPages.alert());
        LinkPages.press("OK");
        Intent share = LinkPages.started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri saved = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor row = viewer.getContentResolver().query(saved, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("Pictures/Clicker", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING)));
        }
        byte[] jpeg = LinkPages.read(saved);
        assertEquals(size, size(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
    }

    /** A 640x480 JPEG in the device's photos whose EXIF orientation is 6 (turn 90 degrees). */
    private static Uri photo(Context context) throws Exception {
        byte[] jpeg = LinkPages.image(640, 480, "jpg");
        // APP1: "Exif", a big-endian TIFF header, IFD0 with the one tag 0x0112 = 6, padding.
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 42, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "trip.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // The EXIF segment goes right after the JPEG's two-byte start marker, where readers
            // look for it, and the rest of the image follows.
            out.write(jpeg, 0, 2);
            out.write(exif);
            out.write(jpeg, 2, jpeg.length - 2);
        }
        return uri;
    }

    /**
     * The current step's fragment, camera or preview, in the container zclicker_fragment_arviewer.
     */
    private static Object fragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(
                resource(activity, "zclicker_fragment_arviewer", "id"));
    }

    /**
     * Looks up a drawable resource id by name in the app's package.
     */
    private static int resource(Context context, String name) {
        return resource(context, name, "drawable");
    }

    private static int resource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Formats a size as width x height, for example "480x640".
     */
    private static String size(android.graphics.Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

}
