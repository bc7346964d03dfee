/*
 * Renders bookmark rows from a typed cursor of DownloadItem: newView inflates the
 * bookmark_list_row layout, and bindView fills its title and link text from the item's title and
 * path. The view holder is created lazily on the first bind and cached in the view's tag, so later
 * binds of a recycled view skip the findViewById lookups.
 */
package com.quatera.meghna.bookmarks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cursor.CursorAdapter;
import app.cursor.TypedCursor;

import com.quatera.meghna.download.model.DownloadItem;

import x.video.downloader.R;

public class BookmarkAdapter extends CursorAdapter<DownloadItem> {
    private LayoutInflater inflater = null;

    public BookmarkAdapter(Context context, TypedCursor<DownloadItem> cursor, boolean autoRequery) {
        // The autoRequery argument is not passed on; false is always given to the superclass.
        super(context, cursor, false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, DownloadItem item) {
        BookmarkViewHolder bookmarkViewHolder = (BookmarkViewHolder) view.getTag();
        if (bookmarkViewHolder == null) {
            bookmarkViewHolder = new BookmarkViewHolder(view);
            view.setTag(bookmarkViewHolder);
        }
        bookmarkViewHolder.titleView.setText(item.getTitle());
        bookmarkViewHolder.linkView.setText(item.getPath());
    }

    @Override
    public View newView(Context context, DownloadItem item, ViewGroup viewGroup) {
        // attachToRoot is false so the list, not the inflater, adds the row to its parent.
        return inflater.inflate(R.layout.bookmark_list_row, viewGroup, false);
    }

    public static class BookmarkViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView linkView;

        BookmarkViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(androidx.media.R.id.title);
            this.linkView = view.findViewById(R.id.link);
        }
    }
}
