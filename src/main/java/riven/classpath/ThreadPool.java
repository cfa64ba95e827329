package riven.classpath;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on at most the given number of threads. The threads are daemons, so they do not keep
 * the JVM alive once the program's main has ended.
 */
public class ThreadPool {

    private final ExecutorService executor;

    public ThreadPool(int threads) {
        this.executor = Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, "ThreadPool");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

}
