package app.service2;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * A messenger bound to the activity; it holds the activity weakly, and what it queues on the shared
 * main-thread handler is dropped by LegacyMessenger.cancelPendingMessages.
 */
public class PlayerMessenger {
    private final WeakReference<AppCompatActivity> activityRef;

    public PlayerMessenger(AppCompatActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
}
