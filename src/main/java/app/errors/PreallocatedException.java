package app.errors;

/**
 * Shared exception instance without a stack trace. Under tests a fresh instance is returned instead.
 */
public final class PreallocatedException extends QuietException {
    private static final PreallocatedException instance = new PreallocatedException();

    static {
        // Gives the shared instance an explicit empty trace, because fillInStackTrace records
        // none.
        instance.setStackTrace(EMPTY_STACK_TRACE);
    }

    private PreallocatedException() {
    }

    public static PreallocatedException getInstance() {
        if (testRun) {
            return new PreallocatedException();
        }

        return instance;
    }

}
