/*
 * Shows the clicker's main tab bar as a TabHost in which each tab runs its own embedded activity.
 * initContent builds the tab list from saved state or the raw settings JSON, adds the tabs to the
 * bar, sizes them, and picks the starting tab from saved state, RVS status, intent extras or
 * preferences. A tap on a tab button goes from onTouch to onClick. onClick honours key blocking,
 * skips repeated camera taps on tablets, handles reselection, and tells the outgoing and incoming
 * ClickerBaseActivity about the switch before and after setCurrentTabByTag. onResume and onPause
 * pair the badge receiver registration with PushTagManager bookkeeping, and onResume also consumes
 * notification-open intents and URL scheme requests once. When finishing, onDestroy clears
 * storage, error report files, old logs and the database helper; permission results are routed by
 * request code to whichever tab activity is current.
 */
package jp.co.velralio.tamago.clicker.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.rvs.ErrorReport;
import jp.co.velralio.tamago.clicker.controller.rvs.ZipLogs;
import jp.co.velralio.tamago.clicker.controller.rvs2.RvsPreferences;
import jp.co.velralio.tamago.clicker.controller.rvs2.RvsPreferences.RvsStatus;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.store.ClickerDatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.cache.LogCache;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.controller.tabs.MainTab;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Campaign2;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;
import jp.co.velralio.tamago.clicker.view.fragment.BookmarksFragment;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;
import jp.co.velralio.tamago.clicker.view.fragment.CollectionsContainerFragment;
import jp.co.velralio.tamago.clicker.view.fragment.NotificationDetailFragment;
import jp.co.velralio.tamago.clicker.view.fragment.NotificationListFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

public class MainTabsActivity extends TabHostActivity
        implements View.OnClickListener, View.OnTouchListener,
        TabHost.OnTabChangeListener {

    /**
     * Used as the log tag for the warning written when the more tab's activity class cannot be
     * resolved.
     */
    public static final String TAG = MainTabsActivity.class.getSimpleName();
    /**
     * Time of the last tab click, used on tablet devices to ignore repeated
     * clicks on the camera tab.
     */
    public long lastTabClickTime = 0;

    // included tabs
    public TabHost tabHost;
    /**
     * Cached by initContent. layoutTabs sets its side margins and setFullscreen toggles its
     * visibility; onKeyDown treats GONE as the sign that full screen mode is active.
     */
    public TabWidget tabWidget;
    /**
     * Image drawn behind the tab bar. layoutTabs scales its height with the tab height, and
     * setFullscreen hides and shows it together with the bar.
     */
    public ImageView tabBackground;

    /**
     * These flags come from saved state or from the settings JSON, and onSaveInstanceState writes
     * them back so a recreated activity builds the same set of tabs.
     */
    public boolean showHomeTab = true;
    public boolean showHowToTab = true;
    /**
     * Read again on every initContent and never saved, so the presence of the notifications tab
     * follows the current push setting each time the activity is created.
     */
    public boolean notificationsEnabled = false;
    public boolean showSettingsTab = true;
    /**
     * Flag for displaying camera tab on first load (default = true)
     */
    public boolean launchCameraOnFirstLoad = true;
    // current tab
    public String currentTab = null;

    // pending fragment
    public Fragment pendingFragment = null;

    /**
     * Flag to indicate clicker is running
     */
    public static boolean isRunning = false;

    /**
     * Every tab in bar order (home, howto, camera, notifications, collection, settings), including
     * the ones that overflow into the more menu; the optional entries are left out when their
     * flags are false.
     */
    public ArrayList<MainTab> tabs = new ArrayList<MainTab>();
    /**
     * Set by addTab only when the notifications tab is placed on the bar; onResume swaps its
     * content to open a notification list with extras.
     */
    private TabHost.TabSpec notificationsTabSpec;
    /**
     * Both are set by addTab only when the more tab is created; openMoreTab reuses this intent,
     * adding the tag of the entry to open.
     */
    private TabHost.TabSpec moreTabSpec;
    private Intent moreTabIntent;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so badge updates
     * arrive only while the activity is in the foreground.
     */
    private BroadcastReceiver notificationReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An intent carrying shouldCloseClicker set to true finishes at once and clears the
        // running flag. Finishing inside onCreate skips onResume, so the receiver is never needed
        // on that path.
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("shouldCloseClicker")) {
            isRunning = false;
            finish();
            return;
        }

        // Static, so other code can check it without an instance; onDestroy clears it only when
        // the activity is really finishing.
        isRunning = true;

        // listen for notification badge updates
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These are the same two actions that onResume registers in its filter, and either
                // one makes the badge count be read again.
                if ("notifications_updated".equals(intent.getAction())
                        || "notification_read".equals(intent.getAction())) {
                    refreshNotificationBadge();
                }
            }
        };

        // Each creation deletes these three temporary image files by name, so a new session does
        // not start with images left over from an earlier one.
        ImageSaver.deleteTempImage(MainTabsActivity.this,
                "tempARImage.png");
        ImageSaver.deleteTempImage(MainTabsActivity.this,
                "tempOutputImage.jpg");
        ImageSaver.deleteTempImage(MainTabsActivity.this,
                "tempGalleryImage.png");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real close from a recreation such as rotation, so storage, logs
        // and the database survive configuration changes and are cleaned up only on exit.
        if (isFinishing()) {
            ClickerStorage.clearStorage(this);
            // delete the files of the last error report
            ErrorReport errorReport = ErrorReport.getInstance(this);
            // lastError holds a path that is treated as a directory: its children are deleted
            // first because File.delete does not remove a non-empty directory, and any exception
            // is swallowed so the rest of the cleanup still runs.
            if (errorReport.lastError != null
                    && !errorReport.lastError.isEmpty()) {
                try {
                    File file = new File(errorReport.lastError);
                    if (file.exists()) {
                        for (File f : file.listFiles()) {
                            f.delete();
                        }
                    }
                    file.delete();
                } catch (Exception ignored) {
                }
            }

            // delete old logs
            LogCache.deleteOldLogs(this);
            // close db
            SQLiteOpenHelper clickerDB = ClickerDatabaseHelper.getInstance();
            // The helper instance may not exist if the database was never opened, so close is
            // called only on an existing one.
            if (clickerDB != null) {
                clickerDB.close();
            }
            isRunning = false;
            // The application is being destroyed. We must close the clicker
            // now.
            BookmarkClicker.setClickerStarted(false);
            ZipLogs.getInstance().zipped = false;
        }
    }

    /**
     * Sizes and centers the tab items according to the screen width
     */
    private void layoutTabs() {
        // Example: with screenWidth 1080 and 5 tabs, itemSize is 216. With a target of 150, a max
        // width of 200 and a background size of 180, bgRatio is 1.2, itemWidth is 200 and the
        // height stays 150. The side margins become (1080 - 1000) / 2 = 40 and the background
        // height becomes 180.
        int itemCount = tabHost.getTabWidget().getChildCount();

        // With no tab children nothing is sized, which also avoids dividing by zero.
        if (itemCount > 0) {
            int itemSize = screenWidth / itemCount;

            // get target size for tab item (default is size of icon)
            int targetSize = getResources()
                    .getDimensionPixelSize(
                            ResourceHelper.getResourceId(this,
                                    "zclicker_tabwidget_target_size",
                                    ResourceType.DIMENSION));
            int maxWidth = getResources()
                    .getDimensionPixelSize(
                            ResourceHelper.getResourceId(this,
                                    "zclicker_tabwidget_target_width",
                                    ResourceType.DIMENSION));
            // fetch conversion ratio of tab background to tab size
            int bgSize = getResources().getDimensionPixelSize(
                            ResourceHelper.getResourceId(this,
                                    "zclicker_tabwidget_bg_size",
                                    ResourceType.DIMENSION));
            // The ratio is taken before targetSize is clamped to itemSize below, so the background
            // keeps the same proportion to the tab height that is finally used.
            float bgRatio = (float) bgSize / (float) targetSize;

            // limit item width
            int itemWidth = Math.min(itemSize, maxWidth);

            // limit item height
            targetSize = Math.min(itemSize, targetSize);

            // calculate required offset to center tabs within screen
            int padding = (screenWidth - itemCount * itemWidth) / 2;

            // Equal left and right margins of half the unused width center the row of fixed-width
            // tabs; when the tabs fill the whole width the margin is zero.
            FrameLayout.LayoutParams tabParams = (FrameLayout.LayoutParams) tabWidget.getLayoutParams();
            tabParams.setMargins(padding, 0, padding, 0);

            int i;
            // layout tab items
            for (i = 0; i < itemCount; i++) {
                View childTab = tabHost.getTabWidget().getChildTabViewAt(i);
                // Removes the widget's own click handler from the tab view. Tab switching then
                // only happens through onTouch and onClick, which handle reselection, key blocking
                // and the onContentReady/onContentDetached calls.
                childTab.setOnClickListener(null);
                // Every tab gets the same clamped width and height, so the row width is exactly
                // itemCount times itemWidth, which the margin calculation assumes.
                childTab.getLayoutParams().width = itemWidth;
                childTab.getLayoutParams().height = targetSize;
            }

            // setup and size background
            ViewGroup.LayoutParams bgParams = tabBackground.getLayoutParams();
            // The cast truncates, so the background height is the clamped tab height times the
            // ratio, rounded down.
            bgParams.height = (int) (targetSize * bgRatio);
            tabBackground.setLayoutParams(bgParams);
        }
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the inflated layout picks it up.
        setTheme(ResourceHelper.getResourceId(this,
                "zclicker_NoTitleBarActivityTheme", ResourceType.STYLE));
        setContentView(ResourceHelper.getResourceId(this,
                "zclicker_activity_main_tabs", ResourceType.LAYOUT));
        // Decides below whether the notifications tab is built at all.
        notificationsEnabled = BookmarkClicker.isPushNotificationEnabled(this);

        // initialize tab bar from saved state
        if (savedInstanceState != null) {
            // set home / how to / settings / camera tab flags
            showHomeTab = savedInstanceState
                    .getBoolean("TabBarWithHome", true);
            showHowToTab = savedInstanceState
                    .getBoolean("TabBarWithHowTo", true);
            showSettingsTab = savedInstanceState.getBoolean(
                    "TabBarWithSettings", true);
            launchCameraOnFirstLoad = savedInstanceState.getBoolean(
                    "TabBarLaunchCameraOnFirstLoad", true);
            // set current tab
            currentTab = savedInstanceState.getString("currentTab");

            // The URL scheme singleton is refilled from the bundle with the same keys that
            // onSaveInstanceState writes, so a request that was pending survives the activity
            // being recreated.
            UrlSchemeSettings urlSchemeSettings = UrlSchemeSettings.getInstance();
            urlSchemeSettings.setRvsServerUrl(savedInstanceState.getString("rvsServerUrl"));
            urlSchemeSettings.setScreen(savedInstanceState.getString("screen"));
            urlSchemeSettings.setCaller(savedInstanceState.getString("caller"));
            urlSchemeSettings.setBackButtonTitle(savedInstanceState.getString("backButtonTitle"));
            urlSchemeSettings.setInvalidScheme(savedInstanceState.getBoolean("isInvalidScheme"));

        } else {
            // initialize tabs show from settings file
            String jsonContent = (String) ResourceHelper.readRawResource(
                    this, "zclicker_settings");
            // When the settings resource is empty, the field defaults (all true) stay in force.
            if (jsonContent.length() > 0) {
                // A key missing from the JSON falls back to the default given here, which is true
                // for every flag.
                showHomeTab = JsonConfig.getBoolean(jsonContent,
                        "TabBarWithHome", true);
                showHowToTab = JsonConfig.getBoolean(jsonContent,
                        "TabBarWithHowTo", true);
                showSettingsTab = JsonConfig.getBoolean(jsonContent,
                        "TabBarWithSettings", true);
                launchCameraOnFirstLoad = JsonConfig.getBoolean(jsonContent,
                        "TabBarLaunchCameraOnFirstLoad", true);
            }
        }

        // fetch background
        tabBackground = (ImageView) findViewById(
                ResourceHelper.getResourceId(this,
                        "zclicker_tabBackground", ResourceType.VIEW));
        // The listener registered here also receives the tab changes made by the
        // setCurrentTabByTag calls further down, not only the ones made by taps.
        tabHost = this.getTabHost();
        tabHost.setOnTabChangedListener(this);

        // Cached so that layoutTabs, addTab, setFullscreen and onKeyDown can use the widget
        // directly.
        tabWidget = getTabWidget();

        // include home tab
        if (showHomeTab) {
            // MainTab takes the key (later used as the tab tag and the button tag), the label, the
            // icon selector, the class name of the tab's activity, the fragment class name, and
            // whether the tab shows a badge.
            tabs.add(new MainTab("home",
                    getResources().getString(ResourceHelper.getResourceId(
                            this, "zclicker_ids_lbl_tab_home",
                            ResourceType.STRING)),
                    ResourceHelper.getResourceId(this,
                            "zclicker_selector_tab_btn_home_states",
                            ResourceType.DRAWABLE),
                    HomeActivity.class.getCanonicalName(),
                    WebTabFragment.class.getCanonicalName(), false));
        }

        // include howto tab
        if (showHowToTab) {
            tabs.add(new MainTab("howto",
                    getResources()
                            .getString(
                                    ResourceHelper.getResourceId(
                                            this,
                                            "zclicker_ids_lbl_tab_how_to",
                                            ResourceType.STRING)),
                    ResourceHelper.getResourceId(this,
                            "zclicker_selector_tab_btn_howto_states",
                            ResourceType.DRAWABLE),
                    HowToActivity.class.getCanonicalName(),
                    WebTabFragment.class.getCanonicalName(), false));
        }

        // include camera tab
        tabs.add(new MainTab("camera",
                getResources().getString(ResourceHelper.getResourceId(
                        this, "zclicker_ids_lbl_tab_camera",
                        ResourceType.STRING)),
                ResourceHelper.getResourceId(this,
                        "zclicker_selector_tab_btn_camera_states",
                        ResourceType.DRAWABLE),
                CameraCaptureActivity.class.getCanonicalName(),
                CameraCaptureFragment.class.getCanonicalName(), false));
        // include notifications tab depending on push notification setting
        if (notificationsEnabled) {
            // This is the only tab built with the badge flag set, so it is the only one
            // updateBadge can find. Camera and collection are added without any condition, so the
            // list always has at least two entries.
            tabs.add(new MainTab("notifications",
                    getResources()
                            .getString(
                                    ResourceHelper.getResourceId(
                                            this,
                                            "zclicker_ids_lbl_tab_notifications",
                                            ResourceType.STRING)),
                    ResourceHelper.getResourceId(this,
                            "zclicker_selector_tab_btn_push_states",
                            ResourceType.DRAWABLE),
                    NotificationListActivity.class.getCanonicalName(),
                    NotificationListFragment.class.getCanonicalName(), true));
        }
        // include collection tab
        tabs.add(new MainTab("collection",
                getResources()
                        .getString(
                                ResourceHelper.getResourceId(
                                        this,
                                        "zclicker_ids_lbl_tab_collection",
                                        ResourceType.STRING)),
                ResourceHelper.getResourceId(this,
                        "zclicker_selector_tab_btn_categories_states",
                        ResourceType.DRAWABLE),
                CategoriesActivity.class.getCanonicalName(),
                CollectionsContainerFragment.class.getCanonicalName(), false));
        // include settings tab
        if (showSettingsTab) {
            // Settings is always last, so on a phone it is the first tab pushed into the more menu
            // when there is overflow.
            tabs.add(new MainTab("settings",
                    getResources()
                            .getString(
                                    ResourceHelper.getResourceId(
                                            this,
                                            "zclicker_ids_lbl_tab_settings",
                                            ResourceType.STRING)),
                    ResourceHelper.getResourceId(this,
                            "zclicker_selector_tab_btn_settings_states",
                            ResourceType.DRAWABLE),
                    SettingsActivity.class.getCanonicalName(),
                    SettingsFragment.class.getCanonicalName(), false));
        }

        // split tabs between primary tabs and more menu
        boolean useMoreTab = !ScreenUtil.isTablet(this)
                && tabs.size() > 5;
        // Only phones with more than five tabs get a more menu: four tabs go on the bar and the
        // more tab takes the fifth slot. Example: with all six tabs, home, howto, camera and
        // notifications stay on the bar, and collection and settings move into the more menu.
        int primaryTabCount = useMoreTab ? 4 : tabs.size();

        // add tabs to tab bar tabs
        for (MainTab item : tabs.subList(0, primaryTabCount)) {
            try {
                // The tab's content is its activity, which the TabHost runs; a class name that
                // cannot be resolved is skipped, so that tab is left off the bar.
                Intent intent = new Intent(this, Class.forName(item.activityClassName));
                addTab(item, intent);
            } catch (ClassNotFoundException e) {
                String.format(
                        "Unable to resolve tag classname: %s. Skipping...",
                        item.activityClassName);
            }
        }

        if (useMoreTab) {
            // add more menu tab to tab bar
            MainTab moreMenuTab = new MainTab("more",
                    getResources().getString(ResourceHelper.getResourceId(
                            this, "zclicker_ids_lbl_tab_more",
                            ResourceType.STRING)),
                    ResourceHelper.getResourceId(this,
                            "zclicker_selector_tab_btn_more_states",
                            ResourceType.DRAWABLE),
                    MoreMenuActivity.class.getCanonicalName(), null, false);
            // populate more menu tabs from overflow
            ArrayList<MainTab> moreMenuTabs = new ArrayList<MainTab>(
                    tabs.subList(primaryTabCount, tabs.size()));
            // The overflow entries are copied into a new ArrayList because
            // putParcelableArrayListExtra needs an ArrayList, and the MoreMenuActivity reads them
            // back under the moremenu_entries key.
            try {
                Intent intent = new Intent(this,
                        Class.forName(moreMenuTab.activityClassName));
                intent.putParcelableArrayListExtra("moremenu_entries",
                        moreMenuTabs);
                addTab(moreMenuTab, intent);
            } catch (ClassNotFoundException e) {
                // If the class cannot be resolved, the more tab is not added and moreTabSpec and
                // moreTabIntent keep their earlier values.
                Log.w(TAG, String.format(
                        "Unable to resolve tag classname: %s. Skipping...",
                        moreMenuTab.activityClassName), e);
            }
        }

        // resize tabs
        layoutTabs();

        // fetch intent extras
        Bundle bundle = getIntent().getExtras();
        // layoutTabs has to run after every addTab call, since it sizes the children that are
        // already present in the tab widget.
        SharedPreferences prefs = PreferenceHelper.getPreferences(this);
        // The forced display of the scan tab is read here and cleared below once it has been used.
        final boolean shouldForcedisplayscantab = prefs.getBoolean("pref_should_force_display_scan_tab", false);
        // set current tab - denote tab with state
        boolean bSwitchTab = currentTab != null;
        // The start tab is chosen in this order: a saved current tab, then an RVS failure status
        // (home), then a screen extra, then camera when it opens on first load or is forced, then
        // home if it is shown, and otherwise camera. Example: a fresh launch with no extras and
        // launchCameraOnFirstLoad true opens camera.
        if (bSwitchTab) {
            // set with supplied current tab extra
            tabHost.setCurrentTabByTag(currentTab);
        } else {
            // check if rvs status changed and closing application
            if (RvsStatus.RVS_NG == RvsPreferences.getInstance().getStatus(this)) {
                // The status is reset right after it is used, so only the first start after an RVS
                // failure opens home.
                tabHost.setCurrentTabByTag("home");
                // reset status
                RvsPreferences.getInstance().setStatus(RvsStatus.NOT_SET, MainTabsActivity.this);
            } else if (bundle != null && bundle.containsKey("screen")
                    && bundle.get("screen") != null) {
                // check for active screen extra (e.g. from push notification)
                String screen = bundle.getString("screen");
                // must check if collection is present
                if ("collection".equals(screen))
                    switchToCollectionTab(false);
                else
                    // otherwise just switch to supplied tab
                    tabHost.setCurrentTabByTag(screen);
            } else if (launchCameraOnFirstLoad || shouldForcedisplayscantab) {
                // open camera on first load
                tabHost.setCurrentTabByTag("camera");
                // the forced display of the scan tab applies only once
                if (shouldForcedisplayscantab) {
                    // Written with apply, so the flag is cleared without blocking and the forced
                    // scan tab appears only on this start.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pref_should_force_display_scan_tab", false);
                    editor.apply();
                }
            } else if (showHomeTab) {
                // show home if enabled
                tabHost.setCurrentTabByTag("home");
            } else {
                // otherwise show camera
                tabHost.setCurrentTabByTag("camera");
            }
        }

        // delete unused pages
        if (!PageDao.purgeOrphanPages(this)) {
            String.format("(%s) Error cleaning unused pages",
                    MainTabsActivity.class.getSimpleName());
        }
        // Passing zero for both animations removes the transition when this activity appears.
        this.overridePendingTransition(0, 0);
        if(savedInstanceState != null) {
            // The already-displayed state is restored only when recreating; a fresh start leaves
            // BookmarkClicker's value as it is.
            BookmarkClicker.setInitDone(savedInstanceState.getBoolean("appiraterIsAlreadyDisplayed", false));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only debug builds with push enabled do this: each time the activity stops, the
        // notification with this tag, built from the package name, and this id is removed.
        if (AppEnvironment.isDebugBuild() && BookmarkClicker.isPushNotificationEnabled(getApplicationContext())) {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String tag = "GrowthPush" + getPackageName();
            int id = 999;
            mNotifyMgr.cancel(tag, id);
        }
    }

    private void addTab(MainTab item, Intent intent) {
        // item.key is used as the tab spec tag and as the button tag. switchToTab and
        // switchToCollectionTab find the button with findViewWithTag, and onClick reads the key
        // back from getTag.
        TabHost.TabSpec tab = tabHost.newTabSpec(item.key);
        View tabCell = LayoutInflater.from(this).inflate(
                ResourceHelper.getResourceId(this,
                        "zclicker_tabwidget_main", ResourceType.LAYOUT),
                tabWidget, false);
        // The cell is inflated against tabWidget without being attached, so it gets layout params
        // from the widget while the TabHost adds it itself through setIndicator.
        tabCell.setBackgroundResource(android.R.color.transparent);

        ImageButton tabButton = (ImageButton) tabCell
                .findViewById(ResourceHelper.getResourceId(this,
                        "zclicker_imageButton", ResourceType.VIEW));
        tabButton.setTag(item.key);
        // A touch listener is used instead of a click listener; onTouch reacts on ACTION_DOWN and
        // passes the button on to onClick.
        tabButton.setOnTouchListener(this);
        tabButton.setBackgroundResource(item.icon);
        tabButton.setContentDescription(item.label);

        TextView tabBadge = (TextView) tabCell.findViewById(
                ResourceHelper.getResourceId(this,
                        "zclicker_imageButtonBadge", ResourceType.VIEW));
        // Only badge tabs get a tag such as notifications_badge, which updateBadge looks for;
        // other badges get a null tag and are never matched.
        tabBadge.setTag(item.hasBadge ? String.format("%s_%s", item.key, "badge") : null);

        // Text labels are shown only on tablets and on the more tab; other phone tabs show only
        // the icon and keep the label as the content description.
        if (ScreenUtil.isTablet(this) || "more".equals(item.key)) {
            TextView tabText = (TextView) tabCell.findViewById(
                    ResourceHelper.getResourceId(this,
                            "zclicker_imageButtonText", ResourceType.VIEW));
            tabText.setVisibility(View.VISIBLE);
            tabText.setText(item.label);
        }

        tab.setIndicator(tabCell);
        tab.setContent(intent);
        // The specs are kept so their content intents can be swapped later, by onResume for
        // notifications and by openMoreTab for the more menu.
        if ("notifications".equals(item.key))
            notificationsTabSpec = tab;
        else if ("more".equals(item.key)) {
            moreTabSpec = tab;
            moreTabIntent = intent;
        }
        tabHost.addTab(tab);
    }

    /**
     * Update the notification count badge included on the push notification tab
     */
    public final void refreshNotificationBadge() {
        // get notification count
        int notificationCount = PushSdk.getNotificationCount();
        // update tab badge
        updateBadge("notifications", notificationCount);
    }

    /**
     * A value above zero is shown as text (3 shows "3"), and zero or less hides the badge. If no
     * view has the badge tag, for example when the notifications tab is absent, nothing changes.
     */
    private void updateBadge(String tab, int value) {
        TextView view = (TextView) getTabHost().getTabWidget()
                .findViewWithTag(String.format("%s_%s", tab, "badge"));
        if (view != null) {
            if (value > 0) {
                view.setText(String.valueOf(value));
                view.setVisibility(View.VISIBLE);
            } else
                view.setVisibility(View.GONE);
        } else {
            String.format(
                    "updating badge for tab \"%s\" failed, badge not found",
                    tab);
        }
    }

    /**
     * With dismissMoreMenu true, the current tab tag is captured before switching so that title
     * bars can be updated afterwards; with false, the title bar is simply reset.
     */
    public final void switchToCollectionTab(boolean dismissMoreMenu) {
        // get current tab
        String tabTag = dismissMoreMenu ? tabHost.getCurrentTabTag() : null;
        // fetch collection tab from tabbar
        View btTab = tabHost.getTabWidget().findViewWithTag("collection");
        // If the collection button is on the bar, the switch goes through onClick; otherwise
        // collection lives in the more menu and is opened there.
        String altTab = btTab != null ? "more" : "collection";
        // switch to collection tab if available, otherwise open it in the more menu
        if (btTab != null) {
            switchToTab("collection");
        } else {
            openMoreTab("collection");
        }
        // If a previous tag was captured, updateTitleBar runs for it and then for altTab; an empty
        // or null tag falls back to resetTitleBar.
        if (StringUtil.isNotEmpty(tabTag)) {
            updateTitleBar(tabTag);
            updateTitleBar(altTab);
        } else {
            resetTitleBar();
        }
    }

    public final void switchToTab(String tab) {
        // recursively select supplied tab
        ImageButton tabBtn = (ImageButton) getTabHost().getTabWidget()
                .findViewWithTag(tab);
        if (tabBtn != null) {
            // Goes through onClick, so key blocking, the tablet camera debounce and the reselect
            // handling all apply. Switching to the tab that is already current only calls
            // onSessionEnd.
            onClick(tabBtn);
        } else {
            // A tag with no button on the bar, such as a tab moved into the more menu, leaves the
            // current tab unchanged.
            String.format(
                    "switching to tab \"%s\" failed, tab not found",
                    tab);
        }
    }

    /**
     * Only reached from switchToCollectionTab when the collection button is not on the bar, which
     * is the case where initContent created the more tab.
     */
    private void openMoreTab(String tabTag) {
        // The extra tells the more menu which entry to open, and it is placed on the same intent
        // object that was given to the more tab.
        if (this.moreTabIntent != null)
            this.moreTabIntent.putExtra("moremenu_tabtag", tabTag);
        moreTabSpec.setContent(moreTabIntent);
        // select more tab and show more menu
        tabHost.setCurrentTabByTag("more");
        ((ClickerBaseActivity) getCurrentActivity()).onSessionEnd();
    }

    /**
     * The title bar may be missing from the layout, which is why it is checked for null before its
     * visibility is changed.
     */
    public final void setFullscreen(boolean enabled) {
        FrameLayout titlebar = (FrameLayout) findViewById(ResourceHelper
                .getResourceId(this,
                        "zclicker_tabTitleBarLayout", ResourceType.VIEW));
        // for notch support, requires WindowManager.LayoutParams for
        // the display cutout mode
        if (AppEnvironment.isAndroid9OrLater()) {
            // On Android 9 and later, the short-edges cutout mode is set on every call, whether
            // full screen is being turned on or off, so content may extend into a notch on the
            // short edges.
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(wlp);
        }
        if (enabled) {
            // hide tabs during full screen mode
            if (titlebar != null)
                titlebar.setVisibility(View.GONE);
            // Hiding tabWidget is also what onKeyDown looks for to know that the back key should
            // leave full screen.
            tabWidget.setVisibility(View.GONE);
            tabBackground.setVisibility(View.GONE);
            // set full screen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Full screen lets the sensor choose any orientation, while the normal tab view below
            // is locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            if (titlebar != null)
                titlebar.setVisibility(View.VISIBLE);
            tabWidget.setVisibility(View.VISIBLE);
            tabBackground.setVisibility(View.VISIBLE);
            // clear fullscreen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // disable full screen flag when tabs are returning
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // lock to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onClick(View view) {
        // The steps run in this order: key block check, tablet camera debounce, reselect handling,
        // deselecting the old button, notifying the outgoing activity, switching, notifying the
        // incoming activity, handing over the pending fragment, and selecting the new button.
        super.onClick(view);
        Activity activity = getCurrentActivity();
        // The cast assumes that every tab's activity extends ClickerBaseActivity.
        ClickerBaseActivity baseActivty = (ClickerBaseActivity) activity;
        // ignore click action during key event block
        if (baseActivty.keyEventsBlocked) {
            return;
        }
        String tabId = (String) view.getTag();
        // on tablet devices ignore repeated clicks on the camera tab
        if (AppEnvironment.isTabletDevice()) {
            if (tabId != null) {
                if (tabId.equals("camera") && SystemClock.elapsedRealtime() - lastTabClickTime < 1000) {
                    return;
                }
            }
            lastTabClickTime = SystemClock.elapsedRealtime();
        }

        // Only tab ImageButtons with a non-empty tag switch tabs; any other view only goes through
        // super.onClick and the debounce above.
        if (view instanceof ImageButton && StringUtil.isNotEmpty(tabId)) {
            // handle same tab selected
            if (tabId != null && tabId.equals(tabHost.getCurrentTabTag())) {
            	baseActivty.onSessionEnd();
                return;
            }
            // notify notification list activity to dismiss context bar
            if (activity instanceof NotificationListActivity) {
                ((NotificationListActivity) activity).clearListSelection();
            }
            // deselect the current tab button
            String currentTabId = tabHost.getCurrentTabTag();
            // The loop finds the current tab's button by comparing tags and deselects it; the new
            // button is selected at the end.
            int maxTabs = tabHost.getTabWidget().getChildCount();
            for (int i = 0; i < maxTabs; i++) {
                ImageButton btn = (ImageButton) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(ResourceHelper.getResourceId(this, "zclicker_imageButton", ResourceType.VIEW));
                if (btn != null) {
                    if (btn.getTag().equals(currentTabId)) {
                        btn.setSelected(false);
                    }
                }
            }

            // Maps each tab key to its debug action, with INVALID_KEY for any key not listed.
            DebugAction switchAction = DebugAction.INVALID_KEY;
            switch (tabId) {
                case "home":
                    switchAction = DebugAction.TAB_SWITCH_HOME;
                    break;
                case "howto":
                    switchAction = DebugAction.TAB_SWITCH_HOWTO;
                    break;
                case "camera":
                    switchAction = DebugAction.TAB_SWITCH_SCAN;
                    break;
                case "more":
                    switchAction = DebugAction.TAB_SWITCH_MORE;
                    break;
                case "notifications":
                    switchAction = DebugAction.TAB_SWITCH_PUSH;
                    break;
                case "collection":
                    switchAction = DebugAction.TAB_SWITCH_COLLECTION;
                    break;
                case "settings":
                    switchAction = DebugAction.TAB_SWITCH_SETTINGS;
                    break;
            }

            new StringBuilder("Switch Tab: ").append(tabId.toUpperCase());
            // The trace brackets the switch. The current activity gets onContentReady before
            // setCurrentTabByTag changes it, so it is the outgoing tab that receives the call.
            DebugLogger.startTrace();
            ((ClickerBaseActivity) getLocalActivityManager()
                    .getCurrentActivity()).onContentReady();
            // select tab
            tabHost.setCurrentTabByTag(tabId);
            // The title bar is updated after the switch, so it reflects the new tab.
            updateTitleBar(tabId);

            // notify activity of tab change
            ClickerBaseActivity currentActivity = (ClickerBaseActivity) getLocalActivityManager()
                    .getActivity(tabId);
            currentActivity.onContentDetached();
            // hand over a pending fragment
            if (this.pendingFragment != null)
                currentActivity.pendingFragment = this.pendingFragment;

            // flush pending fragment
            this.pendingFragment = null;
            DebugLogger.endTrace();
            // Selecting the tapped button pairs with the deselect loop above, so exactly the
            // current tab's button shows as selected.
            view.setSelected(true);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
    	// getActivity returns null when no activity has been started for the tag yet, which is why
    	// the call is guarded.
    	ClickerBaseActivity currentActivity = (ClickerBaseActivity) getLocalActivityManager()
              .getActivity(tabId);
    	//notify activity change
    	if(currentActivity != null) {
    		currentActivity.onContentDetached();
    	}
    }

    // this is added to prevent multiple pointer issues when moving from one
    // button to other
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking strips the pointer index, so only a primary ACTION_DOWN counts, and a second
        // finger's down or any move or up returns false. Returning true for the down keeps the
        // view's own touch handling from also processing it.
        if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // delegate button click to onClick handler
        onClick(view);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // register receiver for changes to the notification count
        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("notifications_updated");
        filter.addAction("notification_read");
        // Registered through LocalBroadcastManager on the application context, matching the
        // unregister in onPause.
        manager.registerReceiver(notificationReceiver, filter);
        if (BookmarkClicker.isPushNotificationEnabled(getApplicationContext())) {
            // Broadcasts sent while the activity was paused were missed, so the count is read
            // again right away.
            refreshNotificationBadge();
        }

        // allow exit of clicker
        TabHostActivity.exitRequested = true;

        // log application launch
        DebugAction launchAction = DebugAction.APP_LAUNCH;
        DebugLogger.endTrace();

        // log url scheme request
        DebugAction schemeAction = DebugAction.URL_SCHEME_HANDLER;
        DebugLogger.endTrace();
        // check url scheme settings
        UrlSchemeSettings urlSchemeSettings = UrlSchemeSettings.getInstance();
        Intent intent = getIntent();
        String action = intent.getAction();
        // A notification-open intent copies its extras into a new list intent for the
        // notifications tab and selects that tab. The extras and action are then cleared so the
        // next onResume does not handle the same intent again.
        if ("notification_action".equals(action)) {
            // handle notification open actions
            Bundle extras = getIntent().getExtras();
            if (extras != null && !extras.isEmpty()) {
                Intent listIntent = new Intent(this, NotificationListActivity.class);
                listIntent.putExtras(extras);
                notificationsTabSpec.setContent(listIntent);
                tabHost.setCurrentTabByTag("notifications");
                intent.replaceExtras((Bundle) null);
                intent.setAction(null);
            }
        } else if (urlSchemeSettings.configured) {
            // handle optional parameters
            if (urlSchemeSettings.invalidScheme) {
                // invalid scheme - check whether the caller scheme can be opened
                boolean caller = UrlUtils.canOpenWithApp(this, urlSchemeSettings.caller);
                // if scheme is resolvable, switch to camera
                if (caller) {
                    switchToTab("camera");
                }
            } else {
                // allow exit of clicker
                TabHostActivity.exitRequested = true;
                ((ClickerBaseActivity) getCurrentActivity()).getSupportFragmentManager()
                        .popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // switch to specified screen
                String screen = urlSchemeSettings.screen;
                // This local shadows the currentTab field. A camera request is skipped when camera
                // is already current, and screens other than collection and camera cause no switch
                // here.
                String currentTab = tabHost.getCurrentTabTag();
                // open specified tab
                if ("collection".equals(screen)) {
                    // must check if collection is present and launch if not
                    switchToCollectionTab(false);
                } else if ("camera".equals(screen)) {
                    if (!"camera".equals(currentTab)) {
                        switchToTab("camera");
                        resetTitleBar();
                    }
                }
            }
            // clear url flag if set
            UrlSchemeSettings.getInstance().configured = false;
        }

        // PushTagManager.saving acts as a guard shared across resumes; onPause resets it, so each
        // of these refresh or send paths can start at most once per foreground period.
        if (BookmarkClicker.isPushNotificationEnabled(this)) {
            // check for pending callback results and notify current activity
            Activity activity = getCurrentActivity();
            boolean settings = false;
            if (activity instanceof MoreMenuActivity) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                Fragment fragment = fragmentActivity.getSupportFragmentManager()
                        .findFragmentById(ResourceHelper.getResourceId(fragmentActivity, "zclicker_moremenu_layout", ResourceType.VIEW));

                // An exact class match is required, so only a SettingsFragment shown in the more
                // menu counts as the settings screen.
                settings = fragment.getClass().equals(SettingsFragment.class);
            }

            if (activity instanceof SettingsActivity) {
                // get pending flag states from manager
                if (!PushTagManager.getInstance().saving) {
                    // update flag to notify manager of hold
                    PushTagManager.getInstance().saving = true;
                    SettingsActivity settingsActivity = (SettingsActivity) activity;
                    if (settingsActivity.fragment != null)
                        settingsActivity.fragment.refreshPushTagState();
                    // Returning here skips the unsent-tag sending branch while settings is on
                    // screen, because the settings screen refreshes its own push tag state
                    // instead.
                    return;
                }
            } else if (settings) {
                if (!PushTagManager.getInstance().saving) {
                    // flag for processing, force update of ui
                    PushTagManager.getInstance().saving = true;
                    ((MoreMenuActivity) activity).notifyLoadUrlCancelled()
                            .refreshPushTagState();
                    return;
                }
            } else {
                // check for unsent push tag data
                PushTagManager.getInstance().loadPushTagList(this);
                // reconcile unsent tags from previous session
                HashMap<String, String> localValues = new HashMap<>();
                PushTagManager.getInstance().reconcileSavedList(this,
                        PushTagManager.getInstance().pushTagList, localValues);
                PushTagManager.addUnsentMap(this, localValues);
                // verify if pending settings changes exist and send
                if (PushTagManager.hasUnsentEntries(this, false)
                        && NetworkUtil.isNetworkAvailable(this)
                        && !PushTagManager.getInstance().saving) {
                    // Both flags are set before sending starts, so another resume does not start a
                    // second send.
                    PushTagManager.getInstance().saving = true;
                    PushTagManager.getInstance().loading = true;
                    PushTagManager.getInstance().sendUnsentTags(this,
                            null);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // remove notification count changed receiver
        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(getApplicationContext());
        // Balanced with the registration in onResume.
        manager.unregisterReceiver(notificationReceiver);

        if (BookmarkClicker.isPushNotificationEnabled(this)) {
            // While push tag tasks are still running and settings is not the current tab,
            // in-flight values are written back as unsent entries, so the next onResume can reload
            // and resend them.
            if (PushTagManager.getInstance().hasRunningTasks() && !tabHost.getCurrentTabTag().equals("settings")) {
                PushTagManager.PushTagCallback callback = PushTagManager.getInstance().callback;
                // If a callback is pending, its values are written as unsent before the running
                // values are collected and synced.
                if (callback != null) {
                    PushTagManager.reconcileSavedList(this, PushTagManager.getInstance().pushTagList, null);
                    PushTagManager.writeUnsentList(this, callback.pendingValues);
                }

                HashMap<String, String> localValues = new HashMap<>();
                List<Campaign2> pushTagList = PushTagManager.getInstance().pushTagList;
                PushTagManager.getInstance().collectRunningValues(localValues);
                PushTagManager.syncUnsent(this,
                        pushTagList, localValues);
                PushTagManager.reconcileSavedList(this,
                        pushTagList, null);
            }
            // reset callback flag
            PushTagManager.getInstance().saving = false;
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isPermissionGranted;

        // an empty result means the request was cancelled
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            isPermissionGranted = true;
        }else {
            isPermissionGranted = false;
        }
        // get preferences
        SharedPreferences prefs = PreferenceHelper.getPreferences(
                MainTabsActivity.this);
        // get editor
        SharedPreferences.Editor editor = prefs.edit();
        Context context = MainTabsActivity.this;
        Activity activity;
        switch (requestCode) {
            case 1:
                // camera permission
                editor.putBoolean("pref_succeeding_run", true);
                editor.apply();
                if (!isPermissionGranted) {
                    final String appName = ResourceHelper.getAppName(context);
                    DialogUtil.createAlertDialog(MainTabsActivity.this, null, null,
                            String.format(getString(ResourceHelper.getResourceId(context,
                                    "zclicker_ids_err_msg_camera_permission_not_granted_android",
                                    ResourceType.STRING)), appName))
                            .show();
                }
                break;
            case 2:
                // The GPS preference simply stores whether the permission was granted.
                editor.putBoolean("pref_key_gps", isPermissionGranted);
                editor.apply();
                break;
            // Storage permission is handled per tab activity. A grant resumes the pending download
            // or registers the API receiver, and a denial on the web tabs clears the pending
            // download URL; every denial also shows the storage alert below.
            case 3:
                // storage permission
                editor.putBoolean(
                        "pref_should_show_storage_rationale",
                        true);
                editor.apply();

                // get current activity
                activity = getCurrentActivity();
                if (activity instanceof CategoriesActivity) {
                    if (isPermissionGranted) {
                        // determine bookmarks fragment
                        BookmarksFragment fragment = ((CategoriesActivity) activity).findCategoriesBookmarks();
                        if (fragment == null) {
                            fragment = ((CategoriesActivity) activity).registerApiReceiver();
                        }
                        if (fragment != null) {
                            fragment.startPendingDownload();
                        }
                    }
                } else if (activity instanceof MoreMenuActivity) {
                    if (isPermissionGranted) {
                        BookmarksFragment fragment = ((MoreMenuActivity) activity).registerApiReceiver();
                        if (fragment != null) {
                            fragment.startPendingDownload();
                        }
                    }
                } else if (activity instanceof HomeActivity) {
                    HomeActivity homeActivity = (HomeActivity) activity;
                    if (isPermissionGranted) {
                        // register browser for api messages
                        homeActivity.registerApiReceiver();
                    } else {
                        WebTabFragment fragment = (WebTabFragment) homeActivity
                                .getSupportFragmentManager().findFragmentById(
                                        ResourceHelper.getResourceId(homeActivity,
                                                "zclicker_mainLayout", ResourceType.VIEW));
                        //reset download url
                        if (fragment != null) {
                            fragment.pendingDownloadUrl = null;
                        }
                    }

                } else if (activity instanceof HowToActivity) {
                    HowToActivity howToActivity = (HowToActivity) activity;
                    if (isPermissionGranted) {
                        // register browser for api messages
                        howToActivity.registerApiReceiver();
                    } else {
                        WebTabFragment fragment = (WebTabFragment) howToActivity
                                .getSupportFragmentManager().findFragmentById(
                                        ResourceHelper.getResourceId(howToActivity,
                                                "zclicker_mainLayout", ResourceType.VIEW));
                        //reset download url
                        if (fragment != null) {
                            fragment.pendingDownloadUrl = null;
                        }
                    }

                } else if (activity instanceof NotificationListActivity) {
                    if (isPermissionGranted) {
                        ((NotificationListActivity) activity).notifyLoadUrlCancelled();
                    }
                } else if (activity instanceof CameraCaptureActivity) {
                    if (isPermissionGranted) {
                        //open gallery
                        CameraCaptureActivity cameraCaptureActivity = (CameraCaptureActivity) activity;
                        CameraCaptureFragment fragment = (CameraCaptureFragment) cameraCaptureActivity.getSupportFragmentManager()
                                .findFragmentById(ResourceHelper.getResourceId(cameraCaptureActivity, "zclicker_fragment_cameracapture", ResourceType.VIEW));
                        if (fragment != null) {
                            fragment.openGallery();
                        }
                    }
                }

                if (!isPermissionGranted) {
                    // display alert dialog
                    DialogUtil.showAlertDialog(MainTabsActivity.this,
                            null, null, getString(ResourceHelper.getResourceId(this,
                                    "zclicker_ids_msg_storage_permission", ResourceType.STRING)));
                }
                break;
            // When log capture is granted, ZipLogs is marked zipped, a flag onDestroy clears when
            // the activity finishes; either outcome shows its own alert.
            case 4:
                // storage permission for log capture
                editor.putBoolean(
                        "pref_should_show_storage_rationale",
                        true);
                editor.apply();
                if (isPermissionGranted) {
                    ZipLogs.getInstance().zipped = true;
                    // display alert dialog
                    DialogUtil.showAlertDialog(MainTabsActivity.this,
                            null, null, getString(ResourceHelper.getResourceId(this,
                                    "zclicker_ids_msg_log_capture_enabled", ResourceType.STRING)));

                }else {
                    // display alert dialog
                    DialogUtil.showAlertDialog(MainTabsActivity.this,
                            null, null, getString(ResourceHelper.getResourceId(this,
                                    "zclicker_ids_msg_storage_permission_log_capture", ResourceType.STRING)));

                }
                break;
            // File upload permission: a denial cancels or resets the file chooser in the fragment
            // that asked for it, so the pending upload is given up instead of left waiting.
            case 10:
                // Upload File Permission
                editor.putBoolean(
                        "pref_should_show_storage_rationale",
                        true);
                editor.apply();
                // get current activity
                activity = getCurrentActivity();
                if (activity instanceof HomeActivity) {
                    HomeActivity homeActivity = (HomeActivity) activity;
                    if (isPermissionGranted) {
                        // register browser for api messages
                        homeActivity.registerApiReceiver();
                    } else {
                        WebTabFragment fragment = (WebTabFragment) homeActivity
                                .getSupportFragmentManager().findFragmentById(
                                        ResourceHelper.getResourceId(homeActivity,
                                                "zclicker_mainLayout", ResourceType.VIEW));
                        //reset file upload
                        if (fragment != null) {
                            fragment.cancelFileChooser();
                        }
                    }

                } else if (activity instanceof HowToActivity) {
                    HowToActivity howToActivity = (HowToActivity) activity;
                    if (isPermissionGranted) {
                        // register browser for api messages
                        howToActivity.registerApiReceiver();
                    } else {
                        WebTabFragment fragment = (WebTabFragment) howToActivity
                                .getSupportFragmentManager().findFragmentById(
                                        ResourceHelper.getResourceId(howToActivity,
                                                "zclicker_mainLayout", ResourceType.VIEW));
                        //reset file upload
                        if (fragment != null) {
                            fragment.cancelFileChooser();
                        }
                    }

                } else if (activity instanceof NotificationListActivity) {
                    if (isPermissionGranted) {
                        ((NotificationListActivity) activity).notifyLoadUrlCancelled();
                    } else {
                        NotificationDetailFragment notificationDetailFragment =
                                ((NotificationListActivity) activity).resetLoadUrl();
                        //reset file upload
                        if (notificationDetailFragment != null) {
                            notificationDetailFragment.resetFileChooser();
                        }
                    }
                }

                if (!isPermissionGranted) {
                    // display alert dialog
                    DialogUtil.showAlertDialog(MainTabsActivity.this,
                            null, null, getString(ResourceHelper.getResourceId(this,
                                    "zclicker_ids_msg_storage_permission_file_upload", ResourceType.STRING)));
                }
                break;
            // Any other request code only goes through the super call.
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // updateScreenMetrics has to run first, because layoutTabs divides the refreshed screen
        // width among the tabs.
        super.onConfigurationChanged(newConfig);

        // update screen size
        updateScreenMetrics();

        // resize tabs on rotate
        layoutTabs();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // leave full screen mode of the web tab fragment
            WebTabFragment webTabFragment = null;
            // A hidden tab widget means setFullscreen(true) is in effect; on the home or howto
            // tab, back turns the web fragment's full screen mode off.
            if (tabWidget.getVisibility() == View.GONE) {
                String currentTabTag = tabHost.getCurrentTabTag();
                if ("home".equals(currentTabTag)) {
                    HomeActivity homeActivity = (HomeActivity) getCurrentActivity();
                    webTabFragment = (WebTabFragment) homeActivity
                            .getSupportFragmentManager().findFragmentById(
                                    ResourceHelper.getResourceId(homeActivity,
                                            "zclicker_mainLayout", ResourceType.VIEW));
                    if (webTabFragment != null) {
                        webTabFragment.setFullscreenMode(false);
                    }
                } else if ("howto".equals(currentTabTag)) {
                    HowToActivity howToActivity = (HowToActivity) getCurrentActivity();
                    webTabFragment = (WebTabFragment) howToActivity
                            .getSupportFragmentManager().findFragmentById(
                                    ResourceHelper.getResourceId(howToActivity,
                                            "zclicker_mainLayout", ResourceType.VIEW));

                    if (webTabFragment != null) {
                        webTabFragment.setFullscreenMode(false);
                    }
                }
            }
        }
        // The key is always passed on to super, so back keeps its normal handling even after
        // leaving full screen.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones initContent reads when savedInstanceState is not
        // null.
        super.onSaveInstanceState(outState);
        // store config state
        outState.putBoolean("TabBarWithHome", showHomeTab);
        outState.putBoolean("TabBarWithHowTo", showHowToTab);
        outState.putBoolean("TabBarWithSettings",
                showSettingsTab);
        outState.putBoolean("TabBarLaunchCameraOnFirstLoad",
                launchCameraOnFirstLoad);
        // store current tab
        outState.putString("currentTab", tabHost.getCurrentTabTag());
        // store url
        UrlSchemeSettings urlSchemeSettings = UrlSchemeSettings.getInstance();
        // The URL scheme fields are saved, but the configured flag is not, so a restored instance
        // does not handle the request again in onResume.
        outState.putString("rvsServerUrl", urlSchemeSettings.rvsServerUrl);
        outState.putString("screen", urlSchemeSettings.screen);
        outState.putString("caller", urlSchemeSettings.caller);
        outState.putString("backButtonTitle", urlSchemeSettings.backButtonTitle);
        outState.putBoolean("isInvalidScheme", urlSchemeSettings.invalidScheme);
        // store initialization state
        outState.putBoolean("appiraterIsAlreadyDisplayed", BookmarkClicker.isInitDone());
    }

}
