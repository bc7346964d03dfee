/*
 * Holds one stored request as fixed values. The constructor copies each kept column into a final
 * field, and the getters return those values unchanged. DownloadAdapter builds its rows from the
 * id, status, percent, sizes, error, title and path.
 */
package com.quatera.meghna.model;

import java.util.List;

/**
 * One row of the requests table, as FileUtils.readDownloadRow reads it. Headers, priority, time and
 * the gallery flag are read but not kept: nothing asks for them.
 */
public class DownloadRecord {
    private final long id;
    private final int status;
    private final String url;
    private final String path;
    private final int percent;
    private final long writtenBytes;
    private final long fileSize;
    private final int error;
    private final String title;
    private final int type;

    /**
     * Arguments must follow this order. Several share a type (status, percent, error and type are
     * int; writtenBytes and fileSize are long), so swapped arguments still compile.
     */
    public DownloadRecord(long id, int status, String url, String path, int percent, long writtenBytes,
                          long fileSize, int error, List<Header> headers, int priority, long time,
                          boolean gallery, String title, int type) {
        this.id = id;
        this.status = status;
        this.url = url;
        this.path = path;
        this.percent = percent;
        this.writtenBytes = writtenBytes;
        this.fileSize = fileSize;
        this.error = error;
        this.title = title;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    /**
     * Numeric status: 900, 901 and 902 are offered for resume; 903 and 905 drop the row from the
     * in-progress list.
     */
    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Bytes written so far (_written_bytes).
     */
    public long getDownloaded() {
        return writtenBytes;
    }

    /**
     * Size of the whole file (_file_size); below 1 while unknown.
     */
    public long getTotalBytes() {
        return fileSize;
    }

    /**
     * Code from the _error column, as ErrorCodeParser.parse produces it; in-progress rows show it
     * when their status is 904.
     */
    public int getError() {
        return error;
    }

    public String getTitle() {
        return title;
    }

    /**
     * DownloadType ordinal: 0 is HTTP, 1 is M3U8.
     */
    public int getType() {
        return type;
    }
}
