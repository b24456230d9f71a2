package jp.co.velralio.tamago.clicker.collection;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 22: the collection shows the recent pages and the categories, or its empty state. */
@RunWith(RobolectricTestRunner.class)
public class CollectionOverviewTest {

    @Test
    public void moreMenuOpensCollectionWithRecentPagesAndCategories() throws Exception {
        MainTabsActivity tabs = CollectionApp.start();
        List<Link> first = CollectionApp.savePage(tabs, "P1", "alpha", "beta");
        List<Link> second = CollectionApp.savePage(tabs, "P2", "gamma");
        LinkCategoryStore.addLinkToCategory(tabs, "News", first.get(1), null);
        LinkCategoryStore.addLinkToCategory(tabs, "News", second.get(0), null);

        // Six tabs on a phone: collection is an entry of the more tab.
        Intent moreTab = ReflectionHelpers.getField(tabs, "moreTabIntent");
        MoreMenuActivity more = CollectionApp.tab(tabs, MoreMenuActivity.class, moreTab);
        ViewGroup menu = (ViewGroup) CollectionApp.view(more, "zclicker_moremenu_table");
        CollectionApp.tap(menu.getChildAt(0));

        assertEquals("Collection\nRecent\nNews\n(2)\n", AppDriver.text(more));
        assertEquals(2, CollectionApp.recentPages(more));
        GridView grid = (GridView) CollectionApp.view(more, "zclicker_categoriesGridView");
        ImageView tile = CollectionApp.view(grid.getChildAt(0), "zclicker_imageView");
        CollectionApp.idleUntil(() -> tile.getDrawable() != null);
        assertNotNull(((BitmapDrawable) tile.getDrawable()).getBitmap());
    }

    @Test
    public void cameraCollectionButtonShowsEmptyCollection() throws Exception {
        MainTabsActivity tabs = CollectionApp.start();
        // The camera's collection button opens the more tab at its collection entry: the tab
        // host shows the more tab with moremenu_tabtag and ends its session (openMoreTab).
        Intent moreTab = ReflectionHelpers.getField(tabs, "moreTabIntent");
        MoreMenuActivity more = CollectionApp.tab(tabs, MoreMenuActivity.class,
                moreTab.putExtra("moremenu_tabtag", "collection"));
        more.onSessionEnd();
        AppDriver.idle(300);

        assertEquals(View.GONE, CollectionApp.view(more, "zclicker_categoriesGridView").getVisibility());
        assertEquals("Collection\nRecent\nNo categories yet. Save a link to start one.\n",
                AppDriver.text(more));
        assertEquals(0, CollectionApp.recentPages(more));
    }
}
