/*
 * Searches bookmarks for the given URL and hands the result, wrapped as a bookmark cursor, to the
 * main screen. The search runs on the calling thread, and nothing here catches its failures.
 */
package com.quatera.meghna.task;

import com.quatera.meghna.MainActivity;
import com.quatera.meghna.bookmarks.BookmarkCursor;
import com.quatera.meghna.database.DatabaseHelper;

public class QueryDownloadTask extends BaseTask<MainActivity> {

    private String url;

    public QueryDownloadTask(MainActivity activity, String url) {
        super(activity);
        this.url = url;
    }

    @Override
    public void run() {
        MainActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.onCursorLoaded(null, new BookmarkCursor(DatabaseHelper.getInstance(activity.getApplicationContext()).getBookmarkDao().search(url)));
    }
}
