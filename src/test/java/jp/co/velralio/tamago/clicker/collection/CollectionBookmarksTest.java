/*
 * Drives one category's bookmarks through the collection screen, setting up state first through
 * CollectionApp and the stores (a saved page, two links filed under "News", an installed browser)
 * and then acting only through the views. Tapping a row opens WebDisplayActivity at the URL the
 * link was filed with and records "collection" as the recent requester in the app's shared
 * preferences. The row's action button raises a three-option dialog. Swiping a row and tapping its
 * delete button removes it, until the category is empty and its store lookup returns null.
 */
package jp.co.velralio.tamago.clicker.collection;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A category's saved links, opened, acted on and swiped away. */
@RunWith(RobolectricTestRunner.class)
public class CollectionBookmarksTest {

    @Test
    public void categoryListsItsLinksThatOpenAndSwipeAway() throws Exception {
        MainTabsActivity tabs = CollectionApp.start();
        // The links come back as the store holds them; alpha is taken as the first and beta as the
        // second.
        List<Link> links = CollectionApp.savePage(tabs, "P1", "alpha", "beta");
        LinkCategoryStore.addLinkToCategory(tabs, "News", links.get(0), null);
        // Beta is filed with its own saved URL while alpha keeps null, so the URL check after the
        // tap can tell the saved URL from the link's own web target.
        LinkCategoryStore.addLinkToCategory(tabs, "News", links.get(1), "https://clicker.example/saved");
        AppDriver.installApp("browser", Intent.ACTION_VIEW, "https");

        FragmentActivity collection = CollectionApp.open(tabs);
        // News is the only category, so its tile is the grid's first child.
        AppDriver.tap(((android.widget.GridView) AppDriver.view(collection, "zclicker_categoriesGridView")).getChildAt(0));
        // The text is the title bar ("News") followed by the screen's own text: both rows, in the
        // order they were filed.
        assertEquals("News\nalpha\nbeta\n", CollectionApp.text(tabs, collection));

        // A tap opens the link at the URL it was saved with, as a collection request.
        ListView list = (ListView) AppDriver.view(collection, "zclicker_listView");
        AppDriver.tap(AppDriver.view(list.getChildAt(1), "zclicker_linkLayout"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebDisplayActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://clicker.example/saved", opened.getDataString());
        assertEquals("collection", tabs.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0)
                .getString("pref_rvs_log_recent_requester", null));

        // The action button sits on row 0, which is alpha.
        AppDriver.tap(AppDriver.view(list.getChildAt(0), "zclicker_actionButton"));
        assertEquals("Edit collection\nShare\nCancel\n", AppDriver.text(CollectionApp.dialog()));
        // CollectionApp.dialog() returns the latest dialog only while it shows, so dismissing it
        // here keeps later calls from finding it.
        CollectionApp.dialog().dismiss();

        // A swipe shows the row's delete button, which takes the link out of the category.
        for (String left : new String[] {"News\nbeta\n", "News\nNo links in this category.\n"}) {
            // Row 0 is fetched on each pass because the list rebuilds after a delete: the first
            // pass removes alpha and leaves beta, the second removes beta and leaves the
            // empty-category text.
            View row = list.getChildAt(0);
            AppDriver.swipe(row, -80);
            AppDriver.tap(AppDriver.view(row, "zclicker_deleteButton"));
            assertEquals(left, CollectionApp.text(tabs, collection));
        }
        // An emptied category yields null from the store, not an empty list.
        assertNull(LinkCategoryStore.getLinksByCategoryName(tabs, "News"));
    }
}
