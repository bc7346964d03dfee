/*
 * Runs one database query on the shared pool, then returns to the UI thread to act on the result.
 * With no records the listener gets state 0. Otherwise DownloadDialog.show reports 2, and 1 or 3
 * later. The activity may be gone by the time the query ends, so the UI step checks it first.
 */
package com.quatera.meghna.util.service;

import android.app.Activity;

import com.quatera.meghna.database2.RequestDatabase;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.thread.TaskExecutor;
import com.quatera.meghna.util.AppUtils;

import java.util.List;

/**
 * At startup, looks for downloads left unfinished and lets the dialog offer to resume them.
 */
public class StartupChecker {

    private final Activity activity;
    private final DownloadDialogListener listener;
    private final DownloadDialog dialog;

    public <T extends Activity & DownloadDialogListener> StartupChecker(T activity, DownloadDialog dialog) {
        this.activity = activity;
        this.listener = activity;
        this.dialog = dialog;
    }

    /**
     * Reads the queued, running and paused requests off the UI thread; with none the listener gets
     * state 0, otherwise the dialog shows.
     */
    public void check() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Asks for statuses 900, 901 and 902 only; done (903), failed (904) and removed
                // (905) rows are not offered for resume.
                final List<DownloadRecord> records = RequestDatabase.getInstance(activity).getRequestsByStatus(900, 901, 902);
                // The dialog and the listener are touched only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When AppUtils.isActivityAlive rejects the activity, neither the listener
                        // nor the dialog is called, so the state stays unchanged.
                        if (!AppUtils.isActivityAlive(activity)) {
                            return;
                        }
                        if (records.isEmpty()) {
                            listener.handleDownloadState(0);
                        } else {
                            dialog.show(records);
                        }
                    }
                });
            }
        });
    }
}
