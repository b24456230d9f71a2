package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the recognition server at https://api.service.example/v2/public: the ping that
 * RvsCheckTask sends at each start.
 */
public final class RecognitionServer {

    /** What the ping reports as the server's push switch: 20 is on, 10 is off. */
    public static volatile int pushNotification = 20;

    private RecognitionServer() {
    }

    static void register(HttpsServer server) {
        server.createContext("/v2/public/ping", RecognitionServer::ping);
    }

    private static void ping(HttpExchange exchange) throws IOException {
        reply(exchange, 200, "{\"PushNotification\":" + pushNotification + "}");
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
