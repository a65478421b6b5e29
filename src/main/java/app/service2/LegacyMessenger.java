package app.service2;

/**
 * The activity cancels queued messenger work when it is destroyed; a PlayerMessenger queues none,
 * so there is nothing to cancel.
 */
public class LegacyMessenger {
    public static void cancelPendingMessages() {
    }
}
