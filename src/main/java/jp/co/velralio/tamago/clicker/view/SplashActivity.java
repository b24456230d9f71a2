/*
 * Runs the launch screen that decides when and where the app leaves its splash view. onCreate
 * checks whether the database version is current: if it is not, MigrationTask upgrades it in the
 * background and shows a MigrationFragment, and otherwise startLaunchFlow runs at once.
 * startLaunchFlow first shows a force update check (ForceUpdateFragment plus a Play update query),
 * then either starts a standalone launch or an RVS check whose listener callbacks post messages 1
 * and 2 to LinkMessageHandler. Three shared flags, dataReady, pushStatusReceived and
 * forceUpdateChecked, gate navigateNext, which is reached again from several dialog callbacks.
 * Once all three are true and no helper dialog is open, it opens onboarding, push tag setup or the
 * main tabs, and then finishes.
 */
package jp.co.velralio.tamago.clicker.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.Constants;
import jp.co.velralio.tamago.clicker.controller.location.FusedLocator;
import jp.co.velralio.tamago.clicker.controller.location.GpsLocationTracker;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPage;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPrefs;
import jp.co.velralio.tamago.clicker.controller.rvs.RvsLogSender;
import jp.co.velralio.tamago.clicker.controller.rvs.ZipLogs;
import jp.co.velralio.tamago.clicker.controller.rvs2.RvsCheckTask;
import jp.co.velralio.tamago.clicker.controller.rvs2.RvsPreferences;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.store.ClickerDatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.PermissionUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.sdk.AlertDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.activity.ClickerSimpleActivity;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;
import jp.co.velralio.tamago.clicker.view.custom.LinkMessageHandler;
import jp.co.velralio.tamago.clicker.view.custom.PageCollectionListener;
import jp.co.velralio.tamago.clicker.view.fragment.ForceUpdateFragment;
import jp.co.velralio.tamago.clicker.view.fragment.MigrationFragment;
import jp.co.velralio.tamago.clicker.view.fragment.RVSCheckFragment;

/**
 * It is the Activity that is displayed first when application is started.
 */
public final class SplashActivity extends ClickerSimpleActivity implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
        RvsCheckTask.RvsCheckListener, PageCollectionListener {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Kept so onDestroy can cancel it; the negative button in onClick replaces it with a fresh
     * task.
     */
    private MigrationTask migrationTask;
    /**
     * RVS check started by startRVSCheck; cancelled in onDestroy.
     */
    private RvsCheckTask preloadTask;
    /**
     * Created in onCreate; the RVS callbacks send it messages 1 and 2, which arrive in
     * handleLinkMessage. It is paused in onPause and resumed in onResume.
     */
    private LinkMessageHandler handler;
    /**
     * Set only when startLaunchFlow shows the force update screen. checkForceUpdate reads it
     * through getForceUpdateFragment and continues its success path only when it is non-null.
     */
    private ForceUpdateFragment forceUpdateFragment;
    /**
     * One of the three gates checked by navigateNext and the dialog callbacks. Once true, it also
     * stops a later startLaunchFlow call from showing the force update screen again.
     */
    public boolean forceUpdateChecked = false;
    /**
     * Set true by a failed migration. navigateNext then only resets the started and zipped flags
     * before finishing, without opening onboarding or the main screens.
     */
    public boolean skipOnboarding = false;
    /**
     * True once the database is current, after a successful migration, or after an
     * insufficient-space failure has been shown.
     */
    public boolean dataReady = false;
    /**
     * Set by onCheckFinished, by the standalone path in startLaunchFlow, or by onCancel.
     */
    public boolean pushStatusReceived = false;
    /**
     * Assigned in MigrationTask.onBeforeUpgrade; onPostExecute writes failure text into it only
     * when it is non-null.
     */
    public MigrationFragment migrationFragment;
    /** Value that stores whether Clicker launch processing was completed. */
    public static boolean sLaunchCompleted = false;

    /**
     * Prepares theme, window and onboarding flags, then branches once on the database state:
     * either a MigrationTask, or dataReady set with startLaunchFlow called directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates an Activity instance for display control of dialog boxes.
        dismissListener = this;
        // dismissListener is assigned before this call; showAlertDialog later hands it to
        // AlertDialogHelper.
        super.onCreate(savedInstanceState);
        DebugLogger.init();

        // A notification action relaunched from the recent apps list is not handled again.
        Intent launchIntent = getIntent();
        // The action is cleared because navigateNext later passes getIntent().getAction() to
        // startMainTabs, and a history relaunch would otherwise replay the notification action.
        if (launchIntent != null && "notification_action".equals(launchIntent.getAction())
                && (launchIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            launchIntent.setAction("");
        }
        BookmarkClicker.setClickerStarted(true);
        // The theme is applied before setContentView below so the splash layout is inflated with
        // it.
        setTheme(ResourceHelper.getResourceId(this, "zclicker_SplashTheme", ResourceType.STYLE));
        SharedPreferences sharedPreferences = getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", MODE_PRIVATE);
        BookmarkClicker.init(getApplicationContext());
        // pref_is_standalone defaults to true. requestWindowFeature must run before
        // setContentView, which Android enforces.
        if (!sharedPreferences.getBoolean("pref_is_standalone", true)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Permissions that are already granted need no onboarding page.
        if (AppEnvironment.needsRuntimePermissions()) {
            if (PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
                OnboardingPrefs.getInstance().markShown(this, "pref_camera_onboarding_already_shown");
            }
            // Inside this branch the location permission is granted, so GPS is recorded as
            // enabled.
            if (PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
                OnboardingPrefs.getInstance().markShown(this, "pref_location_onboarding_already_shown");
                OnboardingPrefs.getInstance().setGpsEnabled(this,
                        PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION"));
            }
        }

        // The splash screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_splash", ResourceType.LAYOUT));

        DebugAction action = DebugAction.APP_LAUNCH;
        DebugLogger.logStartup();
        // Status is reset on every launch; onCheckStarted moves it to IN_PROGRESS and
        // onCheckFinished stores the final result.
        RvsPreferences.getInstance().setStatus(RvsPreferences.RvsStatus.NOT_SET, this);

        // Creates an instance of LinkMessageHandler.
        handler = new LinkMessageHandler(this);
        Intent intent = getIntent();

        if (intent != null) {
            intent.getStringExtra("activity");
        }

        // Init-done comes back from the "appFirstLaunch" key written in onSaveInstanceState. On a
        // fresh ACTION_MAIN start with no exit requested by TabHostActivity, it is set true, which
        // rules out the standalone path in startLaunchFlow.
        if (savedInstanceState != null) {
            BookmarkClicker.setInitDone(savedInstanceState.getBoolean("appFirstLaunch"));
        } else if (intent != null
        		&& Intent.ACTION_MAIN.equals(intent.getAction())
        		&& TabHostActivity.exitRequested == false) {
        		BookmarkClicker.setInitDone(true);
        }
        // False means the stored database version is not current. The migration then runs off the
        // UI thread, and dataReady is set only in onPostExecute.
        boolean isDbExist = ClickerDatabaseHelper.isDatabaseVersionCurrent(getApplicationContext());
        if (isDbExist == false) {
            migrationTask = new MigrationTask(getApplicationContext(), this);
            migrationTask.execute();
        } else {
            dataReady = true;
            startLaunchFlow();
        }
    }

    /* Negative button of the migration error dialog: the database is deleted and the migration runs again. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                ClickerDatabaseHelper.deleteDatabase(this);
                // A new task object is created because an AsyncTask instance can be executed only
                // once.
                migrationTask = new MigrationTask(getApplicationContext(), this);
                migrationTask.execute();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with handler.resume() in onResume.
        if (handler != null) {
            handler.paused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (handler != null) {
            handler.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // Call the Activity.onBackPressed() method.
        super.onBackPressed();

        // Same reset navigateNext performs on the skipOnboarding path.
        BookmarkClicker.setClickerStarted(false);
        ZipLogs.getInstance().zipped = false;
    }

    /**
    * Cleans up internal resources.
    * This method is invoked when an Activity is about to be destroyed.
    */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not get onPostExecute, so no fragment or flag is touched
        // after destroy.
        if (migrationTask != null) {
            migrationTask.cancel(true);
        }
        if (preloadTask != null) {
            preloadTask.cancel(true);
        }
        if (handler != null) {
            // Pending messages 1 and 2 are dropped, so handleLinkMessage neither commits a fragment
            // nor navigates after destroy.
            handler.removeCallbacksAndMessages(null);
        }
        // Pairs with DebugLogger.init() in onCreate.
        DebugLogger.shutdown();
    }

    @Override
    /**
    * Continues the launch when the alert dialog is dismissed and all launch steps are done.
    */
    public void onDismiss(DialogInterface dialog) {
        // Only the alert dialog owned by AlertDialogHelper continues the launch; other dialogs
        // dismissed with this listener are ignored.
        if (dialog == AlertDialogHelper.getDialog()) {
            // navigateNext re-checks these flags, and any open dialog, after its 50 ms delay.
            if (dataReady && pushStatusReceived && forceUpdateChecked) {
                navigateNext();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled dialog marks every launch step as done.
        pushStatusReceived = true;
        dataReady = true;
        forceUpdateChecked = true;
        // navigateNext still waits until no helper dialog is showing before it leaves the screen.
        navigateNext();
    }

    /**
     * Runs the launch flow: the force update check first, then either the standalone start
     * or the RVS check.
     */
    public void startLaunchFlow() {
        // The initialized flag is captured before it is cleared, so only this call sees its old
        // value. For example, onBeforeUpgrade sets it true during a migration. The startLaunchFlow
        // call from onPostExecute then captures true and skips the standalone path, and every
        // later re-entry sees false.
        final boolean isInitialized = BookmarkClicker.isInitialized();
        final boolean isStandalone = isStandalone();
        BookmarkClicker.setInitialized(false);

        final int forceUpdateMode = readForceUpdateMode();
        // The update screen appears only on the first pass and only when the configured mode is
        // not SUCCESS. A re-entry after the check finds forceUpdateChecked true and falls through.
        if (!forceUpdateChecked && forceUpdateMode != Constants.Feedback.SUCCESS) {
            FragmentManager forceUpdateManager = getSupportFragmentManager();
            FragmentTransaction forceUpdateTransaction = forceUpdateManager.beginTransaction();
            forceUpdateFragment = new ForceUpdateFragment();
            forceUpdateFragment.forceUpdateMode = forceUpdateMode;
            forceUpdateTransaction.replace(ResourceHelper.getResourceId(this, "zclicker_fragmentcontainer_splash",
                    ResourceType.VIEW), forceUpdateFragment);
            forceUpdateTransaction.commit();
            // The Play query starts after 1.5 s. Without a network, the check counts as passed and
            // the flow re-enters, now skipping this branch.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                        checkForceUpdate(SplashActivity.this);
                    } else {
                        forceUpdateChecked = true;
                        startLaunchFlow();
                    }
                }
            }, 1500);
            // The rest of the launch resumes only when startLaunchFlow is called again from
            // checkForceUpdate or from the no-network branch above.
            return;
        }

        // The standalone start needs all three: the standalone preference, init not done, and the
        // initialized flag false before this call. It marks the push and update gates as passed
        // itself.
        if (isStandalone && !BookmarkClicker.isInitDone() && !isInitialized) {
            pushStatusReceived = true;
            forceUpdateChecked = true;
            // prepareStandalone runs on its own thread; navigateNext does not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BookmarkClicker.prepareStandalone();
                }
            }).start();
            navigateNext();
            return;
        }

        // This path also covers mode SUCCESS, which never shows the update screen, so the gate is
        // opened here.
        forceUpdateChecked = true;
        startRVSCheck();
    }

    /**
     * Begins normal app launch after initialization is done. Called from {@link #startLaunchFlow}.
     */
    private void startRVSCheck() {
        // RVS check processing.
        SharedPreferences preferences = PreferenceHelper.getPreferences(this);
        String moduleId = preferences.getString("ModuleID", "");
        RvsLogSender.setModuleId(moduleId);
        try {
            // The version name goes both to RvsLogSender and to a preference. When the package
            // lookup fails, an empty name is sent and the preference is left unchanged.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            RvsLogSender.setVersionName(versionName);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("pref_rvs_log_app_version_name", versionName);
            edit.apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.getLocalizedMessage();
            RvsLogSender.setVersionName("");
        }

        // The module id is only included in the ping URL when push notifications are enabled;
        // otherwise null is passed to buildPingUrl.
        final String moduleIdToSend = BookmarkClicker.isPushNotificationEnabled(getApplicationContext()) ?
                moduleId : null;
        final String rvsUrlToSend = RvsPreferences.getInstance().buildPingUrl(moduleIdToSend);

        // This activity implements RvsCheckTask.RvsCheckListener; its onCheckStarted and
        // onCheckFinished turn the task's progress into handler messages 1 and 2.
        preloadTask = new RvsCheckTask(this, this,
                BookmarkClicker.isPushNotificationEnabled(getApplicationContext()),
                moduleId,
                rvsUrlToSend);
        preloadTask.execute();

        // Refresh the location when it is enabled in the settings, once more if a launch was already completed.
        if (GpsLocationTracker.isGpsEnabledSetting(getApplicationContext())) {
            FusedLocator.getInstance(getApplicationContext()).refreshLocation(getApplicationContext());
            if (sLaunchCompleted) {
                FusedLocator.getInstance(getApplicationContext()).refreshLocation(getApplicationContext());
            }
        }
    }

    /**
     * Shows the alert dialog and continues the launch once it is dismissed.
     */
    @Override
    public void showAlertDialog() {
        // The dialog is shown with dismissListener, so onDismiss also reacts to it. The callback
        // below continues only when all three gates are open.
        AlertDialogHelper.show(this, dismissListener);

        AlertDialogHelper.setDismissCallback(new AlertDialogHelper.AlertDismissCallback() {
            @Override
            public void onAlertDismissed() {
                if (dataReady == true && pushStatusReceived == true && forceUpdateChecked == true) {
                    continueLaunch(SplashActivity.this);
                }
            }
        });
    }

    @Override
    public void showProgressDialog(String title, String message, String cancelButtonText) {
        ProgressDialogHelper.showDialog(this, title, message, cancelButtonText);

        // Like the alert callback, dismissing the progress dialog continues the launch only once
        // data, push status and update check are all done.
        ProgressDialogHelper.setDismissCallback(new ProgressDialogHelper.DismissCallback() {
            @Override
            public void onDismiss() {
                if (dataReady == true && pushStatusReceived == true && forceUpdateChecked == true) {
                    continueLaunch(SplashActivity.this);
                }
            }
        });
    }

    @Override
    public void onCheckStarted() {
        // Message 1 makes handleLinkMessage show RVSCheckFragment in the splash container.
        RvsPreferences.getInstance().setStatus(RvsPreferences.RvsStatus.IN_PROGRESS, SplashActivity.this);

        if (handler != null) {
            // Messages 1 and 2 must match the cases in handleLinkMessage.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onCheckFinished(RvsPreferences.RvsStatus status, boolean pushEnabled) {
        // Set before message 2 is sent, so the navigateNext it triggers sees this gate open.
        pushStatusReceived = true;
        RvsPreferences.getInstance().setStatus(status, this);

        SharedPreferences.Editor editor = getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", MODE_PRIVATE).edit();
        editor.putBoolean("pref_rvs_server_push_enabled_status", pushEnabled);
        // commit() writes synchronously, so the push status is stored before the push SDK is
        // touched below.
        editor.commit();

        // Tracking starts only when the server enables push and the SDK is already launched. Every
        // other combination resets the SDK.
        if (pushEnabled) {
            if (PushSdk.getInstance().isLaunched()) {
                PushSdk.getInstance().startTracking(getApplicationContext());
            } else {
                PushSdk.getInstance().reset();
            }
        } else {
            PushSdk.getInstance().reset();
        }
        if (handler != null) {
            // Message 2 makes handleLinkMessage call navigateNext.
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore BookmarkClicker's init-done flag.
        outState.putBoolean("appFirstLaunch", BookmarkClicker.isInitDone());
    }

    /**
    * Waits for a specified time and displays the main screen.
    */
    private void navigateNext() {
            // Posted to the UI thread and then delayed 50 ms, so flags set later in the same
            // UI-thread step are visible when the check runs. If a dialog is open or a gate is
            // still closed, nothing happens, and a later dismiss callback or handler message must
            // call this again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = AlertDialogHelper.getDialog();
                            boolean isAlertDialogShown = alertDialog != null && alertDialog.isShowing();
                            // The progress dialog blocks navigation whenever the helper still
                            // holds one, whether or not it is showing.
                            boolean isProgressDialogShown = ProgressDialogHelper.getDialog() != null;
                            if (isAlertDialogShown || isProgressDialogShown) {
                                // Do not proceed while a dialog is still open.
                            } else {
                                if (dataReady == true && pushStatusReceived == true && forceUpdateChecked == true) {
                                    // After a failed migration, only the started and zipped flags
                                    // are reset before finishing.
                                    if (skipOnboarding) {
                                        BookmarkClicker.setClickerStarted(false);
                                        ZipLogs.getInstance().zipped = false;
                                    } else {
                                        /* If Onboarding screen is needed, open it before transition to the main Clicker flow. */
                                        boolean showCameraPermissionPage = OnboardingPrefs.getInstance().shouldShowCameraOnboarding(SplashActivity.this);
                                        boolean showLocationPermissionPage = OnboardingPrefs.getInstance().shouldShowLocationOnboarding(SplashActivity.this);
                                        SharedPreferences sharedPreferences = PreferenceHelper.getPreferences(SplashActivity.this);
                                        // PrivacyPolicyEnabled comes from the raw
                                        // zclicker_settings config and defaults to true.
                                        boolean usePrivacyPolicy = JsonConfig.getBoolean((String) ResourceHelper.readRawResource(SplashActivity.this, "zclicker_settings"), "PrivacyPolicyEnabled", true);
                                        // The privacy page is needed only when the policy is
                                        // enabled and has not been shown before.
                                        boolean showConfirmRvsLogs = usePrivacyPolicy && !sharedPreferences.getBoolean("pref_rvs_logs_onboarding_already_shown", false);
                                        if (showCameraPermissionPage || showLocationPermissionPage || showConfirmRvsLogs) {
                                            ArrayList<OnboardingPage> pages;
                                            // Page order on runtime-permission devices is:
                                            // overview, privacy policy, camera, location. For
                                            // example, with the camera and privacy pages needed
                                            // but location granted, the list is [overview, privacy
                                            // policy, camera]. Other devices get only the privacy
                                            // page.
                                            if (AppEnvironment.needsRuntimePermissions()) {
                                                pages = new ArrayList<>();
                                                if (showCameraPermissionPage || showLocationPermissionPage || showConfirmRvsLogs) {
                                                    // An overview page for when one of the Clicker based required permissions are enabled.
                                                    OnboardingPage page = new OnboardingPage("zclicker_ids_lbl_permission_alert_description");
                                                    pages.add(page);
                                                }
    
                                                if (showConfirmRvsLogs) {// If RvsLogs permission has not been requested yet
                                                    // Privacy policy page.
                                                    pages.add(new OnboardingPage("zclicker_ids_lbl_onboarding_privacy_policy_overview",
                                                            "zclicker_ids_lbl_onboarding_accept_privacy_policy",
                                                            "broadcast_ask_rvs_logs_permission",
                                                            "zclicker_ids_lbl_onboarding_privacy_policy_link"));
                                                }
                                                if (showCameraPermissionPage) {
                                                    OnboardingPage page = new OnboardingPage("zclicker_ids_msg_onboarding_camera_info",
                                                            "zclicker_ids_lbl_onboarding_allow_camera_access",
                                                            "broadcast_ask_camera_permission");
                                                    pages.add(page);
                                                }
                                                if (showLocationPermissionPage) {
                                                    OnboardingPage page = new OnboardingPage("zclicker_ids_msg_onboarding_location_info",
                                                            "zclicker_ids_lbl_onboarding_allow_location_access",
                                                            "broadcast_ask_location_permission");
                                                    pages.add(page);
                                                }
                                            } else {
                                                pages = new ArrayList<>();
                                                if (showConfirmRvsLogs) {
                                                    // Privacy policy page.
                                                    pages.add(new OnboardingPage("zclicker_ids_lbl_onboarding_privacy_policy_overview",
                                                            "zclicker_ids_lbl_onboarding_accept_privacy_policy",
                                                            "broadcast_ask_rvs_logs_permission",
                                                            "zclicker_ids_lbl_onboarding_privacy_policy_link"));
                                                }
                                            }
                                            startOnboarding(pages);
                                        } else {
                                            // Push tag setup comes first when needed. Otherwise it
                                            // is marked done and the main tabs open with the
                                            // launch intent's extras and action; onCreate clears
                                            // that action for notification history relaunches.
                                            if (PushTagManager.getInstance().needsInitialSetup(SplashActivity.this)) {
                                                Intent intent = new Intent(SplashActivity.this, PushTagInitialSettingsActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            } else {
                                                PushTagManager.markInitialSettingsDone(SplashActivity.this);
                                                AppEnvironment.startMainTabs(SplashActivity.this, getIntent().getExtras(), getIntent().getAction());
                                            }
                                        }
                                    }
                                    // Reached on every branch once all three gates are open,
                                    // including the skipOnboarding path, so the splash screen
                                    // never stays behind.
                                    finish();
                                }
                            }
                        }
                    }, 50);
                }
            });
    }

    /**
     * Opens OnboardingActivity with the pages under "onboarding_content";
     * putParcelableArrayListExtra requires OnboardingPage to be Parcelable.
     */
    public void startOnboarding(ArrayList<OnboardingPage> pages) {
        Intent intent = new Intent(this, OnboardingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putParcelableArrayListExtra("onboarding_content", pages);
        startActivity(intent);
    }

    @Override
    public void handleLinkMessage(Message msg) {
        // Codes 1 and 2 come from onCheckStarted and onCheckFinished; any other code is ignored.
        switch (msg.what) {
            case 1:
                // The same splash container holds the force update and migration fragments, so
                // each replace swaps out whichever fragment was shown before.
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                RVSCheckFragment rvsFragment = new RVSCheckFragment();
                int id = ResourceHelper.getResourceId(SplashActivity.this, "zclicker_fragmentcontainer_splash", ResourceType.VIEW);
                transaction.replace(id, rvsFragment);
                transaction.commit();
                break;
            case 2:
                navigateNext();
                break;
            default:
                break;
        }
    }

    /**
     * Defaults to standalone when the preference is missing.
     */
    private boolean isStandalone() {
        boolean isStandalone = true;
        SharedPreferences sharedPreferences = getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", MODE_PRIVATE);
        if (null != sharedPreferences) {
            isStandalone = sharedPreferences.getBoolean("pref_is_standalone", true);
        }
        return isStandalone;
    }

    /**
     * Queries Play Core for update info. On success, it opens the update gate and either shows the
     * install prompt, when an update is available, or re-enters startLaunchFlow. A failed query
     * also opens the gate and re-enters.
     */
    public static void checkForceUpdate(final SplashActivity activity) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // The flag is set before any re-entry, so startLaunchFlow then skips the update
                // screen.
                activity.forceUpdateChecked = true;
                SplashActivity.getTag();
                new StringBuilder("appUpdateInfo - packagename : ").append(appUpdateInfo.packageName());
                SplashActivity.getTag();
                new StringBuilder("appUpdateInfo - versioncode : ").append(appUpdateInfo.availableVersionCode());
                if (getForceUpdateFragment(activity) != null) {
                    // With an update available, the launch stops here and the fragment swaps its
                    // progress bar for the message and install button.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        // Show the update message and buttons instead of the progress view.
                        ForceUpdateFragment fragment = getForceUpdateFragment(activity);
                        fragment.progressBar.setVisibility(View.GONE);
                        FragmentActivity fragmentActivity = fragment.getActivity();
                        // Resources are read only while the fragment's activity exists and is not
                        // finishing.
                        if (fragmentActivity != null && !AppEnvironment.isActivityFinishing(fragmentActivity)) {
                            String message = String.format(fragment.getString(ResourceHelper.getResourceId(fragment.getActivity(),
                                    "zclicker_msg_app_needs_update", ResourceType.STRING), "Play Store"));
                            int labelSize = fragment.getResources()
                                    .getDimensionPixelSize(ResourceHelper.getResourceId(fragment.getActivity(),
                                    "zclicker_force_update_label_size", ResourceType.DIMENSION));
                            Context context = fragment.getActivity();
                            int colorId = ResourceHelper.getResourceId(fragment.getActivity(), "zclicker_adaptive_foreground",
                                    ResourceType.COLOR);
                            int color = context.getColor(colorId);
                            fragment.messageView.setText(message);
                            // getDimensionPixelSize returns pixels, hence COMPLEX_UNIT_PX.
                            fragment.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
                            fragment.messageView.setTextColor(color);
                            fragment.installButton.setVisibility(View.VISIBLE);
                            // The later button appears only in the OTHER mode; other modes offer
                            // only install.
                            if (fragment.forceUpdateMode == Constants.Feedback.OTHER) {
                                fragment.laterButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // No update available: the launch continues past the update screen.
                        activity.startLaunchFlow();
                    }
                }
            }
        });
        // Without update information, as on an install from outside the store, the check counts
        // as passed, as it does without a network.
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                activity.forceUpdateChecked = true;
                activity.startLaunchFlow();
            }
        });
    }

    /**
     * Lets the static update callbacks reach the fragment; null when the update screen was never
     * shown.
     */
    public static ForceUpdateFragment getForceUpdateFragment(SplashActivity activity) {
        return activity.forceUpdateFragment;
    }

    /**
     * Static entry used by the dialog dismiss callbacks to reach the private navigateNext.
     */
    public static void continueLaunch(SplashActivity activity) {
        activity.navigateNext();
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Reads EnableForceAppUpdate as a zero-based index, with the default and the min and max
     * bounds each one less than the matching constant. The result picks an entry of
     * Constants.Feedback.getValues().
     */
    private int readForceUpdateMode() {
        String jsonConfig = (String) ResourceHelper.readRawResource(this, "zclicker_settings");
        String key = "EnableForceAppUpdate";
        int defaultValue = Constants.DEFAULT_FEEDBACK;
        int min = Constants.Feedback.SUCCESS - 1;
        int max = Constants.Feedback.OTHER - 1;
        int mode = JsonConfig.getInt(jsonConfig, key, defaultValue - 1, min, max);

        return Constants.Feedback.getValues()[mode];
    }

    /**
     * Sets a flag indicating the launch processing has completed.
     */
    public static void markLaunchCompleted() {
        sLaunchCompleted = true;
    }

    /**
     * @return whether the launch processing has completed
     */
    public static boolean isLaunchCompleted() {
        return sLaunchCompleted;
    }

    /**
     * Task to migrate the database and, upon completion, start the RVS check.
     */
    public final class MigrationTask extends AsyncTask<Void, Integer, Void> implements ClickerDatabaseHelper.UpgradeCallback {
        /**
         * Context and activity are held weakly so a running task does not keep them reachable.
         */
        public WeakReference<Context> appContext;
        public WeakReference<Activity> hostActivity;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute.
         */
        public boolean migrationSucceeded = false;
        public boolean insufficientSpace = false;

        public MigrationTask(Context context, Activity activity) {
            appContext = new WeakReference<Context>(context);
            hostActivity = new WeakReference<Activity>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The version is checked again inside the task, so the retry from onClick goes
                // through the same test.
                boolean isDbExist = ClickerDatabaseHelper.isDatabaseVersionCurrent(appContext.get());
                if (isDbExist == false) {
                    // Passing this as the UpgradeCallback lets createDatabase call onBeforeUpgrade
                    // before it upgrades.
                    BookmarkClicker.createDatabase(appContext.get(), this);
                }

                // Also reached when the version was already current, which counts as success.
                migrationSucceeded = true;
            } catch (Exception e) {
                SplashActivity.getTag();
                e.getLocalizedMessage();

                migrationSucceeded = false;
                // Only a full database is reported as a storage problem; every other exception
                // counts as unrecoverable.
                insufficientSpace = e instanceof SQLiteFullException;
            }

            return null;
        }
        
        @Override
        public void onBeforeUpgrade() {
            // Skips the UI work once the task is cancelled or the context is gone.
            if (isCancelled() || appContext.get() == null) {
                return;
            }
            SplashActivity activity = (SplashActivity) hostActivity.get();
            UrlSchemeSettings.getInstance().reset();
            // Marks initialized so the startLaunchFlow call from onPostExecute skips the
            // standalone path and runs the RVS check.
            BookmarkClicker.setInitialized(true);
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Stored on the activity so onPostExecute can write the failure status into it.
            activity.migrationFragment = new MigrationFragment();
            int id = ResourceHelper.getResourceId(activity, "zclicker_fragmentcontainer_splash", ResourceType.VIEW);
            transaction.replace(id, activity.migrationFragment);
            transaction.commit();
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            if (!isCancelled() && appContext.get() != null) {
                SplashActivity activity = (SplashActivity) hostActivity.get();

                if (migrationSucceeded) {
                    SharedPreferences sharedPreferences =
                            appContext.get().getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Records the current database version under pref_key_db.
                    editor.putInt("pref_key_db", ClickerDatabaseHelper.getVersion());
                    editor.commit();
                    // startLaunchFlow runs before dataReady is set, but navigateNext checks the
                    // gates in a delayed UI-thread runnable, so it sees dataReady true.
                    activity.startLaunchFlow();
                    activity.skipOnboarding = false;
                    activity.dataReady = true;
                } else {
                    // A full database shows the required free space in the fragment. Any other
                    // failure shows an error dialog, and the activity's onClick handles that
                    // dialog's negative button as a retry.
                    boolean showError = insufficientSpace; // Insufficient phone storage.
                    activity.skipOnboarding = true;
                    MigrationFragment fragment = activity.migrationFragment;
                    if (fragment != null) {
                        if (showError) {
                            // Only this case opens the data gate; the unrecoverable case leaves
                            // dataReady as it was.
                            activity.dataReady = true;
                            fragment.progressBar.setVisibility(View.GONE);
                            String message = String.format(fragment.getString(ResourceHelper.getResourceId(fragment.getActivity(),
                                    "zclicker_ids_lbl_migration_failed_insufficient_space", ResourceType.STRING)),
                                    Double.valueOf(MigrationFragment.getRequiredFreeSpace()));
                            fragment.statusText.setText(message);
                        } else {
                            String message = activity.getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_migration_failed_unrecoverable", ResourceType.STRING));
                            // An UI error message to inform about an unrecoverable DB migration error.
                            DialogUtil.showAlertDialog(activity, activity, activity, message);
                        }
                    }
                }
            }

            // The helper's listener is cleared whenever onPostExecute runs, including when the
            // activity-related branch above was skipped.
            ClickerDatabaseHelper db = ClickerDatabaseHelper.getInstance();
            db._listener = null;
        }
    }
}
