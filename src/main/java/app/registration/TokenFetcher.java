/*
 * Reads the current Firebase instance ID token and, when one is available, queues a
 * ClientRegistrar on the host executor to register it with the server. Any exception while reading
 * is caught, leaving no token and no registration.
 */
package app.registration;

import b.b.b.p.TokenResult;
import b.c.Logger;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Objects;

public class TokenFetcher implements Runnable {
    public final NotificationsHost host;

    public TokenFetcher(NotificationsHost host) {
        this.host = host;
    }

    public void run() {
        NotificationsHost host = this.host;
        Objects.requireNonNull(host);
        String token;
        try {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            // The token is taken from this result, read before the b() call below, so whatever b()
            // does cannot change the token this run forwards.
            TokenResult result = instanceId.l();
            // Start a refresh when the stored token is missing or outdated.
            if (instanceId.d.c() || instanceId.g(result)) {
                instanceId.b();
            }
            int version = TokenResult.VERSION;
            if (result != null) {
                token = result.token;
            } else {
                token = null;
            }
        } catch (Exception e) {
            Logger logger = host.logger;
            e.getMessage();
            Objects.requireNonNull(logger);
            token = null;
        }
        if (token != null) {
            Objects.requireNonNull(this.host.logger);
            NotificationsHost registrarHost = this.host;
            registrarHost.executor.execute(new ClientRegistrar(registrarHost, token));
        }
    }
}
