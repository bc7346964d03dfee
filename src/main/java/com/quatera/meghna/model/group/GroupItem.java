/*
 * Keeps the segment line parsed as a Uri; a relative one stays relative until it is resolved
 * against the playlist.
 */
package com.quatera.meghna.model.group;

import android.net.Uri;

/**
 * One segment of a playlist, as written in it (possibly relative to the playlist).
 */
public class GroupItem {
    private final Uri uri;

    public GroupItem(String uri) {
        this.uri = Uri.parse(uri);
    }

    public Uri getUri() {
        return uri;
    }
}
