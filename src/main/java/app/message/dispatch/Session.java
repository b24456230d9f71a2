package app.message.dispatch;

/**
 * Decides when the in-app messages of one event are shown. The host program hands it in with the
 * event (NotificationsHost.trackEvent); without a session a message shows as soon as its images
 * are loaded.
 */
public interface Session
{
    /**
     * Shows a message by calling complete().
     */
    public interface Completion
    {
        public void complete();
    }

    /**
     * Takes over the showing of a message whose receipt has been reported.
     */
    public void attach(Completion completion);
}
