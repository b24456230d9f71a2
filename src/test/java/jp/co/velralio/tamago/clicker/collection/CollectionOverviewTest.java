/*
 * Covers the collection's two entry points and its two states. After two pages are saved and one
 * link of each is filed under "News", the more tab's first menu entry shows the recent strip with
 * both page thumbnails and a News tile that counts two links and loads its image. Opening the
 * category and pressing the tab host's Back returns to a single collection. The camera tab's
 * collection button, with nothing saved, shows the empty text and hides the grid.
 */
package jp.co.velralio.tamago.clicker.collection;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The collection shows the recent pages and the categories, or its empty state. */
@RunWith(RobolectricTestRunner.class)
public class CollectionOverviewTest {

    @Test
    public void moreMenuOpensCollectionWithRecentPagesAndCategories() throws Exception {
        MainTabsActivity tabs = CollectionApp.start();
        List<Link> first = CollectionApp.savePage(tabs, "P1", "alpha", "beta");
        List<Link> second = CollectionApp.savePage(tabs, "P2", "gamma");
        LinkCategoryStore.addLinkToCategory(tabs, "News", first.get(1), null);
        // One link from each page under News, so its tile counts (2).
        LinkCategoryStore.addLinkToCategory(tabs, "News", second.get(0), null);

        // Six tabs on a phone: collection is an entry of the more tab.
        MoreMenuActivity more = (MoreMenuActivity) AppDriver.tab(tabs, "more");
        ViewGroup menu = (ViewGroup) AppDriver.view(more, "zclicker_moremenu_table");
        // The collection is the first entry of the more menu.
        AppDriver.tap(menu.getChildAt(0));

        // Title "Collection", the "Recent" header, then each tile's name and link count.
        assertEquals("Collection\nRecent\nNews\n(2)\n", CollectionApp.text(tabs, more));
        // Both saved pages appear in the strip with a thumbnail.
        assertEquals(2, CollectionApp.recentPages(more));
        GridView grid = (GridView) AppDriver.view(more, "zclicker_categoriesGridView");
        ImageView tile = AppDriver.view(grid.getChildAt(0), "zclicker_imageView");
        // The tile's image can be set after the grid is laid out, so the test polls until it is
        // present, with a limit of 10000.
        AppDriver.until(() -> tile.getDrawable() != null, 10000);
        assertNotNull(((BitmapDrawable) tile.getDrawable()).getBitmap());

        // A category, then Back: the collection shows once.
        AppDriver.tap(grid.getChildAt(0));
        // Back is the tab host's button, looked up in the main tabs rather than in the more
        // activity.
        AppDriver.tap(AppDriver.view(tabs, "zclicker_backButton"));
        // The text matching the first listing shows that the collection appears only once after
        // Back.
        assertEquals("Collection\nRecent\nNews\n(2)\n", CollectionApp.text(tabs, more));
    }

    @Test
    public void cameraCollectionButtonShowsEmptyCollection() throws Exception {
        MainTabsActivity tabs = CollectionApp.start();
        FragmentActivity more = CollectionApp.open(tabs);

        // With no category the grid is hidden and the empty-state text takes its place.
        assertEquals(View.GONE, AppDriver.view(more, "zclicker_categoriesGridView").getVisibility());
        assertEquals("Collection\nRecent\nNo categories yet. Save a link to start one.\n",
                CollectionApp.text(tabs, more));
        // Nothing saved, so no cell shows a thumbnail.
        assertEquals(0, CollectionApp.recentPages(more));
    }
}
