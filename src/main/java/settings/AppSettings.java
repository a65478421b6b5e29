/*
 * Declares the app's settings contract. Values are loaded from a Context and SharedPreferences
 * through loadPreferences, and typed getters then expose flags, limits, timeouts, files, network
 * options and a date format.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Map;

public interface AppSettings {

    /**
     * Receives the preferences store that the getters read from.
     */
    void loadPreferences(Context context, SharedPreferences prefs);

    boolean isFirstLaunch();
    boolean isLoggingEnabled();
    int getMaxConcurrentRequests();
    int getThreadCount();
    long getMaxStorageBytes();
    /**
     * Takes a Context, unlike getLogFile and getCacheFile, which take none.
     */
    File getStorageDirectory(Context context);
    boolean isOfflineMode();
    short getBatchSize();
    int getBufferSize();
    File getLogFile();
    File getCacheFile();
    String getApiKey();
    String getUserAgent();
    boolean isAnalyticsEnabled();
    /**
     * The return type is boxed, so an implementation may return null instead of a number.
     */
    Long getCachedTimestamp();

    /**
     * Returns a java.net.Proxy, used for the network connection settings.
     */
    Proxy getProxy();
    boolean isNotificationsEnabled();
    short getPollIntervalMinutes();
    boolean isTrackingEnabled();

    SimpleDateFormat getDateFormat();
    long getExpiryMillis();

    short getMaxRedirects();
    String getBaseUrl();
    long getSyncIntervalMillis();
    /**
     * The header names and values are returned as a string-to-string map.
     */
    Map<String, String> getHeaders();
    short getMaxConnections();
    long getConnectTimeoutMillis();
    long getReadTimeoutMillis();
    boolean isCompressionEnabled();
    boolean isRetryEnabled();
    short getRetryLimit();
    short getRetryDelay();
}
