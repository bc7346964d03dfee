/*
 * Turns a URL seen by the web view into a media item, registers it with the download manager and
 * shows its info in the view. The mode picks how: 0 resolves the link remotely, 1 builds a
 * temporary item from an id taken from the URL, and 2 uses the URL as is. Any other mode produces
 * nothing.
 */
package com.quatera.meghna.task;

import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.download.model.VideoFormat;
import com.quatera.meghna.ui.CustomWebView;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.util.MediaLinkResolver;
import com.quatera.meghna.util.StreamParser;

public class ResolveUrlTask extends BaseTask<CustomWebView> {

    private String url;
    private int mode;

    public ResolveUrlTask(String url, CustomWebView activity, int mode) {
        super(activity);
        this.url = url;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            MediaInfo info = null;
            switch (mode) {
                case 0:
                    // Interruption is checked before the remote resolve and again before the UI
                    // call, so a cancelled task neither resolves nor shows anything.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    info = MediaLinkResolver.resolveLink(url, true);
                    break;
                case 1:
                    // Mode 1 applies only when the URL contains the getSettingT and getSettingI
                    // values but not the getSettingH value, and its host also contains the
                    // getSettingT value; otherwise nothing is registered.
                    if (url.contains(AppUtils.getSettingT()) && !url.contains(AppUtils.getSettingH()) && url.contains(AppUtils.getSettingI())) {
                        String host = AppUtils.getHost(url);
                        if (host == null || !host.contains(AppUtils.getSettingT())) {
                            return;
                        }
                    } else {
                        return;
                    }

                    String id = MediaLinkResolver.extractTitle(url);
                    if (id == null) {
                        return;
                    }
                    info = new MediaInfo(null, url);
                    info.setPath(StreamParser.buildDownloadUrl(id));
                    info.setKey(info.getPath());
                    // Marked temporary so the download step fetches and parses the page at the key
                    // before picking a stream.
                    info.setTemporary(true);
                    info.setTitle(id + "." + VideoFormat.mp4.getExtension());
                    if (!AppUtils.isBeforeKitKat()) {
                        info.setUrl(id);
                    }
                    break;
                case 2:
                    info = new MediaInfo();
                    info.setKey(url);
                    info.setPath(url);
            }

            // Registration is keyed by the original URL, so a URL already known is skipped.
            if (info == null || DownloadManager2.getInstance().contains(url)) {
                return;
            }

            if (DownloadManager2.getInstance().add(null, info)) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                CustomWebView activity = getActivity();
                if (activity != null) {
                    activity.showDownloadInfo(info);
                }
            }
        } catch (Throwable t) {}
    }
}
