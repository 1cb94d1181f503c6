package unnamed;

/** Marker argument of generated default constructors; never instantiated. */
public final class ed {
    private ed() {
    }
}
