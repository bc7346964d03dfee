/*
 * Static helpers for the download code: file and directory creation and deletion, a byte-count
 * percent, a nanosecond clock with an elapsed check, and readers that turn database cursors into
 * DownloadRecord and GroupRecord objects. The three readers taking shouldClose share one contract:
 * a null, closed or empty cursor yields null or an empty list, read errors are swallowed, and the
 * cursor is closed only when asked.
 */
package com.quatera.meghna.download;

import android.database.Cursor;

import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.model.Header;
import com.quatera.meghna.model.group.GroupRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    static boolean isElapsed(long startNano, long endNano, long milliseconds) {
        // Both values come from now() in nanoseconds; 3,500,000,000 ns apart against 3000 ms gives
        // true.
        return TimeUnit.NANOSECONDS.toMillis(endNano - startNano) >= milliseconds;
    }


    /**
     * True when the path already exists; otherwise the result of createNewFile.
     */
    static boolean ensureFile(String path) throws IOException, NullPointerException {
        final File file = new File(path);
        if (!file.exists()) {
            return file.createNewFile();
        }
        return true;
    }

    public static void createFileOrThrow(String filePath) throws IOException, NullPointerException {
        final File file = FileUtils.toFile(filePath);
        // A path with no parent makes getParentFile return null and throws NullPointerException
        // here; both steps must succeed or IOException is thrown.
        boolean parentDirCreated = ensureDir(file.getParentFile().getAbsolutePath()); // creates the parents.
        boolean fileCreated = ensureFile(file.getAbsolutePath());

        if (!parentDirCreated || !fileCreated) {
            throw new IOException("File could not be created for the filePath:" + filePath);
        }
    }


    public static boolean deleteFile(String filePath) {
        final File file = new File(filePath);
        return file.delete();
    }

    public static boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    static File toFile(String filePath) {
        return new File(filePath);
    }

    static long fileLength(String destinationFile) {
        final File file = new File(destinationFile);
        return file.length();
    }

    /**
     * Truncates rather than rounds: 999 of 1000 gives 99, so only a full count reaches 100. A
     * total below 1 or no progress gives 0, and overshoot is capped at 100.
     */
    public static int percent(long bytesDownloaded, long totalBytes) {
        if (totalBytes < 1 || bytesDownloaded < 1) {
            return 0;
        }
        if (bytesDownloaded >= totalBytes) {
            return 100;
        }
        return (int) (((double) bytesDownloaded / totalBytes) * 100.0);
    }

    /**
     * Each JSON key becomes a header with its string value; on a parse failure the headers
     * gathered so far are returned, and the ignore flag only controls printing the stack trace.
     */
    static List<Header> parseHeaders(String json, boolean ignore) {
        List<Header> headers = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(json);
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                headers.add(new Header(key, jsonObj.getString(key)));
            }
        } catch (JSONException e) {
            if (ignore) {
                e.printStackTrace();
            }
        }
        return headers;
    }

    public static DownloadRecord readDownload(Cursor c, boolean shouldClose, boolean ignore) {
        DownloadRecord download = null;
        try {
            if (c != null) {
                if (!c.isClosed() && c.getCount() >= 1) {
                    // Only the first row is read.
                    c.moveToFirst();
                    download = readDownloadRow(c, ignore);
                }
            }
        } catch (Exception e) {
            if (ignore) {
                e.printStackTrace();
            }
        } finally {
            if (c != null && shouldClose) {
                c.close();
            }
        }
        return download;
    }

    /**
     * A row that throws stops the loop; rows read before it are still returned.
     */
    public static List<DownloadRecord> readDownloads(Cursor c, boolean shouldClose, boolean ignore) {
        List<DownloadRecord> downloads = new ArrayList<>();
        try {
            if (c != null) {
                if (!c.isClosed() && c.getCount() >= 1) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        downloads.add(readDownloadRow(c, ignore));
                        c.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            if (ignore) {
                e.printStackTrace();
            }
        } finally {
            if (c != null && shouldClose) {
                c.close();
            }
        }

        return downloads;
    }

    /**
     * mkdirs also creates missing ancestors; an existing path returns true without checking that
     * it is a directory.
     */
    static boolean ensureDir(String parentPath) throws NullPointerException {
        final File parentDir = new File(parentPath);
        if (!parentDir.exists()) {
            return parentDir.mkdirs();
        }
        return true;
    }

    /**
     * Reads the row at the cursor's current position without moving it; the percent is computed
     * from written bytes and file size rather than read.
     */
    static DownloadRecord readDownloadRow(Cursor c, boolean ignore) {
        DownloadRecord download = null;
        if (c != null) {
            if (!c.isClosed() && c.getCount() >= 1) {

                // Columns are read by position: 0 id, 1 url, 2 path, 3 status, 4 headers JSON, 5
                // bytes written, 6 file size, 7 error, 8 priority. Columns 9 to 12 are passed
                // through unchanged.
                long id = c.getLong(0);
                int status = c.getInt(3);
                String url = c.getString(1);
                String path = c.getString(2);
                int error = c.getInt(7);
                long fileSize = c.getLong(6);
                int priority = c.getInt(8);
                long writtenBytes = c.getLong(5);
                List<Header> headers = FileUtils.parseHeaders(c.getString(4), ignore);
                int percent = FileUtils.percent(writtenBytes, fileSize);
                download = new DownloadRecord(id, status, url, path, percent, writtenBytes, fileSize, error, headers, priority, c.getLong(9), c.getInt(10) == 1, c.getString(11), c.getInt(12));
            }
        }
        return download;
    }


    /**
     * Names a sibling of the path after the id: /d/movie.mp4 with 7 gives /d/7, the folder
     * GroupTask keeps chunk files in.
     */
    public static File siblingFile(String path, long subId) {
        File file = new File(path);
        return new File(file.getParentFile(), String.valueOf(subId));
    }

    public static void deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }

        // Children go first because File.delete fails on a non-empty directory; a null from
        // listFiles is skipped.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }

        fileOrDirectory.delete();
    }


    /**
     * Same contract as readDownload, for a group row.
     */
    static GroupRecord readGroup(Cursor c, boolean shouldClose, boolean ignore) {
        GroupRecord download = null;
        try {
            if (c != null) {
                if (!c.isClosed() && c.getCount() >= 1) {
                    c.moveToFirst();
                    download = readGroupRow(c, ignore);
                }
            }
        } catch (Exception e) {
            if (ignore) {
                e.printStackTrace();
            }
        } finally {
            if (c != null && shouldClose) {
                c.close();
            }
        }

        return download;
    }

    static GroupRecord readGroupRow(Cursor c, boolean ignore) {
        // Columns 0 to 3 go to the constructor in the order GroupTask uses for id, URL, item count
        // and completed parts.
        return new GroupRecord(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3));
    }

    /**
     * Monotonic nanoseconds, meaningful only as differences, which is how isElapsed uses them.
     */
    public static long now(){
        return System.nanoTime();
    }
}
