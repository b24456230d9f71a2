/*
 * Formats "method: message" only when caller is non-null and message is neither null nor empty.
 */
package jp.co.velralio.tamago.clicker.controller.rating;

public final class RaterLogger {
    public static void log(Class<?> caller, String method, String message) {
        if (caller == null) {
            return;
        }
        if (message != null && !message.equals("")) {
            new StringBuilder().append(method).append(": ").append(message);
        }
    }
}
