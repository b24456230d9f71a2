package jp.co.velralio.tamago.clicker.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.UUID;

import app.registration.NotificationsHost;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.notification.ActivityLifecycleTracker;
import jp.co.velralio.tamago.clicker.controller.notification.PushNotificationReceiver;
import jp.co.velralio.tamago.clicker.controller.receiver.LocalBroadcastReceiver;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

/**
 * This class provides methods to perform actions related to the clicker.
 */
public final class ClickerSDK {

    /**
     * Listener notified of the result of opening a clicker web view.
     */
    public interface ClickerWebViewOpenListener {
        /**
         * Called when the open succeeds.
         */
        void onOpenSuccessful();

        /**
         * Called when the open fails.
         */
        void onOpenFailed();
    }

    /**
     * Interface used in methods to notify host app when the clicker is paused or resumed
     */
    public interface OnClickerResumeListener {

        /**
         * Called when the clicker is paused.
         */
        void onClickerPaused();

        /**
         * Called when the clicker is resumed.
         */
        void onClickerResume();
    }

    /**
     * Interface to listen to callbacks when a URL is to be processed.
     * See {@link ClickerSDK#setOnLoadUrlListener(OnLoadUrlListener)}.
     */
    public interface OnLoadUrlListener {
        /**
         * Called when a url is to be processed, with its {@link UrlType} and url string.
         */
        void onLoadUrl(UrlType urlType, String url);

        /**
         * Called before loading a URL.
         *
         * @return true to cancel loading the URL, false to allow clicker to continue
         * loading.
         */
        boolean onLoadUrlCancelled(UrlType urlType, String url);
    }

    public static final String CLICKER_SDK_VERSION = "3.8.0";
    /**
     * Read and set only inside the synchronized block in initializeClicker, so BookmarkClicker is
     * initialized at most once per process.
     */
    private static volatile boolean clickerInitialized;
    private static final String TAG = ClickerSDK.class.getSimpleName();

    private static void logError(String methodName, String msg) {
        String.format("(%s) %s", methodName, msg);
    }

    /**
     * Applies the url scheme settings contained in the given url.
     *
     * @param presentingContext context of caller
     * @param url containing the url scheme settings
     * @param reInit passed on when applying the url scheme
     */
    private static boolean processUrlScheme(Activity presentingContext, String url, boolean reInit) {
        String methodName = "processClickerURLSchemePreStart";
        String logMsg = null;
        boolean isSuccess = false;
        if (presentingContext == null) {
            logMsg = "presentingContext cannot be null";
        } else if (url == null || url.isEmpty()) {
            logMsg = "url is invalid";
        } else {
            // reInit is true for processClickerURLSchemePreStart and false for
            // processClickerURLScheme.
            isSuccess = UrlSchemeSettings.getInstance().applyUrlScheme(presentingContext.
                    getApplicationContext(), url, reInit);
            // Clearing the started flag lets a later startClicker pass its "already started"
            // check.
            if (isSuccess) {
                BookmarkClicker.setClickerStarted(false);
            }
        }
        if (logMsg != null) {
            logError(methodName, logMsg);
        }
        return isSuccess;
    }

    /**
     * Adds a button with the given key and click listener to the Settings screen.
     * @param key The string that identifies the button. This cannot be zero-length or null.
     * @param viewId The id under which the button is registered.
     * @param onClickListener An onClick Listener to attach to the button.
     */
    public static void addButtonToSettingsScreen(String key, int viewId, View.OnClickListener onClickListener) {
        // The registry takes viewId before key. A View.NO_ID view id or an empty key is ignored.
        SettingsButtonRegistry.addListener(viewId, key, onClickListener);
    }

    /**
     * Closes the clicker.
     */
    public static void closeClicker() {
        Context appContext = BookmarkClicker.getAppContext();
        // A null app context means the clicker was never initialized, so there is nothing to
        // close.
        if (appContext == null) {
            logError("closeClicker", "ignoring closeClicker, host app context is null " +
                    "or clicker is not started");
        } else {
            final Intent mainActivityIntent;
            // If the main screen is running, it is brought to the front with shouldCloseClicker
            // set so it closes itself. NEW_TASK is needed because the start comes from the
            // application context, not an activity.
            if (MainTabsActivity.isRunning) {
                // State is reset before the close intent is sent.
                BookmarkClicker.resetState();
                mainActivityIntent = new Intent(appContext, MainTabsActivity.class);
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivityIntent.putExtra("shouldCloseClicker", true);
                appContext.startActivity(mainActivityIntent);
            } else {
                // Otherwise the close request goes out as the local broadcast "close_clicker".
                mainActivityIntent = new Intent("close_clicker");
                LocalBroadcastReceiver.sendLocalBroadcast(appContext, mainActivityIntent);
            }
        }
    }

    /**
     * Returns the UUID of the device where the clicker is running.
     */
    public static UUID getUUID() {
        return BookmarkClicker.getUuid();
    }

    /**
     * Hides the dialog if currently shown.
     */
    public static void hideAlertDialog() {
        AlertDialogHelper.dismiss();
    }

    /**
     * Programmatically hides the progress dialog.
     */
    public static void hideProgressDialog() {
        BookmarkClicker.clearDialogListener();
    }

    /**
     * This method starts up clicker to enable clicker dependencies
     * @param presentingContext
     */
    public static void initializeClicker(Application presentingContext) {

        if (presentingContext == null) {
            logError("initializeClicker", "presentingContext cannot be null");
            return;
        }
        // The flag is set before initialization runs, so concurrent callers return at once even
        // while the first call is still working. If initialization throws, later calls do not
        // retry.
        synchronized (ClickerSDK.class) {
            if (clickerInitialized) {
                return;
            } else {
                clickerInitialized = true;
            }
        }
        BookmarkClicker.initializeClicker(presentingContext.getApplicationContext());
    }

    /**
     * This method starts up clicker to enable push notifications
     *
     * @param presentingContext context of caller
     * @param appId             app ID for notifications
     * @param secretKey         secret key for notifications
     * @param senderId          google cloud sender ID
     * @param isDebug           whether or not notifications run in debug mode
     */
    public static void initializeNotifications(Application presentingContext,
                                               String appId,
                                               String secretKey,
                                               String senderId,
                                               boolean isDebug) {
        String methodName = "initializeNotifications";
        if (presentingContext == null) {
            logError(methodName, "applicationContext cannot be null");
            return;
        }
        // Initializes the clicker first so the push check below sees an initialized
        // BookmarkClicker.
        initializeClicker(presentingContext);
        // With push disabled, no credentials are stored and no receivers or callbacks are
        // registered.
        if (BookmarkClicker.isPushNotificationEnabled(presentingContext)) {
            SharedPreferences prefs = PreferenceHelper.getPreferences(presentingContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_notifications_secret_key", secretKey);
            editor.putString("pref_notifications_app_id", appId);
            editor.putString("pref_google_cloud_sender_id", senderId);
            editor.putBoolean("pref_is_notif_debug", isDebug);
            // commit writes synchronously, so the values are persisted before the notification
            // setup below runs.
            editor.commit();
            NotificationSetup.initialize(presentingContext.getApplicationContext());
            presentingContext.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
            NotificationsHost.pushReceiver = new PushNotificationReceiver(presentingContext);
        }
    }

    /**
     * This method restarts the application.
     *
     * @param presentingContext context of caller
     */
    public static void restartApp(Activity presentingContext) {
        // Relaunches through the package's launcher intent. If there is none, the caller stays
        // open and nothing happens.
        Intent i = presentingContext.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(presentingContext.getBaseContext().getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            presentingContext.finish();
            presentingContext.startActivity(i);
        }
    }

    /**
     * Processes the given URL scheme.
     * @param presentingContext context of caller
     * @param url        containing the url scheme settings
     * @return true if url scheme was processed successfully, false otherwise.
     */
    public static boolean processClickerURLSchemePreStart(Activity presentingContext, String url) {
        return processUrlScheme(presentingContext, url, true);
    }

    /**
     * Processes the given URL scheme.
     * @param presentingContext context of caller
     * @param url        containing the url scheme settings
     * @return true if url scheme was processed successfully, false otherwise.
     */
    public static boolean processClickerURLScheme(Activity presentingContext, String url) {
        return processUrlScheme(presentingContext, url, false);
    }

    /**
     * @param presentingContext context of caller
     * @param value     whether to enable or disable the dialog used for displaying location permission
     */
    public static void setDisplaysLocationPermissionDialog(Activity presentingContext, boolean value) {
        if (presentingContext == null) {
            logError("setDisplaysLocationPermissionDialog", "presentingContext cannot be null");
            return;
        }
        BookmarkClicker.setGpsPermissionDialogShown(presentingContext.getApplicationContext(), value);
    }

    /**
     * Registers callback listener for notifying host app of clicker pause and resume.
     * @param listener
     */
    public static void setOnClickerResumeListener(OnClickerResumeListener listener) {
        BookmarkClicker.setResumeListener(listener);
    }

    /**
     * Sets callback listener for notifying host app of {@link UrlType}
     * and the url string that is about to be processed.
     *
     * @param listener listener to set
     */
    public static void setOnLoadUrlListener(OnLoadUrlListener listener) {
        // A null listener is still stored and replaces any earlier one. setUrl and the web view
        // helpers then only log.
        if (listener == null) {
            logError("setOnLoadUrlListener", "OnLoadUrlListener is set to null");
        }
        BookmarkClicker.setLoadUrlListener(listener);
    }

    /**
     * Shows/hides the progress indicator of the given web view.
     *
     * @param webView the webview to which the progress indicator belongs
     * @param visible whether or not to show the progress indicator
     */
    public static void setProgressIndicatorVisibility(ClickerWebView webView, boolean visible) {
        String methodName = "setProgressIndicatorVisibility";
        String logMessage = null;
        // Requires a load-url listener. Checks run in order, and the first failing one decides the
        // message.
        if (BookmarkClicker.getLoadUrlListener() == null) {
            logMessage = "onLoadUrlListener cannot be null";
        } else if (webView == null) {
            logMessage = "webView cannot be null";
        } else {
            BookmarkClicker.setProgressIndicatorVisibility(webView, visible);
        }
        if (logMessage != null) {
            logError(methodName, logMessage);
        }
    }

    /**
     * Sets whether to clean up contents
     *
     * @param shouldCleanup
     */
    public static void setShouldCleanup(boolean shouldCleanup) {
        BookmarkClicker.setCleanupFlag(shouldCleanup);
    }

    /**
     * Sets the url to load in clicker.
     * If url is null or empty, nothing happens.
     *
     * @param urlType
     * @param urlString
     */
    public static void setUrl(UrlType urlType, String urlString) {
        String methodName = "setUrl";
        String logMessage = null;
        if (BookmarkClicker.getLoadUrlListener() == null) {
            logMessage = "onLoadUrlListener cannot be null";
        } else if (urlType == null) {
            logMessage = "urlType cannot be null";
        } else if (!StringUtil.isNotEmpty(urlString)) {
            logMessage = "url cannot be null/empty";
        } else {
            BookmarkClicker.setUrl(urlType, urlString);
        }

        if (logMessage != null) {
            logError(methodName, logMessage);
        }
    }

    /**
     * @param title            title of the alert
     * @param message          message inside the alert
     * @param positiveText
     * @param negativeText
     * @param positiveListener
     * @param negativeListener
     */
    public static void showAlertDialog(String title, String message, String positiveText, String negativeText,
                                       DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // Every field is overwritten, including with null, so nothing carries over from a previous
        // alert. markReady must come last.
        AlertDialogHelper.setTitle(title);
        AlertDialogHelper.setMessage(message);
        AlertDialogHelper.setNegativeText(negativeText);
        AlertDialogHelper.setPositiveText(positiveText);
        AlertDialogHelper.setNegativeListener(negativeListener);
        AlertDialogHelper.setPositiveListener(positiveListener);
        AlertDialogHelper.markReady();

        // AlertDialogHelper.show acts only when ready and no dialog is showing. A request made
        // while one is open stays pending until the next show call.
        Intent intent = new Intent("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID");
        LocalBroadcastReceiver.sendLocalBroadcast(BookmarkClicker.getAppContext(), intent);
    }

    /**
     * Shows an error message in the given web view.
     *
     * @param message
     * @param webView
     */
    public static void showErrorMessageInWebView(String message, ClickerWebView webView) {
        String methodName = "showErrorMessageInWebView";
        String logMessage = null;
        if (BookmarkClicker.getLoadUrlListener() == null) {
            logMessage = "onLoadUrlListener cannot be null";
        } else if (webView == null) {
            logMessage = "webView cannot be null";
        } else {
            // A null message is replaced by an empty string, so showErrorMessage never receives
            // null.
            if (message == null) {
                logError(methodName, "message is null");
                message = "";
            }
            BookmarkClicker.showErrorMessage(message, webView);
        }
        if (logMessage != null) {
            logError(methodName, logMessage);
        }
    }

    /**
     * Shows a progress dialog.
     *
     * @param title
     * @param message
     * @param buttonText
     * @param cancelListener
     */

    public static void showProgressDialog(String title, String message, String buttonText,
                                          DialogInterface.OnClickListener cancelListener) {
        // Refused only when both title and message are null or empty. One of them is enough.
        if ((title == null || title.isEmpty()) && (message == null || message.isEmpty())) {
            logError("showProgressDialog", "title and message are invalid");
            return;
        }
        BookmarkClicker.showProgressDialog(title, message, buttonText, cancelListener);
    }

    /**
     * Starts up clicker.
     * @param presentingContext context of caller
     * @param isMainLaunch whether the splash screen is launched as the main launcher activity
     */
    public static void startClicker(Activity presentingContext, boolean isMainLaunch) {
        if (presentingContext == null) {
            logError("startClicker", "presentingContext cannot be null");
            return;
        }
        // processUrlScheme clears this flag after a successful scheme, which lets startClicker run
        // again.
        if (BookmarkClicker.isClickerStarted()) {
            logError("startClicker", "Clicker is already started");
            return;
        }
        // Safe to call repeatedly because initializeClicker runs its body once.
        initializeClicker(presentingContext.getApplication());
        // The started flag is set only if standalone setup succeeds. On failure the startup dialog
        // is shown, and startClicker can be called again.
        if (BookmarkClicker.setupStandaloneMode(presentingContext.getApplicationContext(), isMainLaunch)) {
            BookmarkClicker.setClickerStarted(true);
            launchSplashActivity(presentingContext, null, false, isMainLaunch);
        } else {
            BookmarkClicker.showStartupDialog(presentingContext, isMainLaunch);
            logError("startClicker", "initialization failed");
        }
    }

    /**
     * Launches splash screen
     * @param activityContext
     * @param bundle
     * @param isNotification
     * @param isMainLaunch
     */
    public static void launchSplashActivity(Activity activityContext, Bundle bundle, boolean isNotification, boolean isMainLaunch) {
        Intent i = new Intent(activityContext, SplashActivity.class);
        if (bundle != null) {
            i.putExtras(bundle);
        }
        // For the action, notification takes precedence over main launch. For flags, main launch
        // takes precedence. Example: both true gives "notification_action" with LAUNCHER and
        // CLEAR_TOP.
        if (isNotification) {
            i.setAction("notification_action");
        }
        else if (isMainLaunch) {
            i.setAction(Intent.ACTION_MAIN);
        }
        if (isMainLaunch) {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (isNotification) {
            // Launches that are neither notification nor main launch get no action and no flags.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            activityContext.startActivity(i);
        } catch (ActivityNotFoundException e) {
            logError("launchSplashActivity", e.getLocalizedMessage());
        }
        // The caller is finished on a main launch even when the splash activity could not be
        // found.
        if (isMainLaunch) {
            activityContext.finish();
        }
    }

    /**
     * Opens a web page in a custom screen in the app.
     * @param presentingContext
     * @param urlString url to open
     * @param headerName to show in the header
     */
    public static void openWebPage(Activity presentingContext, String urlString, String headerName) {
        // Null context, empty url or a non-http link returns silently without opening anything.
        if (presentingContext == null
                || !StringUtil.isNotEmpty(urlString)
                || !UrlUtils.isHttpLink(urlString)) {
            return;
        }
        // Placeholders are resolved before parsing, so the intent carries the final url.
        urlString = LinkTextResolver.resolveLocationPlaceholders(urlString);
        urlString = LinkTextResolver.replaceUserTags(presentingContext, urlString);
        Intent webIntent = new Intent(presentingContext, WebDisplayActivity.class);
        webIntent.setData(Uri.parse(urlString));
        webIntent.putExtra("EXTRA_KEY_ISFROMHOSTAPP", true);
        // A caret in the header name becomes a line break in the title.
        webIntent.putExtra("KEY_CUSTOM_TITLE", StringUtil.replaceCaretWithNewline(headerName));
        webIntent.putExtra("isFull", false);
        presentingContext.startActivity(webIntent);
    }
}
