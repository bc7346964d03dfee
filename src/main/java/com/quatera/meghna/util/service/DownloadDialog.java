/*
 * Shows the resume-or-leave dialog for unfinished records and reports the choice through
 * DownloadDialogListener. The host activity serves as both context and listener. StartupChecker
 * calls show on the UI thread. The reported state is 2 right after show, then 1 on resume, or 3 on
 * leave or back.
 */
package com.quatera.meghna.util.service;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.v1.downloader.service.DownloadServiceLauncher;

import java.util.List;

import x.video.downloader.R;

/**
 * Asks whether downloads left unfinished are resumed or left as they are, and tells the listener.
 */
public class DownloadDialog {

    private final Activity activity;
    private final DownloadDialogListener listener;
    private AlertDialog dialog;

    /**
     * The intersection type makes the compiler require an Activity that also implements
     * DownloadDialogListener, so one reference serves both roles.
     */
    public <T extends Activity & DownloadDialogListener> DownloadDialog(T activity) {
        this.activity = activity;
        this.listener = activity;
    }

    /**
     * False until show has run, since dialog is still null then.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Does nothing before show has run.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Resume sends every record to the download service (state 1), Leave keeps them (state 3),
     * and so does closing the dialog with back.
     */
    void show(final List<DownloadRecord> records) {
        // Each call replaces the stored dialog. The plural message gets the count twice, as
        // quantity and as format argument, e.g. 3 and 3 for three records.
        dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getResources().getQuantityString(R.plurals.unfinished_downloads, records.size(), records.size()))
                .setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        for (DownloadRecord record : records) {
                            // Each record's id is sent on its own, through the application
                            // context.
                            DownloadServiceLauncher.sendRetry(activity.getApplicationContext(), record.getId());
                        }
                        // onDownloadStarted runs before the state becomes 1.
                        listener.onDownloadStarted();
                        listener.handleDownloadState(1);
                    }
                })
                .setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.handleDownloadState(3);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.handleDownloadState(3);
                    }
                })
                .show();
        // Runs as soon as show returns, before any button can be pressed, so the host sees 2 first
        // and then 1 or 3.
        listener.handleDownloadState(2);
    }
}
