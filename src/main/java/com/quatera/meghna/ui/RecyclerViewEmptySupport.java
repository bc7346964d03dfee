/*
 * A RecyclerView that switches between itself and a separate empty view, based on its adapter's
 * item count. setAdapter moves one shared observer from the old adapter to the new one and runs a
 * check at once. Later adapter notifications repeat that check through the same observer.
 */
package com.quatera.meghna.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import x.video.downloader.R;

public class RecyclerViewEmptySupport extends RecyclerView {

    private View emptyView;
    /**
     * Full data changes, inserts and removals re-check emptiness. Single-item change notifications
     * leave the empty view as it was.
     */
    private AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }

        // Does nothing until both an adapter and an empty view are set. With zero items, the empty
        // view is shown with the no-active-downloads text and the list is hidden; otherwise the
        // reverse.
        private void updateEmptyState() {
            Adapter<?> adapter = getAdapter();
            if(adapter != null && emptyView != null) {
                if(adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    // The empty view must contain a TextView with id empty_view_textview, because
                    // its text is set here on every empty check.
                    TextView textView = emptyView.findViewById(R.id.empty_view_textview);
                    textView.setText(R.string.no_active_downloads);
                    setVisibility(GONE);
                } else {
                   emptyView.setVisibility(GONE);
                    setVisibility(VISIBLE);
                }
            }
        }
    };

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer leaves the adapter it watched before.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if(adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        // Runs the check at once so the views match the new adapter. With a null adapter, nothing
        // changes.
        dataObserver.onChanged();
    }

    /**
     * Setting the empty view does not trigger a check. Visibility updates on the next setAdapter
     * call or adapter notification.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
