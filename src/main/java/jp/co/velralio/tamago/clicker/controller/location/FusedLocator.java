/*
 * Refreshes the app-wide last location held by ClickerBaseActivity. The stored location is cleared
 * when fine-location permission is missing or the GPS preference is false or unset. When Play
 * services are unavailable, the work passes to GpsLocationTracker. Otherwise the fused provider's
 * last known fix is fetched asynchronously and compared with the stored one. A fix that moved
 * beyond a small tolerance replaces it and flags both web tabs for reload.
 */
package jp.co.velralio.tamago.clicker.controller.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import androidx.core.content.ContextCompat;
import jp.co.velralio.tamago.clicker.view.SplashActivity;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

public final class FusedLocator {

    /**
     * Both fields are static; the fused client is built once from the context given to the first
     * getInstance call, and later contexts are ignored.
     */
    public static FusedLocator instance;
    public static FusedLocationProviderClient fusedClient;


    public static FusedLocator getInstance(Context context) {
        if (instance == null) {
            instance = new FusedLocator();
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
        }
        return instance;

    }
    private FusedLocator() {

    }

    public final void refreshLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ClickerBaseActivity.setLastLocation((Location) null);
        } else if ((
                GpsLocationTracker.readGpsPreference(context)!= null)
                && (GpsLocationTracker.readGpsPreference(context))){
            // The preference check above must come first, since a null preference is handled by
            // the final branch before anything is unboxed.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                // The fused client never answers without Play services: the GPS tracker reads the
                // location manager instead and stores its fixes itself.
                GpsLocationTracker tracker = GpsLocationTracker.getInstance(context);
                // A search that is already running is left alone rather than restarted. A null
                // callback means only the tracker's own updates take effect.
                if (!tracker.searching) {
                    tracker.start(null);
                }
                return;
            }
            // The result arrives later on the listener; refreshLocation returns before the
            // comparison runs.
            fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public final void onSuccess(Location location) {
                    // Both fixes must exist to compare. If either is null, no location is stored
                    // and only the launch is marked completed.
                    if (location != null && ClickerBaseActivity.getLastLocation() != null) {
                        boolean needToRefresh = false;
                        Location lastLocation = ClickerBaseActivity.getLastLocation();
                        DecimalFormat df = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
                        // The stored coordinates are rounded up to four decimals, with US symbols
                        // so the dot parses back. For example, 35.12341 becomes 35.1235, and
                        // -139.12341 becomes -139.1234.
                        df.setRoundingMode(RoundingMode.CEILING);
                        Double tolerance = new Double(0.0001);
                        Double lastLatitude = Double.valueOf(df.format(lastLocation.getLatitude()));
                        Double lastLongitude = Double.valueOf(df.format(lastLocation.getLongitude()));
                        // A refresh is needed when either coordinate falls outside ±0.0001 of the
                        // rounded value. With a stored latitude of 35.1235, a new latitude of
                        // 35.1237 exceeds 35.1236 and triggers it.
                        if (!(location.getLatitude() >= lastLatitude - tolerance &&
                                location.getLatitude() <= lastLatitude + tolerance) ||
                                !( location.getLongitude() >= lastLongitude - tolerance &&
                                        location.getLongitude() <= lastLongitude + tolerance)) {
                            needToRefresh = true;
                        }
                        if (needToRefresh) {
                            // The new fix becomes the shared location, and both web tabs are
                            // marked to reload with it.
                            ClickerBaseActivity.setLastLocation(location);
                            WebTabFragment.homeState.needsReload = true;
                            WebTabFragment.howToState.needsReload = true;
                        }
                    } else {
                        SplashActivity.markLaunchCompleted();
                    }
                }
            });
        } else {
            ClickerBaseActivity.setLastLocation((Location) null);
        }
    }

}
