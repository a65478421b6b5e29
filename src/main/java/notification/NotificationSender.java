/*
 * Posts one notification per push action. On Android 8 and later it first creates the channel, and
 * it wraps a MainActivity launch in a PendingIntent. The action serves as both the PendingIntent
 * request code and the notification id. Any failure is logged, and nothing is posted.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.core.AppLog;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;

/**
 * Posts a system notification for a push message. Tapping it opens MainActivity with the push
 * action in "notif_extra_id".
 */
public class NotificationSender {

    private static final String CHANNEL_ID = "panterow_messages";

    public static void sendMessageNotification(Context context, String title, String text, int action) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            // Channels exist only from Android 8. Creating the same channel id again does not
            // change the importance of an existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.menu_notification), NotificationManager.IMPORTANCE_HIGH));
            }
            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity to the top instead of stacking a new copy
            // on it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("notif_extra_id", action);
            // A request code per action keeps a separate PendingIntent for each action.
            // UPDATE_CURRENT refreshes its extras, and IMMUTABLE is required on Android 12 and
            // later.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, action, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_baseline_message_32)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            // A second push with the same action, such as 5, replaces the shown notification
            // instead of adding another.
            manager.notify(action, builder.build());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
