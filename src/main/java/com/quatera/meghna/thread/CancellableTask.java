/*
 * FutureTask that adds pause and abort hooks. DownloadManager2 calls onPause from pauseTask and
 * onAbort from cancelTask.
 */
package com.quatera.meghna.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class CancellableTask<T> extends FutureTask<T> {
    protected abstract void onPause();
    protected abstract boolean onAbort();
    public CancellableTask(Callable<T> callable) {
        super(callable);
    }
}
