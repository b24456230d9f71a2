package jp.co.velralio.tamago.clicker.collection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.LinkStore;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.fragment.LastClicksFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The collection jobs' way in: a returning user's start up to the main tabs, the collection as
 * the camera tab's collection button opens it, and pages stored by the app's own stores as a scan
 * stores them.
 */
final class CollectionApp {

    private CollectionApp() {
    }

    /** Launches the app as a user who has been through onboarding; returns the main tabs. */
    static MainTabsActivity start() {
        AppDriver.installed();
        return (MainTabsActivity) AppDriver.launch();
    }

    /** Opens the collection with the camera tab's collection button; returns the tab showing it. */
    static FragmentActivity open(MainTabsActivity tabs) {
        AppDriver.view(AppDriver.tab(tabs, "camera"), "zclicker_cameracapture_collection_button").performClick();
        AppDriver.idle(300);
        return (FragmentActivity) tabs.getCurrentActivity();
    }

    /**
     * Saves a recognised page with one hotspot holding a web link per title, framed as the page
     * JSON gives it, through PageDao as the scan does; returns its links as stored.
     */
    static List<Link> savePage(Context context, String serverPageId, String... titles) throws Exception {
        ArrayList<Link> links = new ArrayList<>();
        for (String title : titles) {
            links.add(new Link(title, 1, "web|https://clicker.example/" + title, 1, title, null, null));
        }
        ArrayList<Hotspot> hotspots = new ArrayList<>();
        hotspots.add(new Hotspot(1, new Rect(0, 0, 40, 40), links, 0, null, null, null, null, null, null, null));
        Page page = new Page(Integer.MIN_VALUE, "doc", serverPageId, "0", serverPageId, png(), 5, 5,
                hotspots, null, null, null, null, null, null, null, null, null, null, null, null, null,
                "image/png", null, true);
        if (!PageDao.savePage(context, page)) {
            throw new AssertionError(PageDao.getLastError());
        }
        return LinkStore.getLinksByPage(context, page.pageId);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The tab's title, shown in the tab host's title bar, then the tab's own text. */
    static String text(MainTabsActivity tabs, Activity tab) {
        return ((TextView) AppDriver.view(tabs, "zclicker_titleText")).getText() + "\n" + AppDriver.text(tab);
    }

    /**
     * Finishes an activity that the caller started with the intent, handing its result back as
     * the system does; returns the result code.
     */
    static int back(Activity activity, Activity caller, Intent started) {
        activity.finish();
        int resultCode = shadowOf(activity).getResultCode();
        shadowOf(caller).receiveResult(started, resultCode, shadowOf(activity).getResultIntent());
        AppDriver.idle(300);
        return resultCode;
    }

    /** The recent-pages strip of a collection screen. */
    static ViewGroup recentStrip(FragmentActivity activity) {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof LastClicksFragment) {
                return AppDriver.view(fragments.get(i).getView(), "zclicker_lastClickLayout");
            }
            fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** The recent-page cells that show a page thumbnail. */
    static int recentPages(FragmentActivity activity) {
        ViewGroup strip = recentStrip(activity);
        int shown = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View cell = strip.getChildAt(i);
            ImageView image = AppDriver.view(cell, "zclicker_lastClickContent");
            if (AppDriver.view(cell, "zclicker_nonEmptyLayout").getVisibility() == View.VISIBLE
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
                shown++;
            }
        }
        return shown;
    }

    /** The dialog on top and its visible text. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
