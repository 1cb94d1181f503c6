package unnamed;

public final class Errors {
    private Errors() {
    }

    /** Always throws, with the message the caller is rejected with. */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
