package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/**
 * The action menu of a link: its buttons, the disable options that hide them, and what
 * sharing and the external app get.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkActionMenuTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.launch();
        AppDriver.installApp("browser", Intent.ACTION_VIEW, "http", "https");
    }

    /** Taps the action button of the link bar at the index and returns the menu it opens. */
    private static Dialog menu(Activity page, int index) {
        // The action button id is resolved by name in the app's resources. The idle lets the click
        // show its dialog before the latest dialog is read.
        LinkPages.bars(page).linkViews.get(index).findViewById(
                page.getResources().getIdentifier("zclicker_actionButton", "id", page.getPackageName())).performClick();
        AppDriver.idle(100);
        return ShadowDialog.getLatestDialog();
    }

    private static int visibility(Dialog dialog, String id) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id",
                dialog.getContext().getPackageName())).getVisibility();
    }

    /**
     * This adds a disable array of type objects to the link and returns that same object. For
     * example, disabled(link, "facebook") yields "disable":[{"type":"facebook"}], which has the
     * same shape as the page-level option.
     */
    private static JSONObject disabled(JSONObject link, String... labels) throws Exception {
        JSONArray options = new JSONArray();
        for (String label : labels) {
            options.put(new JSONObject().put("type", label));
        }
        return link.put("disable", options);
    }

    @Test
    public void pageLinkMenuSharesTheLink() throws Exception {
        Activity page = LinkPages.open(LinkPages.save(LinkPages.link("Shop", "web|https://shop.example/item", 0, "L1")));
        Dialog menu = menu(page, 0);
        assertEquals(View.VISIBLE, visibility(menu, "zclicker_actionAddToCollectionButton"));
        assertEquals(View.VISIBLE, visibility(menu, "zclicker_actionPostToSnsButton"));
        // A page link's menu offers neither opening in an external app nor downloading.
        assertEquals(View.GONE, visibility(menu, "zclicker_actionOpenExtAppButton"));
        assertEquals(View.GONE, visibility(menu, "zclicker_actionDownloadButton"));
        menu.findViewById(page.getResources().getIdentifier("zclicker_actionPostToSnsButton", "id",
                page.getPackageName())).performClick();
        // Sharing goes through a chooser, and the SEND intent with the text rides in its
        // EXTRA_INTENT.
        Intent chooser = AppDriver.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Shop https://shop.example/item", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void disableOptionsHideTheirButtons() throws Exception {
        // The page disables collection at page level. The second link disables facebook on its
        // own, and the third, a phone link of type 3, disables collection and external.
        Activity page = LinkPages.open(LinkPages.save(null,
                new JSONArray().put(new JSONObject().put("type", "collection")),
                LinkPages.link("Shop", "https://shop.example/item", 0, "L1"),
                disabled(LinkPages.link("Menu", "https://shop.example/menu", 0, "L2"), "facebook"),
                disabled(LinkPages.link("Call", "0312345678", 3, "P1"), "collection", "external")));
        // The page's option stands for the link that has none of its own.
        Dialog menu = menu(page, 0);
        // The first link has no options of its own, so the page's collection option hides its
        // add-to-collection button.
        assertEquals(View.GONE, visibility(menu, "zclicker_actionAddToCollectionButton"));
        assertEquals(View.VISIBLE, visibility(menu, "zclicker_actionPostToSnsButton"));
        menu.dismiss();

        // The second link's own facebook option takes the page's place: collection shows again,
        // and the post-to-SNS button is hidden.
        menu = menu(page, 1);
        assertEquals(View.VISIBLE, visibility(menu, "zclicker_actionAddToCollectionButton"));
        assertEquals(View.GONE, visibility(menu, "zclicker_actionPostToSnsButton"));
        menu.dismiss();

        // A phone link shares nothing: with collection and external off too, it has no menu.
        View action = LinkPages.bars(page).linkViews.get(2).findViewById(
                page.getResources().getIdentifier("zclicker_actionButton", "id", page.getPackageName()));
        assertEquals(View.GONE, action.getVisibility());
    }

    @Test
    public void browserMenuOpensThePageInAnotherApp() throws Exception {
        Activity page = LinkPages.open(LinkPages.save(LinkPages.link("Shop", "https://shop.example/item", 0, "L1")));
        // Tapping the bar asks for the in-app browser. That intent is then started, and the
        // browser gets 600 ms to load.
        LinkPages.tap(page, 0);
        Activity web = AppDriver.start(AppDriver.started());
        AppDriver.idle(600);
        AppDriver.view(web, "zclicker_webLinkActionIcon").performClick();
        AppDriver.idle(100);
        Dialog menu = ShadowDialog.getLatestDialog();
        // In the browser's menu the external-app button is visible, unlike in a page link's menu,
        // and it hands the page's URL to the installed browser as a VIEW intent.
        assertEquals(View.VISIBLE, visibility(menu, "zclicker_actionOpenExtAppButton"));
        menu.findViewById(web.getResources().getIdentifier("zclicker_actionOpenExtAppButton", "id",
                web.getPackageName())).performClick();
        Intent intent = AppDriver.started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://shop.example/item", intent.getDataString());
    }
}
