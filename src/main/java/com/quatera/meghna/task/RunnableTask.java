/*
 * Running it does not run the wrapped task directly but submits it to the TaskExecutor singleton.
 */
package com.quatera.meghna.task;

import com.quatera.meghna.thread.TaskExecutor;

public class RunnableTask implements Runnable {

    private Runnable task = null;

    public RunnableTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        TaskExecutor.getInstance().execute(task);
    }
}
