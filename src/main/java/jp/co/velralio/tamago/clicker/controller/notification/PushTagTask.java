package jp.co.velralio.tamago.clicker.controller.notification;

import android.content.Context;
import android.os.AsyncTask;

import app.registration.NotificationsHost;
import app.registration.TagSetter;
import b.d.i.Tag;

import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;

/**
 * Sends one push tag to the push server through the push client's TagSetter and reports the
 * outcome to callback on the main thread. The tag counts as sent when the push client keeps it
 * with this value afterwards; a cancelled task reports nothing.
 */
public class PushTagTask extends AsyncTask<Object, Void, Boolean> {

    /**
     * Outcome of a PushTagTask; index is the tagType the task was made with.
     */
    public interface Callback {
        void onTagSent(String tagName, String tagValue, int index);

        void onTagFailed(String tagName, String tagValue, int index);
    }

    private final Context context;
    private final boolean pushDisabled;
    public Callback callback;
    public final String tagName;
    public final String tagValue;

    /**
     * Position of the tag in the caller's list, handed back in the callbacks.
     */
    public final int tagType;

    public PushTagTask(Context context, Callback callback, String tagName, String tagValue, int tagType, boolean pushDisabled) {
        super();
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.tagName = tagName;
        this.tagValue = tagValue;
        this.tagType = tagType;
        this.pushDisabled = pushDisabled;
    }

    /**
     * Fails at once while push is disabled, offline or before the push client is started.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        NotificationsHost host = NotificationsHost.instance;
        if (pushDisabled || !host.started || !NetworkUtil.isNetworkAvailable(context)) {
            return false;
        }
        try {
            new TagSetter(host, Tag.TagScope.custom, tagName, tagValue).run();
        } catch (RuntimeException e) {
            return false;
        }
        Tag sent = Tag.load(Tag.TagScope.custom, tagName);
        return sent != null && tagValue.equalsIgnoreCase(sent.value);
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        if (callback == null) {
            return;
        }
        if (sent) {
            callback.onTagSent(tagName, tagValue, tagType);
        } else {
            callback.onTagFailed(tagName, tagValue, tagType);
        }
    }

    /**
     * Stops the task; neither callback is called afterwards.
     */
    public void cancelSending() {
        cancel(true);
    }
}
