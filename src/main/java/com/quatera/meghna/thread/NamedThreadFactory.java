/*
 * Creates pool threads named SWAThread, then the prefix, then a running count, all at maximum
 * priority. Each thread gets a handler that logs uncaught errors by thread name.
 */
package com.quatera.meghna.thread;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    /**
     * Static, so the numbering is shared by every factory. For example, the first thread from a
     * factory with prefix download is SWAThreaddownload1.
     */
    private static int threadCount = 1;
    private String namePrefix;

    public NamedThreadFactory(String namePrefix) {

        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        String TAG="BackgroundThreadFactory";
        // Only logs which kind of thread asked for a new thread; it does not change how the thread
        // is built.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()){
            Log.e(TAG,"Main thread execution");
        }else{
            Log.e(TAG,"Non Main thread execution");

        }
        Thread thread = new Thread(r);
        thread.setName("SWAThread"+namePrefix + threadCount++);
        thread.setPriority(Thread.MAX_PRIORITY);
        Log.e(TAG,thread.getName()+"created");
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG,t.getName() + " encountered an error: " + e.getMessage());

            }
        });
        return thread;
    }
}
