package notification;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.state.AppState;
import app.ui.AppUtils2;

/**
 * Handles a notification action id that reaches the running activity: like a cold start with such
 * an id (StartupLoader), a signed-in user is taken to the messages page (drawer row 4).
 */
public class ActivityHolder {

    public ActivityHolder(AppCompatActivity activity, int notifActionId, boolean fromRunningActivity) {
        try {
            AppLog.logDebug("app22", "notif action " + notifActionId + " running " + fromRunningActivity);
            if (AppUtils2.getUserId(activity) <= 0) return;
            if (AppState.appContext == null || AppState.appContext.guestMode) return;
            AppState.appContext.selectItem(4);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
