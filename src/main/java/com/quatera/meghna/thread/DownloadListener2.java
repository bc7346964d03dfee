/*
 * Callback that DownloadManager2.dispatchUpdate calls with each download's id, status, progress,
 * byte counts, error code and path.
 */
package com.quatera.meghna.thread;

public interface DownloadListener2 {

    void onDownloadUpdate(long  id,int status, int progress, long recorded, long total, int errorCode, String path);

}
