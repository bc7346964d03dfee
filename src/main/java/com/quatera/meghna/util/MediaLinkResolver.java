/*
 * Decides whether a captured link is a downloadable media item and, if so, builds a MediaInfo
 * describing it. resolveLink runs the link through a chain of rejections (fixed marker substrings,
 * label strings from LocalizedStrings, scheme and playlist checks), handles a few label-matched
 * link shapes specially, and otherwise probes the URL without following redirects to pick up one
 * redirect target or the Content-Type and Content-Length headers. The title and its extension are
 * then settled from the final path, the MIME type, or a VideoFormat match on key, title or path.
 * Every network helper blocks, so on Android none may run on the main thread, and each reports
 * failure as false or null.
 */
package com.quatera.meghna.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.LocalizedStrings;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.download.model.VideoFormat;
import com.quatera.meghna.helper.vo.v.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;

public class MediaLinkResolver {

    /**
     * Links containing any of these five substrings are rejected by resolveLink.
     */
    private static String hbdCmMarker = "hbd-cm";
    private static String fileMp4Marker = "file.mp4";
    private static String autoplayMp4Marker = "autoplay.mp4";
    private static String videoMp4Marker = "video.mp4";
    private static String white30sMarker = "white-30s.mp4";

    /**
     * Returns null to reject. The checks run in a fixed order and the first label match wins, so a
     * link matching both the delete label and the date suffix takes the indexed branch.
     */
    public static MediaInfo resolveLink(String link, boolean isManual) {

        if(!AppUtils.isBlank(link))
        {
            // Links mentioning the resume label or the save directory are turned away before any
            // other test.
            if (link.contains(AppUtils.getResumeLabel()) || link.contains(AppUtils.getSaveDirectory())) {
                return null;
            }

            // reject non http urls
            if (!AppUtils.isHttpUrl(link)) {
                return null;
            }
            if(link.contains(hbdCmMarker)){
                return null;
            }
            if(link.contains(fileMp4Marker)){
                return null;
            }
            if(link.contains(autoplayMp4Marker)){
                return null;
            }

            if(link.contains(videoMp4Marker)){
                return null;
            }

            if(link.contains(white30sMarker)){
                return null;
            }

            // Read once; each branch below stores the id in url only on KitKat and later.
            boolean isBeforeKitKat = AppUtils.isBeforeKitKat();

            // Key and path both start as the link; the probes compare against the key and may
            // overwrite the path with a redirect target.
            MediaInfo info = new MediaInfo();
            info.setKey(link);
            info.setPath(link);
            Uri url = Uri.parse(link);
            // Rejects a link that mentions the m3u extension anywhere except in its last path
            // segment, or that has no path segment.
            if (link.contains(VideoFormat.m3u.getExtension()) && (url.getLastPathSegment() == null || !url.getLastPathSegment().contains(VideoFormat.m3u.getExtension()))) {
                return null;
            }

            // check if it's any control URL
            boolean isControlUrl = false;
            // Any link containing the none or duration label takes the control branch, and that
            // branch always returns.
            if (link.contains(LocalizedStrings.getInstance().getNoneLabel()) || link.contains(LocalizedStrings.getInstance().getDurationLabel())) {
                isControlUrl = true;
            }

            if (isControlUrl) {
                // Only control links that also contain the app name are accepted; all others
                // return null.
                if (link.contains(AppUtils.getAppName())) {
                    try {
                        String videoId = AppUtils.getUrlLastSegment(link);
                        // Strips the extension from the last segment, e.g. "abc.ts" gives "abc"; a
                        // segment without a dot makes lastIndexOf return -1 so substring throws,
                        // and a null segment throws as well; both are caught and end in null.
                        videoId = videoId.substring(0, videoId.lastIndexOf("."));
                        if (videoId != null) {
                            info.setTemporary(true);
                            // Path and key are replaced by the URL built from the id, so later
                            // code and the download see that URL instead of the captured link.
                            info.setPath(StreamParser.buildDownloadUrl(videoId));
                            info.setKey(info.getPath());
                            info.setTitle(videoId + "." + VideoFormat.mp4.getExtension());
                            if(!isBeforeKitKat)
                            {
                                info.setUrl(videoId);
                            }
                            return info;
                        }
                    } catch (final Throwable ignored) {

                    }
                }
                return null;
            } else if (link.contains(AppUtils.getDeleteLabel()) && AppUtils.isKitKatOrLater()) {
                // Set before parsing so the fallback return below still carries the flag.
                info.setIndexed(true);
                String path = url.getPath();
                if (path != null) {
                    try
                    {
                        // A path such as "/x/ID/more" splits into "", "x", "ID", "more", so index
                        // 2 is the second path segment.
                        String[] segs = path.split("/");
                        if (segs != null && segs.length > 2) {
                            String videoId = segs[2];
                            info.setTitle(videoId+"."+VideoFormat.mp4.getExtension());
                            if(!isBeforeKitKat)
                            {
                                info.setUrl(videoId);
                            }
                            info.setKeyword(videoId);
                            return info;
                        }
                    }
                    catch(Throwable throwable){
                        return null;
                    }
                }
                // A null path, or one with fewer than two segments, still returns the item flagged
                // as indexed, but without a title.
                return info;
            } else if (url.getPath().endsWith(AppUtils.getDateLabel())) {
                // A path ending with the date label returns whatever DownloadManager2 finds with
                // the full link as keyword, possibly null; the info built above is discarded.
                return DownloadManager2.getInstance().findByKeyword(link);
            }
            else if (link.contains(AppUtils.getDurationLabel()) && link.contains(AppUtils.getPauseLabel())) {

                try {
                    info.setTemporary(true);
                    String videoId = AppUtils.getUrlLastSegment(link);
                    if (videoId != null) {
                        info.setPath(StreamParser.buildDownloadUrl(videoId));
                        info.setKey(info.getPath());
                        info.setTitle(videoId+"."+VideoFormat.mp4.getExtension());
                        if (!isBeforeKitKat) {
                            info.setUrl(videoId);
                        }

                        return info;
                    }

                } catch (final Throwable ignored) {
                    return null;
                }
                return null;
            }
            else if (link.contains(AppUtils.getPauseLabel())) {
                // A link with the pause label that reached this point is rejected.
                return null;
            }
            // Detects a playlist by the m3u or m3u8 extension preceded by a dot anywhere in the
            // link; playlists are rejected below KitKat.
            final boolean notPlaylist = !link.contains(String.format(".%s",VideoFormat.m3u.getExtension())) && !link.contains(String.format(".%s",VideoFormat.m3u8.getExtension()));
            if(!notPlaylist && isBeforeKitKat)
            {
                return null;
            }
            // Playlists must answer exactly HTTP 200 without redirects to be kept; other links
            // skip this request and are probed below instead.
            if(notPlaylist || isReachable(link))
            {
            }
            else
            {
                return null;
            }
            String host=url.getHost();
            // Links whose host contains this fixed host string are rejected.
            if(host!=null && host.contains("pmd.cdn.turner.com"))
                return null;
            // playlist links skip probing; other links are probed for redirects and headers
            if (!notPlaylist) {
                // Playlists are not probed, so no Content-Length is stored.
                info.setDescription(null);
            } else {
                // The scheme is compared case-insensitively to pick the HTTPS probe, whose cast
                // needs an https URL.
                if(url!=null && url.getScheme()!=null && url.getScheme().equalsIgnoreCase("https"))
                {
                    probeSecure(info);
                }
                else
                {
                    probeHttp(info);
                }

            }

            // A probe may have replaced the path with a redirect target, so the title comes from
            // the final URL, falling back to the original link's last segment, then its host.
            Uri finalUrl = Uri.parse(info.getPath());

            String title;
            if (finalUrl != null) {
                title = finalUrl.getLastPathSegment();
                if (AppUtils.isBlank(title)) {
                    title = url.getLastPathSegment();
                }
                if (AppUtils.isBlank(title)) {
                    title = url.getHost();
                }
                info.setTitle(title);
                // After a probe, name holds the Content-Type header, which MimeTypeMap turns into
                // an extension. When that works and VideoFormat also matches the name, the
                // extension is appended unless the title already ends with it, e.g. title "clip"
                // with extension "mp4" becomes "clip.mp4".
                String ext=mimeToExtension(info.getName());
                VideoFormat tmp;
                if(ext!=null && (tmp=VideoFormat.findMatching(info.getName()))!=null)
                {
                    if(!title.endsWith(ext))
                    {
                        info.setTitle(title+"."+ext);
                    }

                }
                else
                {
                    // Otherwise the stored header values are blanked and an extension is sought in
                    // the title, then the key, then the path; if none matches, the link is
                    // rejected.
                    info.setName("");
                    info.setDescription("");
                    boolean hasExt=true;
                    if((tmp=VideoFormat.findMatching(info.getTitle()))==null)
                    {
                        if((tmp=VideoFormat.findMatching(info.getKey()))!=null)
                        {
                            if(!info.getTitle().endsWith(tmp.getExtension()))
                            {
                                info.setTitle(info.getTitle()+"."+tmp.getExtension());
                            }
                        }
                        else if((tmp=VideoFormat.findMatching(info.getPath()))!=null)
                        {
                            // Unlike the key case, the path match appends the extension without
                            // checking the title's ending.
                            info.setTitle(info.getTitle()+"."+tmp.getExtension());
                        }
                        else
                        {
                            hasExt=false;
                        }
                    }
                    else
                    {
                        // A title whose format was found but that lacks the dotted extension at
                        // its end gets it appended.
                        if(!title.endsWith(String.format(".%s", tmp.getExtension())))
                        {
                            info.setTitle(info.getTitle()+String.format(".%s", tmp.getExtension()));
                        }
                    }
                    if(!hasExt)
                    return null;

                }
                String finalHost=finalUrl.getHost();
                if(finalHost!=null) {
                    // Flags hosts given as four dotted digit runs, e.g. 192.168.0.5.
                    Matcher m = AppUtils.ipPattern.matcher(finalHost);
                    info.setExpanded(m.matches());
                }
                // fixExtension runs only when the item already carries a url value.
                if(!isBeforeKitKat && info.getUrl()!=null)
                {
                    fixExtension(info);
                }
            }
            return info;
        }
        return null;
    }

    /**
     * Makes one request without following redirects. On 301, 302 or 303 with a Location different
     * from the key, the path becomes that Location exactly as sent, so only one hop is taken; any
     * other status, 307 and 308 included, leads to reading headers. Errors leave info as it was,
     * and the connection is always disconnected.
     */
    private static void probeSecure(MediaInfo info) {
        if (info.getKey() != null) {
            HttpsURLConnection connection = null;
            try {
                URL u = new URL(info.getKey());
                connection = (HttpsURLConnection) u.openConnection();
                connection.setInstanceFollowRedirects(false);//redirections are being handled by me
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER || status == HttpURLConnection.HTTP_MOVED_PERM) {
                    String location;
                    location = connection.getHeaderField("Location");//get the location values
                    if (location != null && !location.equals(info.getKey())) {
                        info.setPath(location);

                    }
                } else {

                    readHeaders(connection, info);
                }

            } catch (final Throwable ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Same steps as probeSecure over plain HttpURLConnection; redirect handling, header reading
     * and error handling match.
     */
    private static void probeHttp(MediaInfo info) {
        if (info.getKey() != null) {
            HttpURLConnection connection = null;
            try {
                URL u = new URL(info.getKey());
                connection = (HttpURLConnection) u.openConnection();
                connection.setInstanceFollowRedirects(false);//redirections are being handled by me
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER || status == HttpURLConnection.HTTP_MOVED_PERM) {
                    String location;
                    location = connection.getHeaderField("Location");//get the location values
                    if (location != null && !location.equals(info.getKey())) {
                        info.setPath(location);

                    }
                } else {
                    readHeaders(connection, info);

                }

            } catch (final Throwable ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * True only for exactly 200; a redirect, any other status or any exception gives false. The
     * connection is always disconnected.
     */
    public static boolean isReachable(String url) {
        if(url!=null)
        {
            HttpURLConnection connection = null;
            try {
                URL u = new URL(url);
                connection = (HttpURLConnection) u.openConnection();
                connection.setInstanceFollowRedirects(false);//redirections are being handled by me
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    return true;
                }
            } catch (final Throwable ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return false;
    }

    public static MediaInfo resolve(String link)
    {
        // Shorthand that passes false for isManual.
        return resolveLink(link,false);
    }

    /**
     * GETs the URL with 60-second connect and read timeouts and no redirects, and parses the body
     * of a 200 reply as JSON into a Response with Gson. Any other status, network failure or parse
     * error returns null; the stream is closed and the connection disconnected in every case.
     */
    public static Response fetchApiResponse(String api)
    {
        if(api!=null)
        {
            Response r=null;
            HttpURLConnection conn=null;
            InputStream in=null;
            try
            {
                URL url=new URL(api);
                conn=(HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                final int responseCode = conn.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    in=conn.getInputStream();
                    final Gson gson = new Gson();
                    r=gson.fromJson(new InputStreamReader(in), Response.class);
                }
                else
                {
                    return null;
                }
            }
            catch(final Throwable ignored)
            {
                return null;
            }
            finally{
                if(in!=null){
                    try {
                        in.close();
                    } catch (IOException e1) {
                    }
                }
                if(conn!=null){
                    conn.disconnect();
                }
            }
            return r;
        }
        return null;
    }

    /**
     * Applies only to links containing the pending label but not the title label, which must be
     * non-null; returns the last segment cut at its first underscore, e.g. "abc_123" gives "abc",
     * or null when blank or not applicable.
     */
    public static String extractTitle(String download)
    {
        if(download.contains(AppUtils.getPendingLabel()) && !download.contains(AppUtils.getTitleLabel()))
        {
            String title=AppUtils.getUrlLastSegment(download);
            if(AppUtils.isBlank(title))
                return null;
            else
            {
                if(title.contains("_"))
                    title=title.substring(0,title.indexOf("_"));
                return title;
            }
        }
        else
            return null;
    }

    /**
     * Reads the body with 20-second timeouts and joins lines without separators, e.g. "a\nb"
     * becomes "ab". Error statuses make getInputStream throw, so they also yield null.
     */
    public static String fetchPageText(String url)
    {
        if(url!=null)
        {
            HttpURLConnection con=null;
            Scanner in=null;
            try {
                URL u = new URL(url);
                con = (HttpURLConnection) u.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(20000);
                con.setReadTimeout(20000);
                in = new Scanner(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while(in.hasNextLine()) {
                    sb.append(in.nextLine());
                }
                return sb.toString();
            } catch(Throwable th) {
            } finally {
                // in is still null if the request failed before the Scanner was built; the wrapped
                // close absorbs that case.
                try {
                    in.close();
                } catch(Throwable ignored) {
                }
                try {
                    if(con != null) con.disconnect();
                } catch(Throwable ignored) {
                }
            }
        }
        //Something wrong! return null
        return null;
    }

    /**
     * Removes the format's extension from the end of the url, e.g. "a.mp4" gives "a". Playlist
     * formats are tagged as mp4, others with their own format.
     */
    private static void fixExtension(MediaInfo download)
    {
        String url=download.getUrl();
        if(url!=null)
        {
            // The tag is set whenever a format matches, even if the url does not end with its
            // extension.
            VideoFormat format=VideoFormat.findMatching(url);
            if(format!=null)
            {
                String tmp="."+format.getExtension();
                if(url.endsWith(tmp))
                {
                    url=url.substring(0,url.length()-tmp.length());
                    download.setUrl(url);
                }
                if(format.getExtension().contains(VideoFormat.m3u.getExtension()))
                {
                    download.setTag(VideoFormat.mp4.toString());
                }
                else
                {
                    download.setTag(format.toString());
                }
            }
        }
    }

    private static String mimeToExtension(String mime)
    {
        String ext=null;
        // Null for a blank or unrecognized type; a Content-Type carrying parameters such as ";
        // charset=..." is not recognized by hasMimeType.
        if(!AppUtils.isBlank(mime) && MimeTypeMap.getSingleton().hasMimeType(mime))
        {
            ext=MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        }
        return ext;
    }

    /**
     * Runs at most once per item, guarded by the selected flag: the raw Content-Type goes into
     * name and Content-Length into description, either possibly null, and selected is then set so
     * a later probe cannot overwrite them.
     */
    private static void readHeaders(HttpURLConnection conn,MediaInfo info)
    {
        if(conn!=null && info!=null && !info.isSelected())
        {
            try {
                String type = conn.getHeaderField("Content-Type");
                info.setName(type);
                String length = conn.getHeaderField("Content-Length");
                info.setDescription(length);
                info.setSelected(true);
            } catch (Throwable ex) {

            }
        }
    }

}
