/*
 * Lets subclasses build and fill rows from typed items instead of raw cursor rows. Android's
 * CursorAdapter moves the cursor to the row before it calls newView and bindView, so peek reads
 * that row's item and passes it to the typed abstract methods.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * A CursorAdapter over a TypedCursor: subclasses create and bind rows from typed items instead of
 * raw cursor rows.
 */
public abstract class CursorAdapter<T> extends android.widget.CursorAdapter {

    /**
     * Only a TypedCursor is accepted here, so peek's cast holds for the cursor given at
     * construction.
     */
    public CursorAdapter(Context context, TypedCursor<T> cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    public abstract View newView(Context context, T item, ViewGroup parent);

    public abstract void bindView(View view, Context context, T item);

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newView(context, peek(cursor), parent);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        bindView(view, context, peek(cursor));
    }

    /**
     * The item at position, or null when there is no cursor or no such row.
     */
    @Override
    public T getItem(int position) {
        // super.getItem moves the shared cursor to position before returning it, so peek reads
        // that row.
        Cursor cursor = (Cursor) super.getItem(position);
        return cursor == null ? null : peek(cursor);
    }

    @SuppressWarnings("unchecked")
    private T peek(Cursor cursor) {
        // The cast requires a TypedCursor; any other cursor type throws ClassCastException.
        return ((TypedCursor<T>) cursor).peek();
    }
}
