/*
 * Common base for cursors that turn each row of a wrapped cursor into a DownloadEntry.
 */
package com.quatera.meghna.callback.cursor;

import app.cursor.TypedCursorWrapper;

import android.database.Cursor;

import com.quatera.meghna.download.model.DownloadEntry;

public abstract class AbstractDownloadCursor extends TypedCursorWrapper<DownloadEntry> {
   public AbstractDownloadCursor(Cursor cursor) {
      super(cursor);
   }
}
