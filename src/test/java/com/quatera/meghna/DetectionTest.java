/*
 * Feeds the activity's WebViewClient and download listener with requests and download starts, and
 * drives the floating button's dialog. A local HTTP server answers every path with 4096 bytes of
 * video/mp4. The first test checks which inputs become detected videos, that a repeated URL is
 * kept only once, and the order the entries are stored in. The second test walks through the
 * dialog: help on the first press, a toast while nothing is detected, then editing, removing and
 * queueing rows. The queued request is read back from RequestDatabase, and the service start is
 * checked. The row helpers idle the main looper before reading ListView children so that the list
 * is laid out.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quatera.meghna.database2.RequestDatabase;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.v1.downloader.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import x.video.downloader.R;

/** Job 2: requests and download starts the WebView hands on become detected videos. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Each test gets a fresh server, and tearDown stops it so no port is held across tests.
        server = TestSupport.server();
        final byte[] video = new byte[4096];
        // The root context catches every path, so any probed link looks like a 4096-byte mp4
        // whatever its name.
        server.createContext("/", exchange -> TestSupport.send(exchange, 200, "video/mp4", video));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void videoRequestsAndDownloadStartsBecomeDetectedVideosOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        FloatingActionButton fab = activity.findViewById(R.id.buttonFloat);
        String clip = TestSupport.url(server, "/media/clip.mp4");

        client.shouldInterceptRequest(webView, clip);
        // A non-HTTP link and an empty one are fed in to show that they add nothing to the
        // detected list.
        client.shouldInterceptRequest(webView, "ftp://127.0.0.1/media/other.mp4");
        client.shouldInterceptRequest(webView, "");
        // file.mp4 is served the same way as clip.mp4, yet it is not one of the two entries
        // asserted below.
        client.shouldInterceptRequest(webView, TestSupport.url(server, "/media/file.mp4"));
        TestSupport.settle();
        // The same clip URL is sent again after settling, and it still gives only one entry.
        client.shouldInterceptRequest(webView, clip);
        shadowOf(webView).getDownloadListener().onDownloadStart(
                TestSupport.url(server, "/get/movie.webm"), "agent", null, "video/webm", 4096);
        shadowOf(webView).getDownloadListener().onDownloadStart(
                TestSupport.url(server, "/get/page.html"), "agent", null, "text/html", 10);
        TestSupport.settle();

        // Indexes start at 1 here. Entry 1 is clip.mp4, with the server's 4096 bytes as its
        // description, and entry 2 is movie.webm.
        assertEquals(2, DownloadManager2.getInstance().getActiveCount());
        MediaInfo video = DownloadManager2.getInstance().findByIndex(1);
        assertEquals(clip, video.getKey());
        assertEquals("clip.mp4", video.getTitle());
        assertEquals("4096", video.getDescription());
        assertEquals("video/mp4", video.getTag());
        assertEquals("movie.webm", DownloadManager2.getInstance().findByIndex(2).getTitle());
        // The button takes this tint once something has been detected.
        assertEquals(Color.parseColor("#FF5722"), fab.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void detectedVideosDialogEditsRemovesAndQueues() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Past the startup work, which sets requests still queued then to paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Lets any background work from startup finish before the dialog is driven.
        TestSupport.settle();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        FloatingActionButton fab = activity.findViewById(R.id.buttonFloat);

        // The first press shows the help dialog. After OK dismisses it, the second press, with
        // nothing detected, shows only a toast.
        fab.performClick();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.floatbutton_help),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fab.performClick();
        assertEquals(activity.getString(R.string.no_video_available), ShadowToast.getTextOfLatestToast());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldInterceptRequest(webView, TestSupport.url(server, "/media/one.mp4"));
        client.shouldInterceptRequest(webView, TestSupport.url(server, "/media/two.mp4"));
        client.shouldInterceptRequest(webView, TestSupport.url(server, "/media/three.mp4"));
        TestSupport.settle();
        // The storage permission is granted before the press that opens the list of the three
        // detected videos.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fab.performClick();
        ListView list = activity.findViewById(R.id.dialogplus_list);
        assertEquals(3, rows(list).size());

        // Renaming through the edit dialog changes the title that the row shows.
        row(list, "one").findViewById(R.id.edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_title)).setText("first clip");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(rows(list).contains("first clip"));
        // Tapping this image on the "three" row removes that row, so the list drops from 3 rows to
        // 2.
        row(list, "three").findViewById(R.id.current_download_context_image).performClick();
        assertEquals(2, rows(list).size());
        assertTrue(rows(list).containsAll(Arrays.asList("first clip", "two")));

        // External storage is reported as mounted before the download tap.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        row(list, "first clip").findViewById(R.id.download).performClick();
        // Queueing takes the row out of the list. The wait allows up to 10000 ms for that to
        // happen.
        TestSupport.waitFor(() -> rows(list).size() == 1, 10000);
        assertEquals(Arrays.asList("two"), rows(list));
        // The queued request is looked up by status 900, the status this test expects a freshly
        // queued request to carry.
        DownloadRecord queued = RequestDatabase.getInstance(activity).getRequestsByStatus(900).get(0);
        assertEquals(TestSupport.url(server, "/media/one.mp4"), queued.getUrl());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());

        // Removing the last row closes the dialog. After 2 s of idling, the list view is gone and
        // the manager holds no items.
        row(list, "two").findViewById(R.id.current_download_context_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.findViewById(R.id.dialogplus_list));
        assertEquals(0, DownloadManager2.getInstance().getItemCount());
    }

    /** The names the footer's list shows, laid out as the screen would. */
    private static List<String> rows(ListView list) {
        // Idling 100 ms lets adapter changes reach the ListView's children before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.download_name);
            // Children without a download_name view are skipped, so only video rows are counted.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.download_name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Failing with the missing name stops a wrong lookup from turning into a null pointer
        // later.
        throw new AssertionError("no row " + name);
    }
}
