package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;

/**
 * Takes the settings tests from the start of a returning user's app to the screen their jobs
 * begin on: the settings screen of the more tab, or a page recognised on the camera tab.
 */
final class SettingsApp {

    private SettingsApp() {
    }

    /** From the start to the settings screen: the more tab, then its row for the settings. */
    static SettingsFragment openSettings() {
        AppDriver.installed();
        MoreMenuActivity more = (MoreMenuActivity) AppDriver.tab((MainTabsActivity) AppDriver.launch(), "more");
        AppDriver.tap(AppDriver.find(more.getWindow().getDecorView(), more.getString(R.string.zclicker_ids_lbl_tab_settings)));
        return more.notifyLoadUrlCancelled();
    }

    /** The camera screen of the main tabs' camera tab. */
    static CameraCaptureFragment camera(MainTabsActivity tabs) {
        FragmentActivity scan = (FragmentActivity) AppDriver.tab(tabs, "camera");
        return (CameraCaptureFragment) scan.getSupportFragmentManager().findFragmentById(
                R.id.zclicker_fragment_cameracapture);
    }

    /**
     * From the main tabs to the page display of a page recognised with the given links: the camera
     * tab gets the page as the recognition task hands it over, and the page display it asks for
     * is started.
     */
    static Activity recognised(MainTabsActivity tabs, Link... links) {
        Page page = new Page(0, "Spring issue", "Spring issue", "server-1", new byte[]{1}, 0, 0, "");
        page.hotspots.add(new Hotspot(1, new Rect(0, 0, 100, 100), new ArrayList<>(Arrays.asList(links)), 0,
                "", "", "", "", "Story", "", ""));
        camera(tabs).onPage(page);
        AppDriver.idle(100);
        Intent next = AppDriver.started();
        while (next.getComponent() == null
                || !next.getComponent().getClassName().equals(PageDisplayActivity.class.getName())) {
            next = AppDriver.started();
        }
        Activity display = AppDriver.start(next);
        AppDriver.idle(300);
        return display;
    }
}
