/*
 * Bridges the app and the push notification SDK. It configures and starts the SDK's host, core and
 * message manager from stored preferences, turns incoming push extras into stored NotificationItem
 * records, and decides where an activity opened from a notification should go. getClientId returns
 * null and sendBroadcast does nothing until setAppContext supplies the static context, and
 * startSdk reads its preferences through that same context. The launched flag records a launch
 * that arrived before the library was initialized: launchActivity sets it, while startTracking and
 * reset clear it. The notification list, read and delete calls are thin wrappers over
 * NotificationStore.
 */
package jp.co.velralio.tamago.clicker.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.action.ActionFilter;
import app.action.NoopFilter;
import app.action.UrlFilter;
import app.message.MessageManager;
import app.message.dispatch.Interceptor;
import app.registration.NotificationsHost;
import b.c.Core;
import b.c.Logger;
import b.c.Store;
import b.c.l.i.ToastDispatcher;
import b.c.m.ClientConfig;
import b.d.i.ClientRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPrefs;
import jp.co.velralio.tamago.clicker.controller.rvs2.RvsPreferences;
import jp.co.velralio.tamago.clicker.controller.store.NotificationStore;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.model.NotificationItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSdk {

    private static final String TAG = "d";
    private static Context appContext = null;
    private static PushSdk instance = null;
    private static boolean launched = false;

    public boolean active = false;

    private PushSdk() {

    }


    /**
     * Returns -1 when the string is null, empty, not JSON, or lacks an int-convertible
     * notificationId. For example, {"notificationId":7} gives 7 and {} gives -1.
     */
    public static int parseNotificationId(String string) {
        int id = -1;
        if (string != null && !string.isEmpty()) {
            try {
                JSONObject json = new JSONObject(string);
                id = json.getInt("notificationId");
            } catch (JSONException e) {
            }
        }
        return id;
    }

    @Nullable
    public static NotificationItem getNotification(@IntRange(from = 0) int id) {
        return NotificationStore.getItemById(id);
    }

    @Nullable
    public static NotificationItem parseNotification(
            @Nullable final Bundle bundle, boolean isNew) {
        // A push is recognised only if the bundle carries both the JSON payload key and a message.
        // Anything else returns null without touching the store.
        if (bundle == null || bundle.isEmpty() ||
                !bundle.containsKey("growthpush") || !bundle.containsKey("message")) {
            return null;
        }
        final int notificationId = parseNotificationId(bundle.getString("growthpush"));
        if (notificationId == -1) {
            return null;
        }
        // A missing url becomes an empty string. The item is stamped with the current time and
        // saved before it is returned, so parsing also persists it.
        final String url = bundle.containsKey("url") ? bundle.getString("url") : "";
        final String message = bundle.getString("message");
        final NotificationItem note =
                new NotificationItem(notificationId, message, new Date().getTime(), isNew, url);
        NotificationStore.saveItem(note);
        return note;
    }

    @Nullable
    public static String getClientId() {
        String clientId = null;
        // Returns null when the context is unset, the SDK is disabled, no client record exists
        // yet, or the SDK throws IllegalStateException or its classes cannot be loaded at run
        // time.
        if (appContext != null && BookmarkClicker.isPushSdkEnabled(appContext)) {
            try {
                final ClientRecord clientRecord = ClientRecord.current();
                if (clientRecord != null) {
                    clientId = clientRecord.clientId;
                }
            } catch (IllegalStateException | NoClassDefFoundError ignore) {
            }
        }
        return clientId;
    }

    public static void startTracking(
            @NonNull final Context context) {
        // Clears the early-launch flag, then logs the push-launch event only when push is enabled
        // in preferences.
        launched = false;
        if (RvsPreferences.getInstance().isPushEnabled(context)) {
            NotificationsHost.instance.trackEvent(b.d.i.Event.EventType.custom, "Launch via push notification",
                    null, null);
        }
    }

    public static void startSdk() {
        if (!BookmarkClicker.isPushSdkEnabled(appContext)) {
            return;
        }
        final SharedPreferences preferences = PreferenceHelper.getPreferences(appContext);
        final String secretKey = preferences.getString("pref_notifications_secret_key", null);
        final String appId = preferences.getString("pref_notifications_app_id", null);
        final String senderId = preferences.getString("pref_google_cloud_sender_id", null);
        // The debug flag selects the development environment instead of production.
        final boolean isCustomize = preferences.getBoolean("pref_is_notif_debug", false);
        if (!StringUtil.isNotEmpty(secretKey)
                || !StringUtil.isNotEmpty(appId)
                || !StringUtil.isNotEmpty(senderId)) {
            // Server parameters not given. Can't use push services.
            return;
        }
        final NotificationsHost host = NotificationsHost.instance;
        final Context context = appContext;
        final b.d.i.Environment environment =
                isCustomize ? b.d.i.Environment.development : b.d.i.Environment.production;
        // The host is configured at most once while started stays true. Later calls skip straight
        // to launch registration and event tracking.
        if (!host.started) {
            host.started = true;
            if (context == null) {
                Objects.requireNonNull(host.logger);
            } else {
                host.appId = appId;
                host.appKey = secretKey;
                host.environment = environment;
                host.record = null;
                // init core
                final Core core = Core.instance;
                // Same run-once guard: initialized is set before the core is configured.
                if (!core.initialized) {
                    core.initialized = true;
                    final Context applicationContext = core.context = context.getApplicationContext();
                    // Actions are passed through the URL filter first and the no-op filter second,
                    // in list order.
                    core.filters = Arrays.asList(new ActionFilter[]{
                            new UrlFilter(applicationContext), new NoopFilter()});
                    final Logger logger = core.logger;
                    String.format("Initializing... (applicationId:%s)", appId);
                    Objects.requireNonNull(logger);
                    final Store api = core.store;
                    api.context = core.context;
                    // check appId
                    final JSONObject clientJson = api.get(ClientConfig.class.getName());
                    final ClientConfig clientConfig;
                    // When no config is stored, clientConfig is null, which sends control to the
                    // branch that clears the store and requests a new client.
                    if (clientJson == null) {
                        clientConfig = null;
                    } else {
                        clientConfig = new ClientConfig(clientJson);
                    }
                    // A stored client is reused only when its app id equals appId. Otherwise
                    // core.store is cleared, config is reset, and a new client is requested
                    // asynchronously on core.executor.
                    if (clientConfig != null && clientConfig.applicationId.equals(appId)) {
                        // Client already exists.
                        final Store clientStore = core.store;
                        final JSONObject storeJson = clientStore.getAll();
                        // The "client" entry is removed from the stored JSON and written back,
                        // while core.config keeps the loaded config.
                        storeJson.remove("client");
                        clientStore.putAll(storeJson);
                        final Logger existingLogger = core.logger;
                        String.format("Client already exists. (id:%s)", clientConfig.clientId);
                        Objects.requireNonNull(existingLogger);
                        core.config = clientConfig;
                    } else {
                        core.store.clear();
                        core.config = null;
                        // ClientCreator is queued with the key and app id, and core.config is null
                        // when this method returns along this path.
                        core.executor.execute(new b.c.ClientCreator(core, secretKey, appId));
                    }
                }
                final MessageManager manager = MessageManager.instance;
                // Initialized once: it records the app id and credentials, marks the manager idle,
                // stamps lastShown with the current time, and installs the plain, image and toast
                // dispatchers in that order.
                if (!manager.initialized) {
                    manager.initialized = true;
                    manager.applicationId = appId;
                    manager.credentialId = secretKey;
                    manager.busy = false;
                    manager.lastShown = System.currentTimeMillis();
                    manager.interceptors = Arrays.asList(new Interceptor[]{
                            new b.c.l.i.PlainDispatcher(context),
                            new b.c.l.i.ImageDispatcher(context),
                            new ToastDispatcher(context)
                    });
                }
                // Must follow the core block, because it copies core.context, which that block sets
                // on its first run.
                host.store.context = core.context;

                // ClientStarter is queued on the host executor with the chosen environment. It is
                // queued only on the first configured start, because it sits inside the started
                // guard.
                host.executor.execute(new b.d.ClientStarter(host, environment, true));
            }
        }
        // Runs on every call. On later calls the init block is skipped, but launch registration is
        // queued and the Launch event is tracked again.
        if (!host.started) {
            Objects.requireNonNull(host.logger);
        } else {
            host.executor.execute(new b.d.LaunchRegistrar(host));
        }
        host.trackEvent(b.d.i.Event.EventType.custom, "Launch", null, null);
        // The user id is attached only when the library has one.
        final UUID userId = BookmarkClicker.getUserId();
        if (userId != null) {
            host.putValue("userId", userId.toString());
        }
    }

    /**
     * Creates the single instance on the first call and returns it afterwards.
     */
    public static PushSdk getInstance() {
        if (instance == null) {
            instance = new PushSdk();
        }
        return instance;
    }

    @Keep
    public static void launchActivity(
            @Nullable final Activity activity, boolean showLicenseDialog,
            @Nullable final Bundle bundle) {
        if (activity == null) {
            return;
        }
        // With the library initialized, tracking restarts and the destination is chosen from the
        // pending onboarding and push-tag state.
        if (BookmarkClicker.isInitialized()) {
            startTracking(activity);
            final boolean needsCameraPermission =
                    OnboardingPrefs.getInstance().shouldShowCameraOnboarding(activity);
            final boolean needsLocationPermission =
                    OnboardingPrefs.getInstance().shouldShowLocationOnboarding(activity);
            final boolean needsPushServices =
                    PushTagManager.getInstance().hasPendingEntries(activity);

            // Splash is chosen when camera or location onboarding is pending on a device that
            // needs runtime permissions, or when push tag entries remain. For example, a device
            // that needs no runtime permissions and has no pending tags goes straight to the main
            // tabs, even if camera onboarding is pending.
            if ((AppEnvironment.needsRuntimePermissions()
                    && (needsCameraPermission || needsLocationPermission))
                    || needsPushServices) {
                ClickerSDK.launchSplashActivity(activity, bundle, true, true);
            } else {
                // 権限の付与が済んでいたらそのままメインページに遷移する
                // push通知の購読設定の追加が済んでいる場合の処理
                PushTagManager.markInitialSettingsDone(activity);
                AppEnvironment.startMainTabs(activity, bundle, "notification_action");
            }

        } else {
            // Not initialized: the launch is recorded in launched before deciding where to go.
            launched = true;
            final SharedPreferences preferences = PreferenceHelper.getPreferences(activity);
            final String errorId = "ini_error_msg_id";
            // IniLoader removes ini_error_msg_id at the start of each load and writes it only on
            // failure. So the splash opens when the license dialog is requested and the last INI
            // load did not fail, and in every other case the app restarts.
            if (showLicenseDialog && !preferences.contains(errorId)) {
                ClickerSDK.launchSplashActivity(activity, bundle, true, true);
                return;
            }

            ClickerSDK.restartApp(activity);
        }
    }

    public static void setAppContext(@Nullable Context appContext) {
        PushSdk.appContext = appContext;
    }

    /**
     * Sends a local broadcast within the app process, and is skipped when no context has been set.
     */
    public static void sendBroadcast(
            @NonNull final String actionName) {
        if (appContext != null) {
            final Intent intent = new Intent(actionName);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    @Nullable
    public static ArrayList<NotificationItem> getNotifications() {
        return NotificationStore.getRecentItems();
    }

    /**
     * Marks the item as read rather than deleting it. dismissNotification is the call that removes
     * the item.
     */
    public static void removeNotification(@IntRange(from = 0) int notificationId) {
        NotificationStore.markAsRead(notificationId);
    }

    public static int getNotificationCount() {
        return NotificationStore.countUnread();
    }

    public static void dismissNotification(
            @IntRange(from = 0) final int notificationId) {
        NotificationStore.deleteItem(notificationId);
    }

    /**
     * Clears only the early-launch flag.
     */
    public static void reset() {
        launched = false;
    }

    public static boolean isLaunched() {
        return launched;
    }

}
