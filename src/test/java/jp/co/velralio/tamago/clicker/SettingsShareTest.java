package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.tamago.clicker.controller.rvs.LinkTypes;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a page's links (job 40): Post to SNS in a link's action sheet, and tweet links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsShareTest {

    /** The link bar item showing the given title. */
    private static View item(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = item(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View child(Activity activity, View item, String idName) {
        return item.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** Posts the link with the given title to SNS from its action sheet; returns the text shared. */
    private static String post(Activity display, String title) {
        child(display, item(display.getWindow().getDecorView(), title), "zclicker_actionButton").performClick();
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
        Activity display = SettingsApp.recognised(SettingsApp.launch(),
                new Link("News", LinkTypes.Kind.WEB, "https://clicker.example/news", 1, "L1", null, null),
                new Link("Tweet", LinkTypes.Kind.TWITTER, "twitter|https://clicker.example/news|Read^this", 1, "L2", null, null),
                new Link("App", LinkTypes.Kind.WEB, "clicker-app://news", 1, "L3", null, null));
        assertEquals("News https://clicker.example/news", post(display, "News"));
        // A URL that is not a web URL and that no installed app opens is left out.
        assertEquals("App", post(display, "App"));

        View tweet = child(display, item(display.getWindow().getDecorView(), "Tweet"), "zclicker_buttonControl");
        long now = SystemClock.uptimeMillis();
        tweet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tweet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AppDriver.idle(100);
        assertEquals("Read\nthis https://clicker.example/news", shared());
    }
}
