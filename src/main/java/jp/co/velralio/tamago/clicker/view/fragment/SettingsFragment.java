/*
 * Settings screen: it builds help rows, preference check boxes and up to five push tag spinners
 * from resources looked up by name, and saves each check box change to SharedPreferences. Help
 * rows open their page in WebDisplayActivity, or go through BookmarkClicker's load-URL listener
 * when one is set. Push tag state lives in the PushTagManager singleton (pushTagList, dirty,
 * pendingCount, running send tasks). refreshPushTagSpinners rebuilds the spinners from it, and
 * PushTagSendCallback records each send result and writes the unsent list back to preferences.
 * onCreate loads URLs and passcodes and registers the locale receiver; onCreateView builds the
 * views and stores rootView; onPause and onResume hand running sends over to a new callback. A
 * long press on the version label asks for a passcode that turns log capture on or off, or zips
 * and shares the logs.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.location.GpsLocationTracker;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagTask;
import jp.co.velralio.tamago.clicker.controller.rvs.ZipLogs;
import jp.co.velralio.tamago.clicker.controller.rvs2.PushMode;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.PermissionUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.cache.LogCache;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.intent.ShareIntentFactory;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Campaign2;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;
import jp.co.velralio.tamago.clicker.sdk.SettingsButtonRegistry;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;
import jp.co.velralio.tamago.clicker.view.bookmark.PushTagSpinnerAdapter;
import jp.co.velralio.tamago.clicker.view.custom.PushTagSpinner;
import jp.co.velralio.tamago.clicker.view.dialog.RvsLogPasscodeDialog;

/**
 * This is settings screen.
 */
public final class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RvsLogPasscodeDialog.PasscodeListener {
    /**
     * Simple class name, available as a fragment or log tag.
     */
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Filled by loadSettingUrls from the raw JSON settings resource, with "about:blank" passed as
     * the default for each key; onClick and openSettingsUrl read them.
     */
    public String faqUrl = null;
    public String contactSupportUrl = null;
    public String aboutUrl = null;
    public String manualUrl = null;
    public String legalUrl = null;
    /**
     * Not shown as rows; the spinner listener only checks whether a push tag key appears in them
     * as a placeholder, to flag the matching web tab for reload.
     */
    private String homeUrl;
    private String howToUrl;

    /**
     * Looked up in onCreateView; every row uses this fragment as its click listener, and onClick
     * picks the action by view id.
     */
    public TableRow faqRow;
    public TableRow manualRow;
    public TableRow appSettingsRow;
    public TableRow contactSupportRow;
    public TableRow aboutRow;
    public TableRow legalRow;
    public TableRow versionInfoRow;
    /**
     * The two GPS rows and their bottom borders are hidden together in onCreateView when
     * gpsEnabled is false.
     */
    public TableRow gpsSettingsRow;
    public View gpsSettingsBorderBottom;
    public TableRow gpsDescriptionRow;
    public View gpsDescriptionBorderBottom;
    public TextView gpsStatusText;

    /**
     * Each box mirrors one boolean preference key, read in onCreateView and written back in
     * onCheckedChanged.
     */
    public CheckBox autoOpenLinksCheckBox;
    public CheckBox soundsCheckBox;
    public CheckBox gpsCheckBox;
    public CheckBox webCookieCheckBox;
    public CheckBox qrDetectionCheckBox;
    /**
     * Set in onCreate; onCheckedChanged returns early while it is null.
     */
    public SharedPreferences prefs;

    /**
     * Set in onPause when send tasks are still running and cleared in onResume; while it is true,
     * resumePushTagSending saves state but skips rebuilding the spinners. Kept across re-creation
     * through the instance state.
     */
    public boolean cancelledFromBackground = false;
    /**
     * True from onPause until the next onResume; the locale receiver ignores broadcasts while it
     * is set.
     */
    public boolean inBackgroundMode = false;

    public LocaleChangeReceiver localeReceiver;
    /**
     * Cleared and refilled by each refreshPushTagSpinners call; spinners and adapters sit at the
     * position of their entry in pushTagList.
     */
    public List<PushTagSendCallback> pushTagCallbacks = new ArrayList<>();
    public List<PushTagSpinner> pushTagSpinners = new ArrayList<>();
    public List<PushTagSpinnerAdapter> pushTagAdapters = new ArrayList<>();
    /**
     * spinnerManuallySet marks a selection made by code, so onItemSelected ignores it;
     * spinnerDialogOpened marks that the user opened a dropdown. A selection is handled only when
     * the second is true and the first is false, and both are reset after every onItemSelected.
     */
    public boolean spinnerManuallySet = false;
    public boolean spinnerDialogOpened = false;
    /**
     * Position of the spinner that received the last ACTION_DOWN, or -1 when none; the touch
     * listener uses it to let only one spinner react at a time.
     */
    public int pendingSpinnerIndex = -1;
    /**
     * Cached in onCreate and used as the Context for intents, preferences and the title.
     */
    public Activity activity;
    /**
     * Holds the flag GPS enable.
     */
    public boolean gpsEnabled;
    /**
     * Only kept up to date when BookmarkClicker has a load-URL listener: openUrlInSdk sets both
     * fields, and they are saved and restored only in that case.
     */
    public Url loadedUrl = null;
    private String settingUrl = null;

    /**
     * Placeholder values; onCreate replaces both with the passcodes read from ZipLogs before any
     * passcode can be entered.
     */
    private String modePasscode = "1357";//default password
    private String sendPasscode = "2468";
    /**
     * Assigned at the end of onCreateView and null before it, so the push tag methods that touch
     * views check it first.
     */
    public View rootView;
    /**
     * Current bulk-send callback, created in onResume or refreshPushTagState; resumePushTagSending
     * reads its pushTags and unsentMap, so it must be set before that method runs.
     */
    public PushTagSendCallback pushTagCallback;

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy; on a locale
     * change it reloads the setting URLs and then brings push tag sending back in line.
     */
    public final class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // compareTo returning 0 means the action string equals ACTION_LOCALE_CHANGED.
            if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
                if (inBackgroundMode) return;

                // The URLs are reloaded right here, so the flag is cleared first; otherwise
                // onResume would see it set and load them a second time.
                LocalizedWording.getInstance().enabled = false;
                loadSettingUrls();

                // Running tasks with dirty set (a bulk resend) are saved through
                // resumePushTagSending, while a single running send only persists its own entry.
                // With no tasks but the saving flag set, the unsent entries are restored, the
                // spinners rebuilt, and the method returns without a resend.
                if (BookmarkClicker.isPushNotificationEnabled(getActivity())) {
                    if (PushTagManager.getInstance().hasRunningTasks()) {
                        if (PushTagManager.getInstance().dirty)
                            resumePushTagSending();
                        else {
                            int runningId = PushTagManager.getInstance().getRunningTaskId();
                            // -1 means no running task, and the upper bound keeps pushTagList.get
                            // inside the list.
                            if (runningId != -1 && runningId < PushTagManager.getInstance().pushTagList.size()) {
                                PushTagManager.getInstance().persistCampaign(getActivity(), PushTagManager.getInstance().pushTagList.get(runningId));
                            }
                        }
                    } else if (PushTagManager.getInstance().saving) {
                        restoreUnsentPushTags();
                        if (rootView != null) refreshPushTagSpinners(rootView);
                        return;
                    }

                    // Restores unsent entries and, when the network is up, starts a bulk resend of
                    // them.
                    refreshPushTagState();
                }
            }
        }
    }

    /**
     * Callback class for sending multiple push tags.
     */
    public final class PushTagSendCallback implements PushTagTask.Callback, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        /**
         * Works in one of two modes chosen by startSending: bulk (sending true) counts results
         * until sentCount reaches expectedCount and then writes everything once, while single
         * (false) handles one spinner change at once. It is also the cancel and click listener of
         * the progress dialog. sentCount counts successes and failures alike.
         */
        private int sentCount = 0;
        /**
         * Tag id to value still waiting to be sent, loaded from the "pref_pushtag_unsent_list"
         * preference; successes remove keys and bulk failures put them back.
         */
        private Map<String, String> unsentMap = new HashMap<>();
        private List<Campaign2> pushTags = null;
        /**
         * Size of unsentMap when sending starts; bulk mode finishes when sentCount reaches it.
         * Example: 3 unsent tags, 2 succeed and 1 fails, so the third result brings sentCount to 3
         * and the written map holds only the failed tag.
         */
        private int expectedCount = 0;
        /**
         * Position reported by the last single-mode result, -1 until one arrives; applyPushTagEdit
         * falls back to pendingCount while it is -1.
         */
        public int selectedIndex = -1;
        public boolean sending;

        /**
         * Must run before any result arrives, because it fills unsentMap and pushTags, which every
         * callback method reads; force chooses bulk mode.
         */
        public void startSending(boolean force) {
            sending = force;

            PushTagManager.loadMapFromPrefs(getActivity(), unsentMap, "pref_pushtag_unsent_list");
            expectedCount = unsentMap.size();
            // Holds the manager's own list object, so unsent flags changed through it change the
            // manager's entries.
            pushTags = PushTagManager.getInstance().pushTagList;
        }

        @Override
        public void onTagSent(String tagId, String value, int index) {
            // Removed in both modes, so any map written later no longer holds the tag that was
            // just sent.
            unsentMap.remove(tagId);

            if (sending) {
                sentCount++;
                Campaign2 pt = PushTagManager.findEntry(tagId, pushTags);
                if (null != pt) pt.unsent = false;

                // Only the last expected result writes the saved list and the unsent map, closes
                // the progress dialog and rebuilds the spinners, so partial results are written
                // once.
                if (sentCount == expectedCount) {
                    PushTagManager.reconcileSavedList(getActivity(), pushTags, null);
                    PushTagManager.writeUnsentList(getActivity(), unsentMap);
                    PushTagManager.getInstance().dismissProgress();

                    // The rebuild redraws every spinner's unsent marker from the updated entries.
                    if (null != rootView) refreshPushTagSpinners(rootView);
                }

                return;
            }

            // Single mode: the new value is stored and marked sent, the remaining unsent map is
            // written, and only the adapter at this position is refreshed.
            selectedIndex = index;
            PushTagManager.getInstance().dismissProgress();

            Campaign2 pt = PushTagManager.findEntry(tagId, pushTags);
            if (null != pt) {
                pt.selectedValue = value;
                pt.unsent = false;
                PushTagManager.saveCampaign(getActivity(), pt);
                PushTagManager.writeUnsentList(SettingsFragment.this.getActivity(), unsentMap);

                // The adapter list can be shorter than pushTagList when a spinner view is missing,
                // hence the bound check before get.
                if (index < pushTagAdapters.size()) {
                    PushTagSpinnerAdapter adapter = pushTagAdapters.get(index);
                    adapter.setTagState(pt.tag, pt.unsent);
                    adapter.notifyDataSetChanged();
                }

                // The error row is shown only while some entry is still unsent.
                if (null != rootView) updatePushTagErrorVisibility(rootView);
            }
        }

        @Override
        public void onTagFailed(String tagId, String value, int index) {
            // A bulk failure counts toward completion like a success, but the tag goes back into
            // unsentMap and is marked unsent, so the written list keeps it for a later resend.
            if (sending) {
                sentCount++;
                unsentMap.put(tagId, value);
                Campaign2 pt = PushTagManager.findEntry(tagId, pushTags);
                if (null != pt) pt.unsent = true;

                if (sentCount == expectedCount) {
                    PushTagManager.reconcileSavedList(getActivity(), pushTags, null);
                    PushTagManager.writeUnsentList(getActivity(), unsentMap);
                    PushTagManager.getInstance().dismissProgress();
                    if (null != rootView) refreshPushTagSpinners(rootView);
                }

                return;
            }

            // A single failure keeps the user's choice locally but marked unsent, through
            // applyPushTagEdit.
            selectedIndex = index;
            PushTagManager.getInstance().dismissProgress();
            applyPushTagEdit(value);
        }

        /**
         * Stores a value as chosen but not yet sent. The position is selectedIndex, or the
         * manager's pendingCount while selectedIndex is -1 (the offline path sets pendingCount
         * first); nothing happens when both are -1.
         */
        public void applyPushTagEdit(String value) {
            int index = selectedIndex != -1 ? selectedIndex : PushTagManager.getInstance().pendingCount;

            if (index != -1) {
                // pushTags comes from startSending, and the index must lie inside it.
                Campaign2 pt = pushTags.get(index);
                pt.selectedValue = value;
                pt.unsent = true;

                // Both saveCampaign and persistCampaign are called, the same pair used in the rest
                // of the file to keep the entry stored.
                PushTagManager.saveCampaign(getActivity(), pt);
                PushTagManager.getInstance().persistCampaign(getActivity(), pt);

                if (index < pushTagAdapters.size()) {
                    PushTagSpinnerAdapter adapter = pushTagAdapters.get(index);
                    adapter.setTagState(pt.tag, pt.unsent);
                    adapter.notifyDataSetChanged();
                }

                if (null != rootView) updatePushTagErrorVisibility(rootView);
            }
        }

        /**
         * Closing the dialog in bulk mode saves whatever results arrived; in single mode the
         * running task id is kept in pendingCount, the position applyPushTagEdit falls back to.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            PushTagManager.getInstance().dismissProgress();

            if (sending) {
                resumePushTagSending();
                return;
            }

            PushTagManager.getInstance().pendingCount = PushTagManager.getInstance().getRunningTaskId();
        }

        /**
         * A dialog button does the same as cancelling the dialog.
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            PushTagManager.getInstance().dismissProgress();

            if (sending) {
                resumePushTagSending();
                return;
            }

            PushTagManager.getInstance().pendingCount = PushTagManager.getInstance().getRunningTaskId();
        }
    }

    /**
     * Loads the setting URLs, restores the saved state and registers the
     * locale change receiver.
     *
     * @param savedInstanceState If non-null, this fragment is being re-created
     *                           from a previous saved state as given here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity and prefs must be set before loadSettingUrls, which reads both.
        activity = getActivity();
        prefs = PreferenceHelper.getPreferences(activity);

        loadSettingUrls();

        // Flags come back from the keys written in onSaveInstanceState; the URL pair is read only
        // when a load-URL listener exists, the same condition under which it was saved.
        if (null != savedInstanceState) {
            cancelledFromBackground = savedInstanceState.getBoolean("isCancelledFromBg", false);
            inBackgroundMode = savedInstanceState.getBoolean("onBackgroundMode", false);
            spinnerManuallySet = savedInstanceState.getBoolean("spinnerManualSet", false);
            spinnerDialogOpened = savedInstanceState.getBoolean("spinnerDialogHasOpened", false);

            if (BookmarkClicker.getLoadUrlListener() != null) {
                loadedUrl = savedInstanceState.getParcelable("loadedUrl");
                settingUrl = savedInstanceState.getString("settingUrl");
            }
        } else {
            if (BookmarkClicker.getLoadUrlListener() != null) {
                // Fresh start in SDK mode: a settings-type Url with no address yet.
                loadedUrl = new Url(null, UrlType.SETTINGS_URL);
                settingUrl = null;
            }
        }
        ZipLogs.getInstance();
        // These values are what onPasscodeEntered compares the entered text against.
        modePasscode = ZipLogs.getPasscode(activity, ZipLogs.PasscodeMode.ModePasscode);
        ZipLogs.getInstance();
        sendPasscode = ZipLogs.getPasscode(activity, ZipLogs.PasscodeMode.SendPasscode);

        localeReceiver = new LocaleChangeReceiver();
        IntentFilter localeFilter = new IntentFilter();
        localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Matched by the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localeReceiver, localeFilter);
    }

    /**
     * Configures the whole settings screen.
     *
     * @param inflater           Instantiate a layout XML file into its corresponding {@link
     *                           android.view.View} objects.
     * @param container          Identifier of the fragment container
     * @param savedInstanceState If available, this Bundle is the state from a
     *                           previous instance of this fragment.
     * @return a view to be displayed on UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_settings", ResourceType.LAYOUT), container, false);

        // The label shows prefix plus version name; a long press opens the passcode dialog with
        // this fragment as its target, so the entered code can reach this fragment's
        // PasscodeListener.
        String prefix = AppEnvironment.getVersionLabelPrefix(getActivity());
        String version = AppEnvironment.getVersionName(getActivity());

        TextView versionLabel = (TextView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_versionLabel", ResourceType.VIEW));
        versionLabel.setText(prefix.concat(version));
        versionLabel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RvsLogPasscodeDialog rvsLogPasscodeDialog = RvsLogPasscodeDialog.newInstance();
                rvsLogPasscodeDialog.setTargetFragment(SettingsFragment.this, 0);
                rvsLogPasscodeDialog.show(getFragmentManager(), RvsLogPasscodeDialog.TAG);
                return true;
            }
        });

        // Every view id is resolved by resource name through ResourceHelper instead of generated
        // constants.
        faqRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowFaq", ResourceType.VIEW));
        manualRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowManual", ResourceType.VIEW));
        appSettingsRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowAppSettings", ResourceType.VIEW));
        contactSupportRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowContactSupport", ResourceType.VIEW));
        aboutRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowAbout", ResourceType.VIEW));
        legalRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowLegal", ResourceType.VIEW));
        versionInfoRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowVersionInfo", ResourceType.VIEW));

        gpsSettingsRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowGpsSettings", ResourceType.VIEW));
        // Border views use the row's id name with "_border_bottom" appended.
        gpsSettingsBorderBottom = rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowGpsSettings" + "_border_bottom", ResourceType.VIEW));
        gpsDescriptionRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowGPSSettingDescription", ResourceType.VIEW));
        gpsDescriptionBorderBottom = rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowGPSSettingDescription" + "_border_bottom", ResourceType.VIEW));

        gpsStatusText = (TextView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_textViewGpsSettings", ResourceType.VIEW));

        // All rows share one listener; onClick tells them apart by id.
        faqRow.setOnClickListener(this);
        manualRow.setOnClickListener(this);
        appSettingsRow.setOnClickListener(this);
        contactSupportRow.setOnClickListener(this);
        aboutRow.setOnClickListener(this);
        legalRow.setOnClickListener(this);
        versionInfoRow.setOnClickListener(this);

        // The change listener of the GPS check box will be set later
        autoOpenLinksCheckBox = (CheckBox) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxAutoOpenLinks", ResourceType.VIEW));
        soundsCheckBox = (CheckBox) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxSounds", ResourceType.VIEW));
        gpsCheckBox = (CheckBox) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxGpsSettings", ResourceType.VIEW));
        webCookieCheckBox = (CheckBox) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxWebCookie", ResourceType.VIEW));
        qrDetectionCheckBox = (CheckBox) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxQRDetection", ResourceType.VIEW));
        // Listeners are attached before the saved states are applied below, so a box whose stored
        // state differs from its layout default goes through onCheckedChanged and commits the same
        // value again. Example: auto-open links stored as true on an unchecked box.
        autoOpenLinksCheckBox.setOnCheckedChangeListener(this);
        soundsCheckBox.setOnCheckedChangeListener(this);
        webCookieCheckBox.setOnCheckedChangeListener(this);
        qrDetectionCheckBox.setOnCheckedChangeListener(this);

        // Defaults when a key is absent: auto-open links on, the other boxes off.
        autoOpenLinksCheckBox.setChecked(prefs.getBoolean("pref_key_item_links", true));
        soundsCheckBox.setChecked(prefs.getBoolean("pref_key_item_sounds", false));

        webCookieCheckBox.setChecked(prefs.getBoolean("pref_key_web_cookie_enabled", false));
        qrDetectionCheckBox.setChecked(prefs.getBoolean("pref_key_qr_detection_enabled", false));

        // gpsEnabled was computed in loadSettingUrls during onCreate; when it is false the GPS box
        // never gets a listener and its four views are hidden.
        if (gpsEnabled) {
            gpsCheckBox.setChecked(prefs.getBoolean("pref_key_gps", false));
            gpsCheckBox.setOnCheckedChangeListener(this);
        } else {
            gpsSettingsRow.setVisibility(View.GONE);
            gpsSettingsBorderBottom.setVisibility(View.GONE);
            gpsDescriptionRow.setVisibility(View.GONE);
            gpsDescriptionBorderBottom.setVisibility(View.GONE);
        }

        // The preference font color goes to the version label (only while visible) and to the
        // three group headers.
        int fontColor = PreferenceHelper.getFontColor(activity);
        TextView txt = (TextView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_versionLabel", ResourceType.VIEW));
        if (null != txt && txt.getVisibility() == View.VISIBLE) {
            txt.setTextColor(fontColor);
        }
        txt = (TextView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_textViewPushTagGroup", ResourceType.VIEW));
        txt.setTextColor(fontColor);
        txt = (TextView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_textViewHelpGroup", ResourceType.VIEW));
        txt.setTextColor(fontColor);
        txt = (TextView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_textViewInfoGroup", ResourceType.VIEW));
        txt.setTextColor(fontColor);

        // Unsent entries are restored into the manager before the spinners are built, so their
        // unsent markers show.
        restoreUnsentPushTags();
        refreshPushTagSpinners(rootView);

        // SDK-registered rows are appended after the built-in layout is complete.
        addButtonToSettingsFragment(rootView);

        DebugLogger.d();

        // Stored last; code that runs before this sees rootView as null and skips view updates.
        this.rootView = rootView;
        return rootView;
    }

    /**
     * Appends one row per registered label to each table layout named in SettingsButtonRegistry: a
     * border when the table already has children, a weighted text title, and an invisible disabled
     * check box that reserves the same width as the built-in check box rows. Entries with id -1,
     * an empty label, or an id that does not resolve to a TableLayout in rootView are skipped; a
     * null listener gives a disabled row.
     */
    private void addButtonToSettingsFragment(View rootView) {
        // The context may be null in case the fragment is detached from the activity, we should take care of it here
        Context context = getActivity();

        // Buttons registered through the SDK, keyed by table layout id
        Map<Integer, LinkedHashMap<String, View.OnClickListener>> buttonMap = SettingsButtonRegistry.getListeners();

        if (context == null || buttonMap == null || buttonMap.isEmpty())
            return;

        // Rows within a table follow the LinkedHashMap's insertion order.
        for (int tableLayoutId : buttonMap.keySet()) {
            LinkedHashMap<String, View.OnClickListener> tableLayoutMap = buttonMap.get(tableLayoutId);
            if (tableLayoutMap == null || tableLayoutMap.isEmpty())
                continue;

            /* Add each button to the table layout with id that was obtained above */
            for (Map.Entry<String, View.OnClickListener> tableRowMap : tableLayoutMap.entrySet()) {
                String buttonString = tableRowMap.getKey();
                View.OnClickListener clickListener = tableRowMap.getValue();

                // The id check sits inside the entry loop, so a table keyed -1 contributes no
                // rows.
                if (tableLayoutId == -1 || !StringUtil.isNotEmpty(buttonString))
                    continue;

                TableLayout tableLayout;
                // findViewById returns any View type, so an id that names a non-table view throws
                // ClassCastException on the cast and that entry is skipped.
                try {
                    tableLayout = (TableLayout) rootView.findViewById(tableLayoutId);
                    if (tableLayout == null)
                        continue;
                } catch (ClassCastException ex) {
                    String.format("[ClickerSDK->addButtonToSettingsScreen] Cannot add button \"%s\", table layout " +
                            "cannot be cast. Please make sure that the fragment resource is updated correctly.", buttonString);
                    continue;
                }

                /* Add border */
                if (tableLayout.getChildCount() > 0) {
                    // Borders go only between rows, never above the first one.
                    View border = new View(context);
                    TableRow.LayoutParams borderLayout = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT,
                            context.getResources().getDimensionPixelSize(ResourceHelper.getResourceId(context, "zclicker_settings_table_border_size", ResourceType.DIMENSION)));
                    border.setLayoutParams(borderLayout);
                    border.setBackgroundColor(context.getResources().getColor(ResourceHelper.getResourceId(context, "zclicker_table_border", ResourceType.COLOR)));

                    tableLayout.addView(border);
                }

                /* Table row so that user can press it */
                TableRow tableRow = new TableRow(context);
                TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(tableRowParams);
                tableRow.setGravity(Gravity.CENTER_VERTICAL);

                /* Resource for layout weight of text title */
                TypedValue resourceValue = new TypedValue();
                // One TypedValue is reused for both weights; textWeight is read into a float
                // before the second lookup overwrites it.
                getResources().getValue(ResourceHelper.getResourceId(context, "zclicker_row_textview_weight", ResourceType.DIMENSION), resourceValue, true);
                float textWeight = resourceValue.getFloat();

                /* Resource for layout weight of check box */
                getResources().getValue(ResourceHelper.getResourceId(context, "zclicker_row_checkbox_weight", ResourceType.DIMENSION), resourceValue, true);
                float checkBoxWeight = resourceValue.getFloat();

                /* Text title */
                TextView textView = new TextView(context);
                // The text and the check box container split the row width by these two weights.
                TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, textWeight);
                textParams.setMargins(context.getResources().getDimensionPixelSize(ResourceHelper.getResourceId(context, "zclicker_settings_table_row_margin", ResourceType.DIMENSION)), 0, 0, 0);
                textView.setLayoutParams(textParams);
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setTextColor(context.getResources().getColor(ResourceHelper.getResourceId(context, "zclicker_adaptive_foreground", ResourceType.COLOR)));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(ResourceHelper.getResourceId(context, "zclicker_default_font_size", ResourceType.DIMENSION)));

                textView.setText(buttonString);
                tableRow.addView(textView);

                /* If the OnClickListener is null, set this button in disabled state */
                if (clickListener == null)
                    tableRow.setEnabled(false);
                else    /* Otherwise use the registered OnClickListener */
                    tableRow.setOnClickListener(clickListener);

                /* The weight empty container to prevent drawing disturbance */
                LinearLayout emptyContainer = new LinearLayout(context);
                TableRow.LayoutParams emptyContainerLayout = new TableRow.LayoutParams(
                        context.getResources().getDimensionPixelSize(ResourceHelper.getResourceId(context, "zclicker_settings_empty_container_size", ResourceType.DIMENSION)),
                        TableRow.LayoutParams.WRAP_CONTENT, checkBoxWeight);
                emptyContainerLayout.setMargins(0, 0, context.getResources().getDimensionPixelSize(ResourceHelper.getResourceId(context, "zclicker_settings_table_row_margin", ResourceType.DIMENSION)), 0);

                emptyContainer.setLayoutParams(emptyContainerLayout);
                emptyContainer.setGravity(Gravity.RIGHT);

                /* Check box for balancing position of text title */
                CheckBox checkBox = new CheckBox(context);
                LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                checkBox.setLayoutParams(checkBoxParams);
                // INVISIBLE keeps the check box's space, unlike GONE, which is what lines the
                // title up with the built-in rows.
                checkBox.setVisibility(View.INVISIBLE);
                checkBox.setEnabled(false);
                /* Add invisible check box to container */
                emptyContainer.addView(checkBox);
                tableRow.addView(emptyContainer);

                tableLayout.addView(tableRow);
                // Asks the table to lay itself out again after each added row.
                tableLayout.requestLayout();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localeReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // If sends are still running when the screen leaves the foreground, the progress dialog is
        // closed and cancelledFromBackground is set. A bulk resend (dirty) saves its partial
        // results, and a single send keeps its task id in pendingCount.
        if (PushTagManager.getInstance().hasRunningTasks()) {
            cancelledFromBackground = true;
            PushTagManager.getInstance().dismissProgress();

            if (PushTagManager.getInstance().dirty)
                resumePushTagSending();
            else
                PushTagManager.getInstance().pendingCount = PushTagManager.getInstance().getRunningTaskId();
        }

        // From here until onResume, the locale receiver ignores broadcasts.
        inBackgroundMode = true;
    }

    /*
     * Get setting URLs from JSON file
     */
    private void loadSettingUrls() {
        // The raw resource is read again on every call; callers are onCreate, the locale receiver,
        // and onResume when the LocalizedWording flag is set.
        String jsonData = (String) ResourceHelper.readRawResource(activity,
                "zclicker_settings");

        faqUrl = JsonConfig.getString(jsonData, "FaqURL",
                "about:blank");
        contactSupportUrl = JsonConfig.getString(jsonData,
                "ContactSupportURL", "about:blank");
        aboutUrl = JsonConfig.getString(jsonData, "AboutClickerURL",
                "about:blank");
        manualUrl = JsonConfig.getString(jsonData,
                "ManualURL", "about:blank");
        legalUrl = JsonConfig.getString(jsonData,
                "LegalURL", "about:blank");
        homeUrl = JsonConfig.getString(jsonData,
                "HomeURL", "about:blank");
        howToUrl = JsonConfig.getString(jsonData, "HowToURL", "about:blank");

        // GPS rows need the "pref_key_gps_enabled" preference (default true) and no runtime
        // permission model. Example: preference true and needsRuntimePermissions true gives false,
        // so the GPS rows are hidden.
        gpsEnabled = prefs.getBoolean("pref_key_gps_enabled", true);
        gpsEnabled = gpsEnabled && !AppEnvironment.needsRuntimePermissions();
        new StringBuilder("from prefs, GPSEnabled + Android < 6.0==").append(String.valueOf(gpsEnabled));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first, so locale broadcasts are handled again.
        inBackgroundMode = false;

        activity.setTitle(activity.getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_settings", ResourceType.STRING)));

        // When opened from the more menu, the parent activity is cast to TabHostActivity and given
        // the more menu's back title.
        if (getArguments() != null && getArguments().containsKey("from_moremenu")) {
            TabHostActivity host = (TabHostActivity) getActivity().getParent();
            if (null != host) {
                host.setBackTitle(getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_more_android", ResourceType.STRING)));
            }
        }

        // The GPS box is enabled only while the GPS provider is on, otherwise its label turns the
        // secondary color; this is checked on every resume, so a change made in system settings
        // shows on return.
        if (gpsEnabled) {
            if (GpsLocationTracker.isGpsProviderEnabled(getActivity())) {
                gpsCheckBox.setEnabled(true);
                gpsStatusText.setTextColor(getActivity().getResources().getColor(ResourceHelper.getResourceId(getActivity(), "zclicker_adaptive_foreground", ResourceType.COLOR)));
            } else {
                gpsCheckBox.setEnabled(false);
                gpsStatusText.setTextColor(getActivity().getResources().getColor(ResourceHelper.getResourceId(getActivity(), "zclicker_adaptive_secondary", ResourceType.COLOR)));
            }
        }

        // Three cases: sends still running, loading finished with no sends running, or a return
        // after the sends were cancelled in the background.
        if (BookmarkClicker.isPushNotificationEnabled(getActivity())) {
            // The old callback's pending values are written, then a new bulk callback and progress
            // dialog are set up, so later results update this instance.
            if (PushTagManager.getInstance().hasRunningTasks() && null != rootView) {
                PushTagManager.PushTagCallback callback = PushTagManager.getInstance().callback;

                if (null != callback) {
                    PushTagManager.reconcileSavedList(getActivity(), PushTagManager.getInstance().pushTagList, null);
                    PushTagManager.writeUnsentList(getActivity(), callback.pendingValues);
                }

                pushTagCallback = new PushTagSendCallback();
                pushTagCallback.startSending(true);

                PushTagManager.getInstance().showProgressDialog(getActivity(), pushTagCallback, pushTagCallback);

                // Re-attach the running send tasks to the new callback
                PushTagManager manager = PushTagManager.getInstance();
                PushTagSendCallback callbackForTasks = pushTagCallback;
                List<PushTagTask> tasks = manager.sendTasks;
                if (tasks != null && !tasks.isEmpty()) {
                    for (PushTagTask task : manager.sendTasks) {
                        // Only tasks still in the RUNNING state get the new callback; finished or
                        // pending tasks keep their old one.
                        if (task.getStatus() == AsyncTask.Status.RUNNING) {
                            task.callback = callbackForTasks;
                        }
                    }
                }
            } else if (!PushTagManager.getInstance().hasRunningTasks() && PushTagManager.getInstance().loading && null != rootView) {
                // Loading ended while there were no running tasks, so the flag is cleared and the
                // spinners rebuilt from the loaded list.
                PushTagManager.getInstance().loading = false;
                if (null != rootView) refreshPushTagSpinners(rootView);
            } else if (cancelledFromBackground) {
                // After a background cancel, the spinners are rebuilt only when a bulk resend was
                // under way.
                cancelledFromBackground = false;

                if (PushTagManager.getInstance().dirty) {
                    if (null != rootView) refreshPushTagSpinners(rootView);
                }
            }
        }

        // Reloads the URLs when some other part of the program has flagged localized wording, then
        // clears the flag.
        if (LocalizedWording.getInstance().enabled) {
            LocalizedWording.getInstance().enabled = false;
            loadSettingUrls();
        }
    }

    /**
     * Saves a partial bulk send: the current callback's list and unsent map are written first.
     * Then values of still-running tasks are collected, merged into the unsent state with
     * syncUnsent, and the list is reconciled again. Requires pushTagCallback to be set.
     */
    public void resumePushTagSending() {
        PushTagManager.reconcileSavedList(getActivity(), pushTagCallback.pushTags, null);
        PushTagManager.writeUnsentList(getActivity(), pushTagCallback.unsentMap);

        HashMap<String, String> map = new HashMap<>();
        List<Campaign2> list = PushTagManager.getInstance().pushTagList;
        PushTagManager.getInstance().collectRunningValues(map);
        PushTagManager.syncUnsent(getActivity(), list, map);
        PushTagManager.reconcileSavedList(getActivity(), list, null);

        // While paused, no view is rebuilt; onResume handles that later.
        if (cancelledFromBackground) return;

        if (null != rootView) refreshPushTagSpinners(rootView);
    }

    /**
     * Restores unsent entries and, if any remain and the view exists, resends them in bulk when
     * online or just redraws the spinners and closes the progress dialog when offline.
     */
    public void refreshPushTagState() {
        restoreUnsentPushTags();

        // The false argument differs from the true used by updatePushTagErrorVisibility; both are
        // passed straight to PushTagManager.hasUnsentEntries.
        if (PushTagManager.hasUnsentEntries(getActivity(), false) && null != rootView) {
            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                pushTagCallback = new PushTagSendCallback();
                pushTagCallback.startSending(true);

                if (!PushTagManager.getInstance().isProgressShowing())
                    PushTagManager.getInstance().showProgressDialog(getActivity(), pushTagCallback, pushTagCallback);

                // dirty marks a bulk resend, which makes onPause and the locale receiver call
                // resumePushTagSending instead of recording a single task id.
                PushTagManager.getInstance().dirty = true;
                PushTagManager.getInstance().sendUnsentTags(getActivity(), pushTagCallback);
                return;
            }

            // Offline: nothing is sent and the spinners show the restored unsent state.
            if (null != rootView) refreshPushTagSpinners(rootView);
            PushTagManager.getInstance().dismissProgress();
        }
    }

    /**
     * Reads the stored unsent tag values and adds them back into PushTagManager.
     */
    private void restoreUnsentPushTags() {
        Map<String, String> map = PushTagManager.getUnsentValues(getActivity());
        PushTagManager.addUnsentMap(getActivity(), map);
    }

    /**
     * Rebuilds the push tag section from pushTagList. Views for slot i are named
     * "zclicker_spinnerPushTag", "zclicker_tableRowPushTag" and "zclicker_borderPushTag" plus i;
     * rows cover slots 0 to 4 and borders 0 to 3. Without pending entries, the whole group is
     * hidden.
     */
    private void refreshPushTagSpinners(View rootView) {
        RelativeLayout group = (RelativeLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_borderLayoutPushTagGroup", ResourceType.VIEW));

        // The callback, spinner and adapter lists are cleared here, so each rebuild starts afresh.
        pushTagCallbacks.clear();
        pushTagSpinners.clear();
        pushTagAdapters.clear();
        // No spinner counts as touched after a rebuild.
        pendingSpinnerIndex = -1;

        if (PushTagManager.getInstance().hasPendingEntries(getActivity())) {
            List<Campaign2> list = PushTagManager.getInstance().pushTagList;
            int size = list.size();

            int i;
            for (i = 0; i < size; i++) {
                final Campaign2 pt = list.get(i);
                // A missing spinner view skips the adapter and listeners, but the row below is
                // still shown.
                final PushTagSpinner spinner = (PushTagSpinner) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_spinnerPushTag" + String.valueOf(i), ResourceType.VIEW));

                if (spinner != null) {
                    // The adapter lists the entry's options, and setTagState gives it the tag and
                    // unsent flag used to draw the row.
                    final PushTagSpinnerAdapter adapter = new PushTagSpinnerAdapter(getActivity(), ResourceHelper.getResourceId(getActivity(), "zclicker_spinner_pushtag", ResourceType.LAYOUT), pt.options);
                    adapter.setTagState(pt.tag, pt.unsent);

                    adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
                    spinner.setAdapter(adapter);
                    spinner.setPrompt(pt.tag.value);

                    // Starts at the stored value, or the first option when that value is not among
                    // the options.
                    int optionIndex = PushTagManager.indexOfOption(pt.selectedValue, pt.options);
                    if (-1 == optionIndex) optionIndex = 0;

                    final int finalOptionIndex = optionIndex;
                    // Posted so it runs after the spinner is laid out; spinnerManuallySet is set
                    // just before, so the selection event this causes is ignored by
                    // onItemSelected.
                    spinner.post(new Runnable() {
                        @Override
                        public void run() {
                            spinnerManuallySet = true;
                            spinner.setSelection(finalOptionIndex, false);
                        }
                    });

                    // Opening the dropdown is what makes the next selection count as a user
                    // choice.
                    spinner.setSpinnerEventsListener(new PushTagSpinner.OnSpinnerEventsListener() {
                        @Override
                        public void onSpinnerEvent() {
                            spinnerDialogOpened = true;
                            pendingSpinnerIndex = -1;
                        }
                    });

                    // Each spinner gets its own single-mode callback.
                    final PushTagSendCallback cb = new PushTagSendCallback();

                    pushTagCallbacks.add(cb);
                    // The tag holds the slot position; the touch and selection listeners read it
                    // back.
                    spinner.setTag(i);

                    // Only the spinner touched first may react while another one is open
                    spinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // ACTION_DOWN is swallowed when another spinner is pending and any
                            // spinner reports a pending click, otherwise this spinner becomes
                            // pending. ACTION_UP is swallowed unless it comes to the pending
                            // spinner and no click is pending; returning false lets the spinner
                            // handle the touch as usual.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (pendingSpinnerIndex != -1 && isAnySpinnerTouched())
                                    return true;

                                pendingSpinnerIndex = (Integer) spinner.getTag();
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (pendingSpinnerIndex != (Integer) spinner.getTag() || isAnySpinnerTouched())
                                    return true;
                            }

                            return false;
                        }
                    });

                    final int index = i;

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Only a selection that follows an opened dropdown and was not made by
                            // code is handled; every other selection just resets both flags.
                            if (spinnerDialogOpened && !spinnerManuallySet) {
                                spinnerManuallySet = false;
                                spinnerDialogOpened = false;

                                // The entry is read again by tag position from the manager's
                                // current list, not from the variable captured when the spinner
                                // was built.
                                Campaign2 pt = PushTagManager.getInstance().pushTagList.get((Integer) spinner.getTag());

                                String value = pt.options.get(position).key;

                                // Compares the chosen option key with the stored value;
                                // selectedValue must not be null here.
                                boolean changed = pt.selectedValue.equals(value) == false;

                                if (changed) {
                                    // Web tabs whose URL refers to this campaign have to be reloaded
                                    if (LinkTextResolver.containsPlaceholder(homeUrl, pt.tag.key)) {
                                        WebTabFragment.homeState.requested = true;
                                    }
                                    if (LinkTextResolver.containsPlaceholder(howToUrl, pt.tag.key)) {
                                        WebTabFragment.howToState.requested = true;
                                    }
                                }

                                // A send happens when the value changed, or when the entry is still
                                // marked unsent.
                                if (changed || pt.unsent) {
                                    // With push enabled, a single-mode send starts when online;
                                    // dirty is cleared because this is not a bulk resend. Offline,
                                    // pendingCount is set to the slot so applyPushTagEdit stores
                                    // the value marked unsent.
                                    if (BookmarkClicker.isPushNotificationEnabled(getActivity())) {
                                        cb.startSending(false);

                                        if (NetworkUtil.isNetworkAvailable(getActivity())) {
                                            PushTagManager.getInstance().showProgressDialog(getActivity(), cb, cb);
                                            PushTagManager.getInstance().dirty = false;
                                            PushTagManager.getInstance().startSendTask(getActivity(), cb, pt.tag.key, value, index);
                                        } else {
                                            PushTagManager.getInstance().pendingCount = index;
                                            cb.applyPushTagEdit(pt.options.get(position).key);
                                        }
                                    } else {
                                        // With push disabled, the value is only stored locally;
                                        // nothing is sent and the unsent flag is left as it is.
                                        pt.selectedValue = value;
                                        PushTagManager.saveCampaign(getActivity(), pt);
                                        final List<Campaign2> list = PushTagManager.getInstance().pushTagList;
                                        PushTagManager.reconcileSavedList(getActivity(), list, null);
                                    }
                                }
                            } else {
                                // A programmatic selection or one without an opened dropdown ends
                                // here.
                                spinnerManuallySet = false;
                                spinnerDialogOpened = false;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // The lists are cleared at the start of each rebuild, so index i holds the
                    // current spinner and adapter, and isAnySpinnerTouched visits only these.
                    pushTagSpinners.add(i, spinner);
                    pushTagAdapters.add(i, adapter);
                }

                // The row is shown whether or not its spinner was found.
                TableRow pushTagRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowPushTag" + String.valueOf(i), ResourceType.VIEW));
                if (null != pushTagRow) {
                    pushTagRow.setVisibility(View.VISIBLE);
                }

                // Border i separates rows i and i+1, so none follows the last row.
                if (i < size - 1) {
                    View border = (View) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_borderPushTag" + String.valueOf(i), ResourceType.VIEW));
                    if (null != border) {
                        border.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Hides the unused row slots. Example: 2 entries leaves i at 2, so rows 2 to 4 are
            // hidden, and the loop below hides borders 1 to 3; with 5 entries neither loop hides
            // anything.
            for (int j = i; j < 5; j++) {
                TableRow pushTagRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowPushTag" + String.valueOf(j), ResourceType.VIEW));
                if (null != pushTagRow) {
                    pushTagRow.setVisibility(View.GONE);
                }
            }

            // Starts at i - 1 because border i - 1 would sit under the last visible row.
            for (int j = i - 1; j < 4; j++) {
                View border = (View) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_borderPushTag" + String.valueOf(j), ResourceType.VIEW));
                if (null != border) {
                    border.setVisibility(View.GONE);
                }
            }

            // Runs after the rows are set, so the error row follows the current unsent state.
            updatePushTagErrorVisibility(rootView);
        } else {
            group.setVisibility(View.GONE);
        }
    }

    /**
     * True when any spinner from the current build reports a click still pending.
     */
    private boolean isAnySpinnerTouched() {
        for (PushTagSpinner spinner : pushTagSpinners) {
            if (spinner.userClickPending)
                return true;
        }

        return false;
    }

    /**
     * The error row and its border are shown exactly while PushTagManager reports unsent entries.
     */
    private void updatePushTagErrorVisibility(View rootView) {
        boolean hasUnsent = PushTagManager.hasUnsentEntries(getActivity(), true);

        TableRow errorRow = (TableRow) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowPushTagError", ResourceType.VIEW));
        View border = (View) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_borderPushTagError", ResourceType.VIEW));

        errorRow.setVisibility(hasUnsent ? View.VISIBLE : View.GONE);
        border.setVisibility(hasUnsent ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        outState.putBoolean("isCancelledFromBg", cancelledFromBackground);
        outState.putBoolean("onBackgroundMode", inBackgroundMode);
        outState.putBoolean("spinnerManualSet", spinnerManuallySet);
        outState.putBoolean("spinnerDialogHasOpened", spinnerDialogOpened);

        // The URL pair is written only in SDK mode, matching the restore in onCreate; loadedUrl is
        // skipped when null.
        if (BookmarkClicker.getLoadUrlListener() != null) {
            if (loadedUrl != null) {
                outState.putParcelable("loadedUrl", loadedUrl);
            }
            outState.putString("settingUrl", settingUrl);
        }
    }

    /**
     * Do the processing when Check button on the screen is pressed.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkkBoxBtn, boolean isCheckBoxChecked) {
        // Each box maps to one preference key. commit writes synchronously, and setChecked with
        // the state the box already has does not fire this listener again. When commit fails, the
        // box keeps its new state but the preference is unchanged.
        if (checkkBoxBtn instanceof CheckBox) {
            if (null == prefs) {
                return;
            }
            if (checkkBoxBtn.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxAutoOpenLinks", ResourceType.VIEW)) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("pref_key_item_links", isCheckBoxChecked);
                if (editPrefs.commit()) {
                    autoOpenLinksCheckBox.setChecked(isCheckBoxChecked);
                }
            } else if (checkkBoxBtn.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxSounds", ResourceType.VIEW)) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("pref_key_item_sounds", isCheckBoxChecked);
                if (editPrefs.commit()) {
                    soundsCheckBox.setChecked(isCheckBoxChecked);
                }
            } else if (checkkBoxBtn.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxGpsSettings", ResourceType.VIEW)) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("pref_key_gps", isCheckBoxChecked);
                if (editPrefs.commit()) {
                    gpsCheckBox.setChecked(isCheckBoxChecked);
                }
            } else if (checkkBoxBtn.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxWebCookie", ResourceType.VIEW)) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("pref_key_web_cookie_enabled", isCheckBoxChecked);
                if (editPrefs.commit()) {
                    webCookieCheckBox.setChecked(isCheckBoxChecked);
                }
            } else if (checkkBoxBtn.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_checkBoxQRDetection", ResourceType.VIEW)) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("pref_key_qr_detection_enabled", isCheckBoxChecked);
                if (editPrefs.commit()) {
                    qrDetectionCheckBox.setChecked(isCheckBoxChecked);
                }
            }
        }
    }

    /**
     * Non-numeric input becomes the literal "INVALID" before it is compared with the two
     * passcodes. The mode passcode turns log capture on or off through ZipLogs.zipped; the send
     * passcode zips the logs and offers them through a share chooser. Any other input shows the
     * invalid-passcode message.
     */
    @Override
    public void onPasscodeEntered(String password) {
        Context context = getActivity();
        password = validateNumber(password);
        if (modePasscode.equals(password)) {
            // Without a storage root directory, capture cannot start and only an error is shown.
            if (ClickerStorage.getRootDir(context) == null) {
                DialogUtil.showAlertDialog(context, null, null, context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_err_msg_cannot_start_log_capture", ResourceType.STRING)));
            } else if (ZipLogs.getInstance().zipped) {
                // Capture was on: turning it off also deletes the old logs.
                ZipLogs.getInstance().zipped = false;
                LogCache.deleteOldLogs(context);
                DialogUtil.showAlertDialog(context, null, null, context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_msg_log_capture_disabled", ResourceType.STRING)));
            } else if (AppEnvironment.needsRuntimePermissions() && !PermissionUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The permission is requested through the parent activity with request code 4;
                // nothing happens when there is no parent.
                Activity host = getActivity().getParent();
                if (null != host) {
                    SharedPreferences sp = PreferenceHelper.getPreferences(host);
                    // The rationale is shown only when the key was stored and is true; an absent
                    // key gives a null rationale.
                    boolean shouldShowStorageRationale = sp.contains("pref_should_show_storage_rationale") && sp.getBoolean("pref_should_show_storage_rationale", true);
                    String appName = ResourceHelper.getAppName(host);
                    String rationale = shouldShowStorageRationale ? String.format(getString(ResourceHelper.getResourceId(host, "zclicker_ids_err_msg_write_external_storage_permission_not_granted_log_capture", ResourceType.STRING), appName)) : null;
                    DialogUtil.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4, rationale, host);
                }
            } else {
                // All checks passed, so capture is turned on.
                ZipLogs.getInstance().zipped = true;
                DialogUtil.showAlertDialog(context, null, null, context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_msg_log_capture_enabled", ResourceType.STRING)));
            }
        } else if (sendPasscode.equals(password)) {
            // The result code decides the outcome: ZIPPED leads to sharing, FAILED to a
            // send-failure message, anything else to a no-logs message.
            int ret = ZipLogs.getInstance().zipLogs(context);

            if (ret == PushMode.ZIPPED) {
                ZipLogs zipLogs = ZipLogs.getInstance();
                Intent sendIntent = null;
                File reportFile;
                // The intent is built only when the report path is set, the context exists and the
                // file is on disk; otherwise the send-failure message is shown.
                if (StringUtil.isNotEmpty(zipLogs.reportFilePath) && context != null
                        && (reportFile = new File(zipLogs.reportFilePath)).exists()) {
                    // The authority is the package name, a dot, and the simple name of
                    // ClickerSDKFileProvider.
                    Uri reportUri = FileProvider.getUriForFile(context,
                            String.format("%s.%s", context.getPackageName(), ClickerSDKFileProvider.class.getSimpleName()),
                            !reportFile.exists() ? null : reportFile);
                    new StringBuilder("report file URI: ").append(reportUri.getPath());
                    String configuredEmail = JsonConfig.getString((String) ResourceHelper.readRawResource(context, "zclicker_settings"), "ServerReportEmail", "support@mail.example");
                    // A configured address that fails Patterns.EMAIL_ADDRESS is replaced by the
                    // built-in default.
                    String email = Patterns.EMAIL_ADDRESS.matcher(configuredEmail).matches() ? configuredEmail : "support@mail.example";
                    String subject = context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_lbl_log_capture_email_subject", ResourceType.STRING));
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[]{email})
                            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, "")
                            .putExtra(Intent.EXTRA_STREAM, reportUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The chooser lets the user pick the sending app; the intent carries
                // FLAG_GRANT_READ_URI_PERMISSION so that app can read the content URI.
                Intent shareIntent = sendIntent != null ? Intent.createChooser(sendIntent, null) : null;

                if (shareIntent != null) {
                    this.getActivity().startActivity(shareIntent);
                } else {
                    DialogUtil.showAlertDialog(context, null, null, context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_msg_log_capture_sending_failed_android", ResourceType.STRING)));
                }
            } else if (ret == PushMode.FAILED) {
                DialogUtil.showAlertDialog(context, null, null, context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_msg_log_capture_sending_failed_android", ResourceType.STRING)));
            } else {
                DialogUtil.showAlertDialog(context, null, null, context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_msg_log_capture_sending_failed_no_logs", ResourceType.STRING)));
            }
        } else {
            DialogUtil.showAlertDialog(context, null, null, context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_msg_log_capture_passcode_invalid", ResourceType.STRING)));
        }
    }

    /**
     * Integer.valueOf rejects null, empty, non-digit and out-of-range text, so "12a" or
     * "99999999999" both return "INVALID"; a leading sign such as "-5" is accepted and returned
     * unchanged.
     */
    private String validateNumber(String number) {
        try {
            Integer.valueOf(number);
            return number;
        } catch (NumberFormatException ignore) {
        }
        return "INVALID";
    }

    /**
     * Do the processing when TableRow on the screen is pressed.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Only TableRow clicks are handled, and any load already pending through BookmarkClicker
        // is cancelled first.
        if (v instanceof TableRow) {
            BookmarkClicker.cancelLoadUrl();

            // Go to WebDisplayActivity or
            // navigation to setting it depends on a selected row.
            if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowFaq", ResourceType.VIEW)) {
                // User tags in the configured URL are replaced; with a load-URL listener the page
                // goes to the host app, otherwise WebDisplayActivity opens with a title and
                // request code 1.
                String strLoad = LinkTextResolver.replaceUserTags(getActivity(), faqUrl);
                if (BookmarkClicker.getLoadUrlListener() != null) {
                    openUrlInSdk(strLoad);
                } else {
                    Intent faqIntent = new Intent(activity,
                            WebDisplayActivity.class);
                    faqIntent.setData(Uri.parse(strLoad));
                    faqIntent.putExtra("KEY_CUSTOM_TITLE",
                            getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_faq", ResourceType.STRING)));
                    faqIntent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                    startActivityForResult(faqIntent, 1);
                }
            } else if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowManual", ResourceType.VIEW)) {
                String strLoad = LinkTextResolver.replaceUserTags(getActivity(), manualUrl);
                if (BookmarkClicker.getLoadUrlListener() != null) {
                    openUrlInSdk(strLoad);
                } else {
                    Intent manualIntent = new Intent(activity, WebDisplayActivity.class);
                    manualIntent.setData(Uri.parse(strLoad));
                    manualIntent.putExtra("KEY_CUSTOM_TITLE", getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_manual", ResourceType.STRING)));
                    manualIntent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                    startActivityForResult(manualIntent, 1);
                }
            } else if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowAppSettings", ResourceType.VIEW)) {
                // Opens the system app-details screen for this package.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowContactSupport", ResourceType.VIEW)) {

                // Contact support never goes through the SDK listener; it opens either a mail
                // intent or WebDisplayActivity.
                Intent solution = null;
                // A contact address that is not a URL is treated as an e-mail address
                if (!UrlUtils.isWellFormedUrl(contactSupportUrl) && !contactSupportUrl.equals("about:blank") && !contactSupportUrl.equalsIgnoreCase("clicker-transition-to-scan-screen://")) {
                    new ShareIntentFactory(activity);
                    solution = ShareIntentFactory.buildMailIntent(new String[]{contactSupportUrl}, "", "");
                } else {
                    String strLoad = LinkTextResolver.replaceUserTags(getActivity(), contactSupportUrl);
                    solution = new Intent(activity, WebDisplayActivity.class);
                    solution.setData(Uri.parse(strLoad));
                    solution.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                }

                solution.putExtra("KEY_CUSTOM_TITLE",
                        getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_contact_support", ResourceType.STRING)));

                // Starting the activity can throw ActivityNotFoundException, for example when
                // nothing handles the mail intent; a toast is shown instead.
                try {
                    startActivityForResult(solution, 1);
                } catch (ActivityNotFoundException ex) {
                    DialogUtil.showToast(activity,
                            getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                }
            } else if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowAbout", ResourceType.VIEW)) {
                String strLoad = LinkTextResolver.replaceUserTags(getActivity(), aboutUrl);
                if (BookmarkClicker.getLoadUrlListener() != null) {
                    openUrlInSdk(strLoad);
                } else {
                    Intent aboutClieckIntent = new Intent(activity, WebDisplayActivity.class);
                    aboutClieckIntent.setData(Uri.parse(strLoad));
                    aboutClieckIntent.putExtra("KEY_CUSTOM_TITLE", getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_about_clicker", ResourceType.STRING)));
                    aboutClieckIntent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                    startActivityForResult(aboutClieckIntent, 1);
                }
            } else if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowLegal", ResourceType.VIEW)) {
                String strLoad = LinkTextResolver.replaceUserTags(getActivity(), legalUrl);
                if (BookmarkClicker.getLoadUrlListener() != null) {
                    openUrlInSdk(strLoad);
                } else {
                    Intent aboutLegalIntent = new Intent(activity, WebDisplayActivity.class);
                    aboutLegalIntent.setData(Uri.parse(strLoad));
                    aboutLegalIntent.putExtra("KEY_CUSTOM_TITLE", getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_legal_title", ResourceType.STRING)));
                    aboutLegalIntent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                    startActivityForResult(aboutLegalIntent, 1);
                }
            } else if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_tableRowVersionInfo", ResourceType.VIEW)) {
                // The page comes from a local raw HTML resource, not from the JSON URLs, with a
                // header naming ClickerSDK and a subtitle built from the version prefix and a
                // fixed version string.
                Intent versionInfoIntent = new Intent(activity, WebDisplayActivity.class);
                versionInfoIntent.setData(Uri.parse(ResourceHelper.getRawHtmlUrl(getActivity(), "zclicker_versioninfo")));
                versionInfoIntent.putExtra("KEY_CUSTOM_TITLE", getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_version_info", ResourceType.STRING)));
                versionInfoIntent.putExtra("KEY_ENABLE_WEBDISPLAY_HEADER", true);
                versionInfoIntent.putExtra("KEY_WEBDISPLAY_HEADER_TITLE", ClickerSDK.class.getSimpleName());
                versionInfoIntent.putExtra("KEY_WEBDISPLAY_HEADER_SUBTITLE", AppEnvironment.getVersionLabelPrefix(activity).concat("3.8.0"));
                versionInfoIntent.putExtra("KEY_ENABLE_WEBDISPLAY_ZOOM", false);
                versionInfoIntent.putExtra("KEY_ENABLE_WEBDISPLAY_SCALED_FONTS", true);
                versionInfoIntent.putExtra("KEY_ENABLE_WEBDISPLAY_FOOTER", true);
                versionInfoIntent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                startActivityForResult(versionInfoIntent, 1);
            }
        }
    }

    /**
     * The load runs about 50 ms later on the looper of the calling thread; the listener is fetched
     * again when it runs, and the URL is recorded in loadedUrl and settingUrl for saving and for
     * openSettingsUrl.
     */
    private void openUrlInSdk(final String url) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BookmarkClicker.getLoadUrlListener().onLoadUrl(UrlType.SETTINGS_URL, url);
                loadedUrl = new Url(url, UrlType.SETTINGS_URL);
                settingUrl = url;
            }
        }, 50);
    }

    /**
     * Open setting page url.
     *
     * @param url the URL to display
     */
    public void openSettingsUrl(final String url) {
        // settingUrl, the last URL sent through openUrlInSdk, chooses the page title by matching
        // one of the configured URLs, while the page opened is the url argument; nothing opens
        // when settingUrl is null or matches none.
        if (settingUrl != null) {
            Intent i = null;
            if (settingUrl.equals(faqUrl)) {
                i = new Intent(activity, WebDisplayActivity.class);
                i.setData(Uri.parse(url));
                i.putExtra("KEY_CUSTOM_TITLE", getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_faq", ResourceType.STRING)));
                i.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                startActivityForResult(i, 1);
            } else if (settingUrl.equals(manualUrl)) {
                i = new Intent(activity, WebDisplayActivity.class);
                i.setData(Uri.parse(url));
                i.putExtra("KEY_CUSTOM_TITLE", getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_manual", ResourceType.STRING)));
                i.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                startActivityForResult(i, 1);
            } else if (settingUrl.equals(aboutUrl)) {
                i = new Intent(activity, WebDisplayActivity.class);
                i.setData(Uri.parse(url));
                i.putExtra("KEY_CUSTOM_TITLE", getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_about_clicker", ResourceType.STRING)));
                i.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                startActivityForResult(i, 1);
            } else if (settingUrl.equals(legalUrl)) {
                i = new Intent(activity, WebDisplayActivity.class);
                i.setData(Uri.parse(url));
                i.putExtra("KEY_CUSTOM_TITLE", getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_legal_title", ResourceType.STRING)));
                i.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                startActivityForResult(i, 1);
            }
        }
    }

}
