/*
 * Checks the store rules behind the collection screens directly through the store classes, each
 * test starting from a returning user. The recent list keeps the newest 50 entries; pages that
 * drop out of it are purged unless a category still holds one of their links. Filing a link under
 * a second category moves it and replaces its saved URL. Category names are trimmed and unique
 * regardless of case. Each table provider under model.db.provider answers a query against the
 * database with the expected row count.
 */
package jp.co.velralio.tamago.clicker.collection;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.CategoryStore;
import jp.co.velralio.tamago.clicker.controller.store.HistoryManager;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules the collection jobs rest on, in the stores and the table providers. */
@RunWith(RobolectricTestRunner.class)
public class CollectionStoreTest {

    @Test
    public void recentListKeepsNewestFiftyAndPurgesPagesNothingHolds() throws Exception {
        MainTabsActivity app = CollectionApp.start();
        List<Integer> pages = new ArrayList<>();
        // Fifty-two saves push two pages out of a list of 50: P0, held by the "Keep" category, and
        // P1, held by nothing.
        for (int i = 0; i < 52; i++) {
            List<Link> links = CollectionApp.savePage(app, "P" + i, "link" + i);
            pages.add(links.get(0).pageId);
            if (i == 0) {
                LinkCategoryStore.addLinkToCategory(app, "Keep", links.get(0), null);
            }
            // Spacing the saves keeps their recent-list order fixed.
            AppDriver.idle(50);
        }
        List<History> recent = HistoryManager.getHistories(app);
        assertEquals(50, recent.size());
        // Newest first, so index 0 holds page 51 and index 49 holds page 2; pages 0 and 1 are the
        // ones that dropped out.
        assertEquals((int) pages.get(51), recent.get(0).position);
        assertEquals((int) pages.get(2), recent.get(49).position);
        // Out of the list: the page saved in a category stays, the other one is purged.
        assertNotNull(PageDao.findPageById(app, pages.get(0)));
        assertNull(PageDao.findPageById(app, pages.get(1)));
    }

    @Test
    public void linkMovedToAnotherCategoryLeavesTheFirst() throws Exception {
        MainTabsActivity app = CollectionApp.start();
        List<Link> links = CollectionApp.savePage(app, "P1", "alpha", "beta", "gamma");
        LinkCategoryStore.addLinkToCategory(app, "News", links.get(0), null);
        LinkCategoryStore.addLinkToCategory(app, "News", links.get(1), null);
        // Alpha is already in News; filing it under Trips moves it there with the new saved URL,
        // and News keeps only beta.
        LinkCategoryStore.addLinkToCategory(app, "Trips", links.get(0), "https://clicker.example/moved");
        LinkCategoryStore.addLinkToCategory(app, "Trips", links.get(2), null);

        assertEquals("[beta]", titles(LinkCategoryStore.getLinksByCategoryName(app, "News")));
        List<Link> trips = LinkCategoryStore.getLinksByCategoryName(app, "Trips");
        assertEquals("[alpha, gamma]", titles(trips));
        // The move replaces the saved URL, which was null when alpha was filed under News.
        assertEquals("https://clicker.example/moved", trips.get(0).savedUrl);
    }

    @Test
    public void categoryNamesAreTrimmedAndUniqueIgnoringCase() throws Exception {
        MainTabsActivity app = CollectionApp.start();
        // insertCategory returns the new category's id.
        int news = CategoryStore.insertCategory(app, "News");
        CategoryStore.insertCategory(app, "Trips");

        assertEquals(news, CategoryStore.insertCategory(app, "\u3000news "));
        // -2 is the answer when the new name collides with another category regardless of case.
        assertEquals(-2, CategoryStore.updateCategory(app, "News", "TRIPS"));
        // A rename that changes only the case of a category's own name is accepted and keeps its
        // id.
        assertEquals(news, CategoryStore.updateCategory(app, "News", "NEWS"));
        assertEquals(news, CategoryStore.findCategoryId(app, "news"));
        // The stored name takes the new casing.
        assertEquals("NEWS", CategoryStore.getCategories(app).get(1).name);
    }

    @Test
    public void everyTableProviderAnswersOnTheDatabase() throws Exception {
        MainTabsActivity app = CollectionApp.start();
        CollectionApp.savePage(app, "P1", "alpha");
        // The package manager lists the content providers the app's manifest declares.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        StringBuilder rows = new StringBuilder();
        for (ProviderInfo provider : providers) {
            if (provider.name.contains(".model.db.provider.")) {
                // Each matching provider class is read by reflection for a static contentUri
                // field; a class without one fails the test.
                Uri uri = ReflectionHelpers.getStaticField(Class.forName(provider.name), "contentUri");
                // try-with-resources closes each cursor after its count is read.
                try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                    rows.append(uri.getLastPathSegment()).append('=').append(cursor.getCount()).append(' ');
                }
            }
        }
        // One saved page with one link gives one row each in Page, Hotspot and Link, plus one
        // RecentItem; the entries follow the order the providers are declared in.
        assertEquals("Page=1 Hotspot=1 Link=1 Category=1 LinkCategory=0 RecentItem=1 Campaign=0 Client=0 "
                + "RVSInfo=0 NearInfo=0 PageCaptureLocation=0 PageDisableOption=0 LinkDisableOption=0 ",
                rows.toString());
    }

    /**
     * List.toString joins the titles as "[alpha, gamma]", which the assertions compare against.
     */
    private static String titles(List<Link> links) {
        List<String> titles = new ArrayList<>();
        for (Link link : links) {
            titles.add(link.title);
        }
        return titles.toString();
    }
}
