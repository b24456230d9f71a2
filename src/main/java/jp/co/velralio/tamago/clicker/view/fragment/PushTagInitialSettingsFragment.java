/*
 * Shows the saved push tags as up to five spinner rows and lets the user confirm their choices
 * before notification setup ends. onCreate copies PushTagManager's tag list and registers a locale
 * receiver. onCreateView calls bindSpinners, which fills and shows one row per entry and hides the
 * rest; each spinner writes the picked option key back into its Campaign2. A locale change
 * triggers a reload at once while the screen is resumed; otherwise onResume consumes the
 * LocalizedWording flag and reloads then. The OK button reports to the host activity through the
 * callback that onAttach requires, then marks initial settings done.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.Campaign2;
import jp.co.velralio.tamago.clicker.view.bookmark.PushTagSpinnerAdapter;
import jp.co.velralio.tamago.clicker.view.custom.PushTagSpinner;

public class PushTagInitialSettingsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = PushTagInitialSettingsFragment.class.getSimpleName();

    private View rootView;
    private TextView titleView;
    private TableLayout tagTable;
    private Button okButton;

    private PushTagInitialSettingsFragmentCallback callback;

    /**
     * Working list whose Campaign2 selectedValue fields carry the user's choices; it is handed to
     * the callback on confirm and passed to PushTagManager for reconciling.
     */
    private List<Campaign2> settingsList;

    private LocaleChangeReceiver localeReceiver;

    /**
     * True between onPause and onResume; the locale receiver checks it, so a change that arrives
     * in the background is left for onResume to handle.
     */
    private boolean paused = false;
    
    /**
     * Spinners bound in the latest bindSpinners pass; the list is cleared and refilled there, so
     * isAnySpinnerOpen only scans current rows.
     */
    private List<PushTagSpinner> spinners = new ArrayList<>();
    /**
     * Tag index of the spinner that took the last accepted touch down, or -1 when none has; each
     * spinner's event listener resets it.
     */
    private int selectedIndex = -1;
    
    /**
     * Set from BookmarkClicker.isPushNotificationEnabled at creation; it chooses between the
     * network-aware confirm path and the plain reconcile path in onClick.
     */
    private boolean initialSetup = false;

    /**
     * Host activity contract: onSettingsConfirmed receives the edited list when tags are to be
     * sent, and onFinished closes the flow in the other cases.
     */
    public interface PushTagInitialSettingsFragmentCallback {

        public void onSettingsConfirmed(List<Campaign2> settingsList);

        public void onFinished();
    }

    /**
     * Receives locale change broadcasts through LocalBroadcastManager; it is registered in
     * onCreate and unregistered in onDestroy, so it lives as long as the retained instance.
     */
    public final class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
                if (!paused) {
                    // Reload immediately while this screen is not paused
                    LocalizedWording.getInstance().enabled = false;

                    // The shared flag was cleared just before this call, so the next onResume does
                    // not run a second reload for the same change.
                    refreshSettings();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps settingsList, the receiver and initialSetup across
        // configuration changes, so onCreate and the registration run once while views are rebuilt
        // in onCreateView.
        setRetainInstance(true);

        initialSetup = BookmarkClicker.isPushNotificationEnabled(getActivity());

        // The ArrayList copy gives the fragment its own list object, but the Campaign2 elements
        // are the same objects the manager holds.
        settingsList = new ArrayList<Campaign2>(PushTagManager.getInstance().pushTagList);

        localeReceiver = new LocaleChangeReceiver();

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localeReceiver, iFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_pushtaginitialsettings", ResourceType.LAYOUT), container, false); 
        
        titleView = (TextView)(rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_pushtaginitialsettings_text", ResourceType.VIEW)));

        tagTable = (TableLayout)(rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_pushtaginitialsettings_pushtag", ResourceType.VIEW)));
        // bindSpinners may call onFinished straight away when PushTagManager reports no pending
        // entries; callback is already set by onAttach at this point.
        bindSpinners(rootView);
        
        okButton = (Button)rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_pushtaginitialsettings_okbutton", ResourceType.VIEW));
        okButton.setOnClickListener(this);
        
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
    	super.onAttach(context); 
    	
        try {
            // The host context must implement the callback; any other context fails attachment
            // with a ClassCastException that names it.
            callback = (PushTagInitialSettingsFragmentCallback)context;
        }

        catch (ClassCastException cce) {
            throw new ClassCastException(context.toString() + " must implement PushTagInitialSettingsFragmentCallback");
        }

    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        // Pairs with the registration in onCreate; with a retained instance this runs when the
        // fragment is finally removed, not on each configuration change.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Consume the pending reload flag and reload once
        if (LocalizedWording.getInstance().enabled) {
            LocalizedWording.getInstance().enabled = false;

            refreshSettings();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set here so that locale broadcasts received while hidden only leave the shared flag for
        // onResume instead of touching views.
        paused = true;
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            // With initialSetup true, the outcome depends on connectivity and on
            // hasPendingEntries; with it false, the edits are only reconciled into the saved data
            // locally.
            if (initialSetup) {
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {                
                    // network not available
                    
                    // update local pushtag data even if network not available
                    PushTagManager.reconcileSavedList(getActivity(), settingsList, null);
                    PushTagManager.getInstance();
                    // Offline, settingsList is recorded as unsent entries in PushTagManager, and
                    // the screen closes without a server request.
                    PushTagManager.addUnsentEntries(getActivity(), settingsList);
                    
                    callback.onFinished();
                } else if (PushTagManager.getInstance().hasPendingEntries(getActivity())) {
                    // request to update push tags even if no change in initial setup
                    if (callback != null) {
                        // The host receives the edited list to send; this path does not call
                        // onFinished itself.
                        callback.onSettingsConfirmed(settingsList);
                    }
                } else {
                    callback.onFinished();
                }
            } else {
                PushTagManager.reconcileSavedList(getActivity(), settingsList, null);
                callback.onFinished();
            }
            
            // Reached after every OK path, so the initial settings are marked done whether the
            // tags were sent, queued or only reconciled.
            PushTagManager.markInitialSettingsDone(getActivity());
        }
    }

    /**
     * Reloads the saved push tag list and keeps the user's picks: each reloaded entry takes the
     * selectedValue of the entry with the same tag key in a snapshot of the old list, or "NONE"
     * when there is no match. Example: the old list has key a set to x, and the saved list has a
     * and b, so a becomes x and b becomes "NONE". It returns early before any view exists, because
     * bindSpinners needs rootView.
     */
    private void refreshSettings() {
        if (rootView == null) {
            return;
        }
        
        List<Campaign2> originalList;
        if (settingsList != null) {
            // The snapshot is taken before settingsList is replaced, so old selections can still
            // be looked up by key.
            originalList = new ArrayList<>(settingsList);
        } else {
            originalList = null;
        }
        
        List<Campaign2> saved = PushTagManager.getInstance().loadPushTagList(getActivity());
        settingsList = null;
        if (saved != null) {
            settingsList = new ArrayList<>(saved);           
        }

        if (settingsList != null) {
            for (Campaign2 campaign : settingsList){
                // A result of -1 means the tag key is absent from the snapshot.
                int i = PushTagManager.indexOfEntry(campaign.tag.key, originalList);
                campaign.selectedValue = i != -1 ? originalList.get(i).selectedValue : "NONE";
            }
        }
        
        bindSpinners(rootView);
    }

    /**
     * Binds entry i of the list to the views whose resource names end in i, counting from 0; the
     * hide loops below cover row names 0 to 4 and border names up to 3. When no entries are
     * pending, it only calls onFinished and leaves the views as they are.
     */
    private void bindSpinners(View rootView) {
        
        if (!PushTagManager.getInstance().hasPendingEntries(getActivity())) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }

        // From here on, settingsList and the manager's pushTagList are the same list object, so
        // spinner picks change the manager's Campaign2 entries directly.
        settingsList = PushTagManager.getInstance().pushTagList;
        spinners.clear();
        
        int i = 0;
        int total = settingsList.size();
        
        for (; i < total ; i++) {
            final Campaign2 campaign = settingsList.get(i);
            
            final PushTagSpinner spinner = (PushTagSpinner)(rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_spinner_pushtag"+String.valueOf(i), ResourceType.VIEW)));
            // An entry without a matching spinner view still gets its row shown below, but it gets
            // no adapter or listeners.
            if (spinner != null) {
                PushTagSpinnerAdapter pushTagAdapter = new PushTagSpinnerAdapter(getActivity(), ResourceHelper.getResourceId(getActivity(), "zclicker_spinner_pushtag", ResourceType.LAYOUT), campaign.options);
                pushTagAdapter.setTagState(campaign.tag, false);
                pushTagAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
                spinner.setAdapter(pushTagAdapter);
                spinner.setPrompt(campaign.tag.value);
                // An unknown or unset selectedValue falls back to the first option.
                int index = PushTagManager.indexOfOption(campaign.selectedValue, campaign.options);
                if (index == -1) {
                    index = 0;
                }
                final int selection = index;
                // The selection is posted to run later, after the item listener below is attached.
                // A fallback to index 0 can therefore write that option's value into
                // campaign.selectedValue.
                spinner.post(new Runnable() { public void run() {
                    spinner.setSelection(selection, false);
                }});
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        campaign.selectedValue = campaign.options.get(position).key;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {                        
                    }

                });
                
                // The row index stored as the view tag lets the touch listener compare this
                // spinner with selectedIndex.
                spinner.setTag(i);
                // Ignore touches on other spinners while one of them is open
                spinner.setOnTouchListener(new View.OnTouchListener() 
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) 
                    {
                        boolean handled = false;
                        
                        // On touch down, the event is consumed when a spinner has already claimed
                        // the gesture and some spinner still has userClickPending; otherwise this
                        // spinner claims it. On touch up, it is consumed unless this spinner holds
                        // the claim and none is pending. Returning true keeps the spinner from
                        // seeing the event.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (selectedIndex != -1 && isAnySpinnerOpen()) {
                                handled = true;
                            } else {
                                selectedIndex = (Integer)spinner.getTag();
                                handled = false;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (selectedIndex != (Integer)spinner.getTag() || isAnySpinnerOpen()) { 
                                handled = true;
                            }
                        }
                        
                        return handled;
                    }
                });
                
                spinner.setSpinnerEventsListener(new PushTagSpinner.OnSpinnerEventsListener() {

                    @Override
                    public void onSpinnerEvent() {
                        // Clearing the claim lets the next touch down on any row be accepted
                        // again.
                        selectedIndex = -1;
                    }
                });
                
                spinners.add(spinner);
            }

            TableRow row = (TableRow)(rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tablerow_pushtag"+String.valueOf(i), ResourceType.VIEW)));
            if (row != null) {
                row.setVisibility(View.VISIBLE);
            }
            
            // Borders sit between rows, so the last shown row gets none: with three entries,
            // borders 0 and 1 are shown.
            if (i < total - 1) {
                View view = (rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_border_pushtag"+String.valueOf(i), ResourceType.VIEW)));
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        
        // Hides the unused rows: with three entries, i ends at 3, so rows 3 and 4 are hidden.
        for (int j = i; j < 5; j++) {
            TableRow row = (TableRow)(rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tablerow_pushtag"+String.valueOf(j), ResourceType.VIEW)));
            if (row != null) {
                row.setVisibility(View.GONE);          
            }
        }
        
        // Starting at i - 1 also hides the border after the last shown row: with three entries,
        // borders 2 and 3 are hidden.
        int j = i - 1;
        for (; j < 4; j++) {
            View view = (rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_border_pushtag"+String.valueOf(j), ResourceType.VIEW)));
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True while any bound spinner has userClickPending set; the touch listener uses this to
     * refuse a new gesture.
     */
    private boolean isAnySpinnerOpen() {
        for(PushTagSpinner spinner : spinners) {
            if (spinner.userClickPending) {
                return true;
            }
        }
        
        return false;
    }
}
