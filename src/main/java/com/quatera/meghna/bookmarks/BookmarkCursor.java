/*
 * Turns the current row of a bookmarks query into a new DownloadItem built from its title and link
 * columns, with the row's _id set as the item id.
 */
package com.quatera.meghna.bookmarks;

import android.database.Cursor;

import app.cursor.TypedCursorWrapper;

import com.quatera.meghna.download.model.DownloadItem;

public class BookmarkCursor extends TypedCursorWrapper<DownloadItem> {

    public BookmarkCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public DownloadItem peek() {
        DownloadItem item = new DownloadItem(getString(getColumnIndex("title")), getString(getColumnIndex("link")));
        item.setId(getLong(getColumnIndex("_id")));
        return item;
    }
}
