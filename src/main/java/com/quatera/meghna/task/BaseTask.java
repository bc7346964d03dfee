/*
 * Base for Runnables that keep their UI owner only through a weak reference, so getActivity
 * returns null once that owner has been collected.
 */
package com.quatera.meghna.task;

import java.lang.ref.WeakReference;

public abstract class BaseTask<T> implements Runnable {

    protected WeakReference<T> activityRef;

    protected BaseTask(T activity) {
        activityRef = new WeakReference<>(activity);
    }

    protected T getActivity() {
        return activityRef.get();
    }
}
