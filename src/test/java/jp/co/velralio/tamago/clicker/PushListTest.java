/*
 * Three pushes arrive while the app is closed; on relaunch the notifications tab lists them newest
 * first, each with an unread mark. Tapping the middle row opens its detail, marks it read and
 * lowers the unread count from 3 to 2. The title bar's next button moves to the next older one.
 * Back returns to the list, where a leftward swipe shows a delete button that removes the newest
 * from both the list and the store.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.fragment.NotificationDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Notifications list: the tab lists the notifications newest first with unread marks;
 * a tap shows the detail and marks it read; the title bar's next button shows the next one; a
 * swipe shows the delete button, which deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushListTest {

    @Test
    public void theTabListsReadsNavigatesAndDeletesNotifications() throws Exception {
        AppDriver.installed();
        AppDriver.launch();
        // Closing first means the pushes arrive with no activity open.
        AppDriver.close();
        PushApp.push(1, "First", "https://clicker.example/1.html");
        // The 5 ms pauses keep the three arrival times apart, so newest-first order is fixed:
        // Third, Second, First.
        Thread.sleep(5);
        PushApp.push(2, "Second", "https://clicker.example/2.html");
        Thread.sleep(5);
        PushApp.push(3, "Third", "https://clicker.example/3.html");
        TabActivity tabs = (TabActivity) AppDriver.launch();
        Activity list = AppDriver.tab(tabs, "notifications");
        ListView rows = (ListView) AppDriver.view(list, "zclicker_notificationList");

        assertEquals(3, rows.getChildCount());
        assertEquals("Third", text(rows.getChildAt(0), "zclicker_notificationTitle"));
        assertEquals("First", text(rows.getChildAt(2), "zclicker_notificationTitle"));
        // Row 1 is Second, which is still unread before the tap.
        assertEquals(View.VISIBLE, AppDriver.view(rows.getChildAt(1), "zclicker_unreadNotification").getVisibility());

        AppDriver.tap(AppDriver.view(rows.getChildAt(1), "zclicker_notificationLayout"));

        assertEquals("https://clicker.example/2.html", detail(list).getArguments().getString("url"));
        assertTrue(PushSdk.getNotification(2).read);
        assertEquals(2, PushSdk.getNotificationCount());

        AppDriver.view(tabs, "zclicker_nav_notif_next").performClick();
        AppDriver.idle(300);

        // Next from Second goes to First, the row below it in newest-first order; reading it
        // leaves one unread (Third).
        assertEquals("https://clicker.example/1.html", detail(list).getArguments().getString("url"));
        assertEquals(1, PushSdk.getNotificationCount());

        list.onBackPressed();
        AppDriver.idle(300);
        // A negative offset swipes left by 100 px on the top row, Third.
        AppDriver.swipe(rows.getChildAt(0), -100);
        View delete = AppDriver.view(rows.getChildAt(0), "zclicker_deleteButton");
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AppDriver.idle(300);

        // The deleted row was Third, so it is gone from the store, and both the adapter and the
        // stored list drop to two.
        assertNull(PushSdk.getNotification(3));
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(2, PushSdk.getNotifications().size());
    }

    private static NotificationDetailFragment detail(Activity list) {
        // The detail fragment sits in the container whose id is zclicker_notificationLayout in the
        // list activity, so that id is looked up through the list activity's own resources.
        return (NotificationDetailFragment) ((FragmentActivity) list).getSupportFragmentManager()
                .findFragmentById(list.getResources().getIdentifier("zclicker_notificationLayout", "id", list.getPackageName()));
    }

    private static String text(View row, String idName) {
        return ((TextView) AppDriver.view(row, idName)).getText().toString();
    }
}
