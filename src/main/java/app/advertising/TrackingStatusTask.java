/*
 * Reports whether ad tracking is allowed on the device, using null to mean the status could not be
 * read.
 */
package app.advertising;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import b.c.Core;

import java.util.concurrent.Callable;

public final class TrackingStatusTask implements Callable<Boolean> {
    public Boolean call() {
        Boolean isTrackingEnabled;
        try {

            // The flag is inverted, so a limit-ad-tracking setting of true gives false here.
            isTrackingEnabled = !AdvertisingIdClient.getAdvertisingIdInfo(Core.instance.context)
                    .isLimitAdTrackingEnabled();

        } catch (Throwable ex) {
            isTrackingEnabled = null;
        }

        return isTrackingEnabled;
    }
}
