// Stand-in for the host platform: runs tasks on a thread pool, each with the request context given.
package kd.bos.ext.fi.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class ThreadService {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "fi-thread");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task, TaskType type, RequestContext ctx) {
        POOL.execute(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
