/*
 * Spinner adapter for choosing a value for one push tag. The closed spinner shows the tag's label
 * and the chosen option, both in an error colour when setTagState has flagged an error. The
 * drop-down rows are single-line checked labels using the app's theme colours.
 */
package jp.co.velralio.tamago.clicker.view.bookmark;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.KeyValue;

/**
 * PushTag Spinner Adapter.
 */
public class PushTagSpinnerAdapter extends ArrayAdapter<KeyValue> {

	private static final String TAG = PushTagSpinnerAdapter.class.getSimpleName();

	/**
	 * The tag whose options are listed, set only through setTagState; while it is null, the title
	 * label is left as inflated.
	 */
	private KeyValue pushTag;

	/**
	 * Overwritten on each getView call with the item at the position being drawn, which for a
	 * spinner is the current selection.
	 */
	private KeyValue selectedPushTag;

	private boolean hasError = false;

	private Context context;

	/**
	 * コンストラクター
	 *
	 * @param pushTagList
	 *            PushTagList
	 */
	public PushTagSpinnerAdapter(Context context, int resource, List<KeyValue> pushTagList) {
		super(context, resource, pushTagList);
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		CheckedTextView label = (CheckedTextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null);
		KeyValue item = getItem(position);
		label.setText(item.value);
		label.setTextColor(
			context.getColor(ResourceHelper.getResourceId(context, "zclicker_adaptive_foreground", ResourceType.COLOR)));
		label.setBackgroundColor(
			context.getColor(ResourceHelper.getResourceId(context, "zclicker_webtab_bg_color", ResourceType.COLOR)));

		// On Android 9 or later the row takes the parent's width. In night mode the parent's
		// layout params and background are also replaced, giving it a 2 px top margin and the
		// secondary colour.
		if (AppEnvironment.isAndroid9OrLater() && parent != null) {
			label.setWidth(parent.getWidth());
			if (AppEnvironment.isNightMode(context)) {
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.setMargins(0, 2, 0, 0);
				parent.setLayoutParams(ll);
				parent.setBackgroundColor(
					context.getColor(ResourceHelper.getResourceId(context, "zclicker_adaptive_secondary", ResourceType.COLOR)));
			}
		}

		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);

		return label;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		selectedPushTag = getItem(position);

		LayoutInflater mInflater;
		View view = convertView;

		if (view == null) {
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(ResourceHelper.getResourceId(
				context, "zclicker_spinner_pushtag", ResourceType.LAYOUT), null);
		}

		if (pushTag != null) {
			TextView pushTagTitle = view.findViewById(ResourceHelper.getResourceId(
				context, "zclicker_pushTagTitle", ResourceType.VIEW));
			pushTagTitle.setText(pushTag.value);
			if (hasError) {
				pushTagTitle.setTextColor(
					context.getColor(ResourceHelper.getResourceId(
						context, "zclicker_pushtag_settings_error_color", ResourceType.COLOR)));
			} else {
				pushTagTitle.setTextColor(
					context.getColor(ResourceHelper.getResourceId(
						context, "zclicker_adaptive_foreground", ResourceType.COLOR)));
			}
		}

		if (selectedPushTag != null) {
			TextView selectedOption = view.findViewById(ResourceHelper.getResourceId(
				context, "zclicker_pushTagSelectedOption", ResourceType.VIEW));
			selectedOption.setText(selectedPushTag.value);
			if (hasError) {
				selectedOption.setTextColor(
					context.getColor(ResourceHelper.getResourceId(
						context, "zclicker_pushtag_settings_error_color", ResourceType.COLOR)));
			} else {
				selectedOption.setTextColor(
					context.getColor(ResourceHelper.getResourceId(
						context, "zclicker_adaptive_secondary", ResourceType.COLOR)));
			}
		}

		return view;
	}

	/**
	 * Only stores the state; already drawn views change at their next getView. A null hasError
	 * throws NullPointerException on unboxing.
	 */
	public final void setTagState(KeyValue pushTag, Boolean hasError) {
		this.pushTag = pushTag;
		this.hasError = hasError;
	}
}
