/*
 * Implemented by the screen that hosts the dialog; DownloadDialog and StartupChecker call only
 * handleDownloadState and onDownloadStarted.
 */
package com.quatera.meghna.util.service;

/**
 * The screen that hosts the startup dialog about unfinished downloads.
 */
public interface DownloadDialogListener {

    /**
     * 0 nothing left unfinished, 1 resumed, 2 the dialog asks, 3 left as they are.
     */
    void handleDownloadState(int state);

    boolean isDownloadPaused();

    void onDownloadFinished();

    void onDownloadStarted();

    int getDownloadState();
}
