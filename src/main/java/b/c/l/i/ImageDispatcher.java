package b.c.l.i;

import android.content.Context;

import app.message.MessageActivity;
import app.message.data.Notification2;
import app.message.dispatch.Dispatcher;
import app.message.dispatch.Session;

/**
 * Shows "image" in-app messages: their images and image buttons in a dialog, once the images (in
 * the variant for the screen density) are loaded.
 */
public class ImageDispatcher extends Dispatcher {
    public final Context context;

    public ImageDispatcher(Context context) {
        this.context = context;
    }

    @Override
    public boolean handle(final Notification2 message, Callback callback) {
        if (!"image".equals(message.type)) {
            return false;
        }
        completion = new Session.Completion() {
            @Override
            public void complete() {
                MessageActivity.show(context, message);
            }
        };
        prefetch(message, callback, context.getResources().getDisplayMetrics().density);
        return true;
    }
}
