/*
 * Claims "plain" messages and sets completion to open MessageActivity for them. The receipt is
 * reported at once, since nothing is loaded first.
 */
package b.c.l.i;

import android.content.Context;

import app.message.MessageActivity;
import app.message.data.Notification2;
import app.message.dispatch.Dispatcher;
import app.message.dispatch.Session;

/**
 * Shows "plain" in-app messages: caption, text and labelled buttons in a dialog.
 */
public class PlainDispatcher extends Dispatcher {
    public final Context context;

    public PlainDispatcher(Context context) {
        this.context = context;
    }

    @Override
    public boolean handle(final Notification2 message, Callback callback) {
        // Returning false lets the next dispatcher be tried.
        if (!"plain".equals(message.type)) {
            return false;
        }
        completion = new Session.Completion() {
            @Override
            public void complete() {
                MessageActivity.show(context, message);
            }
        };
        // No prefetch: MessageActivity shows images only for "image" messages.
        report(callback);
        return true;
    }
}
