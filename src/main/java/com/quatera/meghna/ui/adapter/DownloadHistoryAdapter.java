/*
 * Binds rows of a download history list from a typed cursor of DownloadEntry records and wires
 * each row's buttons. Each row shows a title, the entry's name as path text, a formatted size, and
 * a thumbnail loaded from the local file through Universal Image Loader when that loader is
 * initialised. Opening and sharing act on the file named by getName(), and deleting asks for
 * confirmation before handing the entry id to the listener's cancelDownload. The listener is also
 * cast to Activity, so it must be an Activity implementing DownloadActionListener.
 */
package com.quatera.meghna.ui.adapter;

import app.cursor.CursorAdapter;
import app.cursor.TypedCursor;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quatera.meghna.callback.DownloadActionListener;
import com.quatera.meghna.download.model.DownloadEntry;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.util.FileIntents;

import x.video.downloader.R;

public class DownloadHistoryAdapter extends CursorAdapter<DownloadEntry> {
    private DisplayImageOptions displayOptions;
    /**
     * Used both as the callback and, through casts, as the Activity; a listener that is not an
     * Activity makes share taps and delete confirmations throw ClassCastException.
     */
    private DownloadActionListener fragment;

    public DownloadHistoryAdapter(Context context, DownloadActionListener listener, TypedCursor<DownloadEntry> cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        fragment = listener;
        // Built once and shared by every row: views are cleared before loading so a recycled row
        // drops its old image, RGB_565 uses two bytes per pixel instead of four, results are
        // cached in memory only, and EXIF orientation is applied.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheOnDisk(false);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        displayOptions = builder.build();
    }

    @Override
    public View newView(Context context, DownloadEntry entry, ViewGroup parent) {
        // Inflated without attaching to the parent; the holder is created lazily in bindView.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.new_download_history_item, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, final DownloadEntry entry) {
        // The holder lives in the view tag, so findViewById runs once per inflated view rather
        // than on every bind.
        DownloadViewHolder holder = (DownloadViewHolder) view.getTag();
        if (holder == null) {
            holder = new DownloadViewHolder(view);
            view.setTag(holder);
        }

        // The full DownloadEntry constructor stores the title in path and the local file in name,
        // so a non-blank path is shown as the title; otherwise AppUtils.getFileNameWithoutId is
        // applied to the name.
        if (!AppUtils.isBlank(entry.getPath())) {
            holder.titleView.setText(entry.getPath());
        } else {
            holder.titleView.setText(AppUtils.getFileNameWithoutId(entry.getName()));
        }

        holder.pathView.setText(entry.getName());
        holder.statusView.setVisibility(View.VISIBLE);
        // Only the size is shown, formatted by AppUtils.formatFileSize and inserted into
        // AppUtils.plainFormat; the entry's status is not displayed.
        holder.statusView.setText(String.format(AppUtils.plainFormat, AppUtils.formatFileSize(entry.getSize())));
        holder.viewButton.setVisibility(View.VISIBLE);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage("file://" + entry.getName(), holder.thumbnailView, displayOptions);
        } else {
            holder.thumbnailView.setImageDrawable(null);
        }

        bindActions(holder, entry);
    }

    private void bindActions(DownloadViewHolder holder, final DownloadEntry entry) {
        int status = entry.getStatus();
        // Taken from the row view, so the listeners use that view's context rather than the one
        // passed to bindView.
        final Context context = holder.itemView.getContext();
        // Every listener is replaced on each bind, so a recycled row always acts on the entry
        // bound last.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileIntents.openFile(context, entry.getName());
            }
        });

        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileIntents.openFile(context, entry.getName());
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Names the same title the row shows: the path when not blank, otherwise the name
                // after AppUtils.getFileNameWithoutId.
                builder.setMessage(String.format(context.getResources().getString(R.string.delete_title),
                        AppUtils.isBlank(entry.getPath()) ? AppUtils.getFileNameWithoutId(entry.getName()) : entry.getPath()));
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Checked when the user confirms, because the dialog can be answered after
                        // the Activity has finished.
                        if (AppUtils.isActivityAlive((Activity) fragment)) {
                            fragment.cancelDownload(entry.getId(), false);
                        }
                    }
                });

                builder.show();
            }
        });

        holder.shareButton.setVisibility(View.VISIBLE);
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the file at getName(), using the listener cast to Activity.
                FileIntents.shareFile((Activity) fragment, entry.getName());
            }
        });
    }

    /**
     * Extends RecyclerView.ViewHolder but is used here only as a per-view cache of child views,
     * stored in the view tag.
     */
    static class DownloadViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView pathView;
        final TextView statusView;
        final ImageView viewButton;
        final ImageView shareButton;
        final ImageView deleteButton;
        final ImageView thumbnailView;

        DownloadViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.titleTextView);
            pathView = view.findViewById(R.id.pathTextView);
            statusView = view.findViewById(R.id.status_TextView);
            viewButton = view.findViewById(R.id.viewButton);
            shareButton = view.findViewById(R.id.shareButton);
            deleteButton = view.findViewById(R.id.deleteButton);
            thumbnailView = view.findViewById(R.id.downloadImageView);
        }
    }
}
