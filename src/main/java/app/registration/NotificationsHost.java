package app.registration;

import app.message.MessageManager;
import app.message.dispatch.Session;
import app.registration.receiver.ReceiverListener;
import b.c.Core;
import b.c.Logger;
import b.c.SerialExecutor;
import b.c.Store;
import b.d.i.ClientRecord;
import b.d.i.Tag;
import b.d.i.Environment;
import b.d.i.Event;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import net.http.JsonHttpClient;

import org.json.JSONObject;

/**
 * Push side of the push client: registers this device (its token) with the push server and sends
 * its tags and events there. PushSdk.startSdk sets it up once per process; its tasks run in order
 * on executor.
 */
public class NotificationsHost {
    /**
     * How long isInitialized waits for the core's client, in steps of 100 ms.
     */
    private static final int INITIALIZE_WAIT_STEPS = 100;

    public static final NotificationsHost instance = new NotificationsHost();

    /**
     * Takes the push messages the device receives.
     */
    public static ReceiverListener pushReceiver = null;

    public final Logger logger = new Logger();
    public final Store store = new Store("push_client");
    public final Executor executor = new SerialExecutor("push-client");
    public String appId = null;
    public String appKey = null;
    public Environment environment = null;
    public volatile ClientRecord record = null;
    /**
     * Set once PushSdk.startSdk has begun setting the host up.
     */
    public boolean started = false;

    private NotificationsHost() {
    }

    /**
     * True once the host is started and the core has its client. Waits up to 10 seconds for the
     * core's client, so it must not be called on the main thread.
     */
    public boolean isInitialized() {
        if (!started) {
            return false;
        }
        try {
            for (int step = 0; step < INITIALIZE_WAIT_STEPS && Core.instance.getConfig() == null; step++) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return Core.instance.getConfig() != null;
    }

    /**
     * Sets the tag name to value on the push server (through TagSetter, so an unchanged value is
     * not sent again).
     */
    public void putValue(String name, String value) {
        executor.execute(new TagSetter(this, Tag.TagScope.custom, name, value));
    }

    /**
     * Sends the event to the push server, then asks for the in-app messages it brings. A session
     * given here decides when those messages are shown.
     */
    public void trackEvent(final Event.EventType type, final String name, final String value, Session session) {
        if (session != null) {
            MessageManager.instance.sessions.put(name, session);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isInitialized() || record == null) {
                    String.format("trackEvent client is not registered. (name: %s)", name);
                    Objects.requireNonNull(logger);
                    return;
                }
                Event.create(record.endpoint, appId, appKey, type, name, value);
                MessageManager.instance.receive(name);
            }
        });
    }

    /**
     * Registers the device token with the client at endpoint.
     */
    public static void register(NotificationsHost host, String endpoint, String token) {
        host.saveRecord(JsonHttpClient.shared.request("POST", endpoint + "/push", host.registration(token)));
    }

    /**
     * Replaces the registered device token of the client at endpoint.
     */
    public static void update(NotificationsHost host, String endpoint, String token) {
        host.saveRecord(JsonHttpClient.shared.request("PUT", endpoint + "/push", host.registration(token)));
    }

    private Map<String, Object> registration(String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("applicationId", appId);
        params.put("credentialId", appKey);
        params.put("clientId", token);
        params.put("environment", environment.toString());
        return params;
    }

    private void saveRecord(JSONObject json) {
        store.put(ClientRecord.KEY, json);
        record = new ClientRecord(json);
    }
}
