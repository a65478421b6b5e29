package base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.core.AppLog;

/**
 * Receives Messages on a Handler: the main thread's, or with ownThread a thread of its own. It is
 * started at construction (onStarted) and stopped by release (onStopped).
 */
public abstract class MessageReceiver {

    private final HandlerThread thread;
    private Handler handler;

    public MessageReceiver(boolean ownThread) {
        Looper looper;
        if (ownThread) {
            thread = new HandlerThread("MessageReceiver");
            thread.start();
            looper = thread.getLooper();
        } else {
            thread = null;
            looper = Looper.getMainLooper();
        }
        handler = new Handler(looper, msg -> {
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
        if (thread != null) thread.quitSafely();
        onStopped();
    }

    public abstract void onStarted();

    public abstract void onStopped();

    public abstract void onMessage(Message msg);
}
