/*
 * Queries the shared media store for videos, newest first by id, and hands the wrapped cursor to
 * the history fragment. Nothing happens when the fragment is gone or the query returns null, and
 * exceptions are swallowed.
 */
package com.quatera.meghna.task;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quatera.meghna.callback.cursor.DownloadCursor;
import com.quatera.meghna.downloader.tablayout.DownloadHistoryFragment;
import com.quatera.meghna.util.AppUtils;

public class LoadVideoListTask extends BaseTask<DownloadHistoryFragment> {

    public LoadVideoListTask(DownloadHistoryFragment activity) {
        super(activity);
    }

    @Override
    public void run() {
        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            String[] columns = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
            };

            DownloadHistoryFragment activity = getActivity();
            if (AppUtils.isActivityAlive(activity)) {
                // Only id, titles, file path and size are fetched; sorting by descending id puts
                // the most recently added rows first.
                Cursor cursor = activity.getApplicationContext().getContentResolver().query(uri, columns, null, null, MediaStore.Video.Media._ID + " desc");
                if (cursor != null) {
                    activity.swapCursorSafely(null, new DownloadCursor(cursor));
                }
            }
        } catch (Throwable t) {}
    }
}
