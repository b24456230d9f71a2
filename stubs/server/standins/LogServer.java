/*
 * Stand-in for the link-tap log server: POST /logs/link on https://telemetry.example and
 * https://clicker.example, where RvsLogSender posts one log per link open or failure. The body is
 * the log's JSON object serialised as a JSON string, so it is decoded as a string first, then as
 * an object. Each log is kept with the host it was sent to; the answer is 200 with no body (the
 * sender reads only the status line).
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogServer {

    /** One received log. */
    public static final class Log {
        /** The host the log was posted to, e.g. "clicker.example". */
        public final String host;
        public final JSONObject body;

        Log(String host, JSONObject body) {
            this.host = host;
            this.body = body;
        }
    }

    /** The logs received, oldest first. */
    public static final List<Log> logs = new CopyOnWriteArrayList<>();

    private LogServer() {
    }

    static void register(HttpsServer server) {
        server.createContext("/logs/link", LogServer::log);
    }

    private static void log(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String text;
        try (InputStream in = exchange.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject body;
        try {
            body = new JSONObject((String) new JSONTokener(text).nextValue());
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        logs.add(new Log(host == null ? "" : host.replaceFirst(":\\d+$", ""), body));
        exchange.sendResponseHeaders(200, -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.flush();
        }
    }
}
