package b.c.l.i;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.message.MessageManager;
import app.message.MessagePumpTask;
import app.message.data.Notification2;
import app.message.dispatch.Dispatcher;
import app.message.dispatch.Session;

/**
 * Shows "toast" in-app messages: their text as a toast. The next message may show once the toast
 * is gone.
 */
public class ToastDispatcher extends Dispatcher {
    /**
     * How long a long toast stays, in milliseconds.
     */
    private static final long TOAST_DURATION = 3500;

    public final Context context;

    public ToastDispatcher(Context context) {
        this.context = context;
    }

    @Override
    public boolean handle(final Notification2 message, Callback callback) {
        if (!"toast".equals(message.type)) {
            return false;
        }
        completion = new Session.Completion() {
            @Override
            public void complete() {
                Toast.makeText(context, message.text, Toast.LENGTH_LONG).show();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MessageManager.instance.executor.execute(new MessagePumpTask(MessageManager.instance));
                    }
                }, TOAST_DURATION);
            }
        };
        report(callback);
        return true;
    }
}
