package kd.bos.threads;

/**
 * Stand-in for the platform: the task runs at once on the calling thread.
 */
public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
