/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid), the Google service that gives the
 * device the token push messages are addressed to. Firebase is not rebuilt here: this plain
 * stand-in makes a random token on the first sync and keeps it for the life of the process, so
 * the push client can register. Only the members app.registration.TokenFetcher calls.
 */
package com.google.firebase.iid;

import b.b.b.p.TokenResult;

import java.util.UUID;

public class FirebaseInstanceId {

    /** A kept token is refreshed after a week. */
    private static final long REFRESH_PERIOD = 7L * 24 * 60 * 60 * 1000;

    private static FirebaseInstanceId instance = null;

    public final TokenStore d = new TokenStore();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The kept token, or null before the first sync. Starts no sync.
     */
    public TokenResult l() {
        return d.token;
    }

    /**
     * True when the token is missing or older than the refresh period.
     */
    public boolean g(TokenResult result) {
        return result == null || System.currentTimeMillis() - result.timestamp > REFRESH_PERIOD;
    }

    /**
     * Sync: makes a new token and keeps it.
     */
    public void b() {
        d.token = new TokenResult(UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    public static final class TokenStore {
        private volatile TokenResult token = null;

        /**
         * True when no token is kept yet.
         */
        public boolean c() {
            return token == null;
        }
    }
}
