package com.quatera.meghna.download.model;

import androidx.annotation.NonNull;

import java.util.List;

public class DownloadEntry {
    private long id;
    private int status;
    private String name;
    private String path;
    private long timestamp;
    private long size;

    /**
     * Leaves status and timestamp at 0.
     */
    public DownloadEntry(long id, String title, String path, long size) {
        this.id = id;
        this.name = title;
        this.path = path;
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    public long getSize() {
        return size;
    }

    public long getId() {
        return id;
    }

    public int getStatus() {
        return this.status;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Only id, status, title (as name), tmp (as timestamp), contentSize (as size) and desc (as
     * path) are stored. The other arguments, including path and size, are not kept.
     */
    public DownloadEntry(long id, int status, @NonNull String path, @NonNull String title, int reason, long tmp, long contentSize,
                         int timeLeft, List<String> files, int size, long pause, boolean temporary, String desc, int speed, boolean multi) {
        this.id = id;
        this.status = status;
        this.name = title;
        timestamp = tmp;
        this.size = contentSize;
        this.path = desc;
    }
}
