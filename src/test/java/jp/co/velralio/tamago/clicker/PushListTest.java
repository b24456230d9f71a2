package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.TabActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.fragment.NotificationDetailFragment;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Notifications list (jobs.md 30): the tab lists the notifications newest first with unread marks;
 * a tap shows the detail and marks it read; the title bar's next button shows the next one; a
 * swipe shows the delete button, which deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushListTest {

    @Test
    public void theTabListsReadsNavigatesAndDeletesNotifications() throws Exception {
        StandIns.start();
        PushApp app = PushApp.installed();
        app.launch();
        app.close(true);
        PushApp.push(1, "First", "https://clicker.example/1.html");
        Thread.sleep(5);
        PushApp.push(2, "Second", "https://clicker.example/2.html");
        Thread.sleep(5);
        PushApp.push(3, "Third", "https://clicker.example/3.html");
        TabActivity tabs = (TabActivity) app.launch();
        tabs.getTabHost().setCurrentTabByTag("notifications");
        Activity list = app.tab(tabs);
        ListView rows = (ListView) AppDriver.view(list, "zclicker_notificationList");

        assertEquals(3, rows.getChildCount());
        assertEquals("Third", text(rows.getChildAt(0), "zclicker_notificationTitle"));
        assertEquals("First", text(rows.getChildAt(2), "zclicker_notificationTitle"));
        assertEquals(View.VISIBLE, child(rows.getChildAt(1), "zclicker_unreadNotification").getVisibility());

        View second = child(rows.getChildAt(1), "zclicker_notificationLayout");
        second.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        second.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        AppDriver.idle(300);

        assertEquals("https://clicker.example/2.html", detail(list).getArguments().getString("url"));
        assertTrue(PushSdk.getNotification(2).read);
        assertEquals(2, PushSdk.getNotificationCount());

        AppDriver.view(tabs, "zclicker_nav_notif_next").performClick();
        AppDriver.idle(300);

        assertEquals("https://clicker.example/1.html", detail(list).getArguments().getString("url"));
        assertEquals(1, PushSdk.getNotificationCount());

        list.onBackPressed();
        AppDriver.idle(300);
        int[] at = new int[2];
        rows.getChildAt(0).getLocationOnScreen(at);
        int y = at[1] + rows.getChildAt(0).getHeight() / 2;
        rows.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at[0] + 200, y));
        rows.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at[0] + 100, y));
        View delete = child(rows.getChildAt(0), "zclicker_deleteButton");
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AppDriver.idle(300);

        assertNull(PushSdk.getNotification(3));
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(2, PushSdk.getNotifications().size());
    }

    private static NotificationDetailFragment detail(Activity list) {
        return (NotificationDetailFragment) ((FragmentActivity) list).getSupportFragmentManager()
                .findFragmentById(list.getResources().getIdentifier("zclicker_notificationLayout", "id", list.getPackageName()));
    }

    private static View child(View row, String idName) {
        return row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()));
    }

    private static String text(View row, String idName) {
        return ((TextView) child(row, idName)).getText().toString();
    }

    private static MotionEvent event(int action, int x, int y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }
}
