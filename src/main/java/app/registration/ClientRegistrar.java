/*
 * Registers a push client ID with the server, or updates an existing registration when the ID has
 * changed, but only once the host reports it is initialized.
 */
package app.registration;

import b.c.Core;
import b.c.Logger;
import b.c.m.ClientConfig;
import b.d.i.ClientRecord;

import java.util.Objects;

public class ClientRegistrar implements Runnable {
    public final String clientId;
    public final NotificationsHost client;

    public ClientRegistrar(NotificationsHost client, String clientId) {
        this.client = client;
        this.clientId = clientId;
    }

    public void run() {
        // Without an ID there is nothing to send, so the run ends silently.
        if (clientId == null) {
            return;
        }

        if (!client.isInitialized()) {
            Logger logger = client.logger;
            String.format("registerClient initialize client timeout.");
            Objects.requireNonNull(logger);
            return;
        }

        // registration
        ClientRecord record = client.record;
        if (record == null) {
            ClientConfig config = Core.instance.getConfig();
            // With no stored record yet, registration goes to the endpoint from Core's current
            // config.
            NotificationsHost.register(client, config.endpoint, clientId);
        } else {
            // If registered but client ID has been changed, update the record.
            if (record.clientId == null || !clientId.equals(record.clientId)) {
                // The update reuses the endpoint saved in the existing record; a stored "abc" and
                // a new "abc" send nothing.
                NotificationsHost.update(client, client.record.endpoint, clientId);
            }
        }
    }
}
