/*
 * Runs DownloadTask and FileDownloadTask against a local HTTP server whose JSON answers list
 * several video streams, and checks which URL each one queues. The indexed item's answer uses a
 * request/files/progressive layout, while the temporary item's uses keys taken from
 * LocalizedStrings. Both pick the 360 stream. The indexed one becomes a platform DownloadManager
 * request whose id is kept in the DatabaseHelper table. The temporary one becomes a
 * RequestDatabase row with status 900 and leaves DownloadManager2 with no active download.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.quatera.meghna.database.DatabaseHelper;
import com.quatera.meghna.database2.RequestDatabase;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.LocalizedStrings;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.task.DownloadTask;
import com.quatera.meghna.task.FileDownloadTask;
import com.quatera.meghna.thread.TaskExecutor;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 4: indexed and temporary media download the stream their answer picks. */
@RunWith(RobolectricTestRunner.class)
public class StreamDownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Each test gets its own server, stopped in tearDown with no delay.
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void indexedAndTemporaryMediaQueueTheChosenStream() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalizedStrings text = LocalizedStrings.getInstance();
        // 360 is second of three here but last in the page answer, so picking it in both means the
        // choice does not depend on list position.
        String api = "{\"request\":{\"files\":{\"progressive\":["
                + stream("720", "video/mp4") + "," + stream("360", "video/mp4") + "," + stream("1080", "video/mp4") + "]}}}";
        // The page's keys come from LocalizedStrings, so they match whatever names the task reads.
        String page = "{\"" + text.getQualitiesText() + "\":{"
                + quality("720") + "," + quality("1080") + "," + quality("360") + "}}";
        serve("/api/config", api);
        serve("/watch/page", page);
        String dir = folder.getRoot().getAbsolutePath();

        MediaInfo indexed = item("/api/config", "clip");
        indexed.setIndexed(true);
        DownloadManager system = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // the host numbers its first download 0, which a device never hands out: use that number up
        system.enqueue(new DownloadManager.Request(Uri.parse(TestSupport.url(server, "/unused"))));
        run(new DownloadTask(activity, dir), indexed);
        // The first stored id is the one this download used, because id 0 was spent above.
        long id = DatabaseHelper.getInstance(activity).getDownloadDao().getDownloadIds(true).get(0);
        // The request behind that id points at the 360 stream from the api answer.
        assertEquals(TestSupport.url(server, "/v/360.mp4"),
                shadowOf(shadowOf(system).getRequest(id)).getUri().toString());

        MediaInfo temporary = item("/watch/page", "movie");
        temporary.setTemporary(true);
        run(new FileDownloadTask(activity, dir), temporary);
        List<DownloadRecord> queued = RequestDatabase.getInstance(activity).getRequestsByStatus(900);
        assertEquals(1, queued.size());
        // The temporary item's queued row carries the 360 URL from the page answer.
        assertEquals(TestSupport.url(server, "/q/360.mp4"), queued.get(0).getUrl());
        assertEquals(0, DownloadManager2.getInstance().getActiveCount());
    }

    private MediaInfo item(String path, String name) {
        MediaInfo info = new MediaInfo();
        info.setKey(TestSupport.url(server, path));
        info.setPath(info.getKey());
        info.setTitle(name + ".mp4");
        info.setUrl(name);
        // Registering the item is needed before a task runs on it; the return value is ignored.
        DownloadManager2.getInstance().add(null, info);
        return info;
    }

    private static void run(DownloadTask task, MediaInfo info) throws Exception {
        // get blocks until doInBackground finishes (at most 20 seconds); idling the main looper
        // then runs the result step posted there.
        task.executeOnExecutor(TaskExecutor.getInstance().getExecutor(), info).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(String path, String body) {
        // Every request to the path gets the same 200 JSON body.
        server.createContext(path, exchange -> TestSupport.send(exchange, 200, "application/json",
                body.getBytes(StandardCharsets.UTF_8)));
    }

    private String stream(String height, String mime) {
        // The stream URLs point at /v/<height>.mp4, which the server never serves; only the chosen
        // URL is compared.
        return "{\"height\":\"" + height + "\",\"mime\":\"" + mime + "\",\"url\":\""
                + TestSupport.url(server, "/v/" + height + ".mp4") + "\"}";
    }

    private String quality(String name) {
        LocalizedStrings text = LocalizedStrings.getInstance();
        // Each quality maps to a one-item list holding a type and a URL under the localized keys.
        return "\"" + name + "\":[{\"" + text.getTypeText() + "\":\"video/mp4\",\"" + text.getUrlText() + "\":\""
                + TestSupport.url(server, "/q/" + name + ".mp4") + "\"}]";
    }
}
