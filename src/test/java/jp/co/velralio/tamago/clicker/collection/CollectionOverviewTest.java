package jp.co.velralio.tamago.clicker.collection;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.CategoriesActivity;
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

        assertEquals("Collection\nRecent\nNews\n(2)\n", AppDriver.text(more).replace("More\n", ""));
        assertEquals(2, recentPages(more));
        GridView grid = (GridView) CollectionApp.view(more, "zclicker_categoriesGridView");
        ImageView tile = CollectionApp.view(grid.getChildAt(0), "zclicker_imageView");
        assertNotNull(((BitmapDrawable) tile.getDrawable()).getBitmap());
    }

    @Test
    public void emptyCollectionTabSaysSo() throws Exception {
        MainTabsActivity tabs = CollectionApp.start();
        CategoriesActivity collection = CollectionApp.tab(tabs, CategoriesActivity.class, new Intent());

        assertEquals(View.GONE, CollectionApp.view(collection, "zclicker_categoriesGridView").getVisibility());
        assertTrue(AppDriver.text(collection).contains("No categories yet"));
        assertEquals(0, recentPages(collection));
    }

    /** The filled cells of the recent-pages strip that show a thumbnail. */
    static int recentPages(FragmentActivity activity) {
        ViewGroup strip = null;
        for (androidx.fragment.app.Fragment f : allFragments(activity)) {
            if (f instanceof jp.co.velralio.tamago.clicker.view.fragment.LastClicksFragment) {
                strip = CollectionApp.view(f.getView(), "zclicker_lastClickLayout");
            }
        }
        int filled = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View cell = strip.getChildAt(i);
            ImageView image = CollectionApp.view(cell, "zclicker_lastClickContent");
            if (CollectionApp.view(cell, "zclicker_nonEmptyLayout").getVisibility() == View.VISIBLE
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
                filled++;
            }
        }
        return filled;
    }

    private static List<androidx.fragment.app.Fragment> allFragments(FragmentActivity activity) {
        List<androidx.fragment.app.Fragment> all = new java.util.ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return all;
    }
}
