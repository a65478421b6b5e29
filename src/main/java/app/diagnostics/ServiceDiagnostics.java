package app.diagnostics;

import kotlin.KotlinVersion;

/**
 * Reports the state held by {@link KotlinVersion}.
 */
public final class ServiceDiagnostics {

    /**
     * Returns the string form of {@link KotlinVersion#CURRENT}.
     *
     * @return the state as a string, or {@code null} if the class is not
     *         available at runtime
     */
    public static String describe() {
        // NoClassDefFoundError is an Error, not an Exception, so it must be caught by name here.
        try {
            // A null state throws NullPointerException, which is not caught.
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
