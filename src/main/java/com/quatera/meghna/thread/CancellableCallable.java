/*
 * Callable that builds its own future, which TaskThreadPoolExecutor uses when the callable is
 * submitted.
 */
package com.quatera.meghna.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

public interface CancellableCallable extends Callable {
    RunnableFuture createFuture();
}
