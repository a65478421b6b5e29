package app.service2;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The messenger MainActivity.launchDialog creates for the activity; it queues no work (see
 * LegacyMessenger.cancelPendingMessages).
 */
public class PlayerMessenger {
    public PlayerMessenger(AppCompatActivity activity) {
    }
}
