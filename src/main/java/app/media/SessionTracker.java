package app.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;

/**
 * Sessions waiting to be sent. The log-off path flushes them; nothing in this app records one, so
 * the list stays empty and the flush only clears it.
 */
public class SessionTracker {
    private static final List<String> pendingSessions = new ArrayList<>();

    public static synchronized void uploadPendingSessions(Context context, boolean clear) {
        try {
            AppLog.logDebug("app11", "pending sessions = " + pendingSessions.size());
            if (clear)
                pendingSessions.clear();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
