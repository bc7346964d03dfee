/*
 * Builds intents that carry a download id and an action string to DownloadService, and starts the
 * service with them: as a foreground service on Android O and later, and as a plain service before
 * O.
 */
package com.quatera.meghna.v1.downloader.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class DownloadServiceLauncher {
    /**
     * On O and later, the started service must call startForeground promptly; DownloadService does
     * this in onCreate, and again in onStartCommand from Android P.
     */
    private static void startServiceCompat(Context context,Intent intent){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }else {
            context.startService(intent);
        }
    }

    public static void sendRetry(Context context,long downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("swa.vds.service.param.id",downloadId);
        intent.putExtra(DownloadService.ACTION_KEY,DownloadService.ACTION_RETRY);
        startServiceCompat(context,intent);
    }

    public static void sendRemove(Context context,long downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("swa.vds.service.param.id",downloadId);
        intent.putExtra(DownloadService.ACTION_KEY,DownloadService.ACTION_REMOVE);
        startServiceCompat(context,intent);
    }
}
