package b.c;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the push client's tasks one after another on one background thread. A task handed in from
 * that thread runs at once, inside the task that hands it in, so a step such as the registration
 * that TokenFetcher hands on is done before the tasks queued after the current one. A task that
 * throws is dropped without stopping the queue.
 */
public class SerialExecutor implements Executor {
    private final ExecutorService service;
    private volatile Thread worker = null;

    public SerialExecutor(final String name) {
        this.service = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                worker = thread;
                return thread;
            }
        });
    }

    @Override
    public void execute(final Runnable task) {
        if (Thread.currentThread() == worker) {
            runSafely(task);
        } else {
            service.execute(new Runnable() {
                @Override
                public void run() {
                    runSafely(task);
                }
            });
        }
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.getMessage();
        }
    }
}
