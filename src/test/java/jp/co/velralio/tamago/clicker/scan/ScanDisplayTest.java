/*
 * Drives a camera-tab scan of a known page through the app under Robolectric, then checks what the
 * page display shows: the thumbnail, one box per hotspot, the zoom onto the first hotspot and its
 * link bars. Every test starts from display(), which opens the camera tab, scans a named photo,
 * starts the activity the scan asked for and reads the PageHotspotsView from its first fragment.
 * The tests then click, swipe or toggle on that view and read back the intents the app started,
 * the bar titles through text() or each bar's expanded state, with swipe() building the touch
 * events.
 */
package jp.co.velralio.tamago.clicker.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.HotspotLinksView;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;
import jp.co.velralio.tamago.clicker.view.fragment.PageDisplayFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Showing a recognised page: thumbnail, hotspot boxes, the zoom onto the first
 * hotspot, its link bars and the single link that opens by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScanDevice.Frame.class, ScanDevice.Session.class})
public class ScanDisplayTest {

    // The camera tab is opened before the scan. The intent the scan returns is started as an
    // activity, and the looper idles 1000 ms before the fragment's view is read. The cast relies
    // on the PageDisplayFragment being the activity's first fragment.
    private static PageHotspotsView display(String page) throws Exception {
        ScanApp.openCameraTab();
        Activity activity = AppDriver.start(ScanApp.scan(ScanApp.photo(page)));
        AppDriver.idle(1000);
        return ((PageDisplayFragment) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0)).hotspotsView;
    }

    @Test
    public void scannedPageShowsItsThumbnailWithHotspotBoxesAndZoomsToTheFirst() throws Exception {
        PageHotspotsView view = display("spring");

        // The thumbnail is the page's picture (90x120) with a box over each hotspot.
        assertEquals(120, view.bitmapView.getBitmap().getHeight());
        // The spring page has two hotspots, so there are two boxes. In list order tulips is first
        // and ferns second.
        assertEquals(2, view.hotspotViews.size());
        View tulips = view.hotspotViews.get(0);
        View ferns = view.hotspotViews.get(1);
        // The boxes sit on one row: tulips ends left of where ferns begins, and both have the same
        // top edge.
        assertTrue(tulips.getRight() < ferns.getLeft() && tulips.getTop() == ferns.getTop());
        // The zoom showed the first hotspot's part of the thumbnail (34x40), then its link bars.
        assertEquals(34, view.bitmap.getWidth());
        assertEquals(40, view.bitmap.getHeight());
        // interactive being true and the selection being 1 show that the zoom onto the first
        // hotspot has ended. The selection therefore counts from 1.
        assertTrue(view.interactive);
        assertEquals(1, view.getSelectedHotspot());
        assertEquals(View.VISIBLE, view.hotspotLinks.getVisibility());
        // text() ends every title with a newline, so two bars give two lines that each end in \n.
        assertEquals("Tulip catalogue\nCall the shop\n", text(view.hotspotLinks));

        // Clicking the second box swaps the bars to that hotspot's links.
        ferns.performClick();
        assertEquals("Ask about ferns\nPlanting video\n", text(view.hotspotLinks));
    }

    @Test
    public void aFramedWebLinkOpensInTheAppBrowser() throws Exception {
        // A handler for http and https VIEW intents is installed before display() starts the app.
        AppDriver.installApp("browser", Intent.ACTION_VIEW, "http", "https");
        PageHotspotsView view = display("spring");
        AppDriver.idle(1300);
        // "Tulip catalogue" is "web|https://clicker.example/tulips.html".
        AppDriver.tap(AppDriver.view(view.hotspotLinks.linkViews.get(0), "zclicker_buttonControl"));
        // The framed web link goes to the app's own WebDisplayActivity with the URL as its data,
        // not to the installed browser.
        Intent web = AppDriver.started();
        assertEquals(WebDisplayActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://clicker.example/tulips.html", web.getDataString());
    }

    @Test
    public void linkBarsSwipeAndTheShowHideButtonTogglesThem() throws Exception {
        PageHotspotsView view = display("spring");
        HotspotLinksView links = view.hotspotLinks;
        // The button is found by its resource name in the activity hosting the view. It must be
        // shown and enabled for the clicks below to act.
        ImageButton showHide = (ImageButton) AppDriver.view((Activity) view.getContext(), "zclicker_showHideButton");
        assertTrue(showHide.isShown() && showHide.isEnabled());

        // Moving bar 0 right by swipeThreshold + 5 pixels, just past the threshold, leaves neither
        // bar expanded.
        swipe(links, 0, links.swipeThreshold + 5);
        assertFalse(links.expandedStates.get(0) || links.expandedStates.get(1));
        // A leftward swipe of the same size on bar 1 expands only that bar, so each bar keeps its
        // own state.
        swipe(links, 1, -links.swipeThreshold - 5);
        assertTrue(links.expandedStates.get(1));
        assertFalse(links.expandedStates.get(0));

        // Starting from only bar 1 expanded, the first click retracts both bars and the second
        // click expands both.
        showHide.performClick();
        assertFalse(links.expandedStates.get(0) || links.expandedStates.get(1));
        showHide.performClick();
        assertTrue(links.expandedStates.get(0) && links.expandedStates.get(1));
    }

    @Test
    public void theOnlyLinkOfAPageOpensByItselfWhenItemLinksAreOn() throws Exception {
        // No tap is made here: the ACTION_VIEW intent for the flyer's only link has already been
        // started by the time the display is up.
        PageHotspotsView view = display("flyer");
        Intent opened = AppDriver.started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://clicker.example/tickets.html", opened.getDataString());

        // With pref_key_item_links off, the same page waits for a tap.
        AppDriver.prefs().edit().putBoolean("pref_key_item_links", false).commit();
        // After the preference change, the display is shown again by restarting it with its own
        // intent. A null from started() means nothing opened.
        AppDriver.start(((Activity) view.getContext()).getIntent());
        AppDriver.idle(500);
        assertNull(AppDriver.started());
    }

    /** A finger on link bar i moves sideways by dx. */
    private static void swipe(HotspotLinksView links, int i, int dx) {
        View bar = links.linkViews.get(i);
        // The touch lands inside the retracted part of the bar: half of retractedWidth from its
        // left edge, at its vertical middle.
        float x = bar.getLeft() + links.retractedWidth / 2f;
        float y = bar.getTop() + bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The gesture is down, two moves and up, 20 ms apart. The first move covers half of dx,
        // for example 50 of a 100-pixel swipe. Every event keeps the same down time now.
        links.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        links.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
        links.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        links.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Idling 400 ms lets the bar settle before expandedStates is read.
        AppDriver.idle(400);
    }

    /** The titles on the link bars. */
    private static String text(HotspotLinksView links) {
        // The title view's id is resolved at run time from its resource name in the app's package.
        int title = links.getResources().getIdentifier("zclicker_bookmarkName", "id", links.getContext().getPackageName());
        StringBuilder text = new StringBuilder();
        for (View bar : links.linkViews) {
            // Each bar adds its title and a newline, so the result ends in \n, and an empty list
            // gives an empty string.
            text.append(((TextView) bar.findViewById(title)).getText()).append('\n');
        }
        return text.toString();
    }
}
