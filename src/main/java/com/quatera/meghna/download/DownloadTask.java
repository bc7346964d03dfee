/*
 * Downloads one URL into a file over HTTP, resuming from the bytes already on disk with a Range
 * request. run opens the connection, sends the range, checks the response, positions the file,
 * streams the body and reports through hooks: shouldNotify and shouldNotifyProgress write to the
 * database, and notifyListener passes updates to a weakly held listener. cancel only sets a flag;
 * the next checkCancelled throws, and handleError then picks the status to report from the state
 * given to setState and the parsed error. Subclasses change reporting by overriding these hooks.
 */
package com.quatera.meghna.download;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.quatera.meghna.database2.RequestDatabase;
import com.quatera.meghna.exception.DownloadException;
import com.quatera.meghna.model.DownloadRecord;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class DownloadTask {


    protected final long id;
    protected final String path;
    protected final String url;
    /**
     * Weakly held, so this task does not keep the listener reachable; each use re-reads it and
     * skips the call once it is gone.
     */
    protected WeakReference<com.quatera.meghna.thread.DownloadTask> listener;
    protected RequestDatabase database;
    /**
     * Volatile so a cancel from another thread is seen by the read loop.
     */
    private volatile boolean paused = false;
    /**
     * Selects the branch in handleError; 0 until setState is called.
     */
    private int state = 0;
    private BufferedInputStream inputStream;
    private RandomAccessFile outputFile;
    private HttpURLConnection connection;
    /**
     * Below 1 means unknown; run then fills it from Content-Length or, at the end, from the file
     * length.
     */
    protected long totalSize;
    protected long downloadedBytes;
    protected int percent;

    /**
     * Takes id, URL, target path and expected size from the record; the database comes from the
     * given context.
     */
    public DownloadTask(DownloadRecord downloadRecord, Context context, com.quatera.meghna.thread.DownloadTask listener) {
        id = downloadRecord.getId();
        url = downloadRecord.getUrl();
        path = downloadRecord.getPath();
        totalSize = downloadRecord.getTotalBytes();
        database = RequestDatabase.getInstance(context);
        this.listener = new WeakReference<>(listener);
    }


    private void handleError(String errorMessage) {
        // State 1 reports 902, and state 2 deletes the request and file and reports 905, whatever
        // the error; otherwise the parsed code decides between 902 for recoverable errors and 904
        // carrying the code.
        int errorCode = ErrorCodeParser.parse(errorMessage);
        switch (getState()) {

            case 1: {
                if (shouldNotify(id, 902, -1)) {
                    notifyListener(id, 902, percent, downloadedBytes, totalSize, -1);
                }
                break;
            }

            case 2: {
                deleteCachedFile();
                if (shouldNotify(id, 905, -1)) {
                    notifyListener(id, 905, percent, downloadedBytes, totalSize, -1);
                }
                break;
            }
            default: {
                if (isRecoverableError(errorCode)) {
                    if (shouldNotify(id, 902, -1)) {
                        notifyListener(id, 902, percent, downloadedBytes, totalSize, -1);
                    }
                } else {
                    if (shouldNotify(id, 904, errorCode)) {
                        notifyListener(id, 904, percent, downloadedBytes, totalSize, errorCode);
                    }
                }
            }

        }
    }

    private void closeStreams() {
        // Each close has its own try, so a failing input close still lets the file close and the
        // connection disconnect.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (outputFile != null) {
                outputFile.close();
            }
        } catch (IOException ignored) {
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void readContentLength() {
        try {
            // Content-Length counts only the requested remainder, so the stored bytes are added
            // back: 500 remaining after 1000 stored gives 1500. A missing or non-numeric header
            // makes parsing throw, leaving -1.
            totalSize = Long.valueOf(connection.getHeaderField("Content-Length")) + downloadedBytes;
        } catch (Exception e) {
            totalSize = -1;
        }
    }

    /**
     * Only configures the connection: 15 s to connect, 20 s per read, no caches, redirects
     * followed. Connecting is left to run so the Range header can still be added.
     */
    private void openConnection() throws IOException

    {
        URL u = new URL(url);

        connection = (HttpURLConnection) u.openConnection();

        connection.setRequestMethod("GET");
        connection.setReadTimeout(20000);
        connection.setConnectTimeout(15000);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setDoInput(true);
    }

    private void transferData() throws IOException {
        // startTime is in nanoseconds from FileUtils.now, which isElapsed converts to
        // milliseconds.
        long startTime = FileUtils.now();
        int c;
        byte[] bytes = new byte[4096];
        while ((c = inputStream.read(bytes, 0, bytes.length)) != -1) {
            // checkCancelled throws when paused, so a cancel ends the loop with an exception
            // before the next write.
            if (checkCancelled()) {
                return;
            }
            outputFile.write(bytes, 0, c);
            downloadedBytes += c;

            // Progress goes out at most once per 3000 ms, and the timer restarts after each
            // report; the result of the database write is not used.
            if (FileUtils.isElapsed(startTime, FileUtils.now(), 3000) && !checkCancelled()) {
                percent = FileUtils.percent(downloadedBytes, totalSize);
                notifyListener(id, 901, percent, downloadedBytes, totalSize, -1);
                shouldNotifyProgress(id, downloadedBytes, totalSize);
                startTime = FileUtils.now();
            }
        }
    }

    /**
     * The result of the status write decides whether the listener is told, so callers notify only
     * when this returns true.
     */
    protected boolean shouldNotify(long dId, int status, int errorCode) {
        return getDatabase().updateStatus(dId, status, errorCode);
    }

    protected boolean shouldNotifyProgress(long id, long bytesRead, long totalBytes) {
        return getDatabase().updateProgress(id, bytesRead, totalBytes);
    }

    protected void notifyListener(long id, int status, int percent, long bytesRead, long totalBytes, int errorCode) {
        if (listener.get() != null) {
            listener.get().onProgress(id, status, percent, bytesRead, totalBytes, errorCode, this.path);
        }
    }

    public void setState(int downloadState) {
        this.state = downloadState;
    }

    public void run() throws Exception {
        try {

            openConnection();

            FileUtils.createFileOrThrow(path);
            // The existing file length is the resume offset: a 250-byte file against a 1000-byte
            // total starts at 25 percent.
            final long partialFileSize = FileUtils.fileLength(path);
            downloadedBytes = partialFileSize;
            percent = FileUtils.percent(downloadedBytes, totalSize);
            shouldNotifyProgress(id, downloadedBytes, totalSize);

            // The open-ended range asks for everything from the first missing byte; with an empty
            // file this is bytes=0-.
            connection.setRequestProperty("Range", "bytes=" + partialFileSize + "-");

            if (checkCancelled()) {
                throw new DownloadException("DIE", ErrorCodeParser.CANCELLED);
            }

            connection.connect();

            int responseCode = connection.getResponseCode();
            // The SSRV prefix and code become the message handleError hands to ErrorCodeParser.
            if (!isSuccessCode(responseCode)) {
                throw new IllegalStateException("SSRV:" + responseCode);
            }

            // Any success but 206 resends the whole body, so the bytes on disk no longer count.
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                downloadedBytes = 0;
            }

            if (checkCancelled()) {
                throw new DownloadException("DIE", ErrorCodeParser.CANCELLED);
            }


            // With no total from the record, it is taken from the response and stored before any
            // body is written.
            if (totalSize < 1) {
                readContentLength();
                shouldNotifyProgress(id, downloadedBytes, totalSize);
                percent = FileUtils.percent(downloadedBytes, totalSize);
            }

            outputFile = new RandomAccessFile(path, "rw");

            // Only a 206 continues after the stored bytes; any other success writes the body from
            // byte 0.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                outputFile.seek(partialFileSize);
            } else {
                outputFile.seek(0);
            }

            inputStream = new BufferedInputStream(connection.getInputStream());

            shouldNotify(id, 901, -1);

            transferData();

            shouldNotifyProgress(id, downloadedBytes, totalSize);

            if (checkCancelled()) {
                throw new DownloadException("DIE", ErrorCodeParser.CANCELLED);
            }

            // With an unknown total of -1 this check always passes, and the file length then
            // becomes the total reported with status 903.
            if ((downloadedBytes >= totalSize) && !checkCancelled()) {
                if (totalSize < 1) {
                    totalSize = FileUtils.fileLength(path);
                    shouldNotifyProgress(id, downloadedBytes, totalSize);
                    percent = FileUtils.percent(downloadedBytes, totalSize);
                } else {
                    percent = FileUtils.percent(downloadedBytes, totalSize);
                }
                if (shouldNotify(id, 903, -1)) {
                    notifyListener(id, 903, percent, downloadedBytes, totalSize, -1);
                }
            } else {
                // The body ended before the known total arrived.
                throw new ProtocolException("unexpected end of stream");
            }


        } catch (Exception error) {
            // Every failure, a cancel included, goes through handleError and is then rethrown; the
            // finally step closes streams and runs onFinished either way.
            Log.d("Exception1", "exception");
            handleError(error.getMessage());
            throw error;
        } finally {
            closeStreams();
            onFinished();
        }
    }

    protected void onFinished() {
    }

    protected int getState() {
        return state;
    }

    protected RequestDatabase getDatabase() {
        return database;
    }

    /**
     * Accepts 200, 202 and 206; any other code fails the run.
     */
    private boolean isSuccessCode(int code) {
        return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED || code == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * These three codes lead to status 902 in the default branch of handleError; any other code
     * leads to 904.
     */
    protected boolean isRecoverableError(int errorCode) {
        return errorCode == ErrorCodeParser.CANCELLED
                || errorCode == ErrorCodeParser.CONNECTION_FAILED
                || errorCode == ErrorCodeParser.CONNECTION_ABORTED;
    }

    /**
     * Only sets the flag; the transfer stops at the next checkCancelled.
     */
    public synchronized void cancel() {
        paused = true;
    }

    /**
     * Never returns true: a paused task throws a DownloadException with the CANCELLED code, which
     * unwinds run.
     */
    protected boolean checkCancelled() {
        if (paused) {
            throw new DownloadException("DIE", ErrorCodeParser.CANCELLED);
        }
        return false;
    }

    protected void deleteCachedFile() {
        try {
            // The file is removed only if the request row was deleted; any failure is swallowed.
            if (database.deleteRequest(id)) {
                FileUtils.deleteFile(path);
            }
        } catch (Throwable ignored) {
        }
    }

    public void notifyPaused() {
        // Both the 902 write and the report happen only while the listener is still reachable; the
        // write's result is ignored here.
        if (listener.get() != null) {
            shouldNotify(id, 902, -1);
            listener.get().onProgress(id, 902, percent, downloadedBytes, totalSize, -1, this.path);
        }
    }




    /**
     * Leaves database and listener unset, so a subclass using it must set the database and keep
     * off the listener path, as ChunkTask does by overriding notifyListener.
     */
    public DownloadTask(final long id, @NonNull final String url, @NonNull final String path,
                        long totalSize) {
        this.id = id;
        this.url = url;
        this.path = path;
        this.totalSize = totalSize;
    }
}
