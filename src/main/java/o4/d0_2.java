package o4;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator over nothing: hasNext is always false and next always throws.
 */
public final class d0_2 implements Iterator<Object> {
    public static final d0_2 INSTANCE = new d0_2();

    private d0_2() {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }
}
