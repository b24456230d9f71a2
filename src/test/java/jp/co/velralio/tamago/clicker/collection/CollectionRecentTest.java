/*
 * Opens and deletes entries of the collection's recent-pages strip. Two pages are saved with a
 * pause between them, so that the strip lists P2 first. Tapping a cell starts PageDisplayActivity
 * with the page's database id and records "history" as the recent requester. Long-pressing the
 * other cell and confirming removes its entry from both the strip and HistoryManager. Because that
 * page is held by no category, PageDao no longer finds it either.
 */
package jp.co.velralio.tamago.clicker.collection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.HistoryManager;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The recent pages strip opens a page and deletes an entry after confirmation. */
@RunWith(RobolectricTestRunner.class)
public class CollectionRecentTest {

    @Test
    public void recentPageOpensAndLongPressDeletesIt() throws Exception {
        MainTabsActivity tabs = CollectionApp.start();
        List<Link> older = CollectionApp.savePage(tabs, "P1", "alpha");
        // Spacing the saves in time gives the newest-first order a single answer.
        AppDriver.idle(50);
        List<Link> newer = CollectionApp.savePage(tabs, "P2", "beta");
        FragmentActivity collection = CollectionApp.open(tabs);
        assertEquals(2, CollectionApp.recentPages(collection));

        // Newest first: the first cell is the page saved last.
        Intent opened = openRecent(collection, 0);
        assertEquals(PageDisplayActivity.class.getName(), opened.getComponent().getClassName());
        // The page arrives as the "dbPageId" extra; a missing extra reads as 0 and fails the
        // check.
        assertEquals(newer.get(0).pageId, opened.getIntExtra("dbPageId", 0));
        // A page opened from the strip is recorded as "history", where a link opened from a
        // category is recorded as "collection".
        assertEquals("history", tabs.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0)
                .getString("pref_rvs_log_recent_requester", null));

        // Cell 1 is the older page, P1.
        AppDriver.longPress(AppDriver.view(CollectionApp.recentStrip(collection).getChildAt(1), "zclicker_lastClickContent"));
        AlertDialog confirm = (AlertDialog) CollectionApp.dialog();
        assertEquals("Delete this item from the recent list?\nCancel\nDelete\n", AppDriver.text(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        assertEquals(1, CollectionApp.recentPages(collection));
        List<History> recent = HistoryManager.getHistories(tabs);
        assertEquals(1, recent.size());
        // The surviving history entry's position holds P2's page id.
        assertEquals(newer.get(0).pageId, recent.get(0).position);
        // The page in no list and no category is gone with it.
        assertNull(PageDao.findPageById(tabs, older.get(0).pageId));
    }

    /** Taps a recent page; returns the intent the tap starts. */
    static Intent openRecent(FragmentActivity activity, int position) {
        // getNextStartedActivity takes the next queued start from the application's shadow, so
        // each call returns a fresh intent, or null when no activity was started.
        AppDriver.tap(AppDriver.view(CollectionApp.recentStrip(activity).getChildAt(position), "zclicker_lastClickContent"));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
