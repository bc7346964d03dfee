/*
 * Download task variant that writes into the chosen folder through the app's own download service
 * instead of the system downloader. It picks an extension and a free file name, creates the empty
 * target file, stores a request in the request database and passes its id to the service launcher.
 */
package com.quatera.meghna.task;

import com.quatera.meghna.MainActivity;
import com.quatera.meghna.database2.RequestDatabase;
import com.quatera.meghna.download.FileUtils;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.download.model.VideoFormat;
import com.quatera.meghna.model.DownloadInfo;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.v1.downloader.service.DownloadServiceLauncher;

import java.io.File;

public class FileDownloadTask extends DownloadTask {

    public FileDownloadTask(MainActivity activity, String downloadDir) {
        super(activity, downloadDir);
    }

    /**
     * Tries name.ext, then name_1.ext, name_2.ext and so on until no file exists; with clip.mp4
     * and clip_1.mp4 present, it returns clip_2.mp4.
     */
    private String uniqueFileName(String basePath, String fileName, String extension) {
        int i = 1;
        File file = new File(basePath, fileName + "." + extension);
        while (file.exists()) {
            file = new File(basePath, fileName + "_" + (i ++) + "." + extension);
        }
        return file.getName();
    }

    @Override
    void startDownload(MediaInfo info) throws Exception {
        String dir = downloadDir;
        VideoFormat format = VideoFormat.findMatching(info.getTitle());
        // An unknown format, or one whose extension contains the m3u extension, is saved as mp4.
        if (format == null || format.getExtension().contains(VideoFormat.m3u.getExtension())) {
            format = VideoFormat.mp4;
        }
        // The item's URL value, not its title, is used as the base file name.
        String fileName = uniqueFileName(dir, info.getUrl(), format.getExtension());
        if (fileName == null) {
            fileName = info.getTitle();
        }
        DownloadInfo dlInfo = new DownloadInfo(chooseUrl(info), dir, fileName, info.getUrl());
        // The target file is created before queuing, and this throws if it cannot be created. It
        // is removed again when nothing gets queued.
        FileUtils.createFileOrThrow(dlInfo.getFilePath());
        MainActivity activity = activityRef.get();
        if (!AppUtils.isActivityAlive(activity)) {
            FileUtils.deleteFile(dlInfo.getFilePath());
            // Returns normally, so doInBackground still reports success; onPostExecute then exits
            // because the activity is gone.
            return;
        }
        long requestId = RequestDatabase.getInstance(activity.getApplicationContext()).enqueueRequest(dlInfo);
        // -1 means the request was not stored, so the service is not started and the file created
        // for it is removed.
        if (requestId == -1) {
            FileUtils.deleteFile(dlInfo.getFilePath());
            throw new Exception();
        }
        // The stored request's id goes to the service launcher, and then the item is deactivated
        // as in the system-downloader path.
        DownloadServiceLauncher.sendRetry(activity.getApplicationContext(), requestId);
        DownloadManager2.getInstance().deactivate(info.getParent() != null ? info.getParent() : info);
    }
}
