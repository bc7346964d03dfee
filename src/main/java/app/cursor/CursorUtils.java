package app.cursor;

public final class CursorUtils {

    /**
     * Returns the current object in the cursor, then moves to the next.
     */
    public static <T> T consume(TypedCursor<T> cursor) {
        // The row is read before moving; the result of moveToNext is ignored and hasNext checks
        // the position instead.
        T item = cursor.peek();
        cursor.moveToNext();
        return item;
    }
}
