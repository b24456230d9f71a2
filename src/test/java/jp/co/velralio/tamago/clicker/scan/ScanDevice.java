package jp.co.velralio.tamago.clicker.scan;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.camera.CameraHelper;

/**
 * The device's part for the scan tests, where Robolectric leaves it out: a browser and a back
 * camera without autofocus whose JPEG frames are handed in through the camera helper's
 * ImageReader (Robolectric's camera2 captures no pixels: the test hands in the frame the sensor
 * would have written).
 */
public final class ScanDevice {

    /** The JPEG the next camera frame carries. */
    static byte[] nextFrame;

    private ScanDevice() {
    }

    /** Sets the device up before the app's start: a browser and the back camera. */
    static void install(Application app) {
        AppDriver.installApp("browser", Intent.ACTION_VIEW, "http", "https");
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics characteristics = Shadow.extract(camera);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        characteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // 0x21 is the HAL's BLOB format, in which camera2 lists its JPEG sizes.
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(320, 240))
                .addOutputSize(new Size(320, 240)).build());
        ((ShadowCameraManager) Shadow.extract(app.getSystemService(Context.CAMERA_SERVICE))).addCamera("0", camera);
    }

    /** The system creates the camera screen's preview surface. */
    static void showPreview(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 1080, 1440);
    }

    /** The sensor writes a JPEG frame into the helper's ImageReader, which tells its listener. */
    static void deliver(CameraHelper helper, byte[] jpeg) {
        nextFrame = jpeg;
        ImageReader reader = ReflectionHelpers.getField(helper, "imageReader");
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    /** A JPEG frame's single plane holds the encoded file. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        private final byte[] jpeg = nextFrame;

        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() {
                    return 0;
                }

                public int getPixelStride() {
                    return 0;
                }

                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            }};
        }
    }

    /** Stopping a session's requests has nothing to stop here. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected void abortCaptures() {
        }

        @Implementation
        protected void stopRepeating() {
        }
    }
}
