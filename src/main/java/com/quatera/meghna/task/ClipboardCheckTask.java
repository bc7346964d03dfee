/*
 * Checks the clipboard for a URI, resolves it to media and registers it as a detected download,
 * then asks the main screen to keep polling. Polling restarts whenever the screen is alive and
 * nothing throws, whether or not a link was found.
 */
package com.quatera.meghna.task;

import android.net.Uri;

import com.quatera.meghna.MainActivity;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.util.ClipboardSource;
import com.quatera.meghna.util.MediaLinkResolver;

import java.lang.ref.WeakReference;

public class ClipboardCheckTask implements Runnable {

    private WeakReference<MainActivity> activityRef;

    public ClipboardCheckTask(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void run() {
        try {
            String value = null;
            final Object content = ClipboardSource.getInstance().getContent();
            if (content instanceof Uri) {
                value = ((Uri) content).toString();
            }
            // Links already known to the download manager, or containing "_ld", are skipped before
            // the resolve step.
            if (value != null && !DownloadManager2.getInstance().contains(value) && !value.contains("_ld")) {
                MediaInfo info = MediaLinkResolver.resolve(value);
                // Checked again after resolving, so a link registered while resolve ran is not
                // added twice.
                if (info != null && !DownloadManager2.getInstance().contains(value)) {
                    if (DownloadManager2.getInstance().add(null, info)) {
                        MainActivity activity = activityRef.get();
                        // Returning here also skips startPolling when the screen is gone.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        activity.addDetectedDownload(info);
                    }
                }
            }
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.startPolling();
        } catch (Throwable t) {}
    }
}
