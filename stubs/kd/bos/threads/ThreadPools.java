// Stand-in for the platform's thread pools: each task runs on its own thread with the caller's request context.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final List<Thread> STARTED = new ArrayList<>();

    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } catch (Throwable e) {
                System.err.println("ERROR task " + taskName + " - " + e);
            }
        }, taskName);
        synchronized (STARTED) {
            STARTED.add(thread);
        }
        thread.start();
    }

    /** Waits until every task started so far (and the tasks they start) has ended. */
    public static void join() throws InterruptedException {
        while (true) {
            Thread next;
            synchronized (STARTED) {
                if (STARTED.isEmpty()) {
                    return;
                }
                next = STARTED.remove(0);
            }
            next.join();
        }
    }
}
