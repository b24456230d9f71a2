package standins;

import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the recognition server: the ping and the page search.
 */
public final class RecognitionServer {

    private RecognitionServer() {
    }

    static void register(HttpsServer server) {
        // TODO written with the jobs that use it
    }
}
