/*
 * Downloads one numbered item of a GroupTask's list through the inherited run, but reports through
 * the group. State comes from the group, progress is stored on the group's database row as a part
 * count, and updates reach the group's listener with a percent of parts done rather than of bytes.
 */
package com.quatera.meghna.download;

import androidx.annotation.NonNull;

import com.quatera.meghna.database2.RequestDatabase;

public class ChunkTask extends DownloadTask {

    private int chunkIndex = 0;
    private int chunkCount = 0;
    private GroupTask group;

    /**
     * Uses the parent constructor that sets no database or listener, so the database is set here;
     * id is the group's id, so every status write lands on the group's row.
     */
    ChunkTask(final int index, @NonNull final String url, @NonNull final String path,
              final long totalSize, final long id,
              final int noOfItems,
              final RequestDatabase database, GroupTask group) {
        super(id, url, path, totalSize);
        this.chunkIndex = index;
        this.chunkCount = noOfItems;
        this.database = database;
        this.group = group;
    }

    @Override
    protected boolean shouldNotify(long dId, int status, int errorCode) {
        // Status 903 skips the database write and still reports true, so the group row's status is
        // left as it was.
        if (status == 903) {
            return true;
        }
        return super.shouldNotify(dId, status, errorCode);
    }

    @Override
    protected boolean shouldNotifyProgress(long id, long bytesRead, long totalBytes) {
        return true;
    }

    @Override
    protected int getState() {
        return group.getState();
    }

    @Override
    protected void notifyListener(long id, int status, int percent, long bytesRead, long totalBytes, int errorCode) {
        // Item 4 of 10 stores part 4 and reports 40 percent; only even items forward 901 to the
        // group.
        if (percent == 100) {
            getDatabase().updateMuInfoParts(id, chunkIndex);
            getDatabase().updateProgress(id, chunkIndex, chunkCount);
            if (chunkIndex % 2 == 0) {
                group.notifyListener(id, 901, FileUtils.percent(chunkIndex, chunkCount), chunkIndex, chunkCount, errorCode);
            }
        } else if (status != 903 && status != 901) {
            group.notifyListener(id, status, FileUtils.percent(chunkIndex, chunkCount), chunkIndex, chunkCount, errorCode);
        }
    }

    @Override
    protected void deleteCachedFile() {

    }

    @Override
    protected void onFinished() {
    }


}
