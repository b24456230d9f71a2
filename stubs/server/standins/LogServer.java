package standins;

import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the link-tap log server.
 */
public final class LogServer {

    private LogServer() {
    }

    static void register(HttpsServer server) {
        // TODO written with the jobs that use it
    }
}
