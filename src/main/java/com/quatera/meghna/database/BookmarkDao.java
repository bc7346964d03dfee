/*
 * Reads and writes the bookmarks SQLite table, storing a DownloadItem's title and its path as the
 * link column. Lookups by link and keyword searches build SQL text with String.format after
 * doubling single quotes, while delete and update bind the id as an argument. Each write catches
 * every Throwable and returns -1 on failure, and findByLink returns null; search does not catch
 * and hands back the open cursor, which the caller must close.
 */
package com.quatera.meghna.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatera.meghna.download.model.DownloadItem;
import com.quatera.meghna.util.AppUtils;

public class BookmarkDao {

    private static String SELECT_ALL_SQL = "Select * from bookmarks";

    /**
     * The three %s slots take a percent sign, the keyword and another percent sign, giving a LIKE
     * pattern that matches the keyword anywhere in the link; for keyword abc the clause reads link
     * like '%abc%'.
     */
    private static String SEARCH_SQL = SELECT_ALL_SQL + " where link like '%s%s%s' ";

    public static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS bookmarks(_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,link TEXT )";

    public static String QUERY_BY_FIELD_FORMAT = "select * from %s where %s = '%s'";

    private SQLiteDatabase db = null;

    public BookmarkDao(SQLiteDatabase db) {
        this.db = db;
    }

    public long insert(DownloadItem item) {
        long insertResult = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("title", item.getTitle());
            values.put("link", item.getPath());

            insertResult = db.insert("bookmarks", null, values);
        } catch (Throwable e) {
        }
        return insertResult;
    }

    public DownloadItem findByLink(String link) {
        try {
            // quotes are doubled so the link stays inside the SQL string literal
            String sql = String.format(QUERY_BY_FIELD_FORMAT, "bookmarks", "link", String.valueOf(link).replace("'", "''"));
            Cursor cursor = db.rawQuery(sql, null);
            // Only the first matching row is used; with no match moveToFirst is false, so the
            // cursor is closed below and null is returned.
            if (null != cursor && cursor.moveToFirst()) {
                DownloadItem item = new DownloadItem(cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("link")));
                item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                cursor.close();
                return item;
            }
            if (null != cursor) {
                cursor.close();
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public Cursor search(String keyword) {
        String sql = SELECT_ALL_SQL;
        // A blank keyword lists every bookmark.
        if (!AppUtils.isBlank(keyword)) {
            // quotes are doubled so the keyword stays inside the SQL string literal
            sql = String.format(SEARCH_SQL, "%", String.valueOf(keyword).replace("'", "''"), "%");
        }
        return db.rawQuery(sql, null);
    }

    public int deleteById(long id) {
        int rowsDeleted = -1;
        try {
            rowsDeleted = db.delete("bookmarks", "_id= ?", new String[]{String.valueOf(id)});
        } catch (Throwable e) {

        }
        return rowsDeleted;
    }

    public int update(DownloadItem item) {
        int rowsUpdated = -1;
        try {
            ContentValues values = new ContentValues();
            if (!AppUtils.isBlank(item.getTitle())) {
                values.put("title", item.getTitle());
            }
            if (!AppUtils.isBlank(item.getPath())) {
                values.put("link", item.getPath());
            }

            // When both title and path are blank nothing is written and 0 is returned, so -1 comes
            // only from a failure.
            if (values.size() > 0) {
                rowsUpdated = db.update("bookmarks", values, "_id=?", new String[]{String.valueOf(item.getId())});
            } else {
                rowsUpdated = 0;
            }
        } catch (Throwable e) {

        }
        return rowsUpdated;
    }
}
