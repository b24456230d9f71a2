package app.message.dispatch;

import app.message.ImageScaler;

/**
 * Base of the in-app message dispatchers (MessageManager.interceptors). completion shows the
 * message being prepared.
 */
public abstract class Interceptor
{
    public Session.Completion completion;

    /**
     * Hands the receipt of a message to callback once its images are loaded; the dispatcher's
     * completion then shows it.
     */
    static public class ImageLoadTarget
        implements ImageScaler.ImageTarget
    {
        public Dispatcher.Callback  callback;
        public Interceptor          interceptor;

        public
        ImageLoadTarget(Dispatcher.Callback callback, Interceptor interceptor)
        {
            this.callback    = callback;
            this.interceptor = interceptor;
        }
    }
}
