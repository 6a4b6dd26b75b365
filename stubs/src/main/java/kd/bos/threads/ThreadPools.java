// Stand-in for the host platform: thread pools; a one-off task runs on a thread of its own.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        new Thread(task, name).start();
    }
}
