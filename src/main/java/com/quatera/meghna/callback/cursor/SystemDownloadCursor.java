/*
 * Builds a DownloadEntry from a row of the system DownloadManager's cursor, looking each column up
 * by name so column order does not matter.
 */
package com.quatera.meghna.callback.cursor;

import android.database.Cursor;

import com.quatera.meghna.download.model.DownloadEntry;

public class SystemDownloadCursor extends AbstractDownloadCursor {
   public SystemDownloadCursor(Cursor cursor) {
      super(cursor);
   }

   @Override
   public DownloadEntry peek() {
      String localPath = this.getString(this.getColumnIndex("local_uri"));
      // A null local_uri, which can occur before the file exists, is passed through unchanged.
      if(localPath != null && localPath.startsWith("file://")) {
         localPath = localPath.replaceFirst("file://", "");
      }

      return new DownloadEntry(this.getLong(this.getColumnIndex("_id")), this.getInt(this.getColumnIndex("status")), this.getString(this.getColumnIndex("uri")), localPath, 0, this.getInt(this.getColumnIndex("bytes_so_far")), this.getInt(this.getColumnIndex("total_size")), 0, null, 0, this.getLong(this.getColumnIndex("last_modified_timestamp")), true, this.getString(this.getColumnIndex("title")), 0, false);
   }
}
