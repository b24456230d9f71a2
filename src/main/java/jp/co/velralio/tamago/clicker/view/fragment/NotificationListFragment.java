/*
 * Binds the host NotificationListActivity's adapter to a list view and shows an empty label
 * whenever the activity's item list is null or empty. Items, adapter, read state and detail
 * navigation all live in the host activity, and this fragment only binds them and toggles
 * visibility. When its arguments carry the push keys "growthpush" and "message", it finds the
 * notification by id through the SDK, or else parses it from the bundle. It then marks that
 * notification read and opens its detail. The arguments are cleared afterwards so the same payload
 * is handled only once.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.NotificationItem;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.NotificationListActivity;
import jp.co.velralio.tamago.clicker.view.custom.NotificationListView;

/**
 * List of notifications fragment.
 */
public class NotificationListFragment extends Fragment
{
	public static final String TAG = NotificationListFragment.class.getSimpleName();

	/**
	 * List view showing the notifications.
	 */
	public NotificationListView listView;
	/**
	 * This label is shown in place of the list when there are no items, and setEmptyVisible
	 * null-checks it.
	 */
	private TextView emptyView;
	
	/** 
	 * Tabs activitiy. 
	 */
	public 	MainTabsActivity tabsActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		FrameLayout frameLayout = (FrameLayout) inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_notificationlist", ResourceType.LAYOUT), container, false);
		NotificationListActivity activity = (NotificationListActivity) getActivity();
		
		// No message
		emptyView = (TextView) frameLayout.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_no_notifications", ResourceType.VIEW));
		// List view
		listView = (NotificationListView) frameLayout.findViewById(ResourceHelper.getResourceId(activity, "zclicker_notificationList", ResourceType.VIEW)); 
		
		// The adapter belongs to the host activity, so the list and the activity share one data
		// source.
		listView.setAdapter(activity.adapter);

		if (tabsActivity != null)
		{
			listView.setTopOffset(tabsActivity);
		}
		updateEmptyState();
		((NotificationListActivity) getActivity()).adapter.notifyDataSetChanged();
		
		return frameLayout;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		Activity activity = getActivity();
        activity.setTitle(activity.getString(ResourceHelper.getResourceId(
                activity, "zclicker_ids_lbl_title_notifications", ResourceType.STRING)));

		// Checking again on resume makes the label match the activity's items whenever the screen
		// returns.
		updateEmptyState();
	}
    
    /**
     * Items count as present only when the list is non-null and non-empty. The adapter is notified
     * only in that case, and otherwise the empty label is shown. The host must be a
     * NotificationListActivity.
     */
    public final void updateEmptyState()
    {
    	NotificationListActivity activity = (NotificationListActivity) getActivity();
        boolean hasItems = activity.items != null && !activity.items.isEmpty();
        setEmptyVisible(!hasItems);
        if (hasItems)
        {
            activity.adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Passing true shows the label, and false removes it from layout with GONE. The call does
     * nothing before the view exists.
     */
    public final void setEmptyVisible(boolean b)
    {
    	if (emptyView != null)
    	{
    		emptyView.setVisibility(b ? View.VISIBLE : View.GONE);
    	}
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		Bundle bundle = getArguments();
		// Both push keys must be present, and a bundle holding only one of them is left untouched.
		if (bundle != null
				&& !bundle.isEmpty()
				&& bundle.containsKey("growthpush")
				&& bundle.containsKey("message"))
		{
			NotificationListActivity activity = (NotificationListActivity) getActivity();

			Bundle pushBundle = getArguments();
			PushSdk sdk = PushSdk.getInstance();
			// A result of -1 means no usable id, and the branch below then skips the lookup.
			int notificationId = sdk.parseNotificationId(pushBundle.getString("growthpush"));

			// The receiver is registered before the lookup, whether or not an id was parsed.
			activity.registerApiReceiver();

			if (notificationId != -1)
			{
				sdk = PushSdk.getInstance();
				// First try to find the notification by id
				NotificationItem notification = sdk.getNotification(notificationId);
				
				if (notification == null)
				{
					// Otherwise build it from the push bundle.
					notification = PushSdk.getInstance().parseNotification(pushBundle, true);
				}
				
				if (notification != null)
				{
					// indexOf compares with equals, so a notification missing from the list sets
					// position -1.
					activity.setCurrentPosition(activity.items.indexOf(notification));
					activity.markAsRead(notification);
					activity.showDetail(notification);
				}
				else
				{
					String tag = NotificationListActivity.TAG;
				}
			}
			else
			{
				String tag = NotificationListActivity.TAG;
			}

			// Clear the arguments once handled.
			getArguments().clear();
		}
	}
}
