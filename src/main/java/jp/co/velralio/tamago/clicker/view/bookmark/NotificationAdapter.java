/*
 * Lists notifications, capped at the first 100. Each row shows the title, an unread marker, a
 * date, a link icon when there is a message, and a delete button. The row position is stored as a
 * tag on the row layout and on the delete button. The adapter itself is the click and touch
 * listener for every row, and it turns the tag back into a position for NotificationListener.
 * Release on a row reports a selection, and a click on delete reports the item to remove.
 */
package jp.co.velralio.tamago.clicker.view.bookmark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.model.NotificationItem;

/**
 * Notification adapter.
 */
public final class NotificationAdapter
		extends ArrayAdapter<NotificationItem>
		implements View.OnClickListener, View.OnTouchListener {
	/**
	 * One shared formatter for all rows, producing dates such as 2020-01-31 in the device's
	 * default time zone, which the static block sets.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Holds the item of the row most recently bound in getView; it is overwritten on every call.
	 */
	private NotificationItem item;
	private Context context;
	/**
	 * May be left null, in which case clicks and touches are consumed but nothing is reported.
	 */
	public NotificationListener listener;

	static {
		dateFormat.setTimeZone(TimeZone.getDefault());
	}

	public interface NotificationListener {
		void onDeleteRequested(NotificationItem item);

		void onItemSelected(int position);
	}

	public NotificationAdapter(Context context, List<NotificationItem> notificationsList) {
		super(context, android.R.layout.simple_list_item_1, notificationsList);

		this.context = context;
	}

	/**
	 * Caps rows at 100, so items past index 99 are never shown even though the list still holds
	 * them.
	 */
	@Override
	public int getCount() {
		int count = super.getCount();
		if (count > 100) {
			return 100;
		}
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		item = getItem(position);

		LayoutInflater mInflater;
		View view = convertView;

		if (view == null) {
			mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int layoutId = ResourceHelper.getResourceId(this.context, "zclicker_view_notification_item", ResourceType.LAYOUT);
			view = mInflater.inflate(layoutId, null);
		}

		TextView label = view.findViewById(ResourceHelper.getResourceId(this.context, "zclicker_notificationTitle", ResourceType.VIEW));
			label.setText(item.title);

		ImageView unreadLabel = view.findViewById(ResourceHelper.getResourceId(this.context, "zclicker_unreadNotification", ResourceType.VIEW));
		if (item.read) {
			unreadLabel.setVisibility(View.INVISIBLE);
		} else {
			unreadLabel.setVisibility(View.VISIBLE);
		}

		TextView dateLabel = view.findViewById(ResourceHelper.getResourceId(this.context, "zclicker_notificationDate", ResourceType.VIEW));
		Date date = new Date(item.timestamp);
			dateLabel.setText(dateFormat.format(date));
			dateLabel.setTextColor(
				context.getResources().getColor(ResourceHelper.getResourceId(this.context, "zclicker_notification_date_fg", ResourceType.COLOR)));

		ImageView linkIcon = view.findViewById(ResourceHelper.getResourceId(this.context, "zclicker_notification_item_link_icon", ResourceType.VIEW));
		if (StringUtil.isNotEmpty(item.message)) {
			linkIcon.setVisibility(View.VISIBLE);
		} else {
			linkIcon.setVisibility(View.INVISIBLE);
		}

		view.setBackgroundColor(context.getResources().getColor(ResourceHelper.getResourceId(this.context, "zclicker_notification_item_bg", ResourceType.COLOR)));

		View notificationLayout = view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_notificationLayout", ResourceType.VIEW));
		if (notificationLayout != null) {
			// The position tag is what onTouch and onClick read back to find the item, so it must
			// be refreshed each time a row is reused.
			notificationLayout.setTag(position);
			notificationLayout.setOnTouchListener(this);
		}

		Button deleteButton = view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_deleteButton", ResourceType.VIEW));
		if (deleteButton != null) {
			deleteButton.setOnClickListener(this);
			deleteButton.setTag(position);

			// Widens the delete button's touch area by 30 px on each side, from the hit rectangle
			// it has when the row is bound, and routes touches there to the button.
			Rect imageHit = new Rect();
			deleteButton.getHitRect(imageHit);
			imageHit.top -= 30;
			imageHit.left -= 30;
			imageHit.right += 30;
			imageHit.bottom += 30;
			view.setTouchDelegate(new TouchDelegate(imageHit, deleteButton));
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		int resId = ResourceHelper.getResourceId(getContext(), "zclicker_deleteButton", ResourceType.VIEW);
		if (v.getId() == resId) {
			if (listener != null) {
				int position = (Integer) v.getTag();
				listener.onDeleteRequested(getItem(position));
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			return true;

		case MotionEvent.ACTION_MOVE:
			return true;

		case MotionEvent.ACTION_UP:
			v.setPressed(false);

			if (listener != null) {
				final int position = (Integer) v.getTag();
				getItem(position);
				listener.onItemSelected(position);
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
			v.setPressed(false);
			return true;

		default:
			return false;
		}
	}
}
