/*
 * Stand-ins for the outside servers the app talks to (the recognition server, the link log server and
 * the push server), on this machine. The code's placeholder hosts (api.service.example,
 * telemetry.example, clicker.example, push.example) resolve here through the run's hosts file
 * (-Djdk.net.hosts.file=target/hosts) and the certificate in target/stubs.jks, which the run also
 * trusts; both are made by tools/android-resources.sh. One HTTPS server on port 443 answers for all
 * of them.
 */
package standins;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

    private static HttpsServer server;

    private StandIns() {
    }

    /** Starts the servers once per run; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        InetAddress address = InetAddress.getByName("api.service.example");
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        RecognitionServer.register(server);
        LogServer.register(server);
        PushServer.register(server);
        server.start();
    }

    /** Stops the servers, so that the app meets no server (the code's offline and error paths). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
