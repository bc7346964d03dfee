/*
 * Runs download callables on a small shared thread pool and keeps each one's future under a long
 * id. Through that id, callers can ask whether a task is running, pause it or abort it, and they
 * can also cancel every task at once. submitTask starts a task for a new id, or replaces a future
 * that is done or cancelled, and refuses while one is still live. Tasks report back through
 * dispatchUpdate, which drops finished futures and passes each update to every listener. Every
 * method that touches the future map holds the instance lock.
 */
package com.quatera.meghna.thread;

import android.util.Log;

import androidx.collection.LongSparseArray;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DownloadManager2 {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Always 2. min(cpuCount - 1, 2) is at most 2, and the max with 2 raises it to 2. For example,
     * one CPU gives min 0, and the max still gives 2.
     */
    private static final int poolSize = Math.max(2, Math.min(cpuCount -1, 2));

    private final BlockingQueue<Runnable> workQueue=new LinkedBlockingQueue<>();
    /**
     * Keyed by task id. An entry leaves through removeCompleted, cancelTask, pauseTask or
     * cancelAll, or is replaced in submitTask.
     */
    private LongSparseArray<Future> futures=new LongSparseArray<>();


    private final ExecutorService executor;
    private static volatile DownloadManager2 instance;

    /**
     * Set to SECONDS in getInstance before the constructor reads it, so the keep-alive of 30 means
     * 30 seconds.
     */
    private static TimeUnit timeUnit;
    private List<DownloadListener2> listeners;
    private DownloadManager2() {

        NamedThreadFactory namedThreadFactory=new NamedThreadFactory("download");
        // Passing true lets even the two core threads exit after 30 idle seconds.
        executor=new TaskThreadPoolExecutor(poolSize
                ,poolSize,30,timeUnit,workQueue,namedThreadFactory,true);

        // Copied on write, so a listener added or removed while an update is dispatched on
        // another thread does not break that dispatch.
        listeners=new CopyOnWriteArrayList<>();
    }

    public static DownloadManager2 getInstance() {

        if (instance == null) {
            synchronized (DownloadManager2.class) {
                if (instance == null) {
                    timeUnit=TimeUnit.SECONDS;
                    instance = new DownloadManager2();
                }

            }
        }
        return instance;
    }

    public void removeCompleted(long id) {

        synchronized (this){
            Future future = futures.get(id);
            if (future != null && (future.isDone() || future.isCancelled())) {
                futures.remove(id);
            }

        }
    }

    public boolean isRunning(long id) {

        synchronized (this) {
            Future future = futures.get(id);

            if (future != null && !future.isDone() && !future.isCancelled()) {
                return true;
            } else
                return false;
        }
    }


    public boolean cancelTask(long id) {

        synchronized (this) {
            Future future = futures.get(id);
            // Only futures made by createFuture are CancellableTask. A plain future stays in the
            // map, and the method returns false.
            if (future != null && !future.isDone() && future instanceof CancellableTask) {
                futures.remove(id);
                // Returns the result of onAbort, which for DownloadTask is whether its call had
                // started.
                return ((CancellableTask) future).onAbort();
            }
            return false;

        }
    }
    public synchronized  void removeListener(DownloadListener2 listener){

        if(listener!=null)
            listeners.remove(listener);
    }

    public boolean submitTask(long id, Callable task) {

        synchronized (this){

            if(futures.get(id)==null){

                Future future=executor.submit(task);
                futures.put(id,future);

                return true;

            }else{

                Future future=futures.get(id);
                // A done or cancelled future no longer holds its id, so the id can be submitted
                // again. A live future makes this return false without submitting anything.
                if (future.isDone() || future.isCancelled()){
                    futures.remove(id);
                    future = executor.submit(task);
                    futures.put(id,future);
                    return true;
                }
                return false;
            }

        }
    }

    public synchronized boolean hasTasks() {
        return futures.size() > 0;
    }



    public void pauseTask(long id) {

        synchronized (this) {
            Future future = futures.get(id);
            if (future != null && !future.isDone() && future instanceof CancellableTask) {
                ((CancellableTask) future).onPause();
                // Removed after onPause, so a later submitTask with the same id starts a new
                // future.
                futures.remove(id);
            }
        }
    }

    public void cancelAll() {

        synchronized (this) {

            // Clearing the queue first drops tasks that have not started, so no thread ever runs
            // them.
            workQueue.clear();

            for (int i = 0; i < futures.size(); i++) {

                Future future = futures.valueAt(i);
                // cancel(true) on a CancellableTask also runs DownloadTask.stopDownload through
                // its cancel override.
                if (!future.isDone())
                    Log.d("cacelAllTask", String.valueOf(future.cancel(true)));
            }
            futures.clear();
        }
    }

    public synchronized void addListener(DownloadListener2 listener){

        // The contains check keeps a listener from being added twice, so it receives each update
        // once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }


    public void dispatchUpdate(long id,int status, int progress, long recorded, long total, int errorCode, String path) {

        // Drop the finished future unless the status is 900 or 901.
        if(status!=901 && status!=900){

            removeCompleted(id);
        }
        // Each listener is called on the thread that called dispatchUpdate, in the order the
        // listeners were added.
        for (DownloadListener2 listener : listeners) {
            listener.onDownloadUpdate(id,status, progress, recorded, total, errorCode, path);
        }
    }
}
