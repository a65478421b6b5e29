package app.diagnostics;

import app.flow.internal.FlowHolder;

/**
 * Reports the state held by {@link FlowHolder}.
 */
public final class ServiceDiagnostics {

    /**
     * Returns the string form of {@link FlowHolder#state}.
     *
     * @return the state as a string, or {@code null} if the class is not
     *         available at runtime
     */
    public static String describe() {
        // NoClassDefFoundError is an Error, not an Exception, so it must be caught by name here.
        try {
            // A null state throws NullPointerException, which is not caught.
            return FlowHolder.state.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
