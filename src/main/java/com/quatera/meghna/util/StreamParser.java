/*
 * Turns a JSON page into a ranked list of stream entries and builds download URLs from an id.
 * parseVideoStreams reads the object under the qualities key, whose text comes from
 * LocalizedStrings, and creates one MediaInfo per entry of each quality array. It sorts the
 * entries into m3u8 and mp4 buckets, returns the m3u8 bucket if it has entries and otherwise the
 * mp4 bucket, ordered by ascending priority. Any JSON or number-parsing failure makes the whole
 * call return null.
 */
package com.quatera.meghna.util;

import com.quatera.meghna.download.model.LocalizedStrings;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.download.model.VideoFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamParser {

    public static String buildDownloadUrl(String prefixDecryptionKey)
    {
        // The key appears twice, between the video, audio and subtitle labels, e.g. key K gives
        // video label + K + audio label + K + subtitle label.
        return String.format("%s%s%s%s%s", LocalizedStrings.getInstance().getVideoLabel(), prefixDecryptionKey, LocalizedStrings.getInstance().getAudioLabel(),
                prefixDecryptionKey, LocalizedStrings.getInstance().getSubtitleLabel());
    }
    public static List<MediaInfo> parseVideoStreams(String pageText, MediaInfo parent)
    {
        // Buckets keyed by the m3u8 and mp4 extension strings, both created up front so the get
        // calls below never see a missing key.
        final Map<String, List<MediaInfo>> streams=new HashMap<>();
        int index;
        if(pageText!=null)
        {
            if(pageText!=null)
            {
                try
                {
                    streams.put(VideoFormat.m3u8.getExtension(), new ArrayList<MediaInfo>(10));
                    streams.put(VideoFormat.mp4.getExtension(), new ArrayList<MediaInfo>(10));
                    final String qualitiesText=LocalizedStrings.getInstance().getQualitiesText();
                    // A substring check before parsing; text that passes but is not a JSON object
                    // still fails in the constructor and ends in null.
                    if(!pageText.contains(qualitiesText))
                    {
                        return null;
                    }
                    final JSONObject jsonObject = new JSONObject(pageText);
                    final JSONObject response=jsonObject.getJSONObject(qualitiesText);
                    final Iterator<String> keys = response.keys();
                    if(keys==null)
                    {
                        return null;
                    }
                    // Starts at 100 and increases across all quality arrays in key order, so every
                    // stream from one call gets a distinct index.
                    index=100;
                    while(keys.hasNext())
                    {
                        String qualityName=keys.next();
                        if(!AppUtils.isBlank(qualityName))
                        {
                            // A value that is not an array throws and aborts the whole parse.
                            final JSONArray qualities=response.getJSONArray(qualityName);
                            for(int i=0;i<qualities.length();i++)
                            {
                                JSONObject quality=qualities.getJSONObject(i);
                                MediaInfo stream=new MediaInfo();
                                stream.setIndex(index++);
                                stream.setParent(parent);
                                final String typeTxt=LocalizedStrings.getInstance().getTypeText();
                                final String urlTxt=LocalizedStrings.getInstance().getUrlText();
                                // A missing type or url field throws JSONException, discarding
                                // every stream parsed so far.
                                String type=quality.getString(typeTxt);
                                String url=quality.getString(urlTxt);
                                stream.setPath(url);
                                stream.setKey(url);
                                // Names containing the auto text get no tag, size or priority. Any
                                // other name must be an integer or Integer.valueOf throws.
                                // Priority comes from the hundreds digit: "360" gives 1, "720"
                                // gives 2, "240" gives 3, "144" and "480" give 4, and anything
                                // else, such as "1080", gives 10; lower priorities sort first.
                                if(qualityName!=null && !qualityName.contains(LocalizedStrings.getInstance().getAutoText()))
                                {
                                    stream.setTag(qualityName);
                                    stream.setSize(Integer.valueOf(qualityName));
                                    switch (stream.getSize()/100)
                                    {
                                        case 1 : stream.setPriority(4); break;
                                        case 2 : stream.setPriority(3); break;
                                        case 3 : stream.setPriority(1); break;
                                        case 4 : stream.setPriority(4); break;
                                        case 7 : stream.setPriority(2); break;
                                        default : stream.setPriority(10);
                                    }
                                }
                                // A type containing "video" goes to mp4 whatever the URL;
                                // otherwise the URL decides, m3u8 before mp4, and an entry
                                // matching neither is dropped.
                                if(type!=null && type.contains("video"))
                                {
                                    streams.get(VideoFormat.mp4.getExtension()).add(stream);
                                }
                                else if(url.contains(VideoFormat.m3u8.getExtension()))
                                {
                                    streams.get(VideoFormat.m3u8.getExtension()).add(stream);
                                }
                                else if(url.contains(VideoFormat.mp4.getExtension()))
                                {
                                    streams.get(VideoFormat.mp4.getExtension()).add(stream);
                                }
                            }
                        }
                    }
                    List<MediaInfo> list;
                    // The two buckets are never mixed: any m3u8 entry hides all mp4 entries.
                    if(!streams.get(VideoFormat.m3u8.getExtension()).isEmpty())
                    {
                        list=new ArrayList<>(streams.get(VideoFormat.m3u8.getExtension()));
                    }
                    else if(!streams.get(VideoFormat.mp4.getExtension()).isEmpty())
                    {
                        list=new ArrayList<>(streams.get(VideoFormat.mp4.getExtension()));
                    }
                    else
                    {
                        return null;
                    }
                    // a list that cannot be sorted is still returned
                    try
                    {
                        // Clearing the map does not touch list, which is a separate copy.
                        streams.clear();
                        if(!list.isEmpty())
                        {
                            Collections.sort(list, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return lhs.getPriority().compareTo(rhs.getPriority());
                                }
                            });
                        }
                    }
                    catch(final Throwable ignored)
                    {
                    }
                    return list;
                }
                catch(final Throwable th)
                {
                    return null;
                }
            }
        }
        return null;
    }

}
