// Stand-in for the host platform: runs background work on a shared pool of daemon threads, in the caller's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ThreadPools");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnce(String name, Runnable runnable) {
        RequestContext ctx = RequestContext.get();
        POOL.execute(() -> {
            Thread.currentThread().setName(name);
            RequestContext.set(ctx);
            runnable.run();
        });
    }
}
