/*
 * Runs the app's platform download path against Robolectric's download manager: DownloadTask
 * enqueueing, SystemInProgressActivity's polled list and DatabaseHelper.updateDownloadStatuses.
 * The shadow is replaced by PlatformDownloadManager, whose query builds a MatrixCursor from the
 * enqueued requests. Tests enqueue downloads, then edit the shadow requests' status and sizes to
 * imitate progress, and requery advances the main looper so the list's poll runs. setUp spends id
 * 0, so app downloads are numbered from 1.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatera.meghna.database.DatabaseHelper;
import com.quatera.meghna.database.DownloadDao;
import com.quatera.meghna.database.DownloadId;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.downloader.system.SystemInProgressActivity;
import com.quatera.meghna.task.DownloadTask;
import com.quatera.meghna.thread.TaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import x.video.downloader.R;

/** The system downloader used before KitKat, its classes run directly on the host's DownloadManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemDownloadTest.PlatformDownloadManager.class)
public class SystemDownloadTest {

    /**
     * The host's manager, whose query cursor lacks what the platform's has (moving to a row,
     * observers, the status filter, a missing local uri as null): the same requests served in a
     * full cursor with the platform's columns. A request nobody has touched is pending.
     */
    @Implements(DownloadManager.class)
    public static class PlatformDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The filter field is read by reflection; it is null unless a status filter was set,
            // and then every row passes.
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            // Columns carry the platform's names so code reading by column name finds them;
            // last_modified_timestamp is always 0.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "uri", "local_uri", "status",
                    "total_size", "bytes_so_far", "last_modified_timestamp"});
            // Only ids named in the query are returned, and ids without a request, whether
            // cancelled or never enqueued, are skipped.
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                DownloadManager.Request request = getRequest(id);
                if (request != null) {
                    ShadowRequest r = Shadow.extract(request);
                    int status = r.getStatus() == 0 ? DownloadManager.STATUS_PENDING : r.getStatus();
                    // Status constants are bit flags, so a filter of RUNNING|PENDING (2|1=3) drops
                    // a SUCCESSFUL row, since 3&8 is 0.
                    if (statuses == null || (statuses & status) != 0) {
                        // The destination fills local_uri and stays null when none was set.
                        cursor.addRow(new Object[]{id, r.getTitle(), r.getUri(), r.getDestination(), status,
                                r.getTotalSize(), r.getBytesSoFar(), 0L});
                    }
                }
            }
            return cursor;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The host's ids start at 0, the platform's at 1 (the app records positive ids only).
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/")));
    }

    @Test
    public void enqueuesListsPollsAndCancelsDownloads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File folder = app.getExternalFilesDir(null);
        // A title that leads out of the folder is refused.
        for (String name : new String[]{"v.mp4", "w.mp4", "../x.mp4"}) {
            MediaInfo info = new MediaInfo();
            info.setKey("http://127.0.0.1:1/" + name);
            info.setPath(info.getKey());
            info.setTitle(name);
            DownloadManager2.getInstance().add(null, info);
            new DownloadTask(main, folder.getPath()).executeOnExecutor(TaskExecutor.getInstance().getExecutor(), info);
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
            assertEquals(name.startsWith("..") ? "Please try again." : "Downloading.", ShadowToast.getTextOfLatestToast());
            // Resetting the toast makes the next iteration wait for a new one.
            ShadowToast.reset();
        }
        DownloadDao table = DatabaseHelper.getInstance(app).getDownloadDao();
        // Only the two accepted downloads are recorded, as ids 1 and 2.
        assertEquals(Arrays.asList(1L, 2L), table.getDownloadIds(true));
        assertEquals(1, DownloadManager2.getInstance().getActiveCount());
        ShadowDownloadManager.ShadowRequest first = Shadow.extract(shadowOf(manager).getRequest(1));
        assertEquals("http://127.0.0.1:1/v.mp4", first.getUri().toString());
        assertEquals(Uri.fromFile(new File(folder, "v.mp4")), first.getDestination());
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(manager).getRequest(2))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        first.setStatus(DownloadManager.STATUS_RUNNING);
        first.setTotalSize(1000);
        first.setBytesSoFar(250);

        ActivityController<SystemInProgressActivity> controller = Robolectric.buildActivity(SystemInProgressActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listView);
        // The list is filled in the background, so its single row is awaited.
        TestSupport.waitFor(() -> list.getChildCount() == 1, 5000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("v.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(new File(folder, "v.mp4").getPath(), ((TextView) list.getChildAt(0).findViewById(R.id.currentPathTextView)).getText().toString());
        assertEquals(25, progress(list));

        // 500 of 1000 bytes shows as 50 after the next poll.
        first.setBytesSoFar(500);
        requery();
        TestSupport.waitFor(() -> progress(list) == 50, 5000);
        // While the screen is paused the poll does not update it: the progress stays 50 although
        // 750 bytes were written.
        controller.pause();
        first.setBytesSoFar(750);
        requery();
        assertEquals(50, progress(list));
        // Resuming restarts polling, and the row reaches 75.
        controller.resume();
        requery();
        TestSupport.waitFor(() -> progress(list) == 75, 5000);

        // Cancelling removes request 1 from the manager and its id from the table, leaving only 2;
        // after another poll the list is empty.
        list.getChildAt(0).findViewById(R.id.cancelButton).performClick();
        TestSupport.waitFor(() -> shadowOf(manager).getRequest(1) == null, 5000);
        assertEquals(Collections.singletonList(2L), table.getDownloadIds(true));
        requery();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0, 5000);
    }

    @Test
    public void statusSyncKeepsRunningMarksFinishedAndDropsTheRest() throws Exception {
        File kept = new File(app.getExternalFilesDir(null), "kept.mp4");
        kept.createNewFile();
        // Each case is enqueued with ids 1 to 7: a successful download with its file, one whose
        // file is gone, one with no destination, then running, paused, untouched and failed.
        Object[][] cases = {
                {DownloadManager.STATUS_SUCCESSFUL, kept},
                {DownloadManager.STATUS_SUCCESSFUL, new File(kept.getParentFile(), "gone.mp4")},
                {DownloadManager.STATUS_SUCCESSFUL, null},
                {DownloadManager.STATUS_RUNNING, null},
                {DownloadManager.STATUS_PAUSED, null},
                {0, null},
                {DownloadManager.STATUS_FAILED, null},
        };
        DatabaseHelper database = DatabaseHelper.getInstance(app);
        for (Object[] c : cases) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/v"));
            if (c[1] != null) {
                request.setDestinationUri(Uri.fromFile((File) c[1]));
            }
            long id = manager.enqueue(request);
            ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus((Integer) c[0]);
            database.getDownloadDao().insert(new DownloadId(id));
        }
        // Id 99 has no request in the manager.
        database.getDownloadDao().insert(new DownloadId(99));

        database.updateDownloadStatuses();

        // Ids 3 to 6 (successful without a destination, running, paused, pending) stay in the true
        // list and id 1 moves to the false list; ids 2, 7 and 99 are dropped.
        assertEquals(Arrays.asList(3L, 4L, 5L, 6L), database.getDownloadDao().getDownloadIds(true));
        assertEquals(Collections.singletonList(1L), database.getDownloadDao().getDownloadIds(false));
    }

    private static int progress(ListView list) {
        // Reads the first visible row, so the list must hold at least one.
        View row = list.getChildAt(0);
        return ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress();
    }

    /** Lets the screen's 3 s poll come due and gives its query a second to finish. */
    private static void requery() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The main looper is idled every 100 ms for a full second so results posted back from the
        // query thread are delivered.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
