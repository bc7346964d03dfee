/*
 * Exercises the rules that detection rests on: MediaLinkResolver on links it must reject, label or
 * probe; VideoFormat matching; and StreamParser's choice and order of streams from a qualities
 * JSON object. A local server gives the probes fixed answers. It returns a redirect under /go/,
 * webm under /stream/, html under /page/, a playlist and a 404 under /list/, and a 10-byte mp4 for
 * everything else. The JSON keys come from LocalizedStrings, which setUp loads, so page and
 * quality build the same text the parser reads. Only the last test uses the activity, routing
 * requests and page starts through its WebViewClient.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.LocalizedStrings;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.download.model.VideoFormat;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.util.MediaLinkResolver;
import com.quatera.meghna.util.StreamParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import x.video.downloader.R;

/** The rules detection and stream choice rest on: resolver branches, format matching, stream order. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Loaded before every test, because the helpers and buildDownloadUrl read its labels.
        LocalizedStrings.getInstance().load(RuntimeEnvironment.getApplication());
        server = TestSupport.server();
        server.createContext("/go/", exchange -> {
            exchange.getResponseHeaders().add("Location", TestSupport.url(server, "/media/moved.mp4"));
            // A 302 whose Location points at a /media path, which the root context serves.
            TestSupport.send(exchange, 302, null, new byte[0]);
        });
        server.createContext("/stream/", exchange -> TestSupport.send(exchange, 200, "video/webm", new byte[2048]));
        // HttpServer picks the longest matching context prefix, so "/" only answers paths that
        // fall under no other context, whatever the order of registration.
        server.createContext("/", exchange -> TestSupport.send(exchange, 200, "video/mp4", new byte[10]));
        server.createContext("/page/", exchange -> TestSupport.send(exchange, 200, "text/html", new byte[10]));
        server.createContext("/list/play.m3u8", exchange -> TestSupport.send(exchange, 200, "audio/x-mpegurl", new byte[10]));
        server.createContext("/list/gone.m3u8", exchange -> TestSupport.send(exchange, 404, null, new byte[0]));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void resolverRejectsMarkedLinksAndLabelsSpecialOnes() {
        String h = "http://127.0.0.1/";
        // Every link here must resolve to null: the empty link, the non-HTTP one, those carrying
        // an AppUtils label in the path or query, and the remaining listed shapes.
        for (String link : Arrays.asList("", "ftp://127.0.0.1/a.mp4", h + AppUtils.getResumeLabel() + "/a.mp4",
                h + AppUtils.getSaveDirectory() + "/a.mp4", h + "x/video.mp4", h + "x/white-30s.mp4",
                h + "m3u/a.mp4", h + "?list=a.m3u8", h + AppUtils.getPauseLabel() + "/a.mp4", h + "abc.json?c=" + AppUtils.getNoneLabel())) {
            // The link is used as the assertion message, so a failure names the link that got
            // through.
            assertNull(link, MediaLinkResolver.resolveLink(link, true));
        }

        // A json link under the app-name path becomes a temporary entry named after the file's
        // base name. For abc.json, the key is buildDownloadUrl("abc"), the title is "abc.mp4" and
        // the url is "abc".
        MediaInfo control = MediaLinkResolver.resolveLink(h + AppUtils.getAppName() + "/abc.json?c=" + AppUtils.getNoneLabel(), true);
        assertTrue(control.isTemporary());
        assertEquals(StreamParser.buildDownloadUrl("abc"), control.getKey());
        assertEquals("abc.mp4", control.getTitle());
        assertEquals("abc", control.getUrl());

        // A link under the delete label becomes an indexed entry, with vid42 as its keyword and
        // title base.
        MediaInfo indexed = MediaLinkResolver.resolveLink(h + AppUtils.getDeleteLabel() + "/vid42", true);
        assertTrue(indexed.isIndexed());
        assertEquals("vid42.mp4", indexed.getTitle());
        assertEquals("vid42", indexed.getKeyword());
        DownloadManager2.getInstance().add(null, indexed);
        // Once the indexed entry is in the manager, a link holding x/vid42 and the date label
        // resolves to that same object rather than a new one.
        assertSame(indexed, MediaLinkResolver.resolveLink(h + "x/vid42/" + AppUtils.getDateLabel(), true));

        // buildDownloadUrl puts the key between labels: the video label, "k", the audio label,
        // "k", then the subtitle label.
        assertEquals(LocalizedStrings.getInstance().getVideoLabel() + "k" + LocalizedStrings.getInstance().getAudioLabel()
                + "k" + LocalizedStrings.getInstance().getSubtitleLabel(), StreamParser.buildDownloadUrl("k"));
    }

    @Test
    public void resolverProbesLinksForRedirectsTypesAndPlaylists() {
        // The redirect is followed: the path is the Location target, the title comes from its last
        // segment, and the entry is marked expanded.
        MediaInfo moved = MediaLinkResolver.resolveLink(TestSupport.url(server, "/go/clip.mp4"), true);
        assertEquals(TestSupport.url(server, "/media/moved.mp4"), moved.getPath());
        assertEquals("moved.mp4", moved.getTitle());
        assertTrue(moved.isExpanded());

        // The path has no extension, so the title takes webm from the content type. The
        // description is the 2048-byte content length, and the url is the base name "abc".
        MediaInfo typed = MediaLinkResolver.resolveLink(TestSupport.url(server, "/stream/abc"), true);
        assertEquals("abc.webm", typed.getTitle());
        assertEquals("2048", typed.getDescription());
        assertEquals("abc", typed.getUrl());

        // A text/html reply is rejected.
        assertNull(MediaLinkResolver.resolveLink(TestSupport.url(server, "/page/index"), true));
        // no path segment to name it after: the host names it
        assertEquals("127.0.0.1.mp4", MediaLinkResolver.resolveLink(TestSupport.url(server, "/?file=clip.mp4"), true).getTitle());

        MediaInfo playlist = MediaLinkResolver.resolveLink(TestSupport.url(server, "/list/play.m3u8"), true);
        assertEquals("play.m3u8", playlist.getTitle());
        // The playlist is tagged video/mp4 even though the server typed it audio/x-mpegurl.
        assertEquals("video/mp4", playlist.getTag());
        // A 404 from the probe gives null.
        assertNull(MediaLinkResolver.resolveLink(TestSupport.url(server, "/list/gone.m3u8"), true));
    }

    @Test
    public void videoFormatsMatchInDeclarationOrderAndByExtension() {
        // "a.m3u8" gives m3u8 and not m3u, even though it also contains "m3u".
        assertSame(VideoFormat.m3u8, VideoFormat.findMatching("a.m3u8"));
        assertSame(VideoFormat.m3u, VideoFormat.findMatching("a.m3u"));
        assertSame(VideoFormat.rmvb, VideoFormat.findMatching("a.rmvb"));
        // A MIME type string matches as well as a file name.
        assertSame(VideoFormat.webm, VideoFormat.findMatching("video/webm"));
        assertNull(VideoFormat.findMatching("page.html"));
        assertNull(VideoFormat.findMatching(" "));
        // toString gives the format's MIME type.
        assertEquals("video/mp4", VideoFormat.mp4.toString());

        // The upper-case extension and the query string still count as a video link.
        assertTrue(VideoFormat.isVideoUrl("http://127.0.0.1/a/clip.MP4?t=1"));
        // "clipmp4" has no dot yet counts, so the text itself is matched and not only a dot
        // extension.
        assertTrue(VideoFormat.isVideoUrl("http://127.0.0.1/watch/clipmp4"));
        assertFalse(VideoFormat.isVideoUrl("http://127.0.0.1/a/page.html"));
        // A bare host and a null link are both not video links.
        assertFalse(VideoFormat.isVideoUrl("http://127.0.0.1/"));
        assertFalse(VideoFormat.isVideoUrl(null));
    }

    @Test
    public void streamParserPrefersPlaylistsThenOrdersByQuality() {
        MediaInfo parent = new MediaInfo("clip", "http://127.0.0.1/watch");
        // With an entry typed application/x-mpegURL present, only that playlist comes back and the
        // 720 mp4 is dropped.
        String playlist = page(quality("720", "video/mp4", "720.mp4") + ","
                + quality(LocalizedStrings.getInstance().getAutoText(), "application/x-mpegURL", "index.m3u8"));
        assertEquals(Arrays.asList("http://127.0.0.1/index.m3u8"), urls(StreamParser.parseVideoStreams(playlist, parent)));

        // Mixed entries: 360, typed text/plain with a webm file, and 480, typed "other" with an
        // mp4 file, are included alongside plain video/mp4 ones and the auto entry.
        String mp4 = page(quality("1080", "video/mp4", "1080.mp4") + "," + quality("144", "video/mp4", "144.mp4") + ","
                + quality(LocalizedStrings.getInstance().getAutoText(), "video/mp4", "auto.mp4") + ","
                + quality("240", "video/mp4", "240.mp4") + "," + quality("480", "other", "480.mp4") + ","
                + quality("720", "video/mp4", "720.mp4") + "," + quality("360", "text/plain", "360.webm") + ","
                + quality("361", "video/mp4", "361.mp4"));
        List<MediaInfo> streams = StreamParser.parseVideoStreams(mp4, parent);
        // The expected order is 361, 720, 240, 144, 480, 1080, auto. The 360 webm stream is
        // absent, and the auto entry comes last.
        assertEquals(Arrays.asList("361.mp4", "720.mp4", "240.mp4", "144.mp4", "480.mp4", "1080.mp4", "auto.mp4"),
                names(streams));
        // Each stream's url is the parent's first constructor argument, "clip".
        assertEquals("clip", streams.get(0).getUrl());

        // A page whose only quality name is not numeric, a page without the qualities key, and
        // null input all give null.
        assertNull(StreamParser.parseVideoStreams(page(quality("hd", "video/mp4", "hd.mp4")), parent));
        assertNull(StreamParser.parseVideoStreams("{\"other\":{}}", parent));
        assertNull(StreamParser.parseVideoStreams(null, parent));
    }

    @Test
    public void webViewClientRoutesRequestsAndPageStarts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A watch request is answered locally with the yt.html asset as an HTML page.
        WebResourceResponse page = client.shouldInterceptRequest(webView, "https://www.youtube.com/watch?v=1");
        assertEquals("text/html", page.getMimeType());
        assertEquals(read(activity.getAssets().open("yt.html")), read(page.getData()));
        // A market link gets a response with an empty body.
        assertEquals("", read(client.shouldInterceptRequest(webView, "market://details?id=x").getData()));

        // The site is built from AppUtils labels. Only the second page start, ending abc_12, shows
        // up as an entry below.
        String site = "http://www." + AppUtils.getSettingT() + ".test/" + AppUtils.getSettingI() + "/" + AppUtils.getPendingLabel();
        client.onPageStarted(webView, site + "/" + AppUtils.getSettingH() + "/xyz_12", null);
        client.onPageStarted(webView, site + "/abc_12", null);
        TestSupport.settle();
        // The delete-label request adds a second, indexed entry after the temporary one.
        client.shouldInterceptRequest(webView, "http://127.0.0.1/" + AppUtils.getDeleteLabel() + "/vid42");
        TestSupport.settle();
        MediaInfo watched = DownloadManager2.getInstance().findByIndex(1);
        assertTrue(watched.isTemporary());
        assertEquals(StreamParser.buildDownloadUrl("abc"), watched.getKey());
        assertEquals("abc.mp4", watched.getTitle());
        assertTrue(DownloadManager2.getInstance().findByIndex(2).isIndexed());
        assertEquals(2, DownloadManager2.getInstance().getActiveCount());
    }

    private static String page(String qualities) {
        // Wraps the quality entries as one object under the qualities key.
        return "{\"" + LocalizedStrings.getInstance().getQualitiesText() + "\":{" + qualities + "}}";
    }

    private static String quality(String name, String type, String file) {
        LocalizedStrings text = LocalizedStrings.getInstance();
        return "\"" + name + "\":[{\"" + text.getTypeText() + "\":\"" + type + "\",\"" + text.getUrlText()
                + "\":\"http://127.0.0.1/" + file + "\"}]";
    }

    private static List<String> urls(List<MediaInfo> streams) {
        List<String> urls = new ArrayList<>();
        for (MediaInfo stream : streams) {
            urls.add(stream.getPath());
        }
        return urls;
    }

    private static List<String> names(List<MediaInfo> streams) {
        List<String> names = new ArrayList<>();
        for (String url : urls(streams)) {
            names.add(url.substring(url.lastIndexOf('/') + 1));
        }
        return names;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo reads the stream to its end, and the bytes are then decoded as UTF-8 for
        // comparison.
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
