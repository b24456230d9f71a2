/*
 * Builds a table of menu rows from the MainTab list that the host activity's intent carries under
 * "moremenu_entries", with one row for each entry whose className resolves to a class and a thin
 * border view between positions. Pressing a row asks the host MoreMenuActivity to open that
 * entry's tab by key and class. The host is captured in onCreate and used by onCreateView, so
 * onCreate must run first, and onResume sets the screen title.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.tabs.MainTab;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.custom.MoreMenuTableRow;

/**
 * Fragment for the More menu tab.
 */
public class MoreMenuFragment extends Fragment
{
	public static final String TAG = MoreMenuActivity.class.getSimpleName();
	
	public MoreMenuActivity activity;
	public ArrayList<MainTab> entries;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException under any other host activity, and onCreateView
		// relies on this field being set.
		activity = (MoreMenuActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_moremenu", ResourceType.LAYOUT), container, false);
		
		// This is read on every view creation, so a recreated view rebuilds its rows from the same
		// intent extra.
		entries = activity.getIntent().getParcelableArrayListExtra("moremenu_entries");
		
		// Proceed only if we have at least 1 entry to display.
		if (entries != null && entries.size() > 0)
		{
			ArrayList<MainTab> menuEntries = entries;
			TableLayout table = (TableLayout) v.findViewById(ResourceHelper.getResourceId(activity, "zclicker_moremenu_table", ResourceType.VIEW));
			
			for (int i = 0, entriesSize = menuEntries.size(); i < entriesSize; i++)
			{
				MainTab r = menuEntries.get(i);
				try
				{
					MoreMenuTableRow tableRow =
							new MoreMenuTableRow(activity, r.label);
					
					final String id = r.key;
					// The class is resolved before the row is added, so an unknown className
					// throws here and that row never reaches the table.
					final Class<?> activityClass = Class.forName(r.className);
					tableRow.setOnTouchListener(new View.OnTouchListener() 
					{
				    	@Override
				    	public boolean onTouch(View view, MotionEvent event)
				    	{
				    		// Consuming ACTION_DOWN opens the tab as soon as the row is pressed,
				    		// and every other action returns false.
				    		if(event.getAction() == MotionEvent.ACTION_DOWN)
				    		{
				    			activity.openTabFragment(id, activityClass);
				    			return true;
				    		}
				    		return false;
				    	}
				    });
					table.addView(tableRow);
				}
				catch (ClassNotFoundException e)
				{
					Log.w(TAG, String.format(Locale.getDefault(), "More menu table row activity class not found: %s. Skipping..", r), e); //$NON-NLS-1$
				}
				
				// Borders follow every index but the last, so 3 entries get borders after indexes
				// 0 and 1. The check is on the index and not on whether the row was added, so a
				// skipped entry still leaves its border.
				if (i < entriesSize - 1)
				{
					// Border thickness in pixels.
					final int marginDp = (int) getResources().getDimension(ResourceHelper.getResourceId(activity, "zclicker_settings_table_border_size", ResourceType.DIMENSION)); //$NON-NLS-1$
					
					// Add the border between cells.
					View border = new View(activity);
					// The border fills the table's width, and its height is the border thickness.
					border.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, marginDp));
					int borderColorId = getResources().getColor(ResourceHelper.getResourceId(activity, "zclicker_table_border", ResourceType.COLOR));
					border.setBackgroundColor(borderColorId);
					table.addView(border);

					border.requestLayout();
					table.requestLayout();
				}
			}
		}
		return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// setTitle(int) resolves the string resource id itself.
		activity.setTitle(ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_title_more_android", ResourceType.STRING));
	}
}
