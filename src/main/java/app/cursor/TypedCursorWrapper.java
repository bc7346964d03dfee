/*
 * Wraps a plain Cursor as a TypedCursor and moves it to the first row when it is built, so
 * iteration and next() start there; subclasses supply peek().
 */
package app.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Iterator;

public abstract class TypedCursorWrapper<T> extends CursorWrapper implements TypedCursor<T> {

    public TypedCursorWrapper(Cursor cursor) {
        super(cursor);
        moveToFirst();
    }

    @Override
    public T next() {
        return CursorUtils.consume(this);
    }

    @Override
    public Iterator<T> iterator() {
        return new CursorIterator<T>(this);
    }
}
