package app.media;

import android.content.Context;

/**
 * Sessions waiting to be sent, flushed on log-off. Nothing in this app records a session, so there
 * is nothing to send or clear.
 */
public class SessionTracker {
    public static void uploadPendingSessions(Context context, boolean clear) {
    }
}
