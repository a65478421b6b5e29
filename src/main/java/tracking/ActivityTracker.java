package tracking;

import android.app.Activity;

/**
 * BaseApplication releases an activity here when it is destroyed. Nothing in this app tracks an
 * activity, so there is nothing to release.
 */
public class ActivityTracker {
    public static void untrack(Activity activity) {
    }
}
