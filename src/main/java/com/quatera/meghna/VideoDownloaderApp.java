/*
 * Sets up process-wide state when the application starts. On API 14 and later it registers the
 * ActiveTaskCounter singleton for activity lifecycle callbacks. It then forces AsyncTask to load,
 * points both image loader executors at the shared TaskExecutor pool, and hands the clipboard
 * service to ClipboardSource.
 */
package com.quatera.meghna;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ClipboardManager;
import android.os.Build;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.quatera.meghna.thread.TaskExecutor;
import com.quatera.meghna.util.ActiveTaskCounter;
import com.quatera.meghna.util.ClipboardSource;

/**
 * This is the main Android Application class. It registers the activity lifecycle callbacks
 * and configures the image loader.
 */
public class VideoDownloaderApp extends Application {
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerLifecycleCallbacks() {
        // Any failure during registration is swallowed, so the app still starts without lifecycle
        // counting.
        try {
            registerActivityLifecycleCallbacks(ActiveTaskCounter.getInstance());
        } catch (Throwable throwable) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerLifecycleCallbacks();
        }
        try {
            // Class.forName initialises AsyncTask on the thread running onCreate; a failure is
            // only logged and startup continues.
            Class.forName("android.os.AsyncTask");
        }catch (Throwable throwable){
            Log.d("Appplication error","Unable to find Async class");
        }
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        builder.taskExecutor(TaskExecutor.getInstance().getExecutor());
        builder.taskExecutorForCachedImages(TaskExecutor.getInstance().getExecutor());
        ImageLoader.getInstance().init(builder.build());
        ClipboardSource.getInstance().setClipboard((ClipboardManager) getSystemService(CLIPBOARD_SERVICE));
    }
}
