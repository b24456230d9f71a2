package b.d;

import app.registration.NotificationsHost;
import app.registration.TokenFetcher;
import b.d.i.ClientRecord;
import b.d.i.Environment;

import java.util.Objects;

/**
 * Starts the push side once per process: waits for the core's client, loads the stored
 * registration and, when asked to, registers the device token at once.
 */
public class ClientStarter implements Runnable {
    public final NotificationsHost host;
    public final Environment environment;
    public final boolean register;

    public ClientStarter(NotificationsHost host, Environment environment, boolean register) {
        this.host = host;
        this.environment = environment;
        this.register = register;
    }

    @Override
    public void run() {
        if (!host.isInitialized()) {
            String.format("initialize client timeout. (applicationId:%s)", host.appId);
            Objects.requireNonNull(host.logger);
            return;
        }
        ClientRecord record = ClientRecord.current();
        // A registration made for the other environment is not kept, so the device registers
        // again for this one.
        if (record != null && !environment.toString().equals(record.environment)) {
            record = null;
        }
        host.record = record;
        if (register) {
            new TokenFetcher(host).run();
        }
    }
}
