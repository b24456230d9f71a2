/*
 * Takes one queued message and hands it to the interceptors, with at most one message shown every
 * 30 seconds while the manager is busy. A semaphore keeps concurrent runs from polling or updating
 * busy and lastShown at the same time. Interceptors run on the main looper and are tried in list
 * order; the first whose handle returns true stops the search.
 */
package app.message;

import android.os.Handler;
import android.os.Looper;

import b.c.Logger;
import app.message.dispatch.Dispatcher;
import app.message.dispatch.Interceptor;

import java.util.Objects;

public class MessageDispatchTask
    implements Runnable
{
    public final MessageManager manager;
    public
    MessageDispatchTask(MessageManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void
    run()
    {
        // Records whether the permit was actually taken, so an interrupted acquire does not
        // release a permit it never held.
        boolean acquired = false;
        try
        {
            this.manager.queueSemaphore.acquire();
            acquired = true;

            long now    = System.currentTimeMillis();
            long pause  = now - this.manager.lastShown;

            // a message is still showing: wait at least 30 seconds before the next one
            if(this.manager.busy == true)
            {
                if(pause < 30000L)
                    return;
            }

            // Polls after the busy check, so a message that is skipped stays queued.
            QueuedMessage next = this.manager.queue.poll();

            if(next == null)
            {
                Logger logger = this.manager.logger;

                Objects.requireNonNull(logger);
            }
            else
            {
                this.manager.busy = true;

                Logger logger = this.manager.logger;

                String.format("Show Message for %s", next.message.messageId);
                Objects.requireNonNull(logger);

                new Handler(Looper.getMainLooper()).post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MessageReporter r = new MessageReporter(MessageDispatchTask.this.manager, next);
    
                            for(Interceptor interceptor: MessageDispatchTask.this.manager.interceptors)
                            {
                                Dispatcher dispatcher = (Dispatcher)interceptor;
    
                                if(dispatcher.handle(next.message, r) == true)
                                    break;
                            }
                        }
                    }
                );

                // The time is taken when the post is made, not when the interceptors run on the
                // main thread.
                this.manager.lastShown = System.currentTimeMillis();
            }
        }
        catch(InterruptedException ex)
        {
        }
        finally
        {
            if(acquired)
                this.manager.queueSemaphore.release();
        }
    }
}
