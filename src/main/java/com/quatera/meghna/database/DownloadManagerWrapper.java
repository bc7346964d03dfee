/*
 * Holds the system DownloadManager fetched once from the given context and forwards remove calls
 * to it, returning the number of downloads removed.
 */
package com.quatera.meghna.database;

import android.app.DownloadManager;
import android.content.Context;

public class DownloadManagerWrapper {
    private DownloadManager manager = null;
    public DownloadManagerWrapper(Context context) {
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private DownloadManager getManager() {
        return manager;
    }

    public int remove(long... ids)
    {
        return getManager().remove(ids);
    }
}
