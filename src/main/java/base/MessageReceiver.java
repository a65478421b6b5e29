package base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.AppLog;

/**
 * Receives Messages on a Handler of the main thread (its one caller passes ownThread false). It is
 * started at construction (onStarted) and stopped by release (onStopped).
 */
public abstract class MessageReceiver {

    private Handler handler;

    public MessageReceiver(boolean ownThread) {
        handler = new Handler(Looper.getMainLooper(), msg -> {
            try {
                onMessage(msg);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            return true;
        });
        onStarted();
    }

    public Handler getHandler() {
        return handler;
    }

    public void release() {
        if (handler == null) return;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        onStopped();
    }

    public abstract void onStarted();

    public abstract void onStopped();

    public abstract void onMessage(Message msg);
}
