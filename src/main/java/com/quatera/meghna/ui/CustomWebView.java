/*
 * A WebView that browses for MainActivity and watches its traffic for media to download. The
 * constructor sets up zoom, viewport, JavaScript, storage and autoplay, then installs a page
 * client, a chrome client and a download listener. Each of these holds the view only weakly, and
 * the view holds the activity weakly, so late callbacks do nothing once either object is gone.
 * Page starts, intercepted requests and started downloads that look like video are queued as
 * ResolveUrlTask jobs on TaskExecutor. Progress, address-bar text and detected media are passed on
 * to the activity. Full-screen custom views are swapped into a separate container, and the
 * customView field is shared with the chrome client.
 */
package com.quatera.meghna.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.quatera.meghna.MainActivity;
import com.quatera.meghna.thread.TaskExecutor;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.download.model.VideoFormat;
import com.quatera.meghna.task.ResolveUrlTask;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.util.VideoSite;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

public class CustomWebView extends WebView {
    private PageChromeClient chromeClient;
    private View customView;
    /**
     * Each relay method checks this reference and silently skips the call once the activity has
     * been collected.
     */
    private WeakReference<MainActivity> activityRef;
    /**
     * Holds full-screen custom views. It is made visible only while one is attached.
     */
    private FrameLayout container;

    public CustomWebView(MainActivity activity, final FrameLayout layoutParent, final FrameLayout customContainer) {
        super(activity);

        activityRef = new WeakReference<>(activity);

        this.container = customContainer;

        WebSettings settings = getSettings();

        // Pinch zoom stays on, while setZoomControls(false) hides the on-screen zoom buttons where
        // the API allows.
        settings.setBuiltInZoomControls(true);
        setZoomControls(settings, false);
        // Lets media autoplay without a user tap on API 17 and above.
        setMediaGestureRequired(settings);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Uses a wider viewport which helps in fitting the video
        settings.setUseWideViewPort(true);
        // Combined with the wide viewport, pages open zoomed out to fit their full width on
        // screen.
        settings.setLoadWithOverviewMode(true);

        // Load plugin contents
        settings.setPluginState(WebSettings.PluginState.ON);

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Enable Local Storage
        settings.setDomStorageEnabled(true);

        // Enable Safe Browsing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        // A scale of 0 leaves the initial zoom to the WebView's default, so overview mode can take
        // effect.
        setInitialScale(0);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);

        PageChromeClient client = new PageChromeClient(this);
        chromeClient = client;
        setWebChromeClient(client);
        PageViewClient viewClient = new PageViewClient(this);
        setWebViewClient(viewClient);
        settings.setDomStorageEnabled(true);
        setDownloadListener(new DownloadStartListener(this));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setMediaGestureRequired(WebSettings settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public boolean isUrlSyncEnabled() {
        MainActivity activity = activityRef.get();

        return activity != null && activity.isUrlSyncEnabled();
    }

    @Override
    public void loadUrl(String url) {
        if(isLoadable(url)) {
            super.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    public void setTextAddressBar(String url) {
        MainActivity activity = activityRef.get();
        if(activity != null) {
            activity.setSearchText(url);
        }
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }

    private static class PageViewClient extends WebViewClient {
        private WeakReference<CustomWebView> webViewRef;

        PageViewClient(CustomWebView webView) {
            this.webViewRef = new WeakReference<CustomWebView>(webView);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
            CustomWebView customWebView = this.webViewRef.get();

            if(customWebView != null) {
                // Navigations from links and redirects do not pass through loadUrl, so the same
                // filter is applied here and loading is stopped.
                if (!customWebView.isLoadable(url)) {
                    view.stopLoading();
                    return;
                }

                // Each new page resets the activity's download state with false before any
                // detection for that page is queued.
                customWebView.resetDownloadState(false);

                if (customWebView.isUrlSyncEnabled()) {
                    customWebView.setTextAddressBar(url);
                }

                // Queues a ResolveUrlTask with mode 1 when the URL contains AppUtils.getSettingT()
                // but not AppUtils.getSettingH().
                if (url.contains(AppUtils.getSettingT()) && !url.contains(AppUtils.getSettingH())) {
                    customWebView.postTask(new ResolveUrlTask(url, customWebView, 1));
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Delegates to the String overload, so older and newer API paths share one set of
            // interception rules.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL. The prefix "data" matches any
            // URL starting with those letters, data: URIs included.
            return url.equalsIgnoreCase("about:blank") || url.startsWith("market://") || url.startsWith("data");
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            CustomWebView customWebView = webViewRef.get();
            if (customWebView == null) {
                return super.shouldInterceptRequest(view, url);
            }

            // Matching video-site URLs whose host does not contain getSettingH() are answered from
            // the bundled yt.html asset. Any failure falls through to the checks below.
            if (VideoSite.matchesVideoSite(url)) {
                try {
                    Uri uri = Uri.parse(url);
                    if (uri != null && uri.getHost() != null
                            && !uri.getHost().contains(AppUtils.getSettingH())) {

                        return new WebResourceResponse("text/html", "UTF-8", customWebView.getContext().getAssets().open("yt.html"));
                    }
                }
                catch (Throwable t){

                }
            }

            if (!url.startsWith("market://") && !url.startsWith("data")
                    && !url.contains("play.google.com")) {

                // Video-like or listed URLs start detection only if DownloadManager2 does not
                // already contain them. The request itself still goes to the network.
                if (VideoFormat.isVideoUrl(url) || AppUtils.containsBlockedDomain(url)) {
                    if (!DownloadManager2.getInstance().contains(url)) {
                        customWebView.postTask(new ResolveUrlTask(url, customWebView, 0));
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }
            else {
                // market, data and play.google.com requests receive an empty text/plain body, so
                // nothing is fetched for them.
                return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream("".getBytes()));
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }

    private static class DownloadStartListener implements DownloadListener {
        private WeakReference<CustomWebView> webViewRef;

        DownloadStartListener(CustomWebView webView){
            this.webViewRef = new WeakReference<>(webView);
        }

        @Override
        public void onDownloadStart(
                String url,
                String userAgent,
                String contentDisposition,
                String mimetype,
                long contentLength) {

            // Downloads with no MIME type or a non-HTTP URL are ignored. Only MIME types that
            // VideoFormat recognises queue a mode-2 ResolveUrlTask.
            if(mimetype == null || !AppUtils.isHttpUrl(url)) {
                return;
            }

            if(VideoFormat.findMatching(mimetype) != null) {
                CustomWebView webView = webViewRef.get();

                if(webView != null) {
                    webView.postTask(new ResolveUrlTask(url, webView, 2));
                }
            }
        }
    }

    private boolean isLoadable(String url) {
        // Only the exact strings "about:blank" and "about:" are rejected; other about: URLs pass.
        return url != null && !"about:blank".equals(url) && !"about:".equals(url) && !url.startsWith("market://");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setZoomControls(WebSettings settings, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(enabled);
        }
    }

    /**
     * Relies on chromeClient, which the constructor sets, and undoes any shown custom view.
     */
    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    public void updateProgress(int progressValue, int visibility) {
        MainActivity activity = activityRef.get();

        if(activity != null) {
            activity.updateProgressBar(progressValue, visibility);
        }
    }

    public void showDownloadInfo(MediaInfo info) {
        MainActivity activity = activityRef.get();
        if(activity != null) {
            activity.addDetectedDownload(info);
        }
    }

    /**
     * Every detection task goes through the shared TaskExecutor instead of running inside the
     * calling WebView callback.
     */
    public void postTask(Runnable task) {
        TaskExecutor.getInstance().execute(task);
    }

    public void resetDownloadState(boolean resetState) {
        MainActivity activity = activityRef.get();
        if(activity != null) {
            activity.resetDownloadState(resetState);
        }
    }

    private static class PageChromeClient extends WebChromeClient {
        /**
         * Replaced on each onShowCustomView and read back when the view is hidden.
         */
        WeakReference<CustomViewCallback> callbackRef;
        WeakReference<CustomWebView> webViewRef = null;

        PageChromeClient(CustomWebView webView) {
            webViewRef = new WeakReference<>(webView);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            CustomWebView webView = webViewRef.get();

            if (webView != null) {
                // Nothing is shown, so there is nothing to undo.
                if (webView.customView == null)
                    return;

                // Order matters: detach the view, clear customView so isCustomViewShowing turns
                // false, hide the container, notify WebView, then show the page again. Exceptions
                // are ignored.
                try {
                    webView.customView.setVisibility(View.GONE);
                    webView.container.removeView(webView.customView);
                    webView.customView = null;
                    webView.container.setVisibility(View.GONE);
                    CustomViewCallback callback = callbackRef.get();

                    if (callback != null) {
                        callback.onCustomViewHidden();
                    }

                    webView.setVisibility(View.VISIBLE);
                }
                catch (Throwable t) {

                }
            }
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            CustomWebView webView = webViewRef.get();

            if (webView != null) {
                // Progress 0 and middle values keep the bar visible, and 100 hides it; for
                // example, 45 gives updateProgress(45, VISIBLE).
                if (newProgress == 0) {
                    webView.updateProgress(0, View.VISIBLE);
                }
                else if (newProgress == 100) {
                    webView.updateProgress(100, View.GONE);
                }
                else {
                    webView.updateProgress(newProgress, View.VISIBLE);
                }
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            CustomWebView webView = webViewRef.get();

            if (webView != null) {
                // The page is hidden before the check below, so a rejected request leaves it
                // hidden too.
                webView.setVisibility(View.GONE);

                // While a custom view is already showing, the new one is refused by telling its
                // callback it is hidden, and the old view stays.
                if (webView.isCustomViewShowing()) {
                    callback.onCustomViewHidden();
                    return;
                }

                webView.container.addView(view);
                webView.customView = view;
                callbackRef = null;
                callbackRef = new WeakReference<CustomViewCallback>(callback);
                webView.container.setVisibility(VISIBLE);
            }
        }
    }
}
