/*
 * Stores download requests in the SQLite table requests and per-id part counts in the table
 * muInfo, through one shared helper that opens a writable connection when it is built. Callers get
 * the helper from getInstance and add rows with enqueueRequest, insertRequest or insertMuInfo.
 * They change rows with the update, delete and reset methods, and each of these runs its SQL
 * inside its own transaction. Reads either return raw cursors or pass a cursor to FileUtils, which
 * builds DownloadRecord objects from it. The methods that write rows are synchronized on the
 * instance, so writes from different threads run one at a time.
 */
package com.quatera.meghna.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.quatera.meghna.download.ErrorCodeParser;
import com.quatera.meghna.download.FileUtils;
import com.quatera.meghna.exception.RequestException;
import com.quatera.meghna.model.DownloadInfo;
import com.quatera.meghna.model.DownloadRecord;

import java.util.Date;
import java.util.List;

public final class RequestDatabase extends SQLiteOpenHelper {

    /**
     * Controls every printStackTrace call in this class; it starts true and nothing in this class
     * changes it.
     */
    private boolean debugEnabled = true;
    /**
     * Written once under the class lock in getInstance; it is volatile so that the unlocked first
     * check there sees a fully built helper.
     */
    private static volatile RequestDatabase instance;
    /**
     * The one connection that every query and transaction here shares.
     */
    private final SQLiteDatabase database;
    /**
     * Has six %s slots: the table, three column names, and then three values that are already
     * quoted or numeric. Only insertMuInfo uses it.
     */
    private String insertTemplate = "insert into %s (%s,%s,%s) values (%s,%s,%s)";

    private RequestDatabase(Context context) {
        // Version 2 matches onUpgrade, which adds the _retry column to a version 1 database.
        super(context, "swa.db", null, 2);
        // Asking for the writable handle here makes SQLiteOpenHelper run onCreate or onUpgrade
        // before the instance is returned from getInstance.
        this.database = getWritableDatabase();
    }

    /**
     * Passes the cursor from queryRequestsByStatus straight to FileUtils.readDownloads. At least
     * one status is required, because queryRequestsByStatus reads statuses[0].
     */
    public List<DownloadRecord> getRequestsByStatus(int... statuses) {
        return FileUtils.readDownloads(queryRequestsByStatus(statuses), true, false);
    }

    /**
     * Joins insertPrefix, buildInsertValues and statementTerminator into one INSERT, so the value
     * order must match the column order. A failure comes back as a RequestException from
     * executeTransaction, not as false.
     */
    synchronized boolean insertRequest(long id, String url, String filePath, int status,
                                          String requestHeaders, long writtenBytes, long fileSize,
                                          int priority, int error, String title,int type) {

        return executeTransaction(insertPrefix() + buildInsertValues(id, url, filePath, status,
                requestHeaders, writtenBytes, fileSize, priority, error,title,type) + statementTerminator());
    }


    /**
     * Looks up the row through getRequestCursor and lets FileUtils turn that cursor into a
     * DownloadRecord.
     */
    public DownloadRecord getRequest(long id) {

        return FileUtils.readDownload(getRequestCursor(id), true, false);
    }

    /**
     * Returns an open cursor over the muInfo row for id, and the caller must close it. An unknown
     * id gives an empty cursor.
     */
    public  synchronized  Cursor getMuInfoCursor(long id){
        return database.rawQuery("SELECT * FROM muInfo WHERE _id"
                + " = " + id, null);
    }

    public boolean hasPendingRequests() {
        // LIMIT 1 makes this an existence check: it only matters whether any row has status 900 or
        // 901, not how many do.
        Cursor cursor = database.rawQuery("SELECT _id FROM requests WHERE _status IN ( 900,901 ) LIMIT 1", null);

        boolean hasPending = cursor != null && cursor.getCount() > 0;


        // Closed before returning, because the only result needed is the count.
        if (cursor != null) {
            cursor.close();
        }
        return hasPending;
    }
    /**
     * Runs only when the database file is new. unique(_file_path) makes a second insert with the
     * same path fail, and executeTransaction reports that failure as a RequestException. The
     * _status index serves the IN filters used below.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE requests ( _id INTEGER PRIMARY KEY NOT NULL, _url TEXT NOT NULL, _file_path TEXT NOT " +
                "NULL, _status INTEGER NOT NULL, _headers TEXT NOT NULL, _written_bytes INTEGER NOT " +
                "NULL, _file_size INTEGER NOT NULL, _error INTEGER NOT NULL, _priority INTEGER NOT " +
                "NULL, _time INTEGER NOT NULL, _gallery INTEGER DEFAULT 1, _title TEXT ,_type INTEGER DEFAULT 0 ," +
                "_retry INTEGER DEFAULT 0, unique( _file_path ) )");
        db.execSQL("CREATE INDEX table_time ON requests ( _time)");
        db.execSQL("CREATE INDEX table_status ON requests ( _status)");
        db.execSQL("CREATE INDEX table_error ON requests ( _error)");
        // For each _id, stores the part count written by insertMuInfo and the finished count
        // written by updateMuInfoParts, which starts at 0.
        db.execSQL("CREATE TABLE muInfo (_id INTEGER PRIMARY KEY,_url TEXT,noofparts INTEGER ," +
                "noofpartsdownloaded INTEGER DEFAULT 0)");
    }

    // Moves every request with status 900 or 901 to status 902.
    public synchronized void resetInterruptedRequests() {

        // Errors are only printed and the method returns nothing. A failed update is rolled back,
        // and the rows keep their old status.
        try {
            database.beginTransaction();
            database.execSQL("UPDATE requests SET _status = 902 WHERE _status IN ( 901,900)");
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
        }

        // endTransaction has its own try so it runs even after the update failed. Without
        // setTransactionSuccessful it rolls back, and the transaction is not left open.
        try {
            database.endTransaction();
        } catch (SQLiteException e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Only an upgrade from version 1 is handled. It adds _retry with default 0, the same column
     * that onCreate makes for new databases.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if(oldVersion == 1){
            db.execSQL("ALTER TABLE requests ADD COLUMN _retry INTEGER DEFAULT 0");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the connection and then the helper when the object is collected. Any Throwable
        // from closing is swallowed, so super.finalize still runs.
        try {
            if (database != null) {
                database.close();
            }
            if (instance != null) {
                instance.close();
            }
        }catch (Throwable r){

        }
        super.finalize();
    }

    // Deletes requests with status 903 whose file no longer exists.
    public synchronized void removeOrphanedRequests() {

        // All deletions share the one outer transaction opened below. Each deleteRequest call
        // nests its own begin and end inside it, so rows are only removed when this outer
        // transaction commits.
        String query = "SELECT _id, _file_path FROM requests WHERE _status = 903";
        Cursor cursor = database.rawQuery(query, null);


        if (cursor == null) {
            return;
        }
        // When no rows match, returns before any transaction is opened.
        if (cursor.getCount() < 1) {
            cursor.close();
            return;
        }

        try {
            database.beginTransaction();


            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String path = cursor.getString(cursor.getColumnIndex("_file_path"));
                // A row whose path is null is kept; only a path that FileUtils reports as missing
                // leads to deletion.
                if (path != null && !FileUtils.fileExists(path)) {
                    deleteRequest(cursor.getLong(cursor.getColumnIndex("_id")));
                }
                cursor.moveToNext();
            }

            database.setTransactionSuccessful();

        } catch (SQLiteException e) {
            if (debugEnabled) {
                e.printStackTrace();
            }

        }
        // endTransaction is reached after the loop, whether the loop succeeded or threw a
        // SQLiteException. Without the success mark it rolls back every delete.
        try {

            database.endTransaction();
        } catch (SQLiteException e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
        } finally {


            // The cursor is closed after endTransaction, even when endTransaction throws a
            // SQLiteException.
            cursor.close();
        }
    }

    /**
     * Returns null if the query throws a SQLiteException. Otherwise it returns an open cursor that
     * the caller closes, and a missing id gives an empty cursor rather than null.
     */
    public synchronized Cursor getRequestCursor(long id) {

        try {
            return database.rawQuery("SELECT * FROM requests WHERE _id = " + id, null);

        } catch (SQLiteException e) {

            if (debugEnabled) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Uses double-checked locking. Once the instance exists it is returned at once, so context is
     * only checked on the first call. The application context is kept instead of the passed one.
     */
    public static RequestDatabase getInstance(Context context) {

        if (instance != null) {
            return instance;
        }
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }

        synchronized (RequestDatabase.class) {
            if (instance == null) {
                instance = new RequestDatabase(context.getApplicationContext());
            }

        }
        return instance;
    }

    /**
     * Builds an IN list from the codes. For example, statuses 900 and 901 give SELECT * FROM
     * requests WHERE _status IN ( 900,901 )  order by _id asc. Rows come back in ascending _id
     * order. Returns null on SQLiteException; otherwise the caller closes the cursor.
     */
    Cursor queryRequestsByStatus(int... statuses) {

        try {

            StringBuilder sb = new StringBuilder(80);
            sb.append("SELECT * FROM ").append("requests");
            sb.append(" WHERE ").append("_status").append(" IN").append(" ( ");
            sb.append(statuses[0]);
            for (int i = 1; i < statuses.length; ++i) {
                sb.append(",").append(statuses[i]);
            }
            sb.append(" ) ");
            sb.append(" order").append(" by ").append("_id");
            sb.append(" asc ");

            return database.rawQuery(sb.toString(), null);

        } catch (SQLiteException e) {

            if (debugEnabled) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * For example, id 7, url u and 3 parts give insert into muInfo (_id,_url,noofparts) values
     * (7,'u',3), and noofpartsdownloaded keeps its default 0. Only the url is escaped and quoted.
     */
    public synchronized boolean insertMuInfo(long id,String url,int noOfParts){
        return  executeTransaction(String.format(insertTemplate,"muInfo","_id","_url",
                "noofparts",String.valueOf(id),
                DatabaseUtils.sqlEscapeString(url),String.valueOf(noOfParts)));
    }

    /**
     * Returns false when the UPDATE or endTransaction throws; the change is then not committed.
     */
    public synchronized boolean updateMuInfoParts(long id, int parts) {
        boolean executed = true;
        try {
            database.beginTransaction();
            // Stores the total number of finished parts, replacing the old value rather than
            // adding to it. An id with no row changes nothing and still returns true.
            database.execSQL("UPDATE muInfo SET" + " " + "noofpartsdownloaded" + " = " + parts + " WHERE" + " " + "_id" + " = " + id);
            database.setTransactionSuccessful();

        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {

                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();

        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {

                e.printStackTrace();
            }
        }
        return executed;
    }

    /**
     * Produces one tuple in insertPrefix column order, so error comes before priority, as it does
     * there. Strings are quoted with sqlEscapeString, and _time is the current epoch milliseconds.
     * A null title is appended as the bare word null, so SQL stores NULL. For example, id 5, url a
     * and status 900 start ( 5, 'a', ...
     */
    String buildInsertValues(long id, String url, String filePath, int status,
                             String requestHeaders, long writtenBytes, long fileSize, int priority, int error,String title,int type) {

        StringBuilder values = new StringBuilder();

        values.append("( ").append(id)
                .append(", ").append(DatabaseUtils.sqlEscapeString(url))
                .append(", ").append(DatabaseUtils.sqlEscapeString(filePath))
                .append(", ").append(status)
                .append(", ").append(DatabaseUtils.sqlEscapeString(requestHeaders))
                .append(", ").append(writtenBytes)
                .append(", ").append(fileSize)
                .append(", ").append(error)
                .append(", ").append(priority)
                .append(",").append((new Date()).getTime())
                .append(",").append(title==null?null:DatabaseUtils.sqlEscapeString(title))
                .append(",").append(type)
                .append(" )");


        return values.toString();
    }

    /**
     * A null command returns false without touching the database. Any other failure, including in
     * endTransaction, becomes a RequestException whose code comes from
     * ErrorCodeParser.parse(message).
     */
    synchronized boolean executeTransaction(String command) {

        if (command == null) {
            return false;
        }
        try {

            database.beginTransaction();
            database.execSQL(command);
            database.setTransactionSuccessful();

        } catch (Exception e) {


            if (debugEnabled) {
                e.printStackTrace();
            }
            // Any exception, not only SQLiteException, is rethrown as an unchecked
            // RequestException. Callers such as enqueueRequest must catch it.
            throw new RequestException(e.getMessage(), ErrorCodeParser.parse(e.getMessage()));

        } finally {
            try {

                // Runs in finally, so it also runs while the first RequestException is being
                // thrown. If it fails too, its own RequestException replaces the first one.
                database.endTransaction();
            } catch (SQLiteException e) {
                if (debugEnabled) {
                    e.printStackTrace();
                }

                throw new RequestException(e.getMessage(), ErrorCodeParser.parse(e.getMessage()));

            }
        }

        // Reached only when both execSQL and endTransaction succeeded.
        return true;
    }

    /**
     * Writes status into _gallery, whose default in onCreate is 1. Returns false if either step
     * throws; the final catch also turns any non-SQLite error from endTransaction into false.
     */
    public synchronized boolean updateGallery(long id,int status) {
        boolean executed = true;
        try {
            database.beginTransaction();
            database.execSQL("UPDATE requests" + " SET " + "_gallery" + " = " + status + " WHERE " + "_id" + " = " + id);
            database.setTransactionSuccessful();

        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {

                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();

        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {

                e.printStackTrace();
            }
        } catch (Throwable ignore) {
            executed = false;
        }
        return executed;
    }

    public synchronized boolean updateStatus(long id, int status, int error) {

        // Delegates with decrement set to true.
        return updateStatusWithFlag(id, status, error, true);
    }
    public synchronized boolean updateStatusWithFlag(long id, int status, int error, boolean decrement) {
        boolean executed = true;
        try {
            database.beginTransaction();
            // Writes _status and _error in one statement, so the row never holds one new value
            // with the other old. Returns false if the update or endTransaction throws.
            database.execSQL("UPDATE requests" + " SET " + "_status" + " = " + status + ", " +
                    "_error" + " = " + error + " WHERE " + "_id" + " = " + id);
            database.setTransactionSuccessful();

        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {

                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();

        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {

                e.printStackTrace();
            }
        }
        return executed;
    }

    public synchronized boolean updateProgress(long id, long writtenBytes, long fileSize) {
        boolean executed = true;
        try {
            database.beginTransaction();
            // Stores the total byte counts, replacing the earlier values, and writes both in one
            // statement. A missing id changes nothing and still returns true.
            database.execSQL("UPDATE requests" + " SET " + "_file_size" + " = " + fileSize + ", " +
                    "_written_bytes" + " = " + writtenBytes + " WHERE " + "_id" + " = " + id);
            database.setTransactionSuccessful();

        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {

                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();

        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {

                e.printStackTrace();
            }
        }

        return executed;
    }

    public synchronized boolean deleteRequest(long id) {
        boolean executed = true;
        try {
            database.beginTransaction();
            // When called from removeOrphanedRequests, this transaction nests inside the one
            // already open there.
            database.execSQL("DELETE FROM requests WHERE _id = " + id);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {
                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();
        } catch (SQLiteException e) {
            executed = false;
            if (debugEnabled) {

                e.printStackTrace();
            }
        }
        return executed;
    }

    String statementTerminator() {
        return ";";
    }

    String insertPrefix() {
        // The column list for insertRequest. Its order, including _error before _priority, must
        // match buildInsertValues. _gallery and _retry are left out, so they take their defaults
        // of 1 and 0.
        return "INSERT" + " " + "INTO" + " " + "requests" + " ( " +
                "_id, " +
                "_url, " +
                "_file_path, " +
                "_status, " +
                "_headers, " +
                "_written_bytes, " +
                "_file_size, " +
                "_error, " +
                "_priority, " +
                "_time, " +
                "_title"+ "," +
                "_type"+
                " ) VALUES ";
    }

    public long enqueueRequest(@NonNull DownloadInfo downloadInfo) {
        // The value from FileUtils.now() becomes the row id, and that id is returned on success.
        long id = FileUtils.now();

        try {
            // Inserts with status 900, headers {}, zero written bytes and size, priority 600 and
            // error -1. A RequestException from a failed insert, such as a repeated file path or
            // id, is caught below and turns the result into -1.
            boolean isEnqueued = insertRequest(id, downloadInfo.getUrl(), downloadInfo.getFilePath(), 900, "{}", 0, 0, 600, -1, downloadInfo.getTitle(),downloadInfo.getType());
            if (!isEnqueued) {
                throw new RequestException("could not insert request", -117);
            }
        } catch (RequestException e) {
            id = -1;

        }

        return id;
    }
}
