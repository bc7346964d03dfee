/*
 * Callback a download list uses to ask its host to cancel the download with the given id.
 */
package com.quatera.meghna.callback;

public interface DownloadActionListener {
   void cancelDownload(long downloadId, boolean showConfirm);
}
