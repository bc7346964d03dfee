/*
 * Adapts a TypedCursor to Iterator: iteration continues while the cursor sits on a row, each
 * next() reads that row and advances, and removal is refused.
 */
package app.cursor;

import java.util.Iterator;

public class CursorIterator<T> implements Iterator<T> {

    private final TypedCursor<T> cursor;

    public CursorIterator(TypedCursor<T> cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean hasNext() {
        return !cursor.isBeforeFirst() && !cursor.isAfterLast();
    }

    @Override
    public T next() {
        return cursor.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove an object in a cursor");
    }
}
