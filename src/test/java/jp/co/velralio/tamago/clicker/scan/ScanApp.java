package jp.co.velralio.tamago.clicker.scan;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Takes the scan tests from the app's start to the camera tab, and scans pictures there as a user
 * holding the phone over a page would.
 */
final class ScanApp {

    static Application app;
    static MainTabsActivity tabs;
    static FragmentActivity camera;
    static CameraCaptureFragment fragment;

    private ScanApp() {
    }

    /**
     * Starts the app after onboarding was done (camera allowed), lets it reach the main tabs and
     * brings up the camera tab's preview. Extra permissions are those the user allowed before.
     */
    static CameraCaptureFragment openCameraTab(String... permissions) {
        app = RuntimeEnvironment.getApplication();
        AppDriver.installed(Manifest.permission.CAMERA);
        AppDriver.installed(permissions);
        ScanDevice.install(app);
        tabs = (MainTabsActivity) AppDriver.launch();
        camera = (FragmentActivity) tabs.getLocalActivityManager().getActivity("camera");
        fragment = (CameraCaptureFragment) camera.getSupportFragmentManager().getFragments().get(0);
        ScanDevice.showPreview(fragment.surfaceView);
        AppDriver.idle(200);
        return fragment;
    }

    /** A tap on the preview. */
    static void tap() {
        long now = SystemClock.uptimeMillis();
        camera.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 700, 0));
        camera.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 500, 700, 0));
        AppDriver.idle(100);
    }

    /**
     * Taps and holds the camera over the picture: each still the app takes (the first and each
     * retry) shows it, until the app is done. Returns the activity the app asked for, or null.
     */
    static Intent scan(byte[] picture) {
        tap();
        for (int frames = 0; frames < 10 && fragment.captureRequested; frames++) {
            frame(picture);
        }
        return AppDriver.started();
    }

    /** The still the app asked for shows the picture; the app searches it. */
    static void frame(byte[] picture) {
        ScanDevice.deliver(fragment.cameraHelper, picture);
        AppDriver.idle(600);
    }

    /**
     * The user picks the picture in the app that the request opened: the main tabs are paused
     * meanwhile, then get the result and resume. Returns the activity the app asked for next.
     */
    static Intent pick(Intent request, byte[] picture) throws Exception {
        File file = new File(app.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), picture);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(tabs);
        shadowOf(camera).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        instrumentation.callActivityOnResume(tabs);
        AppDriver.idle(1500);
        return AppDriver.started();
    }

    /** A photo of a registered page: its reference picture as the camera's sensor sees it. */
    static byte[] photo(String page) throws Exception {
        return jpeg(ImageIO.read(new File("stubs/server/data/recognition/" + page + ".png")));
    }

    /** A photo of a page nobody registered: a chequerboard. */
    static byte[] unregistered() throws Exception {
        BufferedImage board = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 90; x++) {
                board.setRGB(x, y, (x / 15 + y / 15) % 2 == 0 ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
            }
        }
        return jpeg(board);
    }

    private static byte[] jpeg(BufferedImage page) throws Exception {
        BufferedImage photo = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = photo.createGraphics();
        graphics.drawImage(page, 0, 0, 240, 320, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(photo, "jpg", out);
        return out.toByteArray();
    }

    /** The text the app's error dialog shows, or null when none shows. */
    static String errorShown() {
        if (fragment.errorDialog == null || fragment.errorDialog.getDialog() == null
                || !fragment.errorDialog.getDialog().isShowing()) {
            return null;
        }
        return AppDriver.text(fragment.errorDialog.getDialog());
    }
}
