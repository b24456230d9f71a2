/*
 * Stand-in for the push server (the PushServerURL of zclicker_settings), speaking the wire format
 * written at the top of net.http.JsonHttpClient: it makes the clients of the app's installs, keeps
 * each client's device token, tags and events, hands out the in-app messages queued for an event
 * and counts their receipts. It also serves the messages' images (files, under /files/).
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServer {

    /** A client made by POST 4/clients, with what the app has sent it since. */
    public static final class Client {
        public final String id;
        public final String applicationId;
        public final String credentialId;
        /** The device token and its environment; null until registered. */
        public volatile String token;
        public volatile String environment;
        /** "POST <token>" for each registration, "PUT <token>" for each update, in order. */
        public final List<String> registrations = new CopyOnWriteArrayList<>();
        public final Map<String, String> tags = new ConcurrentHashMap<>();
        public final List<String> events = new CopyOnWriteArrayList<>();

        Client(String id, String applicationId, String credentialId) {
            this.id = id;
            this.applicationId = applicationId;
            this.credentialId = credentialId;
        }

        String endpoint() {
            return "4/clients/" + id;
        }
    }

    /** The clients by id. */
    public static final Map<String, Client> clients = new ConcurrentHashMap<>();

    /** Receipts (4/receive/count) by message id. */
    public static final Map<String, Integer> receipts = new ConcurrentHashMap<>();

    /** Files served under /files/ by name, e.g. the images of in-app messages. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** In-app messages waiting for an event: each entry is {event name, message JSON}. */
    private static final List<String[]> queue = new CopyOnWriteArrayList<>();

    private PushServer() {
    }

    /** Queues an in-app message that the next 4/receive for the event hands out. */
    public static void queueMessage(String eventName, String messageJson) {
        queue.add(new String[]{eventName, messageJson});
    }

    /** The client of the app's install, or null before one was made. */
    public static Client client() {
        return clients.isEmpty() ? null : clients.values().iterator().next();
    }

    /** Forgets all clients, receipts, files and queued messages. */
    public static void clear() {
        clients.clear();
        receipts.clear();
        files.clear();
        queue.clear();
    }

    static void register(HttpsServer server) {
        server.createContext("/4/", PushServer::api);
        server.createContext("/files/", PushServer::file);
    }

    private static void file(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void api(HttpExchange exchange) throws IOException {
        try {
            answer(exchange, new JSONObject(read(exchange.getRequestBody())));
        } catch (JSONException e) {
            error(exchange, 400, "The body is not a JSON object.");
        }
    }

    private static void answer(HttpExchange exchange, JSONObject params) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String applicationId = params.optString("applicationId");
        String credentialId = params.optString("credentialId");
        if (applicationId.isEmpty() || credentialId.isEmpty()) {
            error(exchange, 401, "applicationId and credentialId are needed.");
            return;
        }
        if (path.length == 2 && path[1].equals("clients") && method.equals("POST")) {
            Client client = new Client("c" + (clients.size() + 1), applicationId, credentialId);
            clients.put(client.id, client);
            reply(exchange, new JSONObject().put("id", client.id).put("applicationId", applicationId)
                    .put("endpoint", client.endpoint()));
            return;
        }
        if (path.length == 2 && path[1].equals("receive") || path.length == 3 && path[2].equals("count")) {
            Client client = clients.get(params.optString("clientId"));
            if (client == null || !client.applicationId.equals(applicationId)
                    || !client.credentialId.equals(credentialId)) {
                error(exchange, 404, "No such client.");
            } else if (path.length == 2) {
                reply(exchange, new JSONObject().put("messages", take(params.optString("eventName"))));
            } else {
                reply(exchange, new JSONObject().put("count",
                        receipts.merge(params.optString("messageId"), 1, Integer::sum)));
            }
            return;
        }
        Client client = path.length == 4 && path[1].equals("clients") ? clients.get(path[2]) : null;
        if (client == null || !method.equals("POST") && !(method.equals("PUT") && path[3].equals("push"))) {
            error(exchange, 404, "No such resource: " + method + " " + exchange.getRequestURI().getPath());
            return;
        }
        if (!client.applicationId.equals(applicationId) || !client.credentialId.equals(credentialId)) {
            error(exchange, 401, "The client belongs to another application.");
            return;
        }
        switch (path[3]) {
            case "push":
                if (method.equals("PUT") && client.token == null) {
                    error(exchange, 404, "The client is not registered.");
                    return;
                }
                client.token = params.optString("clientId");
                client.environment = params.optString("environment");
                client.registrations.add(method + " " + client.token);
                reply(exchange, new JSONObject().put("clientId", client.token)
                        .put("environment", client.environment).put("endpoint", client.endpoint()));
                return;
            case "tags":
                client.tags.put(params.optString("name"), params.optString("value"));
                reply(exchange, new JSONObject().put("name", params.optString("name"))
                        .put("value", client.tags.get(params.optString("name"))));
                return;
            case "events":
                client.events.add(params.optString("name"));
                reply(exchange, new JSONObject().put("name", params.optString("name")));
                return;
            default:
                error(exchange, 404, "No such resource: " + exchange.getRequestURI().getPath());
        }
    }

    /** Removes and returns the messages queued for the event. */
    private static JSONArray take(String eventName) throws JSONException {
        JSONArray messages = new JSONArray();
        List<String[]> taken = new ArrayList<>();
        for (String[] entry : queue) {
            if (entry[0].equals(eventName)) {
                messages.put(new JSONObject(entry[1]));
                taken.add(entry);
            }
        }
        queue.removeAll(taken);
        return messages;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        String text = buffer.toString(StandardCharsets.UTF_8);
        return text.isEmpty() ? "{}" : text;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        RecognitionServer.reply(exchange, status, "{\"message\":" + JSONObject.quote(message) + "}");
    }

    private static void reply(HttpExchange exchange, JSONObject json) throws IOException {
        RecognitionServer.reply(exchange, 200, json.toString());
    }
}
