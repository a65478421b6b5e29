package app.media;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.core.AppLog;

/**
 * Notification channel set up at process start.
 */
public class NotificationHelper {
    public static final String AUDIO_CHANNEL_ID = "audio_channel";

    public static void createAudioChannel(Context context) {
        try {
            // Channels exist from Android 8 on; below that nothing is needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

            NotificationChannel channel = new NotificationChannel(AUDIO_CHANNEL_ID, "Audio", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
