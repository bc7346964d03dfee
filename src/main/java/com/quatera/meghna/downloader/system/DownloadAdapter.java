/*
 * Binds DownloadEntry rows to list items that show a title, a name line, a status text with
 * transfer sizes and percent, a progress bar and a cancel button. Each bind finds or creates a
 * cached holder for the row's views, derives the integer percent from downloaded bytes and total
 * size, and rewires the cancel button for the bound entry. A click on cancel reaches the host only
 * through a weak reference, as cancelDownload with no confirmation.
 */
package com.quatera.meghna.downloader.system;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cursor.CursorAdapter;
import app.cursor.TypedCursor;

import com.quatera.meghna.callback.DownloadActionListener;
import com.quatera.meghna.download.model.DownloadEntry;
import com.quatera.meghna.download.model.DownloadStatus;
import com.quatera.meghna.util.AppUtils;

import java.lang.ref.WeakReference;

import x.video.downloader.R;

public class DownloadAdapter extends CursorAdapter<DownloadEntry> {
   /**
    * Four slots: status label, downloaded size, total size, and percent with its sign, e.g. label,
    * "2.4 MB", "9.5 MB", "25%".
    */
   private static String progressFormat = "%s %s / %s (%s)";

   /**
    * Held weakly so list rows do not keep the listener alive; once it is collected, cancel clicks
    * do nothing.
    */
   private WeakReference<DownloadActionListener> listenerRef;

   static {
      new ColorDrawable(Color.BLACK);
   }

   public DownloadAdapter(Context context, DownloadActionListener listener, TypedCursor<DownloadEntry> cursor, boolean autoRequery) {
      super(context, cursor, autoRequery);
      listenerRef = new WeakReference<>(listener);
   }

   @Override
   public View newView(Context context, DownloadEntry entry, ViewGroup parent) {
      // Passing the parent with false applies the parent's layout params without attaching; the
      // adapter attaches the row.
      return LayoutInflater.from(parent.getContext()).inflate(R.layout.new_system_download_item, parent, false);
   }

   @Override
   public void bindView(View view, Context context, DownloadEntry entry) {
      // The holder is cached in the view's tag, so a recycled row skips the findViewById lookups.
      DownloadViewHolder holder = (DownloadViewHolder) view.getTag();
      if (holder == null) {
         holder = new DownloadViewHolder(view);
         view.setTag(holder);
      }

      // A blank path is replaced by a name-derived value and written back into the entry, so later
      // binds of the same entry reuse it.
      if (AppUtils.isBlank(entry.getPath())) {
         entry.setPath(AppUtils.getFileNameWithoutId(entry.getName()));
         holder.titleView.setText(entry.getPath());
      } else {
         holder.titleView.setText(entry.getPath());
      }

      holder.pathView.setText(entry.getName());
      // No error text is shown in this list.
      holder.errorView.setVisibility(View.GONE);

      int progress;
      // Multiplying before dividing keeps the integer percent, e.g. 2,500,000 * 100 / 10,000,000
      // = 25. A size of 0 gives 0 instead of dividing by zero.
      if (entry.getSize() > 0L)
         progress = (int) (entry.getDownloadedBytes() * 100L / entry.getSize());
      else
         progress = 0;

      // A successful download shows only the label and total size. Every other status shows the
      // progress line.
      if (entry.getStatus() != DownloadStatus.STATUS_SUCCESS.getCode()) {
         holder.statusView.setText(String.format(progressFormat, DownloadStatus.fromCode(entry.getStatus()).getLabel(),
               AppUtils.formatFileSize(entry.getDownloadedBytes()),
               AppUtils.formatFileSize(entry.getSize()), progress + "%"));
      } else {
         holder.statusView.setText(String.format(AppUtils.plainFormat,
               DownloadStatus.fromCode(entry.getStatus()).getLabel(),
               AppUtils.formatFileSize(entry.getSize())));
      }

      holder.progressBar.setProgress(progress);
      // Rebound on every bind because rows are recycled; otherwise a reused row would cancel the
      // entry it showed before.
      setupCancelButton(holder, entry);
   }

   private void setupCancelButton(DownloadViewHolder holder, DownloadEntry entry) {
      // Captured as a final local, so the click cancels the entry bound at that moment, not
      // whatever the row shows later.
      final long downloadId = entry.getId();
      holder.cancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DownloadActionListener l = listenerRef.get();
            if (l != null)
               l.cancelDownload(downloadId, false);
         }
      });
   }

   /**
    * Holds the row's child views, looked up once by id when the row is first bound.
    */
   static class DownloadViewHolder extends RecyclerView.ViewHolder {
      final TextView titleView;
      final TextView pathView;
      final TextView statusView;
      final ProgressBar progressBar;
      final ImageView cancelButton;
      final TextView errorView;

      DownloadViewHolder(View view) {
         super(view);
         titleView = view.findViewById(R.id.titleTextView);
         pathView = view.findViewById(R.id.currentPathTextView);
         statusView = view.findViewById(R.id.status_TextView);
         progressBar = view.findViewById(R.id.progressBar);
         cancelButton = view.findViewById(R.id.cancelButton);
         errorView = view.findViewById(R.id.err_TextView);
      }
   }
}
