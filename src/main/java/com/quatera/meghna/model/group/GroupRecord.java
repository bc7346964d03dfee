/*
 * Holds a muInfo row's values; the id argument is accepted but not stored.
 */
package com.quatera.meghna.model.group;

/**
 * One muInfo row: the playlist a multi-part download follows, its part count and how many leading
 * parts are done.
 */
public class GroupRecord {
    private final String url;
    private final int partCount;
    /**
     * Counts leading parts only: with partCount 10 and completedParts 4, indexes 0 to 3 are done
     * and index 4 comes next.
     */
    private final int completedParts;

    public GroupRecord(long id, String url, int partCount, int completedParts) {
        this.url = url;
        this.partCount = partCount;
        this.completedParts = completedParts;
    }

    public String getUrl() {
        return url;
    }

    public int getPartCount() {
        return partCount;
    }

    public int getCompletedParts() {
        return completedParts;
    }
}
