/*
 * Reads only the first item of the primary clip and returns one of two types. A Uri item is
 * returned as it is. Text is trimmed and becomes a Uri only when AppUtils.isHttpUrl accepts it, so
 * callers must check which type they got.
 */
package com.quatera.meghna.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;

/**
 * Reads the clipboard's current item for the clipboard poller. The application hands it its
 * ClipboardManager once at startup.
 */
public class ClipboardSource {

    private static final ClipboardSource instance = new ClipboardSource();
    /**
     * Null until setClipboard is called.
     */
    private ClipboardManager clipboard;

    public static ClipboardSource getInstance() {
        return instance;
    }

    public void setClipboard(ClipboardManager clipboard) {
        this.clipboard = clipboard;
    }

    /**
     * The current item as a Uri when it is a link, otherwise its text; null when the clipboard is
     * empty or not set.
     */
    public Object getContent() {
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() < 1) {
            return null;
        }
        ClipData.Item item = clip.getItemAt(0);
        // When an item carries a Uri, that wins over its text.
        if (item.getUri() != null) {
            return item.getUri();
        }
        CharSequence text = item.getText();
        if (text == null) {
            return null;
        }
        String value = text.toString().trim();
        // Trimming first lets a link copied with spaces around it still parse; rejected text, even
        // an empty string, comes back as a String.
        return AppUtils.isHttpUrl(value) ? Uri.parse(value) : value;
    }
}
