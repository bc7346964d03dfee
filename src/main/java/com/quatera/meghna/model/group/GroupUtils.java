/*
 * Fetches a playlist over HTTP as its trimmed, non-blank lines. A master playlist is followed to
 * its first variant by recursion; otherwise every non-comment line becomes a segment. Any failure
 * turns into null, including a network error, a bad url or a non-200 status, so callers see only a
 * GroupInfo or null.
 */
package com.quatera.meghna.model.group;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads M3U8 playlists for GroupTask.
 */
public class GroupUtils {

    /**
     * Downloads the playlist at url and returns its segments in order. A master playlist is
     * followed to its first variant, whose url the result then holds. Returns null when the
     * playlist can't be read or lists nothing.
     */
    public static GroupInfo parse(String url) {
        try {
            List<String> lines = fetchLines(url);
            // An #EXT-X-STREAM-INF tag marks a master playlist; the first later line not starting
            // with # is the variant's url.
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
                    for (int j = i + 1; j < lines.size(); j++) {
                        if (!lines.get(j).startsWith("#")) {
                            // The variant may be written relative to this playlist, so it is
                            // resolved before being fetched in turn.
                            return parse(resolveUrl(lines.get(j), url));
                        }
                    }
                    // A stream tag with no url after it gives null, rather than reading the lines
                    // as segments.
                    return null;
                }
            }
            List<GroupItem> items = new ArrayList<>();
            for (String line : lines) {
                // Segments are kept exactly as written; relative ones are not resolved here.
                if (!line.startsWith("#")) {
                    items.add(new GroupItem(line));
                }
            }
            return items.isEmpty() ? null : new GroupInfo(url, items);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes a segment written relative to the playlist absolute; an absolute one stays as it is.
     */
    public static String resolveUrl(String segment, String playlistUrl) {
        try {
            return new URL(new URL(playlistUrl), segment).toString();
        } catch (Exception e) {
            // A malformed base or segment returns the segment unchanged.
            return segment;
        }
    }

    /**
     * The playlist's lines, trimmed, without blank ones.
     */
    private static List<String> fetchLines(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 s to connect and 20 s per read; a timeout throws, so parse returns null.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Uses the "SSRV:" prefix that ErrorCodeParser turns back into the status number.
                throw new IllegalStateException("SSRV:" + connection.getResponseCode());
            }
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
            reader.close();
            return lines;
        } finally {
            // Runs on every path, including the status exception and read errors.
            connection.disconnect();
        }
    }
}
