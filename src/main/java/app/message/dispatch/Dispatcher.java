package app.message.dispatch;

import app.message.ImageScaler;
import app.message.MessageReporter;
import app.message.data.Notification2;

import java.util.List;

/**
 * Shows in-app messages of one kind. MessageDispatchTask offers each message to the dispatchers in
 * turn on the main thread; the first whose handle returns true shows it.
 */
public abstract class Dispatcher
    extends Interceptor
{
    /**
     * Takes the receipt of a message (MessageReporter).
     */
    public interface Callback
    {
    }

    /**
     * Returns false for a message of another kind. Otherwise sets completion to show the message
     * and has its receipt reported (after its images are loaded, if it has any).
     */
    public abstract boolean handle(Notification2 message, Callback callback);

    /**
     * Reports the receipt at once; the report then runs completion.
     */
    protected final void report(Callback callback)
    {
        ((MessageReporter)callback).reportReceived(this.completion);
    }

    /**
     * Loads the images of the message's blocks, in the variant for the screen density, into
     * MessageManager.cache, then reports the receipt. A message without images is reported at
     * once.
     */
    protected final void prefetch(Notification2 message, Callback callback, float density)
    {
        ImageLoadTarget target = new ImageLoadTarget(callback, this);
        List<String>    urls   = new ImageScaler(message, density, target).scaleImageUrls(message.blocks);

        if(urls.isEmpty())
            report(callback);
        else
            new ImageScaler.ImageDownloadTask(target).execute(urls.toArray(new String[0]));
    }
}
