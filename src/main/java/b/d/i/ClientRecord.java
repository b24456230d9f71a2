package b.d.i;

import app.registration.NotificationsHost;
import b.c.Store;

import org.json.JSONObject;

/**
 * Registration of this device on the push server: clientId is the device token that push messages
 * are sent to, endpoint the client's path on the push server. Kept in the host's store.
 */
public class ClientRecord {
    public static final String KEY = ClientRecord.class.getName();

    public final String clientId;
    public final String endpoint;
    public final String environment;

    public ClientRecord(JSONObject json) {
        this.clientId = json.optString("clientId", null);
        this.endpoint = json.optString("endpoint", null);
        this.environment = json.optString("environment", null);
    }

    /**
     * The stored registration, or null when the device is not registered yet.
     *
     * @throws IllegalStateException before the push client is started
     */
    public static ClientRecord current() {
        Store store = NotificationsHost.instance.store;
        if (store.context == null) {
            throw new IllegalStateException("The push client is not started.");
        }
        JSONObject json = store.get(KEY);
        return json == null ? null : new ClientRecord(json);
    }
}
