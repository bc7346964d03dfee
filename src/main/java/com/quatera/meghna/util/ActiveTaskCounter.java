/*
 * Counts started activities to tell whether any app screen is showing. Only the start and stop
 * callbacks change the count; the rest do nothing. The count is atomic because callers such as the
 * download service may read it from other threads. Callbacks arrive only once the instance is
 * registered with the Application, and until then the count stays 0.
 */
package com.quatera.meghna.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the app's activities that are started and not yet stopped, so the download service can
 * tell whether any screen is in use.
 */
public class ActiveTaskCounter implements Application.ActivityLifecycleCallbacks {

    private static final ActiveTaskCounter instance = new ActiveTaskCounter();
    /**
     * Rises on each start and falls on each stop: two screens started and one stopped gives 1.
     */
    private final AtomicInteger started = new AtomicInteger();

    public static ActiveTaskCounter getInstance() {
        return instance;
    }

    /**
     * 0 means no activity of the app is between start and stop.
     */
    public int count() {
        return started.get();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.incrementAndGet();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.decrementAndGet();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
