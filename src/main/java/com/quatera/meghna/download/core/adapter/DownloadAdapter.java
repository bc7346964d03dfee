/*
 * Shows unfinished downloads from its own list of Row snapshots. setItems replaces the whole list,
 * and updateProgress then patches a single row, found by id, as progress arrives. Rows that reach
 * 903 or 905 are removed. Clicks are not handled here; they go to the DownloadActionListener.
 * statusText uses 901 for running, 902 for paused and 904 for failed, and shows any other status
 * as queued.
 */
package com.quatera.meghna.download.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quatera.meghna.download.core.DownloadActionListener;
import com.quatera.meghna.model.DownloadRecord;
import com.quatera.meghna.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import x.video.downloader.R;

/**
 * Rows of the downloads that are not finished: title, progress, status, retry (paused or failed
 * rows) and remove.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.RowHolder> {

    private final DownloadActionListener listener;
    /**
     * List index equals adapter position, so the index found in updateProgress is the one passed
     * to notify.
     */
    private final List<Row> rows = new ArrayList<>();

    public DownloadAdapter(DownloadActionListener listener) {
        this.listener = listener;
    }

    public void setItems(List<DownloadRecord> records) {
        rows.clear();
        for (DownloadRecord record : records) {
            // A blank title falls back to the path's file name: "/sdcard/Download/clip.mp4" gives
            // "clip.mp4".
            Row row = new Row(record.getId(), AppUtils.isBlank(record.getTitle()) ? new File(record.getPath()).getName() : record.getTitle());
            row.status = record.getStatus();
            row.percent = record.getPercent();
            row.downloaded = record.getDownloaded();
            row.total = record.getTotalBytes();
            row.code = record.getError();
            rows.add(row);
        }
        // Every row may have changed, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * Updates the row of downloadId; 903 (done) and 905 (removed) take it off the list.
     */
    public void updateProgress(long downloadId, int status, int percent, long downloaded, long total, int code) {
        // Linear search by id; an id that is not in the list changes nothing.
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.id != downloadId) {
                continue;
            }
            if (status == 903 || status == 905) {
                // The row is taken out of the list before notifyItemRemoved(i), so getItemCount
                // already excludes it when RecyclerView asks.
                rows.remove(i);
                notifyItemRemoved(i);
            } else {
                // With 900 the service passes the previous status where the percent goes.
                if (status != 900) {
                    row.percent = percent;
                }
                row.status = status;
                row.downloaded = downloaded;
                row.total = total;
                row.code = code;
                notifyItemChanged(i);
            }
            // Stops at the first row with a matching id.
            return;
        }
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.download_inprogress_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        // The click listeners capture this Row object and read its fields only when clicked, so
        // remove reports the status after any later updateProgress.
        final Row row = rows.get(position);
        holder.titleView.setText(row.title);
        holder.progressBar.setProgress(row.percent);
        holder.statusView.setText(statusText(holder.itemView, row));
        // Visibility is set both ways because RecyclerView reuses holders, and a hidden button
        // must not stay hidden for a paused row.
        holder.retryButton.setVisibility(row.status == 902 || row.status == 904 ? View.VISIBLE : View.GONE);
        // Listeners are replaced on every bind so a recycled holder never acts on a previous row's
        // id.
        holder.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetryDownload(row.id);
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadAction(row.id, row.status);
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    private String statusText(View view, Row row) {
        // A total above 0 means the size is known, and both sizes are joined with " / ". Otherwise
        // only the downloaded size is shown, because the total is below 1 while unknown.
        String size = row.total > 0
                ? AppUtils.formatFileSize(row.downloaded) + " / " + AppUtils.formatFileSize(row.total)
                : AppUtils.formatFileSize(row.downloaded);
        switch (row.status) {
            case 901:
                return view.getContext().getString(R.string.status_running, row.percent, size);
            case 902:
                return view.getContext().getString(R.string.status_paused, row.percent, size);
            case 904:
                // Failed rows show the stored error code, e.g. -104 for a refused connection.
                return view.getContext().getString(R.string.status_failed, row.code);
            default:
                return view.getContext().getString(R.string.status_queued);
        }
    }

    /**
     * id and title are fixed when setItems builds the row; updateProgress changes the other fields
     * in place.
     */
    private static class Row {
        final long id;
        final String title;
        int status;
        int percent;
        long downloaded;
        long total;
        int code;

        Row(long id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Looks up a row's views once, when it is inflated; the cancelButton view acts as remove.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ProgressBar progressBar;
        final TextView statusView;
        final ImageView retryButton;
        final ImageView removeButton;

        RowHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.titleTextView);
            progressBar = view.findViewById(R.id.progressBar);
            statusView = view.findViewById(R.id.status_TextView);
            retryButton = view.findViewById(R.id.retryButton);
            removeButton = view.findViewById(R.id.cancelButton);
        }
    }
}
