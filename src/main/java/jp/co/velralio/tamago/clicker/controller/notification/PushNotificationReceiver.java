/*
 * Receives push intents and turns them into Android notifications. onReceive runs several checks
 * (onboarding state, database version, message shape and whether push is enabled), has PushSdk
 * parse the extras, and then picks one of two paths. If no tracked activity has a count of 1, it
 * posts a tappable notification with id 1 and sets PushSdk's active flag. Otherwise it broadcasts
 * "notifications_updated" and posts a popup with id 999 that a timer removes. The constructor
 * registers the channel that showNotification names on Android 8 and later, so it must run before
 * any notification is posted.
 */
package jp.co.velralio.tamago.clicker.controller.notification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.registration.dialog.NotificationDialogType;
import app.registration.receiver.ReceiverListener;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPrefs;
import jp.co.velralio.tamago.clicker.controller.store.ClickerDatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.NotificationsHandlerActivity;

/**
 * Handles GrowthPush's notifications received in the application.
 * When no activity is visible a regular notification is posted; otherwise a broadcast is sent
 * and a short-lived popup notification is shown.
 */
public class PushNotificationReceiver implements ReceiverListener {

	private static final String TAG = "b";
	public NotificationLauncher launcher = new NotificationLauncher();

	/**
	 * Creates a standard notification for notification bar and shows it.
	 */
	private static void showNotification(Context context, Intent intent, boolean willExpectImmediateDismissal) {

        // Clears the regular notification (id 1) before building a new one, so the tray shows only
        // the latest message under this tag.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("GrowthPush" + context.getPackageName(), 1);

        Notification notification = null;

        Bundle extras = intent.getExtras();

        // onReceive calls this only after isMessageWellFormed has confirmed a non-empty "message"
        // extra.
        if (extras != null && extras.containsKey("message")) {
            
        	// The channel starts as null; on Android 8 and later it is set further down to the
        	// channel the constructor creates.
        	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, (String) null);

            String message = extras.getString("message");
            
	        // The sound flag arrives as a string, and Boolean.valueOf accepts only "true" in any
	        // case. For example, "TRUE" gives true, while "1", "yes" or a missing key give false.
	        boolean sound = (extras.containsKey("sound") && Boolean.valueOf(extras.getString("sound")));
	        String title = context.getResources().getString(ResourceHelper.getResourceId(context, "zclicker_ids_lbl_short_app_name", ResourceType.STRING));

	        notificationBuilder.setTicker(message);
	        notificationBuilder.setSmallIcon(ResourceHelper.getResourceId(context, "zclicker_push_icon", ResourceType.DRAWABLE));
	        notificationBuilder.setColor(context.getResources().getColor(ResourceHelper.getResourceId(context, "zclicker_notification_icon_bg_color", ResourceType.COLOR)));
	        notificationBuilder.setContentTitle(title);

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(message);
			notificationBuilder.setStyle(bigTextStyle);
	        notificationBuilder.setContentText(message);
	        notificationBuilder.setWhen(System.currentTimeMillis());
	        notificationBuilder.setAutoCancel(true);
	        
	        // Flags are OR-ed into one mask. With vibrate permission and sound "true", the mask is
	        // LIGHTS|VIBRATE|SOUND; with neither, it is LIGHTS alone.
	        int defaults = Notification.DEFAULT_LIGHTS;
	        
	        if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
	        	defaults |= Notification.DEFAULT_VIBRATE;
	        }
	        
	        if (sound) {
	        	defaults |= Notification.DEFAULT_SOUND;
	        }
	        
	        notificationBuilder.setDefaults(defaults);

	        // Priority 2 is the maximum notification priority, which makes the popup show at once.
	        // No content intent is attached on this path.
	        if (willExpectImmediateDismissal) {
	        	
	        	// Shown as a high-priority popup that a timer dismisses shortly afterwards.
	        	
	        	notificationBuilder.setPriority(2);
	        	
	        } else {
	        	
	        	// The handler activity gets every push extra plus a dialogType of "none".
	        	// FLAG_ACTIVITY_NEW_TASK is needed because this may start from a non-activity
	        	// context.
	        	Intent notificationIntent = new Intent(context, NotificationsHandlerActivity.class);
	        	notificationIntent.putExtras(extras);
	            notificationIntent.putExtra("dialogType", NotificationDialogType.none.toString());
	            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            
	            // Request code 0 is reused for each message. FLAG_CANCEL_CURRENT replaces any
	            // earlier pending intent, so a tap always delivers the newest extras.
	            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	            notificationBuilder.setContentIntent(contentIntent);
	        }
		
	        // Post Android 8.0 - Notification channel needed for Notification display.
	        if (AppEnvironment.isAndroid8OrLater()) {
	        	// Must equal the id registered in the constructor, or Android 8+ will not display
	        	// the notification.
	        	notificationBuilder.setChannelId("latest_notif_channel_id");
	        }
	        
	        notification = notificationBuilder.build();
        }

        // Both paths share one tag; ids 1 (regular) and 999 (popup) keep the two kinds apart.
        final String tag = "GrowthPush" + context.getPackageName();

        if (willExpectImmediateDismissal) {
        	
            notificationManager.notify(tag, 999, notification);

            // Each popup gets its own daemon timer. After 2000 ms the task cancels id 999 and then
            // stops the timer so its thread ends.
            final Timer timer = new Timer(true);
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                	notificationManager.cancel(tag, 999);
                	timer.cancel();
                }

            };
            
            timer.schedule(task, 2000);
            
        } else {
        	
            // Removes any popup still on screen before the regular notification replaces it.
            notificationManager.cancel("GrowthPush" + context.getPackageName(), 999);
            notificationManager.notify("GrowthPush" + context.getPackageName(), 1, notification);
        }
    }

    /**
     * Constructs a PushNotificationReceiver.
     * 
     * @param context context used to register the notification channel
     */
    public PushNotificationReceiver(Context context) {

        // Create Android Notification Channel for Android 8.0 and newer devices.
    	if(AppEnvironment.isAndroid8OrLater()) {
	        // IMPORTANCE_HIGH lets the channel's notifications pop up. Registering an existing
	        // channel id again only updates its name, so building several receivers is harmless.
	        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
			// The user-visible name of the channel.
			String name = context.getResources().getString(ResourceHelper.getResourceId(context, "zclicker_ids_lbl_notif_channel", ResourceType.STRING));
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel("latest_notif_channel_id", name, importance);
			
			// Register channel with the system.
			notificationManager.createNotificationChannel(channel);
    	}
    }
    
	/* (non-Javadoc)
	 * @see app.registration.receiver.ReceiverListener#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
				
		// Only when runtime permissions apply does processing depend on onboarding: it continues
		// only if neither camera nor location onboarding is still pending.
		boolean shouldShowOnBoardings = true;
		
		if (AppEnvironment.needsRuntimePermissions()) {
			shouldShowOnBoardings = !OnboardingPrefs.getInstance().shouldShowCameraOnboarding(context) 
					                && !OnboardingPrefs.getInstance().shouldShowLocationOnboarding(context); 
		}
		
		// Any failed check drops the push silently. Nothing is parsed, stored or shown.
		if (!shouldShowOnBoardings ||
				(context == null) || 
				!ClickerDatabaseHelper.isDatabaseVersionCurrent(context.getApplicationContext()) ||
				!isMessageWellFormed(intent)) {
			return;
		}

        if (!BookmarkClicker.isPushNotificationEnabled(context)) {
            return;
        }
		
        // Defaults to the regular notification. For example, an empty count map leaves this true.
        boolean launchImmediately = true;

        // An activity counted with the value 1 is currently visible.
        ActivityLifecycleTracker tracker = ActivityLifecycleTracker.getInstance();
        // A single activity with count 1 is enough to choose the popup path.
        for (String className : tracker.activityCounts.keySet()) {
            if (tracker.activityCounts.get(className).intValue() == 1) {
            	launchImmediately = false;
            	break;
            }
        }
        
		// Parsing happens before anything is shown. If it throws, the error is logged and the
		// method returns, so no notification or broadcast follows.
		try {
			
        	PushSdk push = PushSdk.getInstance();
        	push.parseNotification(intent.getExtras(), false);
	        
		} catch (Exception exception) {
            Log.e(TAG, String.format(Locale.getDefault(), "Failed to save notifications. Error: %s", exception.getMessage()), exception);
            return;
		}
        		
        // Nothing visible: post the tappable notification and mark the SDK active. Visible:
        // broadcast first so the running screen can refresh, then show the popup.
        if (launchImmediately) {
            showNotification(context, intent, false);
            final PushSdk push = PushSdk.getInstance();
            push.active = true;
        } else {
        	// Send broadcast and silent popup
        	final PushSdk push = PushSdk.getInstance();
            push.sendBroadcast("notifications_updated");
            showNotification(context, intent, true);
        }
        
	}
	
	/**
	 * Checks that the expected notification message and message content are delivered.
	 * 
	 * @param intent Intent notification message is sent with
	 * @return <b>true</b> if the intent carries a GrowthPush message with non-empty text, otherwise <b>false</b>.
	 */
	private static boolean isMessageWellFormed(Intent intent) {
		
		// Needs extras that contain both "growthpush" and a non-empty "message"; a null intent or
		// null extras gives false.
		if ( (intent != null) && 
			  (intent.getExtras() != null) && 
			  intent.getExtras().containsKey("growthpush") && 
			  intent.getExtras().containsKey("message") && 
			  StringUtil.isNotEmpty(intent.getExtras().getString("message")) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Utility class for PushNotificationReceiver.
	 */
	public static final class NotificationLauncher {

        /**
         * Hands the notification's extras to the push SDK together with the standalone preference.
         *
         * @param activity the currently visible activity
         * @param intent the intent carrying the notification extras
         */
		public static void forwardIntent(Activity activity, Intent intent) {

            // A missing preference counts as standalone, as in SplashActivity.
            boolean isStandalone = PreferenceHelper.getPreferences(activity).getBoolean("pref_is_standalone", true);
            // A missing preference counts as standalone (true). The flag and the notification
            // extras go straight to PushSdk.launchActivity together with the given activity.
            PushSdk push = PushSdk.getInstance();
            push.launchActivity(activity, isStandalone, intent.getExtras());
		}
	}

}
