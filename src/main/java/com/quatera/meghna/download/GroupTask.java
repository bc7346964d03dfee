/*
 * Downloads the list of items that GroupUtils parses from the group URL and joins them into one
 * file at path. run loads or creates the group row in the database, builds a ChunkTask per item
 * whose file sits in a folder named by the id beside the target, and runs them in order on the
 * calling thread, skipping those the row already counts as completed. After the last item the
 * files are concatenated into the target, the folder is removed and completion is reported. Chunks
 * share this task's state and database and send their updates back through notifyListener.
 */
package com.quatera.meghna.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quatera.meghna.database2.RequestDatabase;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.model.group.GroupInfo;
import com.quatera.meghna.model.group.GroupItem;
import com.quatera.meghna.model.group.GroupRecord;
import com.quatera.meghna.model.group.GroupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GroupTask extends DownloadTask {
    public GroupTask(DownloadRecord downloadRecord, Context context, com.quatera.meghna.thread.DownloadTask listener) {
        super(downloadRecord,context,listener);
        // Replaces the database set by the parent constructor with one built from the application
        // context.
        database = RequestDatabase.getInstance(context.getApplicationContext());
    }

    private void deleteChunks(List<ChunkTask> chunkTasks) {
        // mergeChunks already deletes each copied file; this removes any that remain, then the
        // folder, which File.delete removes only when empty.
        for (DownloadTask task : chunkTasks) {
            File file = new File(task.path);
            if (file.exists()) {
                file.delete();
            }
        }
        File file = new File(path);
        if (file.exists()) {
            File folder = new File(file.getParentFile(), String.valueOf(id));
            if (folder.exists()) {
                folder.delete();
            }
        }
    }

    private void deleteDownload() {
        try {
            // Files are removed only once the request row is deleted: the chunk folder with its
            // contents, then the target.
            if (getDatabase().deleteRequest(id)) {
                FileUtils.deleteRecursive(FileUtils.siblingFile(path, id));
                FileUtils.deleteFile(path);
            }
        } catch (Throwable ignored) {
        }
    }

    private void notifyCompleted() {
        if (shouldNotify(id, 903, -1)) {
            // Reports one of one so the listener sees a full count; reportFinalSize stores the
            // real size afterwards.
            notifyListener(id, 903, 100, 1, 1, -1);
        }
        super.onFinished();
    }

    private void reportFinalSize()  {
        // Download done. Nothing left to download.
        try {
            File file = new File(path);
            if (file.exists()) {
                long len = file.length();
                // Stores the merged file's length as both bytes read and total.
                shouldNotifyProgress(id, len, len);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Concatenates chunk files in list order, which is item order, over the target's old content;
     * missing chunk files are skipped and each copied one is deleted.
     */
    private void mergeChunks(String filePath, List<ChunkTask> tasks) throws Exception {
        FileOutputStream fout = null;
        FileInputStream fin = null;
        try {
            File outFile = new File(filePath);
            fout = new FileOutputStream(outFile, false);

            byte[] buffer = new byte[1024];
            int length;

            for (DownloadTask task : tasks) {
                File fl = new File(task.path);
                if (!fl.exists()) continue;
                fin = new FileInputStream(fl);
                try {
                    while ((length = fin.read(buffer)) != -1) {
                        fout.write(buffer, 0, length);
                    }
                    fin.close();
                    fl.delete();
                } finally {
                    fin.close();
                }
            }
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                }
            }
        }
    }


    private void notifyGroupState(GroupRecord record) {
        if (shouldNotify(id, 904, -1)) {
            if (record != null) {
                // With a record, percent counts parts: 3 of 12 gives 25.
                notifyListener(id, 904, FileUtils.percent(record.getCompletedParts(), record.getPartCount()), record.getCompletedParts(), record.getPartCount(), -1);
            } else {
                notifyListener(id, 904, percent, downloadedBytes, totalSize, -1);
            }
        }
    }

    private ChunkTask createChunk(GroupItem groupItem, int itemPosition, String playlistUrl, int noItems) {
        // Item URIs are resolved against the group URL by GroupUtils.
        String url = GroupUtils.resolveUrl(groupItem.getUri().toString(), playlistUrl);

        Uri uri = Uri.parse(url);
        String realFileName = uri.getLastPathSegment();

        File file = new File(path);

        File folder = new File(file.getParentFile(), String.valueOf(id));

        // Path /d/movie.mp4, id 7, item 3 and last segment seg3.ts give
        // /d/7/vd_7_3_seg3.ts.nomedia; the folder is created when the chunk's run creates its
        // file.
        String itemFileName = String.format("vd_%s_%s_%s.nomedia", id, itemPosition, realFileName);

        File itemFile = new File(folder, itemFileName);

        // The group's id is passed, so chunk database writes update the group row.
        return new ChunkTask(itemPosition, url, itemFile.getAbsolutePath(), totalSize, id, noItems, database, this);
    }

    @Override
    public void run() {
        GroupRecord record = null;
        GroupInfo groupInfo;
        try {

            // Creates the target and its parent folders before anything else.
            FileUtils.createFileOrThrow(path);

            Cursor c = getDatabase().getMuInfoCursor(id);

            record = FileUtils.readGroup(c, true, false);

            // A stored record's URL takes precedence over this task's URL; an unparseable group
            // reports 904 and stops.
            groupInfo = GroupUtils.parse(record == null ? url : record.getUrl());
            if (groupInfo == null) {
                notifyGroupState(record);
                return;
            }

            if (record == null) {
                // A new group starts in the database with zero completed parts.
                record = new GroupRecord(id, groupInfo.getUrl(), groupInfo.getItems().size(), 0);
                getDatabase().insertMuInfo(id, groupInfo.getUrl(), groupInfo.getItems().size());
            } else {
                if (record.getCompletedParts() > 0) {
                    // A resumed group reports its stored parts at once: 903 if all are done, 901
                    // otherwise.
                    notifyListener(id, record.getCompletedParts() == record.getPartCount() ? 903 : 901,
                            FileUtils.percent(record.getCompletedParts(), record.getPartCount()), record.getCompletedParts(), record.getPartCount(), -1);
                }
            }
        } catch (Throwable ignored) {
            // Any failure while loading or parsing reports 904 and stops before any chunk runs.
            notifyGroupState(record);
            return;
        }

        List<ChunkTask> tasks = new ArrayList<>();

        try {
            // Positions are 1-based, so with 3 completed parts items 1 to 3 are only created for
            // the merge and items from 4 onward are run.
            int completedParts = record.getCompletedParts();
            int itemPosition = 0;
            for (GroupItem groupItem : groupInfo.getItems()) {
                ++itemPosition;
                ChunkTask chunkTask = createChunk(groupItem, itemPosition, groupInfo.getUrl(), record.getPartCount());
                tasks.add(chunkTask);
                if (itemPosition > completedParts) {
                    // checkCancelled throws when the group is paused, ending the loop through the
                    // catch below.
                    if (checkCancelled()) {
                        chunkTask.cancel();
                    }
                    // Runs on this thread; a failing chunk rethrows, which skips the merge.
                    chunkTask.run();
                }
            }
            mergeChunks(path, tasks);
            deleteChunks(tasks);
            notifyCompleted();
            reportFinalSize();
        } catch (Exception e) {
            // Only state 2 removes the request and its files; other failures leave the chunk files
            // and stored part count in place.
            if (getState() == 2) {
                deleteDownload();
            }
        } finally {
            super.onFinished();
        }
    }
}
