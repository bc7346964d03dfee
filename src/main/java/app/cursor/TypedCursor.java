package app.cursor;

import android.database.Cursor;

/**
 * A typed cursor. Allows iteration and typed peeks.
 * Since an object of this class is a Cursor, caution should be taken to close the stream when
 * done. Use try/finally blocks and NEVER forget to close!
 */
public interface TypedCursor<T> extends Cursor, Iterable<T> {

    /**
     * Returns the current element and moves to the next index.
     */
    T next();

    /**
     * Returns the current element without moving to the next index.
     */
    T peek();
}
