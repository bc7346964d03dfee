/*
 * Checks what MainActivity does at start with download requests left in RequestDatabase. Rows are
 * seeded by request with numeric statuses 900 to 903. The activity asks for storage permission
 * and, when some rows are unfinished, shows a resume dialog; accepting starts one service per
 * resumed id. A second later, background work rewrites or deletes rows. That work is awaited by
 * comparing the TaskExecutor pool's completed and total task counts. pendingStatus on the activity
 * records how the check ended: 0 with nothing unfinished, 2 after either dialog button and 3 after
 * back.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.quatera.meghna.database2.RequestDatabase;
import com.quatera.meghna.model.DownloadInfo;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.thread.DownloadManager2;
import com.quatera.meghna.thread.TaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/** What MainActivity checks and cleans when it starts. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RequestDatabase requests;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The database is fetched after the reset, so each test seeds a fresh instance.
        requests = RequestDatabase.getInstance(app);
    }

    @Test
    public void offersToResumeUnfinishedDownloadsAndCleansTheRest() throws Exception {
        long queued = request("a", 900);
        long running = request("b", 901);
        long stopped = request("c", 902);
        // The row with status 903 is the one not offered for resumption.
        request("d", 903);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Storage write permission is the first thing the activity requests.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog dialog = awaitDialog();
        assertEquals(2, main.pendingStatus);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, main.pendingStatus);
        List<Long> resumed = new ArrayList<>();
        // Drains every started service; each carries its request id under this extra, and -1 means
        // it was missing.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            resumed.add(service.getLongExtra("swa.vds.service.param.id", -1));
        }
        // Services start for the 900, 901 and 902 rows, in insertion order.
        assertEquals(Arrays.asList(queued, running, stopped), resumed);

        // A second later, with no download running, finished rows whose file is gone go and
        // interrupted ones are marked stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitBackgroundWork();
        // After cleanup the three resumed rows all have status 902, and the 903 row, whose file
        // was never made, is gone.
        assertEquals(Arrays.asList(queued, running, stopped), ids(requests.getRequestsByStatus(902)));
        assertTrue(requests.getRequestsByStatus(900, 901, 903).isEmpty());
    }

    @Test
    public void nothingUnfinishedLeaveAndBackEachEndTheCheck() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitBackgroundWork();
        // With an empty database no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, main.pendingStatus);

        // A download still running keeps its row as it is.
        CountDownLatch release = new CountDownLatch(1);
        // A task held on the latch for up to five seconds keeps a download counted as running
        // during the next start.
        DownloadManager2.getInstance().submitTask(1, () -> release.await(5, java.util.concurrent.TimeUnit.SECONDS));
        long running = request("a", 901);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = awaitDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitBackgroundWork();
        assertFalse(dialog.isShowing());
        assertEquals(2, main.pendingStatus);
        // Declining starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        // With a download running, the 901 row keeps its status.
        assertEquals(901, requests.getRequest(running).getStatus());
        // Releasing the latch ends the held task so it does not outlive the test.
        release.countDown();

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 901 row is still there, so the dialog returns; back dismisses it without resuming
        // anything.
        awaitDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, main.pendingStatus);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private long request(String name, int status) {
        // Each request points at loopback port 1 and the files directory, with the name reused for
        // the file and title.
        long id = requests.enqueueRequest(new DownloadInfo("http://127.0.0.1:1/" + name, app.getFilesDir().getPath(), name + ".mp4", name));
        requests.updateStatus(id, status, -1);
        return id;
    }

    private static AlertDialog awaitDialog() throws Exception {
        // Dialogs appear asynchronously, so this waits until the latest one is showing; the cast
        // fails if it is not an AlertDialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void awaitBackgroundWork() throws Exception {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) TaskExecutor.getInstance().getExecutor();
        // Both counts are approximate by the ThreadPoolExecutor contract, so this waits until they
        // agree, meaning every submitted task has finished.
        TestSupport.waitFor(() -> executor.getCompletedTaskCount() == executor.getTaskCount(), 5000);
    }

    private static List<Long> ids(List<DownloadRecord> records) {
        List<Long> ids = new ArrayList<>();
        for (DownloadRecord record : records) {
            ids.add(record.getId());
        }
        return ids;
    }
}
