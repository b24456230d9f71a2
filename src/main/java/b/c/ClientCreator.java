/*
 * Creates this install's client on the push server from the application and credential ids. It
 * keeps the returned JSON in the core's store and publishes it as the core's config.
 */
package b.c;

import b.c.m.ClientConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.http.JsonHttpClient;

import org.json.JSONObject;

/**
 * Asks the push server for a new client of the application and keeps it as the core's config.
 * A failure leaves the config unset.
 */
public class ClientCreator implements Runnable {
    public final Core core;
    public final String credentialId;
    public final String applicationId;

    public ClientCreator(Core core, String credentialId, String applicationId) {
        this.core = core;
        this.credentialId = credentialId;
        this.applicationId = applicationId;
    }

    @Override
    public void run() {
        Map<String, Object> params = new HashMap<>();
        params.put("applicationId", applicationId);
        params.put("credentialId", credentialId);
        try {
            JSONObject json = JsonHttpClient.shared.request("POST", "4/clients", params);
            ClientConfig config = new ClientConfig(json);
            // Stored before config is assigned, so a throwing request, parse or write leaves
            // config unset; config is volatile, so threads polling getConfig see it once set.
            core.store.put(ClientConfig.class.getName(), json);
            core.config = config;
            String.format("Client created. (id:%s)", config.clientId);
            Objects.requireNonNull(core.logger);
        } catch (RuntimeException e) {
            e.getMessage();
            Objects.requireNonNull(core.logger);
        }
    }
}
