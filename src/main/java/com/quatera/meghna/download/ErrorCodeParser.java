/*
 * Reduces a failure message to one numeric code. The checks run in a fixed order and the first
 * match wins: null, the exact text "DIE", the "SSRV:" prefix carrying an HTTP status, then
 * case-insensitive substrings.
 */
package com.quatera.meghna.download;

import java.util.Locale;

/**
 * Turns the message of a failed download or request into the code stored in _error.
 * DownloadTask.isRecoverableError accepts the three network codes.
 */
public class ErrorCodeParser {

    public static final int CANCELLED = -118;
    public static final int CONNECTION_FAILED = -104;
    public static final int CONNECTION_ABORTED = -103;
    public static final int UNKNOWN = -100;

    /**
     * "DIE" (a cancel) and a timeout give -118, a failed or refused connection -104, an aborted or
     * reset one -103, "SSRV:404" gives 404; anything else, null included, gives UNKNOWN.
     */
    public static int parse(String message) {
        if (message == null) {
            return UNKNOWN;
        }
        // This is an exact, case-sensitive match, so "die" falls through and ends as UNKNOWN.
        if (message.equals("DIE")) {
            return CANCELLED;
        }
        if (message.startsWith("SSRV:")) {
            try {
                // Takes the trimmed text after the five-character prefix: "SSRV: 503" gives 503,
                // while "SSRV:abc" gives UNKNOWN.
                return Integer.parseInt(message.substring(5).trim());
            } catch (NumberFormatException e) {
                return UNKNOWN;
            }
        }
        // Locale.US keeps the lowercasing the same whatever the device locale is.
        String text = message.toLowerCase(Locale.US);
        if (text.contains("timed out") || text.contains("timeout")) {
            return CANCELLED;
        }
        if (text.contains("refused") || text.contains("failed to connect") || text.contains("connect failed")) {
            return CONNECTION_FAILED;
        }
        // Runs after the refused check, so "reset, connection refused" gives -104, while
        // "Connection reset by peer" gives -103.
        if (text.contains("reset") || text.contains("abort")) {
            return CONNECTION_ABORTED;
        }
        return UNKNOWN;
    }
}
