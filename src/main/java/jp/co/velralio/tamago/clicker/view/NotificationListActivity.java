/*
 * Shows push notifications as a list fragment and opens each selected item in a detail fragment
 * pushed on the back stack. The items list is refilled from PushSdk on resume and whenever a
 * "notifications_updated" broadcast arrives. The receiver also handles next and previous
 * navigation broadcasts; it is registered in onResume and unregistered in onPause.
 * setCurrentPosition keeps currentPosition and currentItem together and enables or disables the
 * parent tab host's next and previous controls. The fragment reference, selection and list are
 * saved in onSaveInstanceState and restored in setupContent under the same keys.
 */
package jp.co.velralio.tamago.clicker.view;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.NotificationItem;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;
import jp.co.velralio.tamago.clicker.view.bookmark.NotificationAdapter;
import jp.co.velralio.tamago.clicker.view.custom.NotificationListView;
import jp.co.velralio.tamago.clicker.view.fragment.NotificationDetailFragment;
import jp.co.velralio.tamago.clicker.view.fragment.NotificationListFragment;

public class NotificationListActivity extends ClickerBaseActivity implements NotificationAdapter.NotificationListener {

    public static final String TAG = NotificationListActivity.class.getSimpleName();

    public NotificationAdapter adapter;
    private BroadcastReceiver receiver;

    /**
     * Refilled in place by registerApiReceiver rather than reassigned, except when it is restored
     * from saved state.
     */
    public ArrayList<NotificationItem> items = new ArrayList();

    /**
     * -1 means no selection. setCurrentPosition can also store values outside the list, such as
     * the 100 from onResume, and then currentItem is null.
     */
    private int currentPosition = -1;

    /**
     * Selected notification item
     */
    private NotificationItem currentItem = null;

    /**
     * Notification list fragment
     */
    private NotificationListFragment listFragment;

    /**
     * Static accessors used by the anonymous receiver built in onCreate.
     */
    public static NotificationListFragment getListFragment(NotificationListActivity activity) {
        return activity.listFragment;
    }

    public static int getCurrentPosition(NotificationListActivity activity) {
        return activity.currentPosition;
    }

    @Override
    public final void onItemSelected(int position) {
        // Taps are ignored while the list view reports a swipe.
        if (this.listFragment != null && !this.listFragment.listView.isSwiped) {
            selectPosition(position);
        }
    }

    @Override
    public final void setupContent(Bundle savedInstanceState) {
        // Portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set main layout
        setContentView(
                ResourceHelper.getResourceId(this, "zclicker_activity_notificationlist",
                        ResourceType.LAYOUT));

        // A fresh start creates the list fragment with the intent extras as arguments and attaches
        // it. After recreation, the fragment, selection and list come back from the saved bundle
        // instead.
        if (savedInstanceState == null) {
            // add the Fragment
            this.listFragment = new NotificationListFragment();
            this.listFragment.setArguments(getIntent().getExtras());

            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(
                    ResourceHelper.getResourceId(this, "zclicker_notificationLayout",
                            ResourceType.VIEW), this.listFragment);
            fragmentTransaction.commit();

            MainTabsActivity parent = (MainTabsActivity) getParent();
            this.listFragment.tabsActivity = parent;

        } else {
            // restore variables from saved state
            this.listFragment =
                    (NotificationListFragment) getSupportFragmentManager().getFragment(savedInstanceState,
                            "notificationListFragment");
            this.currentPosition = savedInstanceState.getInt("currentPosition");
            this.currentItem =
                    ((NotificationItem) savedInstanceState.getParcelable("currentNotificationItem"));
            this.items = savedInstanceState.getParcelableArrayList("notificationList");
        }
    }

    @Override
    public final void onFragmentShown(Fragment fragment) {
        // Replaces the notification container and pushes the fragment on the back stack. If commit
        // throws IllegalStateException, as it does once the state is saved, the exception is
        // swallowed and the fragment is not shown.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(ResourceHelper.getResourceId(this, "zclicker_notificationLayout", ResourceType.VIEW), fragment);
        fragmentTransaction.addToBackStack(null);
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.adapter = new NotificationAdapter(this, this.items);
        this.adapter.listener = this;

        this.receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The receiver does nothing until the list fragment exists.
                if (NotificationListActivity.getListFragment(NotificationListActivity.this) == null) {
                    return;
                }

                if ("notifications_updated".equals(intent.getAction())) {
                    NotificationListActivity.this.clearListSelection();
                    NotificationListActivity.this.registerApiReceiver();
                    NotificationListActivity.getListFragment(NotificationListActivity.this).updateEmptyState();
                    // Finds the selected item again after the reload, by equals. If nothing was
                    // selected or the item is gone, the position becomes -1.
                    NotificationListActivity.this.setCurrentPosition(NotificationListActivity.this.currentItem != null ? NotificationListActivity.this.items.indexOf(NotificationListActivity.this.currentItem) : -1);
                    return;
                }
                if ("notifications_nav_next".equals(intent.getAction())) {
                    // Next: with 3 items at position 2, 2 < 3, so selectPosition(3) runs, clamps
                    // to 2 and reopens the last item rather than going past it.
                    if (NotificationListActivity.getCurrentPosition(NotificationListActivity.this) < NotificationListActivity.this.items.size()) {
                        NotificationListActivity.this.selectPosition(NotificationListActivity.getCurrentPosition(NotificationListActivity.this) + 1);
                        return;
                    }
                    return;
                }
                if ("notifications_nav_prev".equals(intent.getAction())) {
                    // Previous only steps back from positions above 0.
                    if (NotificationListActivity.getCurrentPosition(NotificationListActivity.this) > 0) {
                        NotificationListActivity.this.selectPosition(NotificationListActivity.getCurrentPosition(NotificationListActivity.this) - 1);
                    }
                }
            }
        };
    }

    /**
     * Only the upper end is clamped. A negative value, or an empty list where last is -1, leaves
     * currentItem null, so nothing is marked read or shown.
     */
    public final void selectPosition(int newPosition) {
        int last = this.items.size() - 1;
        if (newPosition > last) {
            newPosition = last;
        }

        setCurrentPosition(newPosition);
        if (this.currentItem != null) {
            markAsRead(this.currentItem);
            showDetail(this.currentItem);
        }
    }

    public final void showDetail(NotificationItem item) {
        Bundle bundle = new Bundle();
        NotificationDetailFragment fragment = new NotificationDetailFragment();
        bundle.putString("title", item.title);
        bundle.putString("url", item.message);
        fragment.setArguments(bundle);
        onFragmentShown(fragment);
        // The position is taken again from the item's index, which is -1 if the item is not in the
        // list.
        setCurrentPosition(this.items.indexOf(item));
    }

    /**
     * currentItem is the item at position when position is within 0..last, and null otherwise.
     * Example with 3 items (last 2): position 1 enables next and previous, position 2 disables
     * next, and position 0 disables previous. A position outside the list, such as 3, leaves the
     * next control unchanged.
     */
    public final void setCurrentPosition(int position) {
        int last = this.items.size() - 1;
        this.currentPosition = position;
        NotificationItem notificationItem = null;

        if (position >= 0 && position <= last) {
            notificationItem = this.items.get(position);
        }

        this.currentItem = notificationItem;

        TabHostActivity th = (TabHostActivity) getParent();
        if (th != null) {
            if (position < last) {
                th.setNextNotifEnabled(true);
            } else if (position == last) {
                th.setNextNotifEnabled(false);
            }

            if (position > 0) {
                th.setPrevNotifEnabled(true);
            } else if (position == 0) {
                th.setPrevNotifEnabled(false);
            }

            // Positions of 100 or more, such as the 100 that onResume uses when the selection is
            // not found, send "notifications_nav_deleted" and disable next.
            if (position > 99) {
                PushSdk.getInstance().sendBroadcast("notifications_nav_deleted");
                th.setNextNotifEnabled(false);
            }
        }
    }

    public final void markAsRead(NotificationItem item) {
        PushSdk.getInstance().removeNotification(item.id);
        item.read = true;
        this.adapter.notifyDataSetChanged();
        // Local listeners of "notification_read" are notified after each read and each delete.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("notification_read"));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it.
        setIntent(intent);
    }

    @Override
    public final void onDeleteRequested(NotificationItem item) {
        // If the deleted item was the selected one, indexOf gives -1 and the selection is cleared.
        // Otherwise the position moves to the item's new index, for example from 3 to 2 when an
        // earlier item is removed.
        if (this.items != null && this.adapter != null && this.listFragment.listView != null) {
            PushSdk.getInstance().dismissNotification(item.id);
            this.items.remove(item);
            if (this.currentItem != null) {
                setCurrentPosition(this.items.indexOf(this.currentItem));
            }
            this.adapter.notifyDataSetChanged();

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("notification_read"));

            this.listFragment.listView.resetSwipe(false);

            // The empty state is only switched on here, never off.
            boolean isEmpty = this.items.isEmpty();
            if (isEmpty) {
                this.listFragment.setEmptyVisible(isEmpty);
            }
        }
    }

    @Override
    public final void onSessionEnd() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clear the back stack
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Replaces the list contents with PushSdk's current notifications while keeping the same list
     * object.
     */
    public final void registerApiReceiver() {
        ArrayList<NotificationItem> notifications = PushSdk.getInstance().getNotifications();
        this.items.clear();
        this.items.addAll(notifications);
    }

    @Override
    public void onBackPressed() {
        // popBackStack only enqueues the pop, so the detail fragment can still be found right
        // after this call and is taken out of fullscreen.
        onSessionEnd();

        NotificationDetailFragment notificationDetailFragment = resetLoadUrl();
        if (notificationDetailFragment != null) {
            notificationDetailFragment.setFullscreen(false);
        }
    }

    public final void clearListSelection() {
        if (this.listFragment != null) {
            NotificationListView listView = this.listFragment.listView;
            if (listView != null && listView.isSwiped) {
                listView.resetSwipe(false);
            }
        }
    }

    public final void notifyLoadUrlCancelled() {
        NotificationDetailFragment f = resetLoadUrl();
        if (f != null) {
            f.retryFileDownload();
        }
    }

    /**
     * Returns the first attached NotificationDetailFragment, or null if there is none.
     */
    public final NotificationDetailFragment resetLoadUrl() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof NotificationDetailFragment) {
                return (NotificationDetailFragment)f;
            }
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Worked case: 5 items and no selection give indexOf -1, which becomes 100.
        // setCurrentPosition then stores 100 with no item, enables previous, sends
        // "notifications_nav_deleted" and disables next.
        registerApiReceiver();
        int newPosition = this.currentItem != null ? this.items.indexOf(this.currentItem) : -1;
        if (newPosition == -1) {
            newPosition = 100;
        }
        setCurrentPosition(newPosition);

        IntentFilter intentFilter = new IntentFilter("notifications_updated");
        intentFilter.addAction("notifications_nav_next");
        intentFilter.addAction("notifications_nav_prev");
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);

        PushSdk pushSdk = PushSdk.getInstance();
        // The PushSdk active flag is consumed once: it is cleared and any swiped row is reset.
        if (pushSdk.active) {
            pushSdk.active = false;
            clearListSelection();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // These keys must match the ones read back in setupContent.
        getSupportFragmentManager().putFragment(outState, "notificationListFragment", this.listFragment);

        outState.putInt("currentPosition", this.currentPosition);
        outState.putParcelable("currentNotificationItem", this.currentItem);
        outState.putParcelableArrayList("notificationList", this.items);
    }
}
