/*
 * Owns the app's single SQLite database: a lazily created, double-checked singleton opens it
 * writable in its constructor and shares that connection with one DownloadDao and one BookmarkDao.
 * onCreate builds the download table, the bookmarks table and an index on bookmark links;
 * onUpgrade only ensures the bookmarks table and index exist. updateDownloadStatuses reconciles
 * records of status 1 with the system DownloadManager, marking successful ones and deleting
 * records whose file is missing, whose status is neither successful nor pending, paused or
 * running, or whose id the manager does not report.
 */
package com.quatera.meghna.database;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatera.meghna.download.model.DownloadStatus;

import java.io.File;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * volatile lets the unsynchronised first check in getInstance see a fully built instance.
     */
    private static volatile DatabaseHelper instance = null;
    private static final String DATABASE_NAME = "vivaviddb";
    private static final int DATABASE_VERSION = 3;
    private DownloadDao downloadDao;
    private BookmarkDao bookmarkDao = null;
    private Context context;
    private SQLiteDatabase database = null;

    /**
     * The context from the first call is kept by the instance; contexts passed on later calls are
     * ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (null != instance) {
            return instance;
        }
        synchronized (DatabaseHelper.class) {
            if (null == instance) {
                instance = new DatabaseHelper(context);
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Opening the database here runs onCreate or onUpgrade before either DAO is built.
        database = this.getWritableDatabase();
        downloadDao = new DownloadDao(database);
        bookmarkDao = new BookmarkDao(database);
    }

    public void updateDownloadStatuses() {
        Cursor cursor = null;
        try {
            // Only records with status 1 are considered; their ids are collected so each one the
            // DownloadManager reports can be struck off the list.
            List<Long> downloadIds = getDownloadDao().getDownloadIds(true);
            if (null != downloadIds && !downloadIds.isEmpty()) {
                long[] ids = getDownloadDao().toLongArray(downloadIds);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(ids);
                long downloadId = 0;
                cursor = downloadManager.query(query);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        do {
                            //retrieve the status of downloading
                            downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                            // The long is autoboxed, so remove(Object) drops the matching id
                            // rather than an index; ids still in the list afterwards were not
                            // reported by the manager.
                            downloadIds.remove(downloadId);
                            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                // A successful row with no local URI is left unchanged.
                                if (null != localUri) {
                                    if (localUri.startsWith("file://")) {
                                        localUri = localUri.replaceFirst("file://", "");
                                    }
                                    File videoFile = new File(localUri);
                                    if (!videoFile.exists()) {
                                        // the downloaded file is gone, so the record is deleted
                                        getDownloadDao().deleteById(downloadId);
                                    }
                                    else
                                    {
                                        getDownloadDao().updateStatus(DownloadStatus.STATUS_SUCCESS, downloadId);
                                    }
                                }
                            } else if (downloadStatus == DownloadManager.STATUS_PENDING ||
                                    downloadStatus == DownloadManager.STATUS_PAUSED ||
                                    downloadStatus == DownloadManager.STATUS_RUNNING) {
                                // still in progress, keep tracking it
                            } else {
                                // downloads that neither succeeded nor are still in progress are removed
                                getDownloadDao().deleteById(downloadId);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                // ids unknown to the download manager are removed
                for (Long id : downloadIds) {
                    if (null != id) {
                        getDownloadDao().deleteById(id);
                    }
                }
            }
        } catch (Throwable t) {
        } finally {
            // The cursor is closed even when an exception was swallowed.
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Both getters build a DAO on the shared connection only when the field is null, which the
     * constructor already prevents.
     */
    public BookmarkDao getBookmarkDao() {
        if (null == bookmarkDao) {
            bookmarkDao = new BookmarkDao(database);
        }
        return bookmarkDao;
    }

    public DownloadDao getDownloadDao() {
        if (null == downloadDao) {
            downloadDao = new DownloadDao(database);
        }
        return downloadDao;
    }

    @Override
    protected void finalize() throws Throwable {
        if (null != database) database.close();
        if (null != instance) instance.close();
        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so the index here uses plain CREATE
        // INDEX.
        db.execSQL(DownloadTable.CREATE_TABLE_SQL);
        db.execSQL(BookmarkDao.CREATE_TABLE_SQL);
        db.execSQL("CREATE INDEX " + "table_link" + " ON " + "bookmarks" + " ( " + "link" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An older database may already hold the bookmarks table and its index.
        db.execSQL(BookmarkDao.CREATE_TABLE_SQL);
        // The upgrade ignores oldVersion and newVersion and never touches videoDownloadInfo.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + "table_link" + " ON " + "bookmarks" + " ( " + "link" + ")");
    }
}
