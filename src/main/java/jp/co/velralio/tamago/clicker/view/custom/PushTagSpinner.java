/*
 * A Spinner that tells a listener about selection events. Each setSelection call notifies the
 * listener, and so does the first regain of window focus after a click. Selecting the position
 * that is already selected also calls the OnItemSelectedListener, which a plain Spinner does not
 * do for an unchanged selection.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class PushTagSpinner extends Spinner {

	public static interface OnSpinnerEventsListener {
		public void onSpinnerEvent();
	}
	
	private OnSpinnerEventsListener listener;
	/**
	 * Set by performClick and cleared the next time the window regains focus, so each click gives
	 * at most one notification.
	 */
	public boolean userClickPending = false;

	public PushTagSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PushTagSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PushTagSpinner(Context context) {
		super(context);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Fires only when the window regains focus after a click, such as when the dropdown
		// closes.
		if (userClickPending && hasFocus) {
			userClickPending = false;
			if (listener != null) {
				listener.onSpinnerEvent();
			}
		}
	}

	@Override
	public boolean performClick() {
		userClickPending = true;
		return super.performClick();
	}

	@Override
	public void setSelection(int position) {
		// This must be checked before super.setSelection changes the selected position.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);
		if (listener != null) {
			listener.onSpinnerEvent();
		}
		if (sameSelected) {
			// Manually invoke item select
			OnItemSelectedListener selectedListener = getOnItemSelectedListener();
			if (selectedListener != null) {
				selectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
			}
		}
	}
	
	@Override
	public void setSelection(int position, boolean animate) {
		// Same as setSelection(int), with the animate flag passed on.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (listener != null) {
			listener.onSpinnerEvent();
		}
		if (sameSelected) {
			// Manually invoke item select
			OnItemSelectedListener selectedListener = getOnItemSelectedListener();
			if (selectedListener != null) {
				selectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
			}
		}
	}

	public void setSpinnerEventsListener(
	        OnSpinnerEventsListener onSpinnerEventsListener)
	{
		// Passing null stops all notifications.
		listener = onSpinnerEventsListener;
	}

}
