package jp.co.velralio.tamago.clicker;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric, Android's stand-in here (the test application starts the
 * stand-in servers): starts the manifest's MAIN/LAUNCHER activity, prints its first screen, lets
 * the app run, following the activities it starts, and prints the screen it reaches. Each screen
 * is also saved as a PNG in target/. Run: mvn -q test -Dtest=Launcher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Activity activity = AppDriver.start(AppDriver.launchIntent());
        AppDriver.idle(200);
        show(activity, "target/launcher-start.png");
        show(AppDriver.follow(activity), "target/launcher.png");
    }

    private static void show(Activity activity, String png) throws Exception {
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Screen text:\n" + AppDriver.text(activity));
        AppDriver.screenshot(activity, new File(png));
        System.out.println("Screenshot: " + new File(png).getAbsolutePath() + "\n");
    }
}
