/*
 * Wraps one download id as a value: two instances are equal when their ids match, and the
 * no-argument constructor leaves the id at 0.
 */
package com.quatera.meghna.database;

public class DownloadId {
    private long downloadId;

    public DownloadId(long id) {
        downloadId = id;
    }

    public long getDownloadId() {
        return downloadId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadId && downloadId == ((DownloadId)o).getDownloadId();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(downloadId).hashCode();
    }

    public DownloadId() {
    }
}
