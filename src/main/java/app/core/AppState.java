/*
 * Holds process-wide mutable settings as static fields shared by all callers; the static
 * initializer turns analytics on, zeroes both counts, clears paused and sets an all-false,
 * all-zero VoteData.
 */
package app.core;

import java.util.HashMap;
import java.util.Set;

import access.AccessRights;
import access.OwnerInfo;
import vote.VoteData;

// fields inside this class have default values initialized
public class AppState {
    public static boolean analyticsEnabled;
    /**
     * keys, counters, cacheStore and pendingQueue get no value in the initializer and stay null
     * until assigned elsewhere.
     */
    public static Set<String> keys;
    public static VoteData settings;
    public static int launchCount;
    public static int sessionCount;
    public static boolean paused;
    public static HashMap<String, Integer> counters;
    public static AccessRights cacheStore;
    public static OwnerInfo pendingQueue;

    static {
        AppState.analyticsEnabled = true;
        AppState.settings = new VoteData(false, false, 0, 0, 0);
        AppState.launchCount = 0;
        AppState.sessionCount = 0;
        AppState.paused = false;
    }
}
