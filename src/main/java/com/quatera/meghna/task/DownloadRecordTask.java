/*
 * Applies one bookmark change through the bookmark DAO, with add, update or delete chosen by the
 * item's status ordinal, and reports the action and outcome to the main screen. The report is sent
 * whenever the screen is alive, even after an exception, so the caller sees result 0 for any
 * failure.
 */
package com.quatera.meghna.task;

import com.quatera.meghna.MainActivity;
import com.quatera.meghna.bookmarks.ChangeType;
import com.quatera.meghna.database.BookmarkDao;
import com.quatera.meghna.database.DatabaseHelper;
import com.quatera.meghna.download.model.DownloadItem;
import com.quatera.meghna.util.AppUtils;

import java.net.URL;

public class DownloadRecordTask extends BaseTask<MainActivity> {

    /**
     * Echoed back with the result; it holds the status ordinal once a request passes validation
     * and stays 0 otherwise.
     */
    private int actionType = 0;
    private DownloadItem request;
    private BookmarkDao dao;

    public DownloadRecordTask(MainActivity activity, DownloadItem request) {
        super(activity);
        this.request = request;
    }

    @Override
    public void run() {
        // 0 = failed, 1 = success, 2 = duplicate
        int result = 0;
        try {
            MainActivity activity = getActivity();
            if (!AppUtils.isActivityAlive(activity)) {
                return;
            }
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
            dao = dbHelper.getBookmarkDao();

            // A blank path is rejected outright, and an update also needs a positive id; in those
            // cases actionType stays 0 as well.
            if (request != null && !AppUtils.isBlank(request.getPath()) &&
                    (request.getStatus() != ChangeType.UPDATE.ordinal() || request.getId() > 0)) {
                actionType = request.getStatus();
                if (AppUtils.isBlank(request.getTitle())) {
                    // A missing title defaults to the URL host; a malformed path throws here and
                    // leaves result at 0.
                    URL url = new URL(request.getPath());
                    request.setTitle(url.getHost());
                }
                if (request.getStatus() == ChangeType.ADD.ordinal()) {
                    // check for duplicate before inserting
                    if (dao.findByLink(request.getPath()) != null) {
                        result = 2;
                    }
                    else {
                        dao.insert(request);
                        result = 1;
                    }
                }
                else if (request.getStatus() == ChangeType.UPDATE.ordinal()) {
                    int n = dao.update(request);
                    if (n > 0) {
                        result = 1;
                    }
                }
                else if (request.getStatus() == ChangeType.DELETE.ordinal()) {
                    int n = dao.deleteById(request.getId());
                    // Zero deleted rows still counts as success; only a negative count or an
                    // exception reports failure.
                    if (n >= 0) {
                        result = 1;
                    }
                }
            }
        } catch (Throwable e) {}
        MainActivity activity = getActivity();
        if (AppUtils.isActivityAlive(activity)) {
            activity.postBookmarkResult(actionType, result);
        }
    }
}
