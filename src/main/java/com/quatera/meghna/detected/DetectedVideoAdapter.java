/*
 * Binds a list of MediaInfo entries to rows built from detected_video_layout, copying the given
 * collection into its own list so later changes to the source do not affect it. getView inflates a
 * row once and keeps its views in a ViewHolder stored in the row's tag. On every call it stamps
 * the item's index on the thumbnail, download and edit views under the download id, so each of
 * those views carries the index of the media it currently shows. The info line combines a
 * formatted size and the format tag, defaulting the tag to mp4.
 */
package com.quatera.meghna.detected;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.download.model.VideoFormat;
import com.quatera.meghna.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;

import x.video.downloader.R;

/**
 * Detected Video adapter is responsible for binding MediaInfo to the list view.
 */
public class DetectedVideoAdapter extends ArrayAdapter<MediaInfo> {

    public DetectedVideoAdapter(Context context, int textViewResourceId,
                                Collection<MediaInfo> objects) {
        super(context,
                textViewResourceId,
                null == objects ? new ArrayList<MediaInfo>() : new ArrayList<MediaInfo>(objects));
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MediaInfo mediaInfo = getItem(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.detected_video_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.thumbnail = convertView.findViewById(R.id.current_download_context_image);
            viewHolder.downloadButton = convertView.findViewById(R.id.download);
            viewHolder.editButton = convertView.findViewById(R.id.edit);
            viewHolder.nameText = convertView.findViewById(R.id.download_name);
            viewHolder.infoText = convertView.findViewById(R.id.download_info);
            viewHolder.thumbnail.setTag(R.id.download,mediaInfo.getIndex());
            viewHolder.downloadButton.setTag(R.id.download,mediaInfo.getIndex());
            viewHolder.editButton.setTag(R.id.download,mediaInfo.getIndex());
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.position = position;
            // A recycled row keeps its views but may now show another item, so its tags are
            // refreshed.
            viewHolder.thumbnail.setTag(R.id.download,mediaInfo.getIndex());
            viewHolder.downloadButton.setTag(R.id.download,mediaInfo.getIndex());
            viewHolder.editButton.setTag(R.id.download,mediaInfo.getIndex());
            convertView.setTag(viewHolder);
        }
        // The edit button keeps its layout space but is hidden on devices before KitKat.
        if (AppUtils.isBeforeKitKat())
        {
            viewHolder.editButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.editButton.setVisibility(View.VISIBLE);
        }
        viewHolder.nameText.setText(mediaInfo.getUrl());
        String videoSize = AppUtils.formatSizeString(mediaInfo.getDescription());
        // A blank tag is replaced on the MediaInfo itself, so the item keeps mp4 afterwards.
        if (AppUtils.isBlank(mediaInfo.getTag())) {
            mediaInfo.setTag(VideoFormat.mp4.toString());
        }
        // Because the tag was just filled in, this branch runs whenever the size text is
        // non-blank, showing the size then the tag separated by a space.
        if(!AppUtils.isBlank(videoSize) && !AppUtils.isBlank(mediaInfo.getTag()))
        {
            viewHolder.infoText.setVisibility(View.VISIBLE);
            viewHolder.infoText.setText(String.format("%s %s", videoSize, mediaInfo.getTag()));
        }
        else if (AppUtils.isBlank(videoSize))
        {
            if(AppUtils.isBlank(mediaInfo.getTag())) {
                viewHolder.infoText.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.infoText.setVisibility(View.VISIBLE);
                viewHolder.infoText.setText(mediaInfo.getTag());
            }
        }
        else
        {
            // Reached only when the size is non-blank but the tag is blank.
            viewHolder.infoText.setVisibility(View.VISIBLE);
            viewHolder.infoText.setText(videoSize);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView thumbnail,downloadButton,editButton;
        TextView nameText, infoText;
        int position;
    }
}
