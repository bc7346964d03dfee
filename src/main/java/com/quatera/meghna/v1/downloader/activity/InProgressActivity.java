/*
 * Lists the downloads whose stored status is one of five values and keeps each row current while
 * the screen is open. onCreate sets up the list, registers the activity as a task-manager listener
 * and loads the records on a background executor. LoadDownloadsTask hands the records back to
 * showDownloads. Progress callbacks move to the main thread before they touch the adapter, and row
 * actions go either to CancelDownloadTask or to DownloadService through DownloadServiceLauncher.
 */
package com.quatera.meghna.v1.downloader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.quatera.meghna.BaseActivity;
import com.quatera.meghna.download.core.DownloadActionListener;
import com.quatera.meghna.download.core.adapter.DownloadAdapter;
import com.quatera.meghna.download.DownloadManager2;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.thread.DownloadListener2;
import com.quatera.meghna.thread.TaskExecutor;
import com.quatera.meghna.task.CancelDownloadTask;
import com.quatera.meghna.ui.RecyclerViewEmptySupport;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.v1.downloader.service.DownloadServiceLauncher;

import java.lang.ref.WeakReference;
import java.util.List;

import x.video.downloader.R;

public class InProgressActivity extends BaseActivity implements DownloadActionListener,DownloadListener2 {
    private DownloadManager2 downloadManager;
    private DownloadAdapter adapter;
    /**
     * Bound to the main looper, so onDownloadUpdate can move adapter changes onto the UI thread
     * from whatever thread the task manager calls it on.
     */
    private Handler handler;
    private RecyclerViewEmptySupport recyclerView;

    public DownloadManager2 getDownloadManager() {
        return downloadManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_fragment_download_inprogress);

        recyclerView= findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setEmptyView(findViewById(R.id.emptyList));
        adapter=new DownloadAdapter(this);
        recyclerView.setAdapter(adapter);

        handler=new Handler(Looper.getMainLooper());
        setupNavigation();

        downloadManager=DownloadManager2.getInstance(getApplicationContext());
        // Registered here and removed in onDestroy; the two calls must stay paired so that updates
        // stop once the activity is gone.
        downloadManager.getTaskManager().addListener(this);

        // Runs on the app's shared executor rather than AsyncTask's default serial one; rows
        // appear only after onPostExecute delivers the list.
        new LoadDownloadsTask(this).executeOnExecutor(TaskExecutor.getInstance().getExecutor());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadManager.getTaskManager().removeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Selecting the download item after both creation and resume keeps the bottom navigation
        // in step whenever this screen returns to the front.
        bottomNavigation.setSelectedItemId(R.id.downloadButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottomNavigation.setSelectedItemId(R.id.downloadButton);
    }

    @Override
    public void onDownloadUpdate(final long downloadId, final int status, final int percent, final long downloaded, final long total, final int errorCode, final String path) {
        // RecyclerView adapters must be changed on the main thread, so the update is posted
        // instead of being applied directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.updateProgress(downloadId,status,percent,downloaded,total,errorCode);
                // 903: the download has finished
                if(status==903){
                    Toast.makeText(InProgressActivity.this,R.string.download_complete,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showDownloads(List<DownloadRecord> records){
        adapter.setItems(records);
    }

    /**
     * Static and holding only a weak activity reference, so a slow query does not keep the
     * activity in memory. The manager is read in the constructor, on the calling thread, before
     * the task starts.
     */
    private static class LoadDownloadsTask extends AsyncTask<Void,Boolean,List<DownloadRecord>>{
        WeakReference<InProgressActivity> activityRef;
        DownloadManager2 downloadManager;
        LoadDownloadsTask(InProgressActivity activity){
            this.activityRef=new WeakReference<>(activity);
            this.downloadManager=activity.getDownloadManager();
        }

        @Override
        protected List<DownloadRecord> doInBackground(Void... voids) {
            // Returns every stored request whose status is one of these five values; this set
            // decides which downloads the screen lists.
            return downloadManager.getDatabase()
                    .getRequestsByStatus(901,900,902,-900,904);
        }

        @Override
        protected void onPostExecute(List<DownloadRecord> downloadRecords) {
            super.onPostExecute(downloadRecords);
            // A null result leaves the list unchanged. The activity may have finished while the
            // query ran, so it is checked before the rows are set.
            if(downloadRecords!=null){
                InProgressActivity activity=activityRef.get();
                if(AppUtils.isActivityAlive(activity)){
                    activity.showDownloads(downloadRecords);
                }
            }
        }
    }

    @Override
    public void onDownloadAction(final long downloadId, int action) {
        // Action 904 cancels through CancelDownloadTask on the shared executor; every other action
        // value asks the service to remove the download.
        if(action==904){
            TaskExecutor.getInstance().submit(new CancelDownloadTask(InProgressActivity.this,downloadManager,downloadId));

        }else {
            DownloadServiceLauncher.sendRemove(getApplicationContext(),downloadId);
        }
    }

    @Override
    public void onRetryDownload(long downloadId) {
        // The service runs retry as command 4, which reloads the record and submits a new task if
        // none is running.
        DownloadServiceLauncher.sendRetry(getApplicationContext(),downloadId);
    }

    @Override
    public int getActionType() {
        return 1;
    }

    @Override
    public int getTabIndex() {
        return 1;
    }
}
