package b.d;

import app.registration.AdIdReporter;
import app.registration.NotificationsHost;
import app.registration.TokenFetcher;
import app.registration.TrackingReporter;

/**
 * Runs on every start of the push client: registers the current device token (or its change) and,
 * once the device is registered, reports the advertising ID and the tracking status.
 */
public class LaunchRegistrar implements Runnable {
    public final NotificationsHost host;

    public LaunchRegistrar(NotificationsHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        new TokenFetcher(host).run();
        if (host.record != null) {
            host.executor.execute(new AdIdReporter(host));
            host.executor.execute(new TrackingReporter(host));
        }
    }
}
