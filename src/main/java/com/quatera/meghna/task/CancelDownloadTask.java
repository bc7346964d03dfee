/*
 * Cancels a stored download by reading its request record, deleting the row, removing its files on
 * disk and telling the in-progress screen. Files are touched only when the row deletion reports
 * success, so a failed or repeated cancel leaves the disk alone. Errors are swallowed.
 */
package com.quatera.meghna.task;

import com.quatera.meghna.download.DownloadManager2;
import com.quatera.meghna.download.FileUtils;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.model.DownloadType;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.v1.downloader.activity.InProgressActivity;

public class CancelDownloadTask extends BaseTask<InProgressActivity> {

    private long downloadId;
    private DownloadManager2 controller;

    public CancelDownloadTask(InProgressActivity activity, DownloadManager2 controller, long downloadId) {
        super(activity);
        this.controller = controller;
        this.downloadId = downloadId;
    }

    @Override
    public void run() {
        try {
            // The record is read first because its path, id and type are still needed after the
            // row is gone; an unknown id ends silently.
            DownloadRecord request = controller.getDatabase().getRequest(downloadId);
            if (request == null) return;
            if (controller.getDatabase().deleteRequest(downloadId)) {
                if (request.getType() == DownloadType.M3U8.ordinal()) {
                    // An M3U8 request also has a sibling folder of parts derived from its id. It is
                    // deleted before the main file.
                    FileUtils.deleteRecursive(FileUtils.siblingFile(request.getPath(), request.getId()));
                }
                FileUtils.deleteFile(request.getPath());
                InProgressActivity activity = getActivity();
                if (AppUtils.isActivityAlive(activity)) {
                    // 905: download canceled
                    activity.onDownloadUpdate(downloadId, 905, 0, 0L, 0L, -1, null);
                }
            }
        } catch (Throwable t) {}
    }
}
