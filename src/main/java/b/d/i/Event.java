package b.d.i;

import java.util.HashMap;
import java.util.Map;

import net.http.JsonHttpClient;

import org.json.JSONObject;

/**
 * An event of this device (such as "Launch") sent to the push server.
 */
public class Event {
    public enum EventType {
        custom
    }

    private Event() {
    }

    /**
     * Sends the event to the client at endpoint. A null value is left out.
     *
     * @throws net.http.JsonHttpClient.HttpException when the push server cannot be reached or
     *         refuses the event
     */
    public static JSONObject create(String endpoint, String applicationId, String credentialId,
                                    EventType type, String name, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put("applicationId", applicationId);
        params.put("credentialId", credentialId);
        params.put("type", type.toString());
        params.put("name", name);
        if (value != null) params.put("value", value);
        return JsonHttpClient.shared.request("POST", endpoint + "/events", params);
    }
}
