package unnamed;

public final class s2 {
    private s2() {
    }

    /** Reached only from loops over lists that are always empty; nothing to do. */
    public static void c() {
    }
}
