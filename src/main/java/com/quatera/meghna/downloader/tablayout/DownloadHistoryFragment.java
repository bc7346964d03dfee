/*
 * Activity that lists downloaded videos, loading them with LoadVideoListTask on the shared
 * executor and showing the result via swapCursorSafely, which hands the cursor to the adapter on
 * the main thread. It reloads when DownloadManager2 reports status 903 (KitKat and later, only
 * while resumed) or, before KitKat, on every DOWNLOAD_COMPLETE broadcast from creation until
 * destroy. Cancelling an entry runs DeleteVideoTask on the same executor.
 */
package com.quatera.meghna.downloader.tablayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.quatera.meghna.BaseActivity;
import com.quatera.meghna.callback.DownloadActionListener;
import com.quatera.meghna.ui.adapter.DownloadHistoryAdapter;
import com.quatera.meghna.task.DeleteVideoTask;
import com.quatera.meghna.task.LoadVideoListTask;
import com.quatera.meghna.thread.DownloadListener2;
import com.quatera.meghna.thread.DownloadManager2;
import com.quatera.meghna.thread.TaskExecutor;
import com.quatera.meghna.util.AppUtils;

import java.lang.ref.WeakReference;

import x.video.downloader.R;

public class DownloadHistoryFragment extends BaseActivity implements DownloadActionListener, DownloadListener2 {
   private ListView listView;
   private IntentFilter intentFilter;
   private DownloadCompleteReceiver receiver;
   private Handler mainHandler;
   private LoadVideoListTask loadTask;

   public void refresh() {
      // The same task instance is handed to the executor on every refresh.
      TaskExecutor.getInstance().execute(loadTask);
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.new_fragment_download_history);

      // Bound to the main looper, so swapCursorSafely can be called from any thread.
      mainHandler = new Handler(Looper.getMainLooper());
      listView = findViewById(R.id.listView);
      listView.setEmptyView(findViewById(R.id.emptyList));
      // Starts with no cursor until the first load delivers one.
      listView.setAdapter(new DownloadHistoryAdapter(this, this, null, false));

      setupNavigation();
      loadTask = new LoadVideoListTask(this);
      refresh();

      // The receiver is registered only under this check, and onDestroy unregisters under the same
      // check, so the two calls always pair.
      if (AppUtils.isBeforeKitKat()) {
         intentFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
         receiver = new DownloadCompleteReceiver(this);
         registerReceiver(receiver, intentFilter);
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (AppUtils.isBeforeKitKat())
         unregisterReceiver(receiver);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Paired with the add in onResume, so updates arrive only while the screen is visible.
      if (!AppUtils.isBeforeKitKat())
         DownloadManager2.getInstance().removeListener(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      bottomNavigation.setSelectedItemId(R.id.fileButton);
      if (!AppUtils.isBeforeKitKat())
         DownloadManager2.getInstance().addListener(this);
   }

   @Override
   public void onDownloadUpdate(long downloadId, int status, int percent, long currentBytes, long totalBytes, int errorCode, String path) {
      // Only status 903 triggers a reload; progress and all other updates are ignored.
      if (status == 903)
         refresh();
   }

   public synchronized void swapCursorSafely(final Loader<Cursor> loader, final Cursor cursor) {
      // The swap is posted to the main thread, since list adapters must change there.
      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            // changeCursor closes the cursor of the previous load.
            ((CursorAdapter) listView.getAdapter()).changeCursor(cursor);
         }
      });
   }

   @Override
   public void cancelDownload(long downloadId, boolean showConfirm) {
      // showConfirm is not used; deletion starts at once on the shared executor.
      TaskExecutor.getInstance().execute(new DeleteVideoTask(this, downloadId));
   }

   @Override
   public int getTabIndex() {
      return 3;
   }

   /**
    * Reloads the list on a DOWNLOAD_COMPLETE broadcast; holds the activity weakly and skips
    * activities that are finishing or destroyed.
    */
   static class DownloadCompleteReceiver extends BroadcastReceiver {
      WeakReference<DownloadHistoryFragment> fragmentRef;

      public DownloadCompleteReceiver(DownloadHistoryFragment fragment) {
         fragmentRef = new WeakReference<>(fragment);
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         DownloadHistoryFragment fragment = fragmentRef.get();
         if (fragment == null || fragment.isFinishing())
            return;

         // isDestroyed only exists from API 17, so older devices rely on the isFinishing check
         // alone.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && fragment.isDestroyed())
            return;

         fragment.refresh();
      }
   }
}
