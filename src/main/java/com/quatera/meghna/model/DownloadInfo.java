/*
 * Holds a download to queue, with its target path resolved once in the constructor. getType works
 * out the kind from the url on each call.
 */
package com.quatera.meghna.model;

import com.quatera.meghna.download.model.VideoFormat;

import java.io.File;

/**
 * A download to queue: where it comes from, the file it goes to and its title.
 */
public class DownloadInfo {
    private final String url;
    private final String filePath;
    private final String title;

    public DownloadInfo(String url, String dir, String fileName, String title) {
        this.url = url;
        // Joins the directory and file name and makes the result absolute: "/sdcard/Download" with
        // "a.mp4" gives "/sdcard/Download/a.mp4".
        this.filePath = new File(dir, fileName).getAbsolutePath();
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTitle() {
        return title;
    }

    /**
     * DownloadType ordinal: M3U8 for an m3u8 playlist url, HTTP otherwise.
     */
    public int getType() {
        // This is a plain substring test, so the extension found anywhere in the url, query
        // included, counts as a playlist; a null url gives HTTP.
        boolean playlist = url != null && url.contains("." + VideoFormat.m3u8.getExtension());
        return (playlist ? DownloadType.M3U8 : DownloadType.HTTP).ordinal();
    }
}
