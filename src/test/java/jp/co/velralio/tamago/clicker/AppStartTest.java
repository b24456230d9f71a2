package jp.co.velralio.tamago.clicker;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velralio.tamago.clicker.view.OnboardingActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentStartsSplashThenShowsOnboardingOnFirstRun() {
        Activity splash = AppDriver.start(AppDriver.launchIntent());
        assertEquals(SplashActivity.class, splash.getClass());

        Activity first = AppDriver.follow(splash, 2000);
        assertEquals(OnboardingActivity.class, first.getClass());
        assertTrue(AppDriver.text(first).contains("The app needs a few permissions."));
        assertTrue(splash.isFinishing());
    }
}
