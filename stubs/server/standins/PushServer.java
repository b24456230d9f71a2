package standins;

import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the push server.
 */
public final class PushServer {

    private PushServer() {
    }

    static void register(HttpsServer server) {
        // TODO written with the jobs that use it
    }
}
