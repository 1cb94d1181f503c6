package unnamed;

import java.util.LinkedHashSet;

/** A set that keeps the order in which its elements were first added. */
public final class c7<E> extends LinkedHashSet<E> {
    public c7(int capacity) {
        super(capacity);
    }
}
