/*
 * Lists known video file extensions and offers two URL checks: findMatching returns the first
 * format whose extension appears anywhere in the URL, and isVideoUrl decides from the URL's file
 * extension or, failing that, from the end of its last path segment. Constants are tried in
 * declaration order, so earlier ones win when several match.
 */
package com.quatera.meghna.download.model;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.quatera.meghna.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum VideoFormat {
    /**
     * Java names cannot start with a digit, so this constant is spelled out; its extension is
     * still 3gp.
     */
    Threegp("3gp"),
    avi("avi"),
    asf("asf"),
    divx("divx"),
    f4v("f4v"),
    flv("flv"),
    m2v("m2v"),
    m4v("m4v"),
    m3u8("m3u8"),
    m3u("m3u"),
    mkv("mkv"),
    mp4("mp4"),
    mpeg("mpeg"),
    mpg("mpg"),
    mov("mov"),
    ogg("ogg"),
    rmvb("rmvb"),
    rm("rm"),
    vob("vob"),
    webm("webm"),
    wmv("wmv"),
    wtv("wtv");

    /**
     * Filled once, on the first isVideoUrl call, with each constant's extension in declaration
     * order.
     */
    private static List<String> extensions = null;
    private final String extension;

    VideoFormat(String type) {
        this.extension = type;
    }

    private static void loadExtensions() {
        if (extensions == null) {
            extensions = new ArrayList<>();
            for (VideoFormat format : values()) {
                extensions.add(format.getExtension());
            }
        }
    }

    public String getExtension() {
        return this.extension;
    }

    @Override
    public String toString() {
        // Gives a MIME-style string, for example video/mp4 for the mp4 constant.
        return "video/" + this.getExtension();
    }

    public static VideoFormat findMatching(String url) {
        if (!AppUtils.isBlank(url)) {
            for (VideoFormat format : values()) {
                if (url.contains(format.getExtension())) {
                    return format;
                }
            }
        }

        return null;
    }

    public static boolean isVideoUrl(String url) {
        loadExtensions();

        if (url != null) {
            // MimeTypeMap.getFileExtensionFromUrl returns an empty string when it finds no
            // extension, which sends control to the path-segment branch.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);

            if (!AppUtils.isBlank(extension)) {
                extension = extension.toLowerCase(Locale.US);

                for (VideoFormat format : values()) {
                    if (extension.equalsIgnoreCase(format.getExtension())) {
                        return true;
                    }
                }

                return extensions.contains(extension);
            } else {
                Uri uri = Uri.parse(url);
                // Only URLs that parse with a host reach the segment test; a bare relative path
                // returns false here.
                if (uri != null && uri.getHost() != null) {
                    String segment = uri.getLastPathSegment();
                    if (segment != null) {
                        for (VideoFormat format : values()) {
                            // Unlike the first branch this is case-sensitive and needs no dot, so
                            // "stream_mp4" matches while "clip.MP4" does not.
                            if (segment.endsWith(format.getExtension())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }
}
