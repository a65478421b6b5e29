package app.service2;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-thread handler that messenger work is posted on; the activity cancels what is still
 * queued when it is destroyed.
 */
public class LegacyMessenger {
    static final Handler handler = new Handler(Looper.getMainLooper());

    public static void cancelPendingMessages() {
        handler.removeCallbacksAndMessages(null);
    }
}
