/*
 * Runs a bounded location search over the GPS and network providers through LocationManager and
 * keeps the most accurate recent fix. start registers for updates on each enabled provider and
 * schedules a timeout message. Each fresh fix passes through onLocationChanged, which updates
 * ClickerBaseActivity's location and the web tabs' reload flags. stop runs once a fix is accurate
 * enough, enough fixes have arrived, or the timeout fires. Tuning values are read once from a raw
 * settings resource. Static helpers combine provider, permission and preference into a GPS state.
 */
package jp.co.velralio.tamago.clicker.controller.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

/**
 * The Class GpsLocationTracker.
 *
 */
public class GpsLocationTracker implements LocationListener, Handler.Callback {

	/** タグ. */
	private static final String tag = GpsLocationTracker.class.getSimpleName();

	/** 最低有効精度 (m). */
	private final float minAccuracy;
	
	/** 取得情報件数 (回). */
	private final int infoCount;

    /** 最新の GPS 情報の待ち時間(ms). */
	public final long waitDuration;
	
	/** The last location. */
	public Location lastLocation;

	/** The location manager. */
	private LocationManager locationManager;

	/** The handler. */
	private Handler handler;

	/** The update count. */
	private int updateCount;	// 取得情報件数 (回)
	
	/** The searching flag. */
	public boolean searching;
	
	/** 自動更新間隔(ms). */
	public final long autoUpdateDuration;

	/** 取得タイムアウト(ms). */
	private final long retrievalTimeout;
	
	/** 許容タイムスタンプ(ms). */
	private final long timeStampThreshold;

	/** The callback. */
	private LocationUpdateCallback callback;

	/** The instance. */
	private static GpsLocationTracker instance;
	
	/** 位置情報プロバイダ. */
    private static final String[] providers =  new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
	
	
    /**
     * GPS の状態.
     */
    public static final class LocationState {
        /** 未設定. ユーザー設定が未設定の場合 */
        public static final int UNKNOWN = 1;
        /** OFF. */
        public static final int OFF = 2;
        /** ON. */
        public static final int ON = 3;

        /** 全ての状態. */
        private static final int[] VALUES = new int[] {UNKNOWN, OFF, ON};

        /**
         * 全ての状態を取得する.
         *
         * @return the states
         */
        public static int[] values() {
            // Callers get a copy, so they cannot alter the shared array.
            return (int[]) VALUES.clone();
        }

        /**
         * コンストラクタ.
         */
        protected LocationState() {
            // サブクラスからのインスタンス作成を許容する
        }
    }
	

	/**
	 * Instantiates a new gPS handler.
	 *
	 * @param context the context
	 */
	private GpsLocationTracker(final Context context) {
		
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// The handler uses the looper of the thread running this constructor, and timeout messages
		// come back to handleMessage here.
		handler = new Handler(this);
		lastLocation = null;
		this.searching = false;
		this.updateCount = 0;

		// Settings are read once, so every tuning value stays fixed for the life of the singleton.
		String settings = (String)ResourceHelper.readRawResource(context, "zclicker_settings");
		
		// 取得間隔
		autoUpdateDuration = (long)(JsonConfig.getFloat(settings, "GPSAutoUpdate", 15.0f, 5.0f, 60.0f)*(60*1000));
		new StringBuilder("this.autoUpdateDuration: ").append(autoUpdateDuration);

        // 取得タイムアウト
        retrievalTimeout = (long) (JsonConfig.getFloat(settings, "GPSRetrievalTimeout", 90.0f, 30.0f, 180.0f) * 1000);
        new StringBuilder("this.retrievalTimeout: ").append(retrievalTimeout);

		// 最新の GPS 情報の待ち時間
		waitDuration = (long)(JsonConfig.getFloat(settings, "GPSInfoWaitBeforeRVSSend", 2.0f, 2.0f, 10.0f)*1000);
		new StringBuilder("this.waitDuration: ").append(waitDuration);

		// タイムスタンプ許容範囲
        timeStampThreshold = (long) (JsonConfig.getFloat(settings, "GPSTimeStampThreshold", 10.0f, 5.0f, 60.0f) * 1000);
        new StringBuilder("this.timeStampThreshold: ").append(timeStampThreshold);

		// 最低有効精度
		minAccuracy = JsonConfig.getFloat(settings, "GPSMinAccuracy", 100.0f, 10.0f, 500.0f);
		new StringBuilder("this.distanceThreshold: ").append(minAccuracy);
		
		// 最小取得情報件数
		infoCount = (int)JsonConfig.getFloat(settings, "GPSInfoCount", 3.0f, 1.0f, 10.0f);
		new StringBuilder("this.infoCount: ").append(infoCount);
	}

	/**
	 * Gets the single instance of GpsLocationTracker.
	 *
	 * @param context the context
	 * @return single instance of GpsLocationTracker
	 */
	public static GpsLocationTracker getInstance(Context context) {
		if (instance == null) {
			// The first context creates the singleton, and later contexts are not used.
			instance = new GpsLocationTracker(context);
		}
		return instance;
	}

	/**
	 * GPS の状態を取得する.
	 *
	 * @param context the context
	 * @return the gps state
	 */
	public static int getGpsState(final Context context) {
		boolean isProviderEnabled = isGpsProviderEnabled(context);
        boolean hasFineLocationPermission = hasFineLocationPermission(context);
		Boolean enabled = readGpsPreference(context);
		new StringBuilder("isGpsSet: ").append(enabled == null ? "null" : (Object) enabled);

		// UNKNOWN needs an enabled provider and an unset preference, while ON needs a provider,
		// permission and a true preference. Short-circuiting keeps a null preference from being
		// unboxed when no provider is on. Because readGpsPreference returns true under runtime
		// permissions, UNKNOWN only arises without them.
		if (isProviderEnabled && enabled == null) {
			return LocationState.UNKNOWN;
		} else if ((isProviderEnabled && hasFineLocationPermission && enabled)) {
			return LocationState.ON;
		}

		return LocationState.OFF;
	}

	/**
	 * Checks if is GPS provider enabled.
	 *
	 * @param context the context
	 * @return true, if is GPS provider enabled
	 */
	public static boolean isGpsProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isProviderEnabled = false;
        // Returns true as soon as either the GPS or the network provider is enabled.
        for (String provider : providers) {
            isProviderEnabled = locationManager.isProviderEnabled(provider);
            if (isProviderEnabled) {
                break;
            }
        }
        return isProviderEnabled;
	}

    /**
     * Check if ACCESS_FINE_LOCATION has been granted to the app
     * @param context the context
     * @return true if having permission
     */
    @TargetApi(23)
    public static boolean hasFineLocationPermission(Context context) {
		// Without runtime permissions, location access counts as granted.
		if(!AppEnvironment.needsRuntimePermissions()){
			return true;
		}
    	// Check the ACCESS_FINE_LOCATION permission
    	try {
            if ((PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION))) {
                return true;
            }
    	} catch (ClassCastException ex) {
			// Just caught.
		}
		return false;
    }

	/**
	 * Read gps preference.
	 *
	 * @param context the context
	 * @return the boolean
	 */
	public static Boolean readGpsPreference(Context context) {
		if(AppEnvironment.needsRuntimePermissions()){
			// With runtime permissions, the stored preference is bypassed and reported as true.
			return true;
		}
		Boolean isSet = null;
		SharedPreferences pref = PreferenceHelper.getPreferences(context);
		Map<String, ?> prefMap = pref.getAll();
		String key = "pref_key_gps";
		// null means the key was never stored, which callers treat differently from a stored
		// false.
		if (prefMap.containsKey(key)) {
			isSet = pref.getBoolean(key, false);
		}
		return isSet;
	}

	/**
	 * GPS 有効設定かどうか.
	 *
	 * @param context the context
	 * @return true, if is gps enabled
	 */
	public static boolean isGpsEnabledSetting(Context context) {
		// デフォルトは有効
		return PreferenceHelper.getPreferences(context).getBoolean("pref_key_gps_enabled", true);
	}

	/**
	 * Stop.
	 */
	public final void stop() {
		try {
			// A SecurityException is swallowed so the rest of the shutdown still runs.
			locationManager.removeUpdates(this);
		} catch (SecurityException ex) {
			// Just caught.
		}
		
		searching = false;
        // Removing the pending timeout keeps it from firing later and stopping a newer search.
        handler.removeMessages(65537);

		if (callback != null) {
			// The callback is told once and then cleared, so a repeated stop does not notify it
			// again.
			callback.onStopped();
		}
		callback = null;
	}

	/**
	 * Start.
	 *
	 * @param callback the callback
	 */
	public final void start(LocationUpdateCallback callback) {
		this.callback = callback;
		// Each search starts with no best fix and a zero count.
		lastLocation = null;
		updateCount = 0;
		for (String provider: providers) {
			boolean isProviderEnabled = locationManager.isProviderEnabled(provider);
			if (AppEnvironment.isAndroid9OrLater()) {
				String.format("isLocationEnabled:%b", locationManager.isLocationEnabled());
			}
        	if (isProviderEnabled) {
        		try {
        			// A minimum time and distance of zero request every fix the provider delivers.
        			locationManager.requestLocationUpdates(provider, 0, 0.0f, this);
        		} catch (SecurityException ex) {
        			// Just catch.
        		}
        	}
		}
		// With a 90000 ms timeout, stop runs 90 seconds later unless a fix satisfies the search
		// first.
		handler.sendEmptyMessageDelayed(65537, retrievalTimeout);
		searching = true;
	}

	/* (non-Javadoc)
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
        // Only the timeout message is handled; others are left to the Handler.
        if (msg.what == 65537) {
			stop();
			return true;
		} else {
			return false;
		}
	}

	/* (非 Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		new StringBuilder("onLocationChanged: ").append(location.toString());
		
		DebugLogger.trace();	
   		
		// With a 10000 ms threshold, a fix timestamped 12 seconds ago is dropped and not counted.
		if (System.currentTimeMillis() - location.getTime() > timeStampThreshold) {
			// いままでのデータなので採用しない
			return;
		}
		
		new StringBuilder("Accuracy: ").append(location.getAccuracy());
		new StringBuilder("Longitude: ").append(location.getLongitude());
		new StringBuilder("Latitude: ").append(location.getLatitude());
		
		// よりよい情報があれば置き換え
		if (lastLocation == null || ((float)location.getAccuracy() <= lastLocation.getAccuracy())) {
			lastLocation = location;
	        if (this.callback != null) {
	        	this.callback.onLocationUpdated(location);
	        }        	
		}
		// The best fix so far is republished even when this fix was not kept.
		ClickerBaseActivity.setLastLocation(lastLocation);
        WebTabFragment.homeState.needsReload = true;
        WebTabFragment.howToState.needsReload = true;			

		
		// インクリメント
		updateCount++;

		// 満足条件の判定
		boolean isValidAccuracy = location.getAccuracy() < minAccuracy;
		boolean isAcquiredCount = updateCount >= infoCount;
        
	    // Every fresh fix counts, and the accuracy test uses this fix, not the kept one. With the
	    // values 100 m and 3, a 40 m fix or the third fix ends the search.
	    if (isValidAccuracy || isAcquiredCount) {
	    	stop();
	    }
	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) {
		// Provider changes do not end the search; registered updates stay until stop.
		new StringBuilder("Provider: ").append(provider).append(" was disabled");
	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) {
		new StringBuilder("Provider: ").append(provider).append(" was enabled");
	}

	/* (非 Javadoc)
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		new StringBuilder("Status: ").append(provider).append(" was changed");
	}
}
