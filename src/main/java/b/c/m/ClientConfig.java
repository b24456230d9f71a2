package b.c.m;

import org.json.JSONObject;

/**
 * The client the push server made for this install: its id, the application it belongs to and
 * its endpoint, the path of the client on the push server under which registration, tags and
 * events are sent.
 */
public class ClientConfig {
    public final String clientId;
    public final String applicationId;
    public final String endpoint;

    public ClientConfig(JSONObject json) {
        this.clientId = json.optString("id", null);
        this.applicationId = json.optString("applicationId", null);
        this.endpoint = json.optString("endpoint", null);
    }
}
