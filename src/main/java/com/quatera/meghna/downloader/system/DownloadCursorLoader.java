/*
 * Loads, off the main thread, the system DownloadManager rows whose ids the app's own download
 * table lists, keeping only pending, running or paused downloads. Results come back wrapped in a
 * SystemDownloadCursor, or as null when there is nothing to query.
 */
package com.quatera.meghna.downloader.system;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import com.quatera.meghna.callback.cursor.SystemDownloadCursor;
import com.quatera.meghna.database.DatabaseHelper;

import java.util.Iterator;
import java.util.List;

@SuppressLint({"NewApi"})
public class DownloadCursorLoader extends CursorLoader {
   private DownloadManager downloadManager = null;

   public DownloadCursorLoader(Context context) {
      super(context);
      // "download" is the value of Context.DOWNLOAD_SERVICE.
      downloadManager = (DownloadManager) context.getSystemService("download");
   }

   @Override
   public void onContentChanged() {
      super.onContentChanged();
   }

   @Override
   public Cursor loadInBackground() {
      List<Long> downloadIdList = DatabaseHelper.getInstance(getContext().getApplicationContext()).getDownloadDao().getDownloadIds(true);
      // With no recorded ids no query is made, and null is returned so the list shows its empty
      // view.
      if (downloadIdList != null && !downloadIdList.isEmpty()) {
         DownloadManager.Query query = new DownloadManager.Query();

         // setFilterById takes primitive longs, so the boxed ids are unboxed into an array of the
         // same size.
         long[] keys = new long[downloadIdList.size()];
         int topPos = 0;
         Iterator<Long> iterator = downloadIdList.iterator();
         while (iterator.hasNext()) {
            keys[topPos] = iterator.next();
            topPos++;
         }

         query.setFilterById(keys);
         // pending, running or paused
         query.setFilterByStatus(7);
         Cursor cursor = downloadManager.query(query);
         if (cursor != null)
            return new SystemDownloadCursor(cursor);
      }
      // Also reached when the DownloadManager query returns no cursor.
      return null;
   }
}
