package jp.co.velralio.tamago.clicker.scan;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

import jp.co.velralio.tamago.clicker.controller.camera.CameraHelper;

/**
 * The device's part for the scan tests, where Robolectric leaves it out: the manifest's content
 * providers created at process start, a browser, the tab host running Android's own code (Robolectric's
 * default shadows fake it and start no tab activity), and a back camera without autofocus whose
 * JPEG frames are handed in through the camera helper's ImageReader (Robolectric's camera2
 * captures no pixels: the test hands in the frame the sensor would have written).
 */
public final class ScanDevice {

    /** The JPEG the next camera frame carries. */
    static byte[] nextFrame;

    private ScanDevice() {
    }

    /** Sets the device up before the app's start. */
    static void install(Application app) throws Exception {
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext", app.getBaseContext());
        // Robolectric keeps an activity's parent in its shadow: hand it the parent Android gave.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                Activity parent = ReflectionHelpers.getField(activity, "mParent");
                if (parent != null) {
                    ((ShadowActivity) Shadow.extract(activity)).setParent(parent);
                }
            }

            public void onActivityCreated(Activity activity, Bundle state) { }

            public void onActivityStarted(Activity activity) { }

            public void onActivityResumed(Activity activity) { }

            public void onActivityPaused(Activity activity) { }

            public void onActivityStopped(Activity activity) { }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

            public void onActivityDestroyed(Activity activity) { }
        });
        // A browser is installed, as on a phone.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        ShadowPackageManager packages = Shadow.extract(app.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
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

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    /** No tab activity is an SDK sandbox's. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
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
