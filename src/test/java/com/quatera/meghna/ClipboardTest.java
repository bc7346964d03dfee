/*
 * Checks the clipboard poller from end to end. A link to a small local HTTP server is put on the
 * clipboard, the check task runs once on the test thread, and the test waits for the link to
 * appear as a detected video. The server answers with 2048 bytes of video/mp4, which become the
 * video's size description. The title is the link's last path segment.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.task.ClipboardCheckTask;
import com.quatera.meghna.task.RunnableTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x.video.downloader.R;

/** The clipboard poller used before API 19, run directly. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void copiedVideoLinkBecomesADetectedVideo() throws Exception {
        HttpServer server = TestSupport.server();
        server.createContext("/media/clip.mp4", exchange -> TestSupport.send(exchange, 200, "video/mp4", new byte[2048]));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            String link = TestSupport.url(server, "/media/clip.mp4");
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            // The spaces around the link check that the poller trims clipboard text before it
            // treats the text as a link.
            clipboard.setPrimaryClip(ClipData.newPlainText("copied", " " + link + " "));

            // Calling run directly makes exactly one check, on this thread, with no timer
            // involved.
            new RunnableTask(new ClipboardCheckTask(main)).run();

            FloatingActionButton button = main.findViewById(R.id.buttonFloat);
            // The button's tint changes once a video is detected. Waiting for it, up to 5000 ms,
            // gives the probe of the server time to finish before the manager is read.
            TestSupport.waitFor(() -> button.getBackgroundTintList().getDefaultColor() == Color.parseColor("#FF5722"), 5000);
            assertTrue(DownloadManager2.getInstance().contains(link));
            MediaInfo detected = DownloadManager2.getInstance().getActiveItems().iterator().next();
            assertEquals("clip.mp4", detected.getTitle());
            assertEquals("2048", detected.getDescription());
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }
}
