/*
 * Wraps a downloader as a callable that the thread pool can run. The downloader is a GroupTask for
 * M3U8 records and the download package's DownloadTask for all others. createFuture gives the pool
 * a CancellableTask whose pause, abort and cancel stop the future and tell the downloader how to
 * stop. onProgress passes updates on to the manager, which is held only through a weak reference.
 */
package com.quatera.meghna.thread;

import android.content.Context;
import android.util.Log;

import com.quatera.meghna.download.GroupTask;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.model.DownloadType;

import java.lang.ref.WeakReference;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadTask implements CancellableCallable {

    private com.quatera.meghna.download.DownloadTask downloader;
    /**
     * Set when call begins. It lets stopDownload and onAbort tell a task that ran apart from one
     * that never did.
     */
    private AtomicBoolean started=new AtomicBoolean(false);

    private WeakReference<DownloadManager2> managerRef;


    public DownloadTask(Context context, DownloadRecord request, DownloadManager2 manager) {

        if (DownloadType.M3U8.ordinal() == request.getType()) {
            downloader = new GroupTask(request,context, this);
        } else
            downloader = new com.quatera.meghna.download.DownloadTask(request, context, this);

        // If the manager has been collected, onProgress drops updates instead of keeping the
        // manager alive.
        this.managerRef = new WeakReference<>(manager);

    }

    public void stopDownload() {

            downloader.cancel();
            // A task cancelled before call ran gets notifyPaused here directly.
            if(!started.get()) {
                downloader.notifyPaused();
            }

    }

    public void pauseDownload() {
        // pauseDownload and cancelDownload differ only in the state they set before cancel: 1 here
        // and 2 in cancelDownload.
        downloader.setState(1);
        downloader.cancel();
    }

    @Override
    public Object call() throws Exception {


        // Exceptions from the downloader are logged and swallowed, so the future completes
        // normally with null.
        try {
            started.set(true);
            downloader.run();
        }catch (Exception e){
            Log.d("exception",String.valueOf(e.getMessage()));
        }

        return null;
    }

    public void cancelDownload() {

        downloader.setState(2);
        downloader.cancel();
    }

    public void onProgress(long id,int status, int progress, long recorded, long total, int errorCode, String path) {

        if (managerRef.get() != null) {
            managerRef.get().dispatchUpdate(id,status, progress, recorded, total, errorCode, path);
        }
    }


    @Override
    public RunnableFuture createFuture() {
        return new CancellableTask<Object>(this){

            @Override
            public void onPause() {
                // onPause and onAbort call super.cancel, not the override below, so stopDownload
                // does not also run. The override handles cancel calls made elsewhere, such as
                // from cancelAll.
                super.cancel(true);
                DownloadTask.this.pauseDownload();
            }

            @Override
            public boolean onAbort() {
                super.cancel(true);
                DownloadTask.this.cancelDownload();
                // Returns whether call had begun, and cancelTask hands that value back to its
                // caller.
                return DownloadTask.this.started.get();
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                DownloadTask.this.stopDownload();
                return super.cancel(mayInterruptIfRunning);
            }
        };
    }
}
