/*
 * Builds a DownloadEntry from the current row, reading columns by fixed position.
 */
package com.quatera.meghna.callback.cursor;

import android.database.Cursor;

import com.quatera.meghna.download.model.DownloadEntry;

public class DownloadCursor extends AbstractDownloadCursor {
   public DownloadCursor(Cursor cursor) {
      super(cursor);
   }

   @Override
   public DownloadEntry peek() {
      // Positions 0, 3, 1 and 4 are read directly, so the query feeding this cursor must keep that
      // column order.
      return new DownloadEntry(this.getLong(0), this.getString(3), this.getString(1), this.getInt(4));
   }
}
