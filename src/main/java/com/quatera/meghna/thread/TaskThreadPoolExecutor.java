package com.quatera.meghna.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that lets a submitted CancellableCallable build its own future. As a result, submit
 * returns the CancellableTask that DownloadManager2 later pauses or aborts, while other callables
 * get the usual FutureTask.
 */
public class TaskThreadPoolExecutor extends ThreadPoolExecutor {


    public TaskThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                  TimeUnit timeUnit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                                  boolean allowCoreThreadTimeout) {

        super(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, workQueue, threadFactory);
        // ThreadPoolExecutor throws IllegalArgumentException if this is enabled while
        // keepAliveTime is zero.
        allowCoreThreadTimeOut(allowCoreThreadTimeout);

    }
    @Override
    protected RunnableFuture newTaskFor(Callable callable) {
        if (callable instanceof CancellableCallable) {
            return ((CancellableCallable) callable).createFuture();
        }
        return super.newTaskFor(callable);
    }
}
