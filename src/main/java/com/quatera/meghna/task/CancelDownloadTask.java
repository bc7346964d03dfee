package com.quatera.meghna.task;

import com.quatera.meghna.download.DownloadController;
import com.quatera.meghna.download.FileUtils;
import com.quatera.meghna.request.DownloadRecord;
import com.quatera.meghna.request.DownloadType;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.v1.downloader.activity.InProgressActivity;

/**
 * Removes a queued download's record and its file, then tells the activity the download was
 * canceled.
 */
public class CancelDownloadTask extends BaseTask<InProgressActivity> {

    private long downloadId;
    private DownloadController controller;

    public CancelDownloadTask(InProgressActivity activity, DownloadController controller, long downloadId) {
        super(activity);
        this.controller = controller;
        this.downloadId = downloadId;
    }

    @Override
    public void run() {
        try {
            DownloadRecord request = controller.getDatabase().getRequest(downloadId);
            if (request == null) return;
            // File cleanup and the callback happen only if the record was actually deleted.
            if (controller.getDatabase().deleteRequest(downloadId)) {
                if (request.getType() == DownloadType.M3U8.ordinal()) {
                    // An M3U8 request also has a sibling path derived from its id. That path goes
                    // to ensureDir before the main file is deleted.
                    FileUtils.ensureDir(FileUtils.siblingFile(request.getPath(), request.getId()));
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
