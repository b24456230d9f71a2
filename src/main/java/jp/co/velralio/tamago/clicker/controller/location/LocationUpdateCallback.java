package jp.co.velralio.tamago.clicker.controller.location;

import android.location.Location;

/**
 * The Interface LocationUpdateCallback.
 *
 */
public interface LocationUpdateCallback {

	/**
	 * Callback when location is updated.
	 *
	 * @param location the location
	 */
	public void onLocationUpdated(Location location);
	
	/**
	 * Callback on stopped.
	 */
	public void onStopped();
}
