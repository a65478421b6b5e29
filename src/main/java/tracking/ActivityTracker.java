package tracking;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;

/**
 * Keeps weak references to tracked activities; BaseApplication releases an activity when it is
 * destroyed.
 */
public class ActivityTracker {
    private static final List<WeakReference<Activity>> tracked = new ArrayList<>();

    public static synchronized void untrack(Activity activity) {
        try {
            for (int i = tracked.size() - 1; i >= 0; i--) {
                Activity a = tracked.get(i).get();
                if (a == null || a == activity)
                    tracked.remove(i);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
