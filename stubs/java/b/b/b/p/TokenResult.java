/*
 * Stand-in for the token entry of Firebase Instance ID (the device's push token as the service keeps
 * it). Firebase is not rebuilt here; see com.google.firebase.iid.FirebaseInstanceId.
 */
package b.b.b.p;

public class TokenResult {

    /** Format version of the kept entries. */
    public static int VERSION = 1;

    public final String token;

    /** When the token was made, in milliseconds. */
    public final long timestamp;

    public TokenResult(String token, long timestamp) {
        this.token = token;
        this.timestamp = timestamp;
    }
}
