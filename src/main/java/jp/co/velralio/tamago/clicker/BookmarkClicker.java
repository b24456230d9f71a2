package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.core.util.Pair;

import java.util.UUID;

import jp.co.velralio.tamago.clicker.controller.cache.LogCache;
import jp.co.velralio.tamago.clicker.controller.receiver.LocalBroadcastReceiver;
import jp.co.velralio.tamago.clicker.controller.sound.SoundManager;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.store.ClickerDatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ClickerWebView;
import jp.co.velralio.tamago.clicker.sdk.FinishOnDismissListener;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.sdk.ini.IniLoader;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

/**
 * Process-wide clicker state. Everything is static; {@link ClickerSDK} is the public facade that
 * forwards to it. The state lives as long as the process and is set up by initializeClicker.
 */
public final class BookmarkClicker {

    /**
     * Recognition server host and path prefix, the same one the ping of RvsPreferences uses.
     */
    private static final String API_SERVER = "api.service.example/v2/public";

    /**
     * Preference that keeps the device UUID between runs.
     */
    private static final String PREF_UUID = "pref_key_uuid";

    /**
     * Created by initializeClicker, so getInstance tells whether the clicker was initialized.
     */
    private static BookmarkClicker instance;
    private static Context appContext;
    private static UUID uuid;

    private static ClickerSDK.OnClickerResumeListener resumeListener;
    private static ClickerSDK.OnLoadUrlListener loadUrlListener;

    private static LruCache<String, Bitmap> fullSizeCache;
    private static LruCache<String, Bitmap> thumbnailCache;

    private static boolean clickerStarted;
    private static boolean initDone;
    private static boolean initialized;
    private static boolean startupDone;
    private static boolean paused;
    private static boolean restoring;
    private static boolean suspended;
    /**
     * Set by markStarting when the clicker is closed and cleared when it is started again; links
     * are not opened in between.
     */
    private static boolean starting;
    /**
     * Set by the host through ClickerSDK.setShouldCleanup and consumed by cleanupIfNeeded.
     */
    private static boolean cleanupRequested;

    private BookmarkClicker() {
    }

    /**
     * Sets up the process state: context, UUID, bitmap caches, the log cache, the capture sounds,
     * the database helper when the stored database is current (otherwise SplashActivity migrates
     * it through createDatabase) and the INI values, which the push checks read.
     */
    public static void initializeClicker(Context context) {
        appContext = context.getApplicationContext();
        instance = new BookmarkClicker();
        String stored = PreferenceHelper.getPreferences(appContext).getString(PREF_UUID, null);
        if (stored != null) {
            uuid = UUID.fromString(stored);
        } else {
            uuid = UUID.randomUUID();
            saveUuid();
        }
        // Sizes in kilobytes: an eighth of the heap for full-size images, a sixteenth for
        // thumbnails.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        fullSizeCache = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        thumbnailCache = new LruCache<String, Bitmap>(maxKb / 16) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        LogCache.getInstance().init(appContext);
        SoundManager.getInstance().init(appContext);
        SoundManager.getInstance().loadSounds();
        // The folder of logs, downloads and the camera capture of a web form's file chooser.
        ClickerStorage.createRootDir(appContext);
        if (ClickerDatabaseHelper.isDatabaseVersionCurrent(appContext)) {
            ClickerDatabaseHelper.initialize(appContext, null);
        }
        IniLoader.loadFromAssets(appContext);
    }

    /**
     * Used by the splash screen, which can start without a host that called initializeClicker.
     */
    public static void init(Context context) {
        if (instance == null) {
            initializeClicker(context);
        }
    }

    public static BookmarkClicker getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Creates or upgrades the database; the task is called back before an upgrade so it can show
     * the migration screen. Failures are thrown to the task.
     */
    public static void createDatabase(Context context, SplashActivity.MigrationTask task) {
        ClickerDatabaseHelper.initialize(context, task);
    }

    /**
     * Stores whether the clicker runs as the main app (standalone) or inside a host app, then
     * loads the INI file. Returns whether the INI was loaded.
     */
    public static boolean setupStandaloneMode(Context context, boolean isMainLaunch) {
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();
        editor.putBoolean("pref_is_standalone", isMainLaunch);
        editor.commit();
        return IniLoader.loadFromAssets(context);
    }

    /**
     * Runs in the background on a standalone start that skips the server check.
     */
    public static void prepareStandalone() {
        ClickerDatabaseHelper.runFirstTimeSetup(appContext);
    }

    /**
     * Shows the INI error stored by IniLoader. On a main launch the activity has nothing else to
     * show, so it is finished when the dialog closes.
     */
    public static void showStartupDialog(Activity activity, boolean isMainLaunch) {
        Pair<String, String> error = IniLoader.getIniError(activity);
        if (error == null) {
            return;
        }
        AlertDialog dialog = DialogUtil.createAlertDialog(activity, null, null,
                activity.getString(ResourceHelper.getResourceId(activity, error.first, ResourceType.STRING)),
                activity.getString(ResourceHelper.getResourceId(activity, error.second, ResourceType.STRING)),
                ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_ok", ResourceType.STRING), 0);
        if (dialog != null) {
            if (isMainLaunch) {
                dialog.setOnDismissListener(new FinishOnDismissListener(activity));
            }
            dialog.show();
        }
    }

    /**
     * Push is on when the INI's PushNotification value is 20 (10 is off).
     */
    public static boolean isPushNotificationEnabled(Context context) {
        return context != null
                && "20".equals(PreferenceHelper.getPreferences(context).getString("PushNotification", ""));
    }

    public static boolean isPushSdkEnabled(Context context) {
        return isPushNotificationEnabled(context);
    }

    /**
     * True once an INI file was loaded; a failed load removes the ModuleID.
     */
    public static boolean isInitialized(Context context) {
        return context != null
                && !PreferenceHelper.getPreferences(context).getString("ModuleID", "").isEmpty();
    }

    /**
     * "apiServer" gives the recognition server host and path, "databaseID" the INI's DBID.
     */
    public static String getParameter(String name) {
        if ("apiServer".equals(name)) {
            return API_SERVER;
        }
        if ("databaseID".equals(name)) {
            return PreferenceHelper.getPreferences(appContext).getString("DBID", "");
        }
        return null;
    }

    /**
     * Null until initializeClicker has run.
     */
    public static UUID getUuid() {
        return uuid;
    }

    /**
     * The push user id is the device UUID.
     */
    public static UUID getUserId() {
        return uuid;
    }

    public static void setUuid(UUID newUuid) {
        uuid = newUuid;
    }

    public static void saveUuid() {
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(appContext).edit();
        editor.putString(PREF_UUID, uuid.toString());
        editor.commit();
    }

    /**
     * SDK mode is the clicker started from a host app rather than as the main app.
     */
    public static boolean isSdkMode() {
        return !PreferenceHelper.getPreferences(appContext).getBoolean("pref_is_standalone", true);
    }

    /**
     * The rating prompt rates this app on the store, so it is used only when the clicker is the
     * app itself.
     */
    public static boolean isAppiraterEnabled() {
        return !isSdkMode();
    }

    public static boolean isWebCookieRetained() {
        return PreferenceHelper.getPreferences(appContext).getBoolean("pref_key_web_cookie_enabled", false);
    }

    /**
     * The location onboarding, permission and error dialogs are offered only while this is true.
     */
    public static void setGpsPermissionDialogShown(Context context, boolean shown) {
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();
        editor.putBoolean("pref_key_gps_enabled", shown);
        editor.commit();
    }

    public static LruCache<String, Bitmap> getFullSizeCache() {
        return fullSizeCache;
    }

    public static LruCache<String, Bitmap> getThumbnailCache() {
        return thumbnailCache;
    }

    public static void setCleanupFlag(boolean cleanup) {
        cleanupRequested = cleanup;
    }

    /**
     * Removes the stored files and cached images once, when the host asked for it.
     */
    public static void cleanupIfNeeded() {
        if (cleanupRequested) {
            cleanupRequested = false;
            ClickerStorage.clearStorage(appContext);
            fullSizeCache.evictAll();
            thumbnailCache.evictAll();
        }
    }

    public static void setResumeListener(ClickerSDK.OnClickerResumeListener listener) {
        resumeListener = listener;
    }

    public static ClickerSDK.OnClickerResumeListener getResumeListener() {
        return resumeListener;
    }

    public static void setLoadUrlListener(ClickerSDK.OnLoadUrlListener listener) {
        loadUrlListener = listener;
    }

    public static ClickerSDK.OnLoadUrlListener getLoadUrlListener() {
        return loadUrlListener;
    }

    /**
     * The broadcasts below are received by the running ClickerBaseActivity (onIntentReceived).
     */
    public static void setUrl(UrlType urlType, String url) {
        Intent intent = new Intent("ACTION_SET_URL");
        intent.putExtra("key_set_url_type", urlType.name());
        intent.putExtra("key_set_url_string", url);
        LocalBroadcastReceiver.sendLocalBroadcast(appContext, intent);
    }

    public static void setProgressIndicatorVisibility(ClickerWebView webView, boolean visible) {
        Intent intent = new Intent("ACTION_SET_PROGRESS_INDICATOR_VISIBILITY");
        intent.putExtra("key_set_progress_indicator_webview", webView.name());
        intent.putExtra("key_set_progress_indicator_visibility", visible);
        LocalBroadcastReceiver.sendLocalBroadcast(appContext, intent);
    }

    public static void showErrorMessage(String message, ClickerWebView webView) {
        Intent intent = new Intent("ACTION_SHOW_ERROR_MESSAGE_IN_WEBVIEW");
        intent.putExtra("key_error_message", message);
        intent.putExtra("key_show_error_message_webview", webView.name());
        LocalBroadcastReceiver.sendLocalBroadcast(appContext, intent);
    }

    /**
     * Tells the running activity that the URL it handed to the load-url listener is cancelled.
     */
    public static void cancelLoadUrl() {
        LocalBroadcastReceiver.sendLocalBroadcast(appContext, new Intent("ACTION_ON_LOAD_URL_CANCELLED"));
    }

    /**
     * The cancel listener is kept by ProgressDialogHelper; the activity in front shows the dialog.
     */
    public static void showProgressDialog(String title, String message, String buttonText,
                                          DialogInterface.OnClickListener cancelListener) {
        ProgressDialogHelper.setCancelListener(cancelListener);
        Intent intent = new Intent("ACTION_SHOW_PROGRESS_DIALOG");
        intent.putExtra("extra_progress_dialog_title", title);
        intent.putExtra("extra_progress_dialog_msg", message);
        intent.putExtra("extra_progress_dialog_btn", buttonText);
        LocalBroadcastReceiver.sendLocalBroadcast(appContext, intent);
    }

    /**
     * Closes the host's progress dialog and drops its cancel listener.
     */
    public static void clearDialogListener() {
        ProgressDialogHelper.onDialogDismissed();
    }

    public static boolean isClickerStarted() {
        return clickerStarted;
    }

    public static void setClickerStarted(boolean started) {
        clickerStarted = started;
        if (started) {
            starting = false;
        }
    }

    public static boolean isInitDone() {
        return initDone;
    }

    public static void setInitDone(boolean done) {
        initDone = done;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public static boolean isStartupDone() {
        return startupDone;
    }

    public static void setStartupDone(boolean done) {
        startupDone = done;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static boolean isRestoring() {
        return restoring;
    }

    public static void setRestoring(boolean value) {
        restoring = value;
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public static void setSuspended(boolean value) {
        suspended = value;
    }

    public static boolean isStarting() {
        return starting;
    }

    public static void markStarting() {
        starting = true;
    }

    /**
     * Clears the lifecycle flags when the clicker is closed. Host listeners stay registered.
     */
    public static void resetState() {
        initDone = false;
        initialized = false;
        startupDone = false;
        paused = false;
        restoring = false;
        suspended = false;
    }
}
