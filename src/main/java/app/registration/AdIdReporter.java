/*
 * Fetches the advertising ID through AdIdTask and stores it on the host under the "AdvertisingID"
 * key.
 */
package app.registration;

import b.c.Core;
import b.c.Logger;
import app.advertising.AdIdTask;

import java.util.Objects;
import java.util.concurrent.FutureTask;

public class AdIdReporter implements Runnable {
    public final NotificationsHost client;

    public AdIdReporter(NotificationsHost client) {
        this.client = client;
    }

    public void run() {
        try {
            FutureTask<String> task = new FutureTask<String>(new AdIdTask());
            Core.instance.executor.execute(task);
            // Blocks this thread until the task has run on Core.instance.executor; a null result
            // means the lookup failed, so nothing is stored.
            String adId = task.get();
            if (adId != null) {
                client.putValue("AdvertisingID", adId);
            }
        } catch (Exception e) {
            Logger logger = client.logger;
            e.getMessage();
            Objects.requireNonNull(logger);
        }
    }
}
