package app.errors;

/**
 * Checked exception that does not fill in a stack trace.
 */
public abstract class QuietException extends Exception {

    // True when running under Maven Surefire tests.
    protected static final boolean testRun = System.getProperty("surefire.test.class.path") != null;

    /**
     * One shared zero-length array that subclasses pass to setStackTrace.
     */
    protected static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

    /**
     * Package-private, so only classes in app.errors can extend it.
     */
    QuietException() {
    }

    /**
     * Return {@code null} so no stack trace is recorded.
     */
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }
}
