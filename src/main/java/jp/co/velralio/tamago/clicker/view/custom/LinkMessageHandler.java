package jp.co.velralio.tamago.clicker.view.custom;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler that forwards its messages to the host on the main thread. While paused (the host sets
 * paused in onPause) the messages are kept, and resume() delivers them in the order they came.
 */
public class LinkMessageHandler extends Handler {

    private final PageCollectionListener listener;

    private final List<Message> pendingMessages = new ArrayList<Message>();

    public boolean paused;

    public LinkMessageHandler(PageCollectionListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    /**
     * Clears paused and posts the kept messages again, so removeCallbacksAndMessages still drops
     * them when the host goes away first.
     */
    public void resume() {
        paused = false;
        while (!pendingMessages.isEmpty()) {
            sendMessage(pendingMessages.remove(0));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (paused) {
            // The looper recycles msg after this call, so a copy is kept.
            pendingMessages.add(Message.obtain(msg));
            return;
        }
        listener.handleLinkMessage(msg);
    }
}
