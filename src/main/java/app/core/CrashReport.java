package app.core;

/**
 * The build constants ACRA reads for the BUILD_CONFIG report field (the BuildConfig of this app).
 */
public final class CrashReport {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.zalrifen.games.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "38";
}
