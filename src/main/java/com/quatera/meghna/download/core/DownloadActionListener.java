/*
 * Lets DownloadAdapter's rows pass their button clicks to the hosting screen, identified by
 * download id.
 */
package com.quatera.meghna.download.core;

/**
 * Lets the in-progress rows hand their buttons' actions to the screen.
 */
public interface DownloadActionListener {

    /**
     * action is the row's status when remove was pressed.
     */
    void onDownloadAction(long downloadId, int action);

    /**
     * Called by the retry button, which is visible only on paused (902) and failed (904) rows.
     */
    void onRetryDownload(long downloadId);

    int getActionType();
}
