/*
 * Looks up the device advertising ID with the app context held by Core.instance, returning null
 * instead of throwing when the lookup fails.
 */
package app.advertising;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import b.c.Core;

import java.util.concurrent.Callable;

public final class AdIdTask implements Callable<String> {
    public String call() {
        String adid;
        try {

            adid = AdvertisingIdClient.getAdvertisingIdInfo(Core.instance.context).getId();

        } catch (Throwable e) {
            adid = null;
        }

        return adid;
    }
}
