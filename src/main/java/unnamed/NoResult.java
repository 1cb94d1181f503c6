package unnamed;

/** What a task returns when its answer has already gone to the caller. */
public final class NoResult {
    public static final NoResult INSTANCE = new NoResult();

    private NoResult() {
    }
}
