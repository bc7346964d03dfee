/*
 * Shows the app's pending, running or paused system downloads and polls them while the screen is
 * resumed. Loader id 1 runs DownloadCursorLoader; each finished load swaps the cursor into the
 * adapter and, if it has rows, posts a refresh 3 seconds later that restarts the loader, so
 * polling stops once the list is empty. A cancel click runs RemoveDownloadTask on the shared
 * executor, which deletes the id from the app's table and from DownloadManager, then posts another
 * refresh.
 */
package com.quatera.meghna.downloader.system;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.quatera.meghna.BaseActivity;
import com.quatera.meghna.callback.DownloadActionListener;
import com.quatera.meghna.database.DatabaseHelper;
import com.quatera.meghna.database.DownloadManagerWrapper;
import com.quatera.meghna.thread.TaskExecutor;
import com.quatera.meghna.util.AppUtils;

import java.lang.ref.WeakReference;

import x.video.downloader.R;

public class SystemInProgressActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, DownloadActionListener {
   private ListView downloadList;
   private Handler handler;
   private RefreshRunnable refreshRunnable;

   private void restartLoading() {
      // Restarting discards the previous load and runs a new one, which ends in onLoadFinished.
      getLoaderManager().restartLoader(1, null, this);
   }

   public void scheduleRefresh() {
      // A one-shot post; polling continues only because onLoadFinished, onResume or a finished
      // cancel posts it again.
      handler.postDelayed(refreshRunnable, 3000L);
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.new_fragment_download_history);
      
      downloadList =  findViewById(R.id.listView);
      downloadList.setEmptyView(findViewById(R.id.emptyList));
      // Starts with no cursor; the first onLoadFinished supplies one.
      downloadList.setAdapter(new DownloadAdapter(this, this, null, false));

      setupNavigation();
      // Created in onCreate, so it runs refreshes on the main thread's looper.
      handler = new Handler();
      refreshRunnable = new RefreshRunnable(this);
      
      getLoaderManager().initLoader(1, null, this);
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      return new DownloadCursorLoader(this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      ((CursorAdapter) downloadList.getAdapter()).swapCursor(null);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Drops any pending refresh so no reloads run while the screen is paused.
      handler.removeCallbacks(refreshRunnable);
   }

   @Override
   protected void onResume() {
      super.onResume();
      bottomNavigation.setSelectedItemId(R.id.downloadButton);
      // The first reload after resuming comes 3 seconds later.
      scheduleRefresh();
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      ((CursorAdapter) downloadList.getAdapter()).swapCursor(cursor);
      // An empty or missing result posts no refresh, so polling waits for the next resume or
      // cancel.
      if (cursor != null && cursor.moveToFirst()) {
         scheduleRefresh();
      }
   }

   @Override
   public void cancelDownload(long downloadId, boolean showConfirm) {
      // showConfirm is not used; the id is removed at once on the shared executor.
      new RemoveDownloadTask(this).executeOnExecutor(TaskExecutor.getInstance().getExecutor(), new Long[]{downloadId});
   }

   @Override
   public int getTabIndex() {
      return 1;
   }

   /**
    * Removes one download off the main thread and then triggers a refresh; holds the activity
    * weakly so a long removal does not keep it alive.
    */
   static class RemoveDownloadTask extends AsyncTask<Long, Void, Boolean> {
      WeakReference<SystemInProgressActivity> activityRef = null;

      RemoveDownloadTask(SystemInProgressActivity activity) {
         activityRef = new WeakReference<>(activity);
      }

      @Override
      protected Boolean doInBackground(Long... longs) {
         try {
            SystemInProgressActivity activity = activityRef.get();
            // If the activity is gone there is no context for the database or DownloadManager, so
            // nothing is removed.
            if (!AppUtils.isActivityAlive(activity))
               return false;

            long downloadId = longs[0];
            // The loader reads ids from this table, so the entry leaves the list once this row is
            // gone, even if remove then throws.
            DatabaseHelper.getInstance(activity.getApplicationContext()).getDownloadDao().deleteById(downloadId);
            DownloadManagerWrapper downloadMgr = new DownloadManagerWrapper(activity.getApplicationContext());
            downloadMgr.remove(downloadId);
            return true;
         } catch (Exception e) {
            // Any failure yields false, but onPostExecute refreshes either way, so the list shows
            // whatever state remains.
            return false;
         }
      }

      @Override
      protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         SystemInProgressActivity activity = activityRef.get();
         if (!AppUtils.isActivityAlive(activity))
            return;

         activity.scheduleRefresh();
      }
   }

   /**
    * The posted refresh step; holds the activity weakly so a queued post does not keep a finished
    * activity alive.
    */
   static class RefreshRunnable implements Runnable {
      WeakReference<SystemInProgressActivity> activityRef = null;

      RefreshRunnable(SystemInProgressActivity activity) {
         activityRef = new WeakReference<>(activity);
      }

      @Override
      public void run() {
         try {
            SystemInProgressActivity activity = activityRef.get();
            if (!AppUtils.isActivityAlive(activity))
               return;

            // Errors from restarting the loader are caught below and dropped, leaving polling to
            // the next post.
            if (!Thread.currentThread().isInterrupted() && activityRef.get() != null)
               activity.restartLoading();

         } catch (Throwable e) {
         }
      }
   }
}
