package com.quatera.meghna.download.model;

import androidx.annotation.NonNull;

import java.util.List;

public class DownloadEntry {
    private long id;
    private int status;
    private String name;
    private String path;
    private long downloadedBytes;
    private long size;

    /**
     * Leaves status and downloadedBytes at 0.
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

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * Only id, status, localPath (as name), downloadedBytes, totalSize (as size) and title (as
     * path) are stored. The other arguments, including uri and size, are not kept.
     */
    public DownloadEntry(long id, int status, @NonNull String uri, @NonNull String localPath, int reason, long downloadedBytes, long totalSize,
                         int timeLeft, List<String> files, int size, long lastModified, boolean temporary, String title, int speed, boolean multi) {
        this.id = id;
        this.status = status;
        this.name = localPath;
        this.downloadedBytes = downloadedBytes;
        this.size = totalSize;
        this.path = title;
    }
}
