/*
 * Mutable holder for a download's title and path, plus an id and integer status that start at 0
 * and change only through their setters.
 */
package com.quatera.meghna.download.model;

public class DownloadItem {
    private String title;
    private String path;
    private long id;
    /**
     * Plain int with no check against any defined status set; it stays 0 until setStatus is
     * called.
     */
    private int status;

    public DownloadItem(String title, String path) {
        this.title = title;
        this.path = path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPath() {
        return this.path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
