/*
 * Reads the tracking status through TrackingStatusTask and stores it on the host under the
 * "TrackingEnabled" key.
 */
package app.registration;

import b.c.Core;
import b.c.Logger;
import app.advertising.TrackingStatusTask;

import java.util.Objects;
import java.util.concurrent.FutureTask;

public class TrackingReporter implements Runnable {
    public final NotificationsHost client;

    public TrackingReporter(NotificationsHost client) {
        this.client = client;
    }

    public void run() {
        try {
            FutureTask<Boolean> task = new FutureTask<Boolean>(new TrackingStatusTask());
            Core.instance.executor.execute(task);
            // Waits for the task on Core.instance.executor; null means the status was unreadable,
            // so nothing is stored.
            Boolean status = task.get();
            if (status != null) {
                // Stored as the text "true" or "false".
                client.putValue("TrackingEnabled", String.valueOf(status.booleanValue()));
            }
        } catch (Exception e) {
            Logger logger = client.logger;
            e.getMessage();
            Objects.requireNonNull(logger);
        }
    }
}
