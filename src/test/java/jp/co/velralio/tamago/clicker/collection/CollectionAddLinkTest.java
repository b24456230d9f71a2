/*
 * Robolectric tests of a link's action sheet on a saved page, working with the collection screen.
 * Each test saves a page with links titled alpha and beta, puts alpha in a "News" category, opens
 * the collection and then the recent page. The first test adds beta to a category created from the
 * sheet, then removes a collection link from the web view and checks the store, the returned value
 * and the collection's text. The second checks that a category name being typed survives
 * recreation of the page. The helpers button and find read views from the current dialog and from
 * a page's view tree.
 */
package jp.co.velralio.tamago.clicker.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A link's action sheet adds it to a collection, in a new category, or takes it out; the
 * web view hands the change back to the bookmark list.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionAddLinkTest {

    @Test
    public void actionSheetAddsLinkToNewCategoryAndRemovesIt() throws Exception {
        // savePage returns the saved links in order, so index 0 is alpha; putting it in News gives
        // the collection a category before any sheet opens.
        MainTabsActivity tabs = CollectionApp.start();
        List<Link> links = CollectionApp.savePage(tabs, "P1", "alpha", "beta");
        LinkCategoryStore.addLinkToCategory(tabs, "News", links.get(0), null);
        // Registers an app that answers https VIEW intents before the collection screen opens.
        AppDriver.installApp("browser", Intent.ACTION_VIEW, "https");
        FragmentActivity collection = CollectionApp.open(tabs);

        // The recent page opens; its second link goes into a category made on the way.
        Intent recent = CollectionRecentTest.openRecent(collection, 0);
        // The page's links appear only after posted work runs, hence the 500 ms idle before
        // searching for them.
        Activity page = AppDriver.start(recent);
        AppDriver.idle(500);
        // The title text's parent is taken as the link's row, where its action button is searched.
        View beta = (View) find(page.getWindow().getDecorView(), "beta").getParent();
        AppDriver.tap(AppDriver.view(beta, "zclicker_actionButton"));
        // AppDriver.text joins the dialog's texts with newlines, so the string lists the sheet's
        // items in order.
        assertEquals("Add to collection\nShare\nCancel\n", AppDriver.text(CollectionApp.dialog()));
        AppDriver.tap(button("zclicker_actionAddToCollectionButton"));
        // The collection sheet lists the existing News category before any new one is made.
        assertEquals("Collection\nNews\nSave\nRemove from collection\nCancel\n", AppDriver.text(CollectionApp.dialog()));
        AppDriver.tap(button("zclicker_addIcon"));
        AlertDialog add = (AlertDialog) CollectionApp.dialog();
        ((EditText) AppDriver.view(add.getWindow().getDecorView(), "zclicker_categoryText")).setText("Trips");
        // Saving the new name is followed by idling so the refreshed sheet is shown before its
        // text is checked.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        assertEquals("Collection\nTrips\nSave\nRemove from collection\nCancel\n", AppDriver.text(CollectionApp.dialog()));
        AppDriver.tap(button("zclicker_bookmarkButton"));
        List<Link> trips = LinkCategoryStore.getLinksByCategoryName(tabs, "Trips");
        // The stored savedUrl carries a "web|" prefix in front of the page URL.
        assertEquals("beta web|https://clicker.example/beta", trips.get(0).title + " " + trips.get(0).savedUrl);
        // Closes the page and returns to the collection screen for the second part.
        CollectionApp.back(page, collection, recent);

        // Opened from its category, a link taken out of the collection in the web view leaves it.
        AppDriver.tap(((GridView) AppDriver.view(collection, "zclicker_categoriesGridView")).getChildAt(0));
        ListView list = (ListView) AppDriver.view(collection, "zclicker_listView");
        // Tapping the row starts an activity whose intent is read next from the application
        // shadow.
        AppDriver.tap(AppDriver.view(list.getChildAt(0), "zclicker_linkLayout"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity web = AppDriver.start(opened);
        AppDriver.tap(AppDriver.view(web, "zclicker_webLinkActionIcon"));
        AppDriver.tap(button("zclicker_actionAddToCollectionButton"));
        AppDriver.tap(button("zclicker_unbookmarkButton"));
        // Removing News's only link leaves the store returning null for the category rather than
        // an empty list.
        assertNull(LinkCategoryStore.getLinksByCategoryName(tabs, "News"));
        // CollectionApp.back returns the value compared here after the web view closes.
        assertEquals(1048576, CollectionApp.back(web, collection, opened));
        // The category stays listed, now with its empty-category message.
        assertEquals("News\nNo links in this category.\n", CollectionApp.text(tabs, collection));
    }

    @Test
    public void aNewCategoryBeingTypedSurvivesTurningTheScreen() throws Exception {
        MainTabsActivity tabs = CollectionApp.start();
        List<Link> links = CollectionApp.savePage(tabs, "P1", "alpha", "beta");
        LinkCategoryStore.addLinkToCategory(tabs, "News", links.get(0), null);
        FragmentActivity collection = CollectionApp.open(tabs);
        Intent recent = CollectionRecentTest.openRecent(collection, 0);
        // The page is built with its own controller, not through AppDriver.start, so the test can
        // recreate it.
        ActivityController<? extends Activity> page = Robolectric.buildActivity(
                Class.forName(recent.getComponent().getClassName()).asSubclass(Activity.class), recent).setup();
        AppDriver.idle(500);
        View beta = (View) find(page.get().getWindow().getDecorView(), "beta").getParent();
        AppDriver.tap(AppDriver.view(beta, "zclicker_actionButton"));
        AppDriver.tap(button("zclicker_actionAddToCollectionButton"));
        AppDriver.tap(button("zclicker_addIcon"));
        ((EditText) AppDriver.view(CollectionApp.dialog().getWindow().getDecorView(), "zclicker_categoryText")).setText("Trips");

        // Recreation destroys and rebuilds the page while the add-category dialog is open.
        page.recreate();
        AppDriver.idle(300);
        // button reads from whatever dialog is current, so this checks the field of the dialog
        // shown after recreation.
        assertEquals("Trips", ((EditText) button("zclicker_categoryText")).getText().toString());
    }

    private static View button(String idName) {
        // Views are looked up only in the dialog CollectionApp.dialog returns, not in the page.
        return AppDriver.view(CollectionApp.dialog().getWindow().getDecorView(), idName);
    }

    /** The shown text view with this text. */
    private static TextView find(View view, String text) {
        // Depth-first search that returns the first match; isShown skips hidden views with the
        // same text, and contentEquals compares the text whether or not it has spans.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
