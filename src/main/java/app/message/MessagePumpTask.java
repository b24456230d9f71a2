/*
 * Clears the busy flag and queues a dispatch, so the next message can be shown without waiting out
 * the 30-second gap.
 */
package app.message;

public class MessagePumpTask
    implements Runnable
{
    public final MessageManager manager;

    public
    MessagePumpTask(MessageManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void
    run()
    {
        this.manager.busy = false;

        this.manager.executor.execute(
            new MessageDispatchTask(this.manager)
        );
    }
}
