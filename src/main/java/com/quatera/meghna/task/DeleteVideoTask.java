/*
 * Removes one video from the shared media store by id, then reloads the video list and hands it to
 * the history fragment.
 */
package com.quatera.meghna.task;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quatera.meghna.callback.cursor.DownloadCursor;
import com.quatera.meghna.downloader.tablayout.DownloadHistoryFragment;
import com.quatera.meghna.util.AppUtils;

public class DeleteVideoTask extends BaseTask<DownloadHistoryFragment> {

    private long videoId;

    public DeleteVideoTask(DownloadHistoryFragment activity, long videoId) {
        super(activity);
        this.videoId = videoId;
    }

    @Override
    public void run() {
        DownloadHistoryFragment activity = getActivity();
        if (!AppUtils.isActivityAlive(activity)) {
            return;
        }
        // This delete sits outside the try, so if it throws, the exception leaves run and the list
        // is not reloaded.
        activity.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId), null, null);
        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            String[] columns = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
            };

            // Uses the same columns and newest-first ordering by id as the initial load, so the
            // refreshed list keeps its shape; a null cursor leaves the current one in place.
            Cursor cursor = activity.getContentResolver().query(uri, columns, null, null, MediaStore.Video.Media._ID + " desc");
            if (cursor != null) {
                activity.swapCursorSafely(null, new DownloadCursor(cursor));
            }
        } catch (Throwable t) {}
    }
}
