package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.tamago.clicker.controller.rvs.LinkTypes;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a page's links: Post to SNS in a link's action sheet, and tweet links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsShareTest {

    /** The view with the id in the link bar item showing the given title. */
    private static View child(Activity display, String title, String idName) {
        return AppDriver.view((View) AppDriver.find(display.getWindow().getDecorView(), title).getParent(), idName);
    }

    /** Posts the link with the given title to SNS from its action sheet; returns the text shared. */
    private static String post(Activity display, String title) {
        child(display, title, "zclicker_actionButton").performClick();
        AppDriver.idle(100);
        ActionDialog sheet = (ActionDialog) ((FragmentActivity) display).getSupportFragmentManager()
                .findFragmentByTag(ActionDialog.TAG);
        sheet.snsButton.performClick();
        AppDriver.idle(100);
        return shared();
    }

    private static String shared() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void postToSnsAndTweetLinksShareTheCommentAndTheUrl() throws Exception {
        AppDriver.installed();
        Activity display = SettingsApp.recognised((MainTabsActivity) AppDriver.launch(),
                new Link("News", LinkTypes.Kind.WEB, "https://clicker.example/news", 1, "L1", null, null),
                new Link("Tweet", LinkTypes.Kind.TWITTER, "twitter|https://clicker.example/news|Read^this", 1, "L2", null, null),
                new Link("App", LinkTypes.Kind.WEB, "clicker-app://news", 1, "L3", null, null));
        assertEquals("News https://clicker.example/news", post(display, "News"));
        // A URL that is not a web URL and that no installed app opens is left out.
        assertEquals("App", post(display, "App"));

        AppDriver.tap(child(display, "Tweet", "zclicker_buttonControl"));
        assertEquals("Read\nthis https://clicker.example/news", shared());
    }
}
