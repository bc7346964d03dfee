/*
 * Provides one process-wide pool, created when the class loads and shared by every caller. Its
 * thread count is fixed, so each long task holds one of those threads while the others wait in the
 * queue.
 */
package com.quatera.meghna.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared background pool: tasks, AsyncTasks and the image loader run on it.
 */
public class TaskExecutor {

    /**
     * At least 2 threads, otherwise one per processor, e.g. 8 on an eight-core device; core and
     * maximum sizes are both poolSize, and the queue has no capacity limit.
     */
    private static final int poolSize = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService executor = new TaskThreadPoolExecutor(poolSize, poolSize, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("task"), true);

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Unlike execute, this gives back a Future the caller can wait on or cancel.
     */
    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
