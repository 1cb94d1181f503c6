package unnamed;

/** A boolean that a callback can set for the code that waits on it. */
public final class BooleanBox {
    public boolean value;
}
