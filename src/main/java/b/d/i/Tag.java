package b.d.i;

import app.registration.NotificationsHost;

import java.util.HashMap;
import java.util.Map;

import net.http.JsonHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag (name and value) set on this device's client on the push server. The last sent value of
 * each tag is kept in the host's store under "tags:<scope>:<name>".
 */
public class Tag {
    public enum TagScope {
        custom
    }

    public final String name;
    public final String value;

    public Tag(JSONObject json) {
        this.name = json.optString("name", null);
        this.value = json.optString("value", null);
    }

    /**
     * Sends the tag to the client at endpoint and returns it as the push server keeps it.
     *
     * @throws net.http.JsonHttpClient.HttpException when the push server cannot be reached or
     *         refuses the tag
     */
    public static Tag create(String endpoint, String applicationId, String credentialId,
                             TagScope scope, String name, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put("applicationId", applicationId);
        params.put("credentialId", credentialId);
        params.put("scope", scope.toString());
        params.put("name", name);
        params.put("value", value);
        return new Tag(JsonHttpClient.shared.request("POST", endpoint + "/tags", params));
    }

    public static void save(Tag tag, TagScope scope, String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", tag.name);
            json.put("value", tag.value);
        } catch (JSONException e) {
            return;
        }
        NotificationsHost.instance.store.put(String.format("tags:%s:%s", scope.toString(), name), json);
    }

    /**
     * The last sent tag of that scope and name, or null when none was sent.
     */
    public static Tag load(TagScope scope, String name) {
        JSONObject json = NotificationsHost.instance.store.get(String.format("tags:%s:%s", scope.toString(), name));
        return json == null ? null : new Tag(json);
    }
}
