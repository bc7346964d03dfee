/*
 * Process-wide holder that pairs the request database with the thread-level task manager;
 * getInstance builds it once and each later call returns the same object.
 */
package com.quatera.meghna.download;

import android.content.Context;

import com.quatera.meghna.database2.RequestDatabase;

public class DownloadManager2 {

    private static DownloadManager2 instance;
    private RequestDatabase database;
    private com.quatera.meghna.thread.DownloadManager2 taskManager;

    /**
     * Creates download manager
     */
    private DownloadManager2(Context context) {
        // Passes the application context to the database, not the caller's context.
        database = RequestDatabase.getInstance(context.getApplicationContext());
        taskManager = com.quatera.meghna.thread.DownloadManager2.getInstance();
    }

    /**
     * Creates download manager
     * Singleton pattern
     *
     * @return instance of DownloadManager2
     */
    public static DownloadManager2 getInstance(Context context) {
        // Checks without the lock first, then again inside it, so threads racing on the first call
        // create only one instance.
        if (instance != null) {
            return instance;
        }
        synchronized (DownloadManager2.class) {
            if (instance == null) {
                instance = new DownloadManager2(context);
            }
        }
        return instance;

    }


    public com.quatera.meghna.thread.DownloadManager2 getTaskManager() {
        return taskManager;
    }

    public RequestDatabase getDatabase() {
        return database;
    }


}
