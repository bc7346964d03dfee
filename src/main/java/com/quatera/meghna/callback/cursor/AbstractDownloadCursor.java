package com.quatera.meghna.callback.cursor;

import app.cursor.e;

import android.database.Cursor;

import com.quatera.meghna.download.model.DownloadEntry;

/**
 * Base for cursors whose rows are read as DownloadEntry objects.
 */
public abstract class AbstractDownloadCursor extends e<DownloadEntry> {
   public AbstractDownloadCursor(Cursor cursor) {
      super(cursor);
   }
}
