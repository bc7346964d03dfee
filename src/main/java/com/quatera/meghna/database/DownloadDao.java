/*
 * Stores DownloadManager ids and a status code for each download in the videoDownloadInfo table.
 * insert records a new id with the pending code, updateStatus and deleteById address rows by
 * downloadId rather than the table's own key, and getDownloadIds lists ids either for status 1 or
 * for the success code. toLongArray converts such a list for DownloadManager queries.
 */
package com.quatera.meghna.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatera.meghna.download.model.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {
    private SQLiteDatabase db = null;
    private static String SELECT_ALL_SQL = "SELECT  * FROM videoDownloadInfo" + " where status ='" + DownloadStatus.STATUS_SUCCESS.getCode() + "'";

    public DownloadDao(SQLiteDatabase db) {
        this.db = db;
    }

    public long[] toLongArray(List<Long> values)
    {
        // A null or empty list yields null rather than an empty array.
        long[] retValues = null;
        try {
            if (null != values && !values.isEmpty()) {
                retValues = new long[values.size()];
                int i = 0;
                for (Long value : values) {
                    retValues[i] = value;
                    ++i;
                }
            }
        }
        catch (Throwable t)
        {

        }
        return retValues;
    }
    public List<Long> getDownloadIds(boolean inProgressOnly) {
        List<Long> downloadIds = new ArrayList<>();
        String selectQuery;
        if (inProgressOnly) {
            selectQuery = "SELECT  downloadId FROM videoDownloadInfo" + " where status IN (1)";
        }
        else
        {
            selectQuery = "SELECT  downloadId FROM videoDownloadInfo where status ='" + DownloadStatus.STATUS_SUCCESS.getCode() + "'";
        }
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is the only selected column, downloadId.
                    downloadIds.add(Long.parseLong(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
        }

        if (null != cursor)
        {
            cursor.close();
        }
        return downloadIds;
    }
    
    public long insert(DownloadId downloadId) {
        ContentValues values = new ContentValues();
        values.put("downloadId", downloadId.getDownloadId());
        // New rows start with the pending code; timestamp and the other columns stay null.
        values.put("status", DownloadStatus.STATUS_PENDING.getCode());
        return db.insert("videoDownloadInfo", null, values);
    }

    public int updateStatus(DownloadStatus status, long downloadId) {
        ContentValues values = new ContentValues();
        values.put("status", status.getCode());
        // Returns the number of rows changed, 0 when no row has that downloadId.
        return db.update("videoDownloadInfo", values, "downloadId = ?", new String[]{String.valueOf(downloadId)});
    }

    public synchronized boolean deleteById(long downloadId) {
        // True when at least one row matched; synchronized serialises deletes made through this
        // DAO instance.
        return (db.delete("videoDownloadInfo", "downloadId = ?", new String[]{String.valueOf(downloadId)})) > 0 ? true : false;
    }
}
