/*
 * Maps the integer codes 1, 2, 4, 8, 16 and 32 to named states with display labels; fromCode turns
 * a stored code back into a constant.
 */
package com.quatera.meghna.download.model;

public enum DownloadStatus {
    STATUS_PAUSED(4, "Paused"),
    STATUS_FAILED(16, "Failed"),
    STATUS_PENDING(1, "Waiting"),
    STATUS_RUNNING(2, "In-Progress"),
    STATUS_SUCCESS(8, "Completed"),
    STATUS_REMOVED(32, "Removed");

    private final int code;
    private final String label;

    DownloadStatus(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }

    public static DownloadStatus fromCode(int code) {
        // Each code is a distinct power of two; any other value, such as 0 or a combination like
        // 6, returns null, so callers must handle a missing status.
        switch (code) {
            case 1:
                return STATUS_PENDING;
            case 2:
                return STATUS_RUNNING;
            case 4:
                return STATUS_PAUSED;
            case 8:
                return STATUS_SUCCESS;
            case 16:
                return STATUS_FAILED;
            case 32:
                return STATUS_REMOVED;
            default:
                return null;
        }
    }
}
