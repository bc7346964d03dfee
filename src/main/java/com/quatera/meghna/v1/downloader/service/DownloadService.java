/*
 * Runs downloads as a foreground service. Each start intent is read on a background HandlerThread
 * and turned into a numbered command, which ServiceHandler executes against the download database
 * and task manager. The service also listens to the task manager: when a download reaches one of
 * the statuses in handleDownloadStatus, it queues command 6 for that id, so all bookkeeping stays
 * on one thread. ServiceHandler keeps the latest startId for each download id. Once no start is
 * active and the database has no pending request, it stops the service with the newest startId.
 */
package com.quatera.meghna.v1.downloader.service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.quatera.meghna.MainActivity;
import com.quatera.meghna.download.DownloadManager2;
import com.quatera.meghna.download.FileUtils;
import com.quatera.meghna.model.DownloadInfo;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.model.DownloadType;
import com.quatera.meghna.thread.DownloadListener2;
import com.quatera.meghna.thread.DownloadTask;
import com.quatera.meghna.util.ActiveTaskCounter;
import com.quatera.meghna.v1.downloader.activity.InProgressActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import x.video.downloader.R;

public class DownloadService extends Service implements DownloadListener2 {
    /**
     * Each start intent carries one of these strings under ACTION_KEY; dispatchIntent compares
     * them with equals, and an intent matching none of them is ignored.
     */
    public static String ACTION_KEY ="swa.vds.service.action";
    public static String ACTION_DOWNLOAD="swa.vds.service.action.download";
    public static String ACTION_RESUME="swa.vds.service.action.resume";
    public static String ACTION_PAUSE="swa.vds.service.action.pause";
    public static String ACTION_REMOVE="swa.vds.service.action.remove";
    public static String ACTION_RETRY="swa.vds.service.action.retry";

    private String channelId="swa.vds.service.channel.02";
    private String channelGroupId="swa.vds.service.channel.group.02";
    /**
     * Shared by startForeground and notify, so every start and finish replaces the same
     * notification instead of adding a new one.
     */
    private int notificationId=1;

    private HandlerThread handlerThread;
    private ServiceHandler handler;
    private DownloadManager2 downloadManager;
    private NotificationManager notificationManager;
    NotificationChannel channel = null;
    NotificationCompat.Builder notificationBuilder=null;

    /**
     * Does nothing below Android O. From O it reuses an existing channel with this id, and creates
     * the group and a low-importance channel only the first time.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
            return;
        }

        channel=notificationManager.getNotificationChannel(channelId);
        if(channel==null){
            channel=new NotificationChannel(channelId, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channel_description));
            NotificationChannelGroup group=new NotificationChannelGroup(channelGroupId,getString(R.string.group_name));
            notificationManager.createNotificationChannelGroup(group);
            channel.setGroup(channelGroupId);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Shows the end text, building a fresh notification when none exists yet, then leaves the
     * foreground while keeping the notification visible. It uses STOP_FOREGROUND_DETACH from
     * Android N and stopForeground(false) before N. Errors from stopForeground are ignored so that
     * onDestroy can complete.
     */
    private void finishForeground(){
        if(notificationBuilder==null){
            startForegroundNotification(getString(R.string.download_service_title),getString(R.string.download_service_end_details));
        }else {
            notificationBuilder.setContentTitle(getString(R.string.download_service_title))
                    .setContentText(getString(R.string.download_service_end_details))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.download_service_end_details)));
            notificationManager.notify(notificationId,notificationBuilder.build());
        }
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_DETACH);
            }else{
                stopForeground(false);
            }
        }catch (Throwable ignored){}
    }

    @Override
    public void onCreate() {
        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is shown first, because a service started with startForegroundService
        // must call startForeground promptly.
        startForegroundNotification(getString(R.string.download_service_title),getString(R.string.download_service_start_details));
        handlerThread=new HandlerThread("swaHandlerThread", 9);
        handlerThread.start();
        downloadManager=DownloadManager2.getInstance(getApplicationContext());
        // Commands run on the HandlerThread's looper, so ServiceHandler's maps are only touched
        // from that single thread.
        handler=new ServiceHandler(handlerThread.getLooper(),this,downloadManager);
        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        downloadManager.getTaskManager().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is dropped before cancelAll, so updates caused by the cancellation no
        // longer reach handleDownloadStatus. Quitting the thread afterwards discards any queued
        // commands.
        downloadManager.getTaskManager().removeListener(this);
        downloadManager.getTaskManager().cancelAll();
        if(handlerThread!=null){
            handlerThread.quit();
            handlerThread.interrupt();
        }
        finishForeground();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        Log.d("startId",String.valueOf(startId));
        // On Android P and later, the foreground notification is posted again on every start
        // before the intent is dispatched.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            startForegroundNotification(getString(R.string.download_service_title), getString(R.string.download_service_start_details));
        }
        dispatchIntent(intent,flags,startId);
        // START_STICKY lets the system restart the service with a null intent, which
        // dispatchIntent turns into command 7 with id 0.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds the latest start seen for one download id; active stays true until stopIfIdle is
     * called for that id.
     */
    private static class StartRecord{
        private int startId;
        private boolean active;
        StartRecord(int startId,boolean active){
            this.startId=startId;
            this.active=active;
        }
    }

    private static class ServiceHandler extends Handler{
        private WeakReference<DownloadService> serviceRef;
        /**
         * startRecords and downloadIds hold the same ids. downloadIds lists each id once, ordered
         * by most recent start, and every entry has a record, which stopIfIdle relies on when it
         * reads the last one.
         */
        private Map<Long,StartRecord> startRecords=new HashMap<>();
        private List<Long> downloadIds=new ArrayList<>();
        private DownloadManager2 downloadManager;

        ServiceHandler(Looper looper, DownloadService service, DownloadManager2 downloadManager){
            super(looper);
            this.serviceRef=new WeakReference<>(service);
            this.downloadManager=downloadManager;
        }
        /**
         * Replaces the id's record with a new active start and moves the id to the end: for [5, 8]
         * and id 5 the list becomes [8, 5]. remove receives a boxed Long here, so it removes by
         * value, not by index.
         */
        private void recordStartId(long downloadId,int startId){
            startRecords.put(downloadId,new StartRecord(startId,true));
            if(downloadIds.contains(downloadId)){
                downloadIds.remove(downloadId);
            }
            downloadIds.add(downloadId);
        }
        @Override
        public void handleMessage(Message msg) {
            try {
                DownloadService service = serviceRef.get();
                if (service == null) return;
                int cmd = msg.arg1;
                long downloadId;
                int startId;
                Bundle bundle = msg.getData();
                // arg1: 1 download, 2 pause, 3 resume, 4 retry, 5 remove, 6 download ended, 7 started
                // without an intent
                switch (cmd) {
                    // Pause records the start first. If the task is running, the record stays
                    // active until a later stopIfIdle for this id; otherwise the start is released
                    // at once.
                    case 2:
                        downloadId = bundle.getLong("swa.vds.service.param.id");
                        startId = bundle.getInt("startId");
                        recordStartId(downloadId, startId);
                        if (downloadManager.getTaskManager().isRunning(downloadId)) {
                            downloadManager.getTaskManager().pauseTask(downloadId);
                        } else {
                            stopIfIdle(downloadId);
                        }
                        break;
                    case 1:
                        // The new download's request is stored, then it starts as a retry does. A
                        // request that could not be stored has id -1, which releases the start.
                        bundle.putLong("swa.vds.service.param.id", downloadManager.getDatabase().enqueueRequest(new DownloadInfo(
                                bundle.getString("swa.vds.service.param.url"), bundle.getString("swa.vds.service.param.path"),
                                bundle.getString("swa.vds.service.param.filename"), bundle.getString("swa.vds.service.param.title"))));
                    case 3:
                    case 4:
                        downloadId = bundle.getLong("swa.vds.service.param.id");
                        startId = bundle.getInt("startId");
                        DownloadRecord record = downloadManager.getDatabase().getRequest(downloadId);
                        // The start is recorded before the null check so that stopIfIdle can
                        // release it when the request no longer exists.
                        recordStartId(downloadId, startId);
                        if (record == null) {
                            stopIfIdle(downloadId);
                            return;
                        }
                        // A download that is already running is left alone, and its start stays
                        // active until a later stopIfIdle for this id.
                        if (!downloadManager.getTaskManager().isRunning(downloadId)) {
                            DownloadTask downloader = new DownloadTask(service.getApplicationContext(),
                                    record, downloadManager.getTaskManager());
                            // report the download as pending before the task is queued
                            downloadManager.getDatabase().updateStatus(downloadId,900,-1);
                            downloadManager.getTaskManager().dispatchUpdate(downloadId,900,record.getStatus()
                                    ,record.getDownloaded(),record.getTotalBytes(),-1,record.getPath());
                            // When the task manager refuses the task, status 904 is stored and
                            // dispatched, and the start is released.
                            if (!downloadManager.getTaskManager().submitTask(record.getId(), downloader)) {
                                downloadManager.getDatabase().updateStatus(downloadId,904,-1);
                                downloadManager.getTaskManager().dispatchUpdate(downloadId,904,record.getStatus()
                                        ,record.getDownloaded(),record.getTotalBytes(),-1,record.getPath());
                                stopIfIdle(downloadId);
                            }
                        }
                        break;
                    case 7:
                        downloadId = bundle.getLong("swa.vds.service.param.id");
                        startId = bundle.getInt("startId");
                        recordStartId(downloadId, startId);
                        // Reached for starts with no intent or no extras, such as a sticky
                        // restart; id 0 serves only as the key for that start's record.
                        downloadManager.getDatabase().resetInterruptedRequests();
                        stopIfIdle(downloadId);
                        break;
                    case 6:
                        // Sent by handleDownloadStatus with startId 0 and records no start. It
                        // drops the finished task and releases the start already recorded for this
                        // id.
                        downloadId=bundle.getLong("swa.vds.service.param.id");
                        downloadManager.getTaskManager().removeCompleted(downloadId);
                        stopIfIdle(downloadId);
                        break;
                    case 5:
                        downloadId=bundle.getLong("swa.vds.service.param.id");
                        startId = bundle.getInt("startId");
                        recordStartId(downloadId, startId);
                        DownloadRecord downloadRecord=downloadManager.getDatabase().getRequest(downloadId);
                        if(downloadRecord==null){
                            stopIfIdle(downloadId);
                            return;
                        }
                        // When cancelTask returns false, the request and its files are removed
                        // here. When it returns true, this branch does nothing more and the start
                        // stays active until a later stopIfIdle for this id.
                        if(!downloadManager.getTaskManager().cancelTask(downloadId)){
                            removeDownloadFiles(downloadRecord);
                        }
                        break;
                    default:
                        break;
                }
            }catch (Throwable ignored){}
        }

        /**
         * Example: downloadIds is [5, 8], 5 is inactive, and 8 is active with startId 4.
         * stopIfIdle(8) marks 8 inactive, the loop finds nothing active, and with no pending
         * request stopSelfResult(4) is called. A null or unknown id changes no record but still
         * runs the check.
         */
        private void stopIfIdle(Long downloadId) {
            if (downloadId != null) {
                if (downloadIds.contains(downloadId)) {
                    if (startRecords.containsKey(downloadId)) {
                        startRecords.get(downloadId).active = false;
                    }
                }
            }

            for (Long recordedId : downloadIds) {
                if (startRecords.containsKey(recordedId)) {
                    StartRecord startRecord =startRecords.get(recordedId);
                    if (startRecord.active) {
                        return;
                    }
                }
            }

            if(!downloadManager.getDatabase().hasPendingRequests()){
                DownloadService service = serviceRef.get();
                if (service == null) return;
                // With no start recorded at all, there is no startId to pass, so plain stopSelf()
                // is used.
                int lastIndex = downloadIds.size()-1;
                if(lastIndex>=0) {
                    int startIdStop = startRecords.get(downloadIds.get(lastIndex)).startId;
                    Log.d("startIdStop", String.valueOf(startIdStop));
                    // stopSelfResult fails when a newer start arrived after that id. While that
                    // start's command is still queued here, it is left to stop the service later;
                    // otherwise the fallback stopSelf() ignores startIds.
                    boolean stopValue = service.stopSelfResult(startIdStop);
                    Log.d("startIdStop", String.valueOf(stopValue));
                    // hasMessages(0) matches any queued command, because sendMessage never sets
                    // what.
                    if (!stopValue && !hasMessages(0)) {
                        if (ActiveTaskCounter.getInstance().count() <= 0) {
                            service.stopSelf();
                        } else if (!downloadManager.getDatabase().hasPendingRequests()) {
                            service.stopSelf();
                        }
                    }
                }else {
                    service.stopSelf();
                }
            }
        }

        /**
         * Files are deleted only if the database row was deleted. Status 905 with zeroed progress
         * is dispatched even when a deletion fails; once it reaches this service's listener, it
         * becomes command 6.
         */
        private void removeDownloadFiles(DownloadRecord downloadRecord){
            if (downloadRecord != null) {
                try {
                    if(downloadManager.getDatabase().deleteRequest(downloadRecord.getId())){
                        // For M3U8 downloads, the sibling path built from the file path and id is
                        // also deleted recursively.
                        if(downloadRecord.getType()== DownloadType.M3U8.ordinal()){
                            FileUtils.deleteRecursive(FileUtils.siblingFile(downloadRecord.getPath(),downloadRecord.getId()));
                        }
                        FileUtils.deleteFile(downloadRecord.getPath());
                        DownloadService service = serviceRef.get();
                        if(service!=null){
                            // The deleted path is scanned so the media store reflects that the
                            // file is gone.
                            MediaScannerConnection.scanFile(service.getApplicationContext(),new String[]{downloadRecord.getPath()}
                                    ,null,null);
                        }
                    }
                }catch (Throwable ignored){}
                downloadManager.getTaskManager().dispatchUpdate(downloadRecord.getId(),905,0,0L,0L,-1,downloadRecord.getPath());
            }
        }
    }

    /**
     * Finished files are passed to the media scanner. If isMediaScanEnabled returns false, the
     * record's gallery value is set to 0 instead.
     */
    protected void scanDownloadedFile(long id,String path){
        if(isMediaScanEnabled()){
            MediaScannerConnection.scanFile(getApplicationContext(),new String[]{path},null,null);
        }else {
            downloadManager.getDatabase().updateGallery(id,0);
        }
    }

    /**
     * Always true here; a subclass can override it to skip scanning.
     */
    protected boolean isMediaScanEnabled(){
        return true;
    }

    /**
     * Each call rebuilds notificationBuilder, and finishForeground later reuses it for the end
     * text.
     */
    private void startForegroundNotification(String title,String details){
        createNotificationChannel();
        notificationBuilder=buildNotification(title,details);
        startForeground(notificationId,notificationBuilder.build());
    }

    /**
     * Builds a two-activity back stack with MainActivity under cls, so backing out of the opened
     * screen lands in the main activity. Request code 0 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent each time.
     */
    private PendingIntent buildContentIntent(Class cls){
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent targetIntent = new Intent(this, cls);
        Intent[] intents=new Intent[]{mainIntent,targetIntent};
        return PendingIntent.getActivities(this,0,intents,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The builder starts without a channel, and the channel id is set only from Android O, where
     * channels exist. setAutoCancel(false) keeps the notification after a tap.
     */
    private NotificationCompat.Builder buildNotification(String title,String details){
        NotificationCompat.Builder builder=new NotificationCompat.Builder(this,(String) null)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(details)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(details))
                .setAutoCancel(false);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            builder.setChannelId(channelId);
        }
        builder.setContentIntent(buildContentIntent(InProgressActivity.class));
        return builder;
    }

    /**
     * Status 903 scans the file before queuing command 6. The four statuses below only queue
     * command 6, and any other status is ignored.
     */
    private void handleDownloadStatus(long downloadId, int status, int percent, long downloaded, long total, int errorCode, String path){
        switch (status){
            case 903:
                scanDownloadedFile(downloadId,path);
                sendCommand(downloadId,0,6);
                break;
            case -900:
            case 902:
            case 904:
            case 905:
                sendCommand(downloadId,0,6);
                break;
        }
    }

    /**
     * Parsing is posted to the handler thread, so the commands it queues keep the order in which
     * the starts arrived.
     */
    private void dispatchIntent(final Intent intent, final int flags, final int startId){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (intent == null || intent.getExtras() == null) {
                    sendCommand(0, startId, 7);
                    return;
                }
                String action=intent.getExtras().getString(ACTION_KEY);
                // An intent without an action string is dropped without recording its startId.
                if(action==null){
                    return;
                }
                if(action.equals(ACTION_DOWNLOAD)){
                    String url=intent.getExtras().getString("swa.vds.service.param.url");
                    String path=intent.getExtras().getString("swa.vds.service.param.path");
                    String title=intent.getExtras().getString("swa.vds.service.param.title");
                    String fileName=intent.getExtras().getString("swa.vds.service.param.filename");

                    // The download fields are carried to command 1, which stores them as a new
                    // request before starting it.
                    Bundle bundle = new Bundle();
                    bundle.putString("swa.vds.service.param.url", url);
                    bundle.putString("swa.vds.service.param.path",path);
                    bundle.putString("swa.vds.service.param.title",title);
                    bundle.putString("swa.vds.service.param.filename",fileName);
                    bundle.putInt("startId",startId);
                    sendMessage(1, bundle);

                }else if(action.equals(ACTION_RESUME)){
                    long id=intent.getExtras().getLong("swa.vds.service.param.id");
                    sendCommand(id,startId,3);
                }else if(action.equals(ACTION_PAUSE)){
                    long id=intent.getExtras().getLong("swa.vds.service.param.id");
                    sendCommand(id,startId,2);

                }else if(action.equals(ACTION_REMOVE)){
                    long id=intent.getExtras().getLong("swa.vds.service.param.id");
                    sendCommand(id,startId,5);
                }else if(action.equals(ACTION_RETRY)){
                    long id=intent.getExtras().getLong("swa.vds.service.param.id");
                    sendCommand(id,startId,4);
                }
            }
        });
    }

    private void sendCommand(long id, int startId, int command){
        Bundle bundle = new Bundle();
        bundle.putLong("swa.vds.service.param.id", id);
        bundle.putInt("startId", startId);
        sendMessage(command, bundle);
    }

    /**
     * Messages sent before onCreate creates the handler are dropped. The command goes in arg1 and
     * what stays 0.
     */
    public void sendMessage(int command, Bundle data) {
        if(handler != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = command;
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onDownloadUpdate(long downloadId, int status, int percent, long downloaded, long total, int errorCode, String path) {
        // handleDownloadStatus only queues messages, so whatever thread delivers this update, the
        // work runs on the handler thread.
        handleDownloadStatus(downloadId,status,percent,downloaded,total,errorCode,path);
    }
}
