/*
 * Turns a detected media item into a queued download. onPreExecute shows a progress dialog,
 * doInBackground picks the concrete stream by one of three routes and passes it to startDownload,
 * and onPostExecute dismisses the dialog and shows a toast. This class queues through the system
 * DownloadManager, and subclasses may override startDownload. A message that startDownload stores
 * in errorMessage is what onPostExecute shows when the result is null.
 */
package com.quatera.meghna.task;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.quatera.meghna.MainActivity;
import com.quatera.meghna.database.DatabaseHelper;
import com.quatera.meghna.database.DownloadId;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.helper.vo.v.Progressive;
import com.quatera.meghna.helper.vo.v.Response;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.util.MediaLinkResolver;
import com.quatera.meghna.util.StreamParser;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadTask extends AsyncTask<MediaInfo, Boolean, MediaInfo> {

    WeakReference<MainActivity> activityRef;
    String downloadDir;

    /**
     * Written on the background thread by startDownload and read in onPostExecute; while it is
     * null, the generic retry text is shown.
     */
    private String errorMessage = null;

    public DownloadTask(MainActivity activity, String downloadDir) {
        this.downloadDir = downloadDir;
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        MainActivity activity = activityRef.get();
        if (activity != null) {
            activity.showProgressDialog();
        }
    }

    @Override
    protected MediaInfo doInBackground(MediaInfo... params) {
        // Only the first argument is used; a null item returns null, which onPostExecute reports
        // as a failure.
        MediaInfo info = params[0];
        if (info == null) {
            return null;
        }

        // Indexed items are resolved through an API response that lists progressive files, and the
        // lowest-height video file is downloaded.
        if (info.isIndexed()) {
            try {
                Response response = MediaLinkResolver.fetchApiResponse(info.getKey());
                if (response != null && response.getRequest() != null && response.getRequest().getFiles() != null &&
                        response.getRequest().getFiles().getProgressive() != null) {
                    // Sorts ascending by height, so the first video entry in the loop below is the
                    // lowest one; heights 720, 360 and 1080 become 360, 720, 1080, and 360 is
                    // chosen.
                    Collections.sort(response.getRequest().getFiles().getProgressive(), new Comparator<Progressive>() {
                        @Override
                        public int compare(Progressive lhs, Progressive rhs) {
                            return Integer.valueOf(lhs.getHeight()).compareTo(Integer.valueOf(rhs.getHeight()));
                        }
                    });
                    List<Progressive> progressiveList = response.getRequest().getFiles().getProgressive();
                    if (progressiveList != null) {
                        SimpleArrayMap<Object, MediaInfo> indexedInfos = new ArrayMap<>();
                        // The lowest height among the video entries.
                        String lowestTag = null;
                        for (Progressive progressive : progressiveList) {
                            // Entries with no mime type, or one not starting with "video", are
                            // ignored.
                            if (progressive.getMime() == null || !progressive.getMime().startsWith("video")) {
                                continue;
                            }
                            MediaInfo streamInfo = new MediaInfo();
                            streamInfo.setParent(info);
                            streamInfo.setPath(progressive.getUrl());
                            streamInfo.setTag(progressive.getHeight());
                            // The map is keyed by tag, so two entries of equal height keep the
                            // later one, and that later one is what gets downloaded.
                            indexedInfos.put(streamInfo.getTag(), streamInfo);
                            if (lowestTag == null) {
                                lowestTag = streamInfo.getTag();
                            }
                        }
                        if (!indexedInfos.isEmpty()) {
                            MediaInfo selectedInfo = indexedInfos.get(lowestTag);
                            startDownload(selectedInfo);
                            // The original item, not the chosen stream, is returned so the screen
                            // removes the entry it listed.
                            return info;
                        }
                    }
                }
            } catch (Throwable ex) {}
            return null;
        }
        // Temporary items need their page fetched and parsed into streams; the first parsed stream
        // is downloaded.
        if (info.isTemporary()) {
            try {
                String content = MediaLinkResolver.fetchPageText(info.getKey());
                // A body starting with an error JSON object is treated as failure without parsing.
                if (content != null && content.startsWith("{\"error\"")) {
                    return null;
                }
                List<MediaInfo> infoList = StreamParser.parseVideoStreams(content, info);
                if (infoList == null || infoList.isEmpty()) {
                    return null;
                }
                startDownload(infoList.get(0));
                return info;
            } catch (Throwable ex) {}
            return null;
        }
        try {
            startDownload(info);
            return info;
        } catch (Throwable ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaInfo result) {
        MainActivity activity = activityRef.get();
        if (!AppUtils.isActivityAlive(activity)) {
            return;
        }
        activity.dismissProgressDialog();
        // A non-null result means startDownload returned without throwing, so the listed item is
        // removed.
        if (result != null) {
            activity.removeDownloadItem(result);
            Toast.makeText(activity, "Downloading.", Toast.LENGTH_SHORT).show();
        } else if (AppUtils.isBlank(errorMessage)) {
            Toast.makeText(activity, "Please try again", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expanded items download from their key, and all others from their path.
     */
    String chooseUrl(MediaInfo info) {
        return info.isExpanded() ? info.getKey() : info.getPath();
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; the separator
     * suffix stops a sibling such as /a/bc from passing as inside /a/b.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    void startDownload(MediaInfo info) throws Exception {

        // system downloader
        try {
            Uri uri = Uri.parse(chooseUrl(info));
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setVisibleInDownloadsUi(true);
            request.setTitle(info.getTitle());
            // With no chosen folder, the title becomes a file name inside the public Downloads
            // directory and must still resolve inside it; for example, a title of "../x" is
            // rejected.
            if (downloadDir == null) {
                File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!isInsideDir(publicDir, new File(publicDir, info.getTitle()))) {
                    throw new Exception();
                }
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, info.getTitle());
            } else {
                File dir = new File(downloadDir, info.getTitle());
                dir = dir.getCanonicalFile();
                // The "." child canonicalizes to the chosen folder itself, which matches the
                // already canonical target.
                if (!isInsideDir(new File(downloadDir, "."), dir)) {
                    throw new Exception();
                }
                request.setDestinationUri(Uri.fromFile(dir));
            }
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.allowScanningByMediaScanner();

            MainActivity activity = activityRef.get();
            // Throwing here lands in the generic catch, so a closing activity ends in the retry
            // message.
            if (activity == null || activity.isFinishing()) {
                throw new Exception();
            }
            DownloadManager dlm = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloadId = dlm.enqueue(request);
            // Only a positive id is recorded in the local download table and marks the item, or
            // its parent, as inactive in the download manager; otherwise the method still returns
            // normally.
            if (downloadId > 0) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
                dbHelper.getDownloadDao().insert(new DownloadId(downloadId));
                DownloadManager2.getInstance().deactivate(info.getParent() != null ? info.getParent() : info);
            }
            return;
        } catch (IllegalStateException ise) {
            errorMessage = "Failed to get external storage public directory.";
            throw ise;
        } catch (SecurityException se) {
            errorMessage = "Failed to get external storage public directory.";
            throw se;
        } catch (Throwable t) {
            errorMessage = "Please try again.";
            throw t;
        }
    }
}
