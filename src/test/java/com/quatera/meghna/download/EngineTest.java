/*
 * Runs the download engine end to end under Robolectric against a loopback HttpServer. Most tests
 * queue a row in RequestDatabase and ask DownloadServiceLauncher for a service start. They hand
 * that recorded intent to a new DownloadService, then poll the row until its status reaches the
 * expected code. Others drive InProgressActivity or report straight through the thread
 * DownloadManager2. Here 903 is the status a finished download reaches, 904 the one after a 404, a
 * 410 playlist or a cut body, and 902 the one after a refused connection.
 */
package com.quatera.meghna.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.quatera.meghna.MainActivity;
import com.quatera.meghna.TestSupport;
import com.quatera.meghna.database2.RequestDatabase;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.model.DownloadInfo;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.model.DownloadType;
import com.quatera.meghna.task.FileDownloadTask;
import com.quatera.meghna.util.MediaLinkResolver;
import com.quatera.meghna.thread.TaskExecutor;
import com.quatera.meghna.v1.downloader.activity.InProgressActivity;
import com.quatera.meghna.v1.downloader.service.DownloadService;
import com.quatera.meghna.v1.downloader.service.DownloadServiceLauncher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import x.video.downloader.R;

/**
 * The app's own download engine, run by DownloadService.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private Application app;
    private HttpServer server;
    /**
     * Download folder inside the app's files directory; setUp does not create it.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Must come before anything calls a getInstance, or the test would reuse the previous
        // test's database and managers.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        dir = new File(app.getFilesDir(), "videos");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Runs the service for the start the app asked for, as the host would. */
    private ServiceController<DownloadService> startRequestedService() {
        // Takes the next recorded start and removes it, so each call must follow exactly one
        // request for a start. Each call builds a new service and delivers the intent as start id
        // 1.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private DownloadRecord record(long id) {
        return RequestDatabase.getInstance(app).getRequest(id);
    }

    @Test
    public void downloadsAVideoQueuedFromTheBrowser() throws Exception {
        final byte[] video = bytes(300_000, 1);
        server.createContext("/clip.mp4", exchange -> TestSupport.send(exchange, 200, "video/mp4", video));
        // Collects every status the manager reports, across all request ids.
        final List<Integer> heard = new CopyOnWriteArrayList<>();
        com.quatera.meghna.thread.DownloadManager2.getInstance().addListener(
                (id, status, progress, recorded, total, percent, path) -> heard.add(status));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaInfo info = MediaLinkResolver.resolveLink(TestSupport.url(server, "/clip.mp4"), true);
        // Runs FileDownloadTask on the app's own executor; it queues the request and asks for the
        // service start that the next line waits for.
        new FileDownloadTask(activity, dir.getPath()).executeOnExecutor(TaskExecutor.getInstance().getExecutor(), info);
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10_000);

        ServiceController<DownloadService> service = startRequestedService();
        final File file = new File(dir, "clip.mp4");
        // Both a 903 report and the service's own stopSelf are awaited before the file is read.
        TestSupport.waitFor(() -> heard.contains(903) && shadowOf(service.get()).isStoppedBySelf(), 20_000);
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        List<DownloadRecord> done = RequestDatabase.getInstance(app).getRequestsByStatus(903);
        assertEquals(1, done.size());
        assertEquals(video.length, done.get(0).getTotalBytes());
        assertEquals(video.length, done.get(0).getDownloaded());
    }

    /** Queues a request as FileDownloadTask does and asks the service for it, as a retry does. */
    private long queue(String url, String fileName) {
        long id = RequestDatabase.getInstance(app).enqueueRequest(new DownloadInfo(url, dir.getPath(), fileName, fileName));
        DownloadServiceLauncher.sendRetry(app, id);
        return id;
    }

    private void waitForStatus(long id, int status) throws Exception {
        TestSupport.waitFor(() -> record(id) != null && record(id).getStatus() == status, 20_000);
    }

    @Test
    public void resumesWithARangeOrRewritesWhenTheServerIgnoresIt() throws Exception {
        final byte[] video = bytes(200_000, 2);
        final List<String> ranges = new CopyOnWriteArrayList<>();
        // The "/" context matches every path, so one handler serves both names.
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips every non-digit, so "bytes=70000-" gives 70000.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            if (exchange.getRequestURI().getPath().equals("/ranged.mp4")) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (video.length - 1) + "/" + video.length);
                TestSupport.send(exchange, 206, "video/mp4", Arrays.copyOfRange(video, from, video.length));
            } else {
                TestSupport.send(exchange, 200, "video/mp4", video);
            }
        });
        for (String name : new String[]{"ranged.mp4", "whole.mp4"}) {
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Arrays.copyOf(video, 70_000));
            long id = queue(TestSupport.url(server, "/" + name), name);
            startRequestedService();
            waitForStatus(id, 903);
            assertArrayEquals(name, video, Files.readAllBytes(file.toPath()));
            assertEquals(video.length, record(id).getDownloaded());
            assertEquals(video.length, record(id).getTotalBytes());
        }
        // Exactly one request per file, each asking to resume at the bytes already on disk.
        assertEquals(Arrays.asList("bytes=70000-", "bytes=70000-"), ranges);
    }

    @Test
    public void downloadsAnM3u8PlaylistAndMergesItsSegmentsInOrder() throws Exception {
        final byte[][] segments = {bytes(5000, 3), bytes(7000, 4), bytes(3000, 5)};
        server.createContext("/master.m3u8", exchange -> TestSupport.send(exchange, 200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhls/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1\nother.m3u8\n".getBytes()));
        server.createContext("/hls/index.m3u8", exchange -> TestSupport.send(exchange, 200, "application/vnd.apple.mpegurl",
                ("#EXTM3U\n#EXTINF:4,\n" + TestSupport.url(server, "/hls/a/s0.ts") + "\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\n"
                        + TestSupport.url(server, "/b/s2.ts") + "\n#EXT-X-ENDLIST\n").getBytes()));
        server.createContext("/hls/a/s0.ts", exchange -> TestSupport.send(exchange, 200, "video/mp2t", segments[0]));
        server.createContext("/hls/s1.ts", exchange -> TestSupport.send(exchange, 200, "video/mp2t", segments[1]));
        server.createContext("/b/s2.ts", exchange -> TestSupport.send(exchange, 200, "video/mp2t", segments[2]));

        long id = queue(TestSupport.url(server, "/master.m3u8"), "show.mp4");
        // The type is already set when the row is queued, before the service has fetched anything.
        assertEquals(DownloadType.M3U8.ordinal(), record(id).getType());
        startRequestedService();
        waitForStatus(id, 903);
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        for (byte[] segment : segments) {
            merged.write(segment);
        }
        assertArrayEquals(merged.toByteArray(), Files.readAllBytes(new File(dir, "show.mp4").toPath()));
        // The per-download folder named after the request id is gone once the merge is done.
        assertFalse(new File(dir, String.valueOf(id)).exists());
    }

    @Test
    public void failsOnAServerErrorAndRetriesFromTheInProgressScreen() throws Exception {
        final byte[] video = bytes(50_000, 6);
        final AtomicBoolean serving = new AtomicBoolean(false);
        // serving is read on each request, so the same URL answers 404 with no body until the flag
        // is set, then the video.
        server.createContext("/late.mp4", exchange -> TestSupport.send(exchange, serving.get() ? 200 : 404, "video/mp4",
                serving.get() ? video : new byte[0]));
        long id = queue(TestSupport.url(server, "/late.mp4"), "late.mp4");
        startRequestedService();
        waitForStatus(id, 904);
        assertEquals(404, record(id).getError());

        serving.set(true);
        InProgressActivity screen = Robolectric.buildActivity(InProgressActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.getChildCount() == 1, 10_000);
        // Retry asks for another service start, which the next line hands to a new service.
        list.getChildAt(0).findViewById(R.id.retryButton).performClick();
        startRequestedService();
        waitForStatus(id, 903);
        assertArrayEquals(video, Files.readAllBytes(new File(dir, "late.mp4").toPath()));
    }

    @Test
    public void pausesWhenTheConnectionIsRefusedAndFailsWhenThePlaylistCantBeRead() throws Exception {
        server.createContext("/gone.m3u8", exchange -> TestSupport.send(exchange, 410, null, new byte[0]));
        // A server started and stopped at once leaves a URL whose port no longer accepts
        // connections.
        HttpServer closed = TestSupport.server();
        String refused = TestSupport.url(closed, "/video.mp4");
        closed.stop(0);
        long direct = queue(refused, "refused.mp4");
        startRequestedService();
        waitForStatus(direct, 902);
        long playlist = queue(TestSupport.url(server, "/gone.m3u8"), "gone.mp4");
        startRequestedService();
        waitForStatus(playlist, 904);

        // removing the failed playlist from the screen also removes the parts an earlier run left
        File parts = new File(dir, String.valueOf(playlist));
        // Both calls return true only if neither the folder nor the file existed, so the failed
        // playlist run left no parts folder of its own.
        assertTrue(parts.mkdirs() && new File(parts, "vd_1.nomedia").createNewFile());
        InProgressActivity screen = Robolectric.buildActivity(InProgressActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.getChildCount() == 2, 10_000);
        // The second row is taken to be the playlist, queued after the refused download.
        list.getChildAt(1).findViewById(R.id.cancelButton).performClick();
        TestSupport.waitFor(() -> record(playlist) == null, 10_000);
        assertFalse(parts.exists());

        // a body that ends before its Content-Length is a failure, not a finished download
        server.createContext("/cut.mp4", exchange -> {
            // Promises 10,000 bytes, sends 4,000 and closes; errors from the cut exchange are
            // ignored in the handler.
            exchange.sendResponseHeaders(200, 10_000);
            try {
                exchange.getResponseBody().write(new byte[4_000]);
                exchange.close();
            } catch (Exception ignored) {
            }
        });
        long cut = queue(TestSupport.url(server, "/cut.mp4"), "cut.mp4");
        startRequestedService();
        waitForStatus(cut, 904);
    }

    @Test
    public void downloadsWhatAStartWithTheDownloadActionNames() throws Exception {
        final byte[] video = bytes(40_000, 8);
        server.createContext("/asked.mp4", exchange -> TestSupport.send(exchange, 200, "video/mp4", video));
        Intent intent = new Intent(app, DownloadService.class)
                .putExtra(DownloadService.ACTION_KEY, DownloadService.ACTION_DOWNLOAD)
                .putExtra("swa.vds.service.param.url", TestSupport.url(server, "/asked.mp4"))
                .putExtra("swa.vds.service.param.path", dir.getPath())
                .putExtra("swa.vds.service.param.title", "Asked")
                .putExtra("swa.vds.service.param.filename", "asked.mp4");
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // The service is built straight from this intent, not from a recorded start, and the test
        // waits for it to stop itself.
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 20_000);
        assertArrayEquals(video, Files.readAllBytes(new File(dir, "asked.mp4").toPath()));
        assertEquals("Asked", RequestDatabase.getInstance(app).getRequestsByStatus(903).get(0).getTitle());
    }

    @Test
    public void aScreenOpenedWhileADownloadReportsDoesNotBreakTheReport() throws Exception {
        com.quatera.meghna.thread.DownloadManager2 manager = com.quatera.meghna.thread.DownloadManager2.getInstance();
        CountDownLatch reporting = new CountDownLatch(1);
        CountDownLatch opened = new CountDownLatch(1);
        List<Integer> heard = new CopyOnWriteArrayList<>();
        manager.addListener((id, status, progress, recorded, total, percent, path) -> {
            reporting.countDown();
            try {
                opened.await();
            } catch (InterruptedException ignored) {
            }
        });
        manager.addListener((id, status, progress, recorded, total, percent, path) -> heard.add(status));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> manager.dispatchUpdate(1, 901, 10, 100, 1000, -1, null));
        // An error on the worker would otherwise not fail the test, so it is caught here and
        // asserted null after join.
        worker.setUncaughtExceptionHandler((thread, error) -> failure.set(error));
        worker.start();
        // Waits until the worker is inside the first listener, so the screen is set up during the
        // report.
        reporting.await();
        Robolectric.buildActivity(InProgressActivity.class).setup();
        opened.countDown();
        worker.join();
        assertNull(failure.get());
        assertEquals(Arrays.asList(901), heard);
    }

    @Test
    public void inProgressScreenFollowsTheDownloadsAndRemovesARunningOne() throws Exception {
        // The server trickles 2,000,000 bytes in 100 pieces of 20,000 with 50 ms pauses, about
        // five seconds, so the download is still running while the screen is checked. Write
        // errors, as when the engine drops the connection on cancel, are ignored.
        final byte[] video = bytes(2_000_000, 7);
        server.createContext("/slow.mp4", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < video.length; i += 20_000) {
                    out.write(video, i, 20_000);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception ignored) {
            }
        });
        RequestDatabase database = RequestDatabase.getInstance(app);
        long[] ids = new long[4];
        int[] statuses = {900, 902, 904, 903};
        for (int i = 0; i < ids.length; i++) {
            // These rows are never handed to the service, so their port 9 URLs are never fetched.
            ids[i] = database.enqueueRequest(new DownloadInfo("http://127.0.0.1:9/" + i, dir.getPath(), i + ".mp4", "row" + i));
            database.updateStatus(ids[i], statuses[i], -1);
        }
        long running = queue(TestSupport.url(server, "/slow.mp4"), "slow.mp4");
        ServiceController<DownloadService> service = startRequestedService();
        waitForStatus(running, 901);

        InProgressActivity screen = Robolectric.buildActivity(InProgressActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.getChildCount() == 4, 10_000);
        com.quatera.meghna.thread.DownloadManager2 manager = com.quatera.meghna.thread.DownloadManager2.getInstance();
        // Reports go straight to the manager with no download behind them; the second row's bar
        // must show 40, the third argument.
        manager.dispatchUpdate(ids[1], 902, 40, 400, 1000, -1, null);
        TestSupport.waitFor(() -> ((ProgressBar) list.getChildAt(1).findViewById(R.id.progressBar)).getProgress() == 40, 5_000);
        manager.dispatchUpdate(ids[0], 903, 100, 1000, 1000, -1, null);
        // A 903 report takes the first row off the list and shows the download_complete toast.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3, 5_000);
        assertEquals(screen.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
        manager.dispatchUpdate(ids[2], 905, 0, 0, 0, -1, null);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2, 5_000);

        // The adapter count can drop before the RecyclerView lays out again, so the child count is
        // awaited before clicking.
        TestSupport.waitFor(() -> list.getChildCount() == 2, 5_000);
        list.getChildAt(1).findViewById(R.id.cancelButton).performClick();
        // Cancel asks for a service start; that intent goes to the already running service as
        // start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1 && record(running) == null, 20_000);
        assertFalse(new File(dir, "slow.mp4").exists());
    }

    @Test
    public void errorMessagesBecomeCodes() {
        // "DIE" and a read timeout both map to -118, "SSRV:416" to the number after the colon, a
        // refused connection to -104, and reset or aborted connections to -103.
        assertEquals(-118, ErrorCodeParser.parse("DIE"));
        assertEquals(416, ErrorCodeParser.parse("SSRV:416"));
        assertEquals(-118, ErrorCodeParser.parse("Read timed out"));
        assertEquals(-104, ErrorCodeParser.parse("Connection refused"));
        assertEquals(-103, ErrorCodeParser.parse("Connection reset by peer"));
        assertEquals(-103, ErrorCodeParser.parse("Software caused connection abort"));
        // Null, a non-numeric SSRV and an unknown message must give a code that is neither -1 nor
        // one DownloadTask treats as recoverable; the task is built only to ask that.
        for (String other : new String[]{null, "SSRV:x", "disk full"}) {
            int code = ErrorCodeParser.parse(other);
            assertFalse(other, new DownloadTask(1, "u", "p", 0).isRecoverableError(code) || code == -1);
        }
    }

    @Test
    public void recordsReadTheWrittenBytesAndTheFileSizeFromTheirColumns() {
        RequestDatabase database = RequestDatabase.getInstance(app);
        long id = database.enqueueRequest(new DownloadInfo("http://127.0.0.1:9/a.m3u8", dir.getPath(), "a.mp4", null));
        // 250 of 1,000 bytes reads back as 25 percent.
        database.updateProgress(id, 250, 1000);
        DownloadRecord record = database.getRequest(id);
        assertEquals(250, record.getDownloaded());
        assertEquals(1000, record.getTotalBytes());
        assertEquals(25, record.getPercent());
        // A .m3u8 URL makes the row an M3U8 download, and its path is the folder joined with the
        // file name, even though the fourth DownloadInfo argument is null.
        assertEquals(DownloadType.M3U8.ordinal(), record.getType());
        assertEquals(new File(dir, "a.mp4").getPath(), record.getPath());
    }
}
