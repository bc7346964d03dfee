/*
 * Clears either the app cache directory or all WebView cookies on a background thread and reports
 * the outcome to the settings screen. The mode is fixed at construction: the one-argument
 * constructor selects cache clearing, and the two-argument one takes the flag. The settings screen
 * is called back only if it is still alive. Any throwable is swallowed, and then no toast appears.
 */
package com.quatera.meghna.task;

import android.os.Build;
import android.webkit.CookieManager;

import com.quatera.meghna.settings.SettingsActivity;
import com.quatera.meghna.util.AppUtils;

import java.io.File;

public class CacheClearTask extends BaseTask<SettingsActivity> {

    private File cacheDir;
    boolean cookiesOnly;

    public CacheClearTask(SettingsActivity activity) {
        super(activity);
        cacheDir = activity.getCacheDir();
        cookiesOnly = false;
    }

    public CacheClearTask(SettingsActivity activity, boolean cookiesOnly) {
        super(activity);
        this.cookiesOnly = cookiesOnly;
    }

    /**
     * Depth-first delete that stops at the first child it cannot remove, leaving later siblings
     * and the directory itself in place. A null path, or one that is neither a file nor a
     * directory, yields false.
     */
    private boolean deleteRecursive(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else return false;
    }

    @Override
    public void run() {
        try {
            if (!cookiesOnly) {
                boolean success = deleteRecursive(cacheDir);
                SettingsActivity activity = getActivity();
                if (AppUtils.isActivityAlive(activity)) {
                    activity.showCacheClearedToast(success);
                }
            } else {
                CookieManager cookieManager = CookieManager.getInstance();
                SettingsActivity activity = getActivity();
                if (cookieManager != null) {
                    // removeAllCookies with a null callback is the API 21+ form; older devices use
                    // the older synchronous call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cookieManager.removeAllCookies(null);
                    } else {
                        cookieManager.removeAllCookie();
                    }
                    if (AppUtils.isActivityAlive(activity)) {
                        activity.showCookiesClearedToast(true);
                    }
                } else {
                    if (AppUtils.isActivityAlive(activity)) {
                        activity.showCookiesClearedToast(false);
                    }
                }
            }
        } catch (Throwable e) {}
    }
}
