/*
 * Shows a yes/no dialog asking for the notification permission and remembers, in a static flag,
 * that it asked. The static checkPending can then be called later from anywhere with an activity,
 * and it writes the "allow_notif" preference once the permission checker reports the permission
 * held.
 */
package permission;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.permission.PermissionChecker;
import app.ui.AppUtils2;
import app.ui.ViewUtils;

import net.zalrifen.games.app.R;

/**
 * The app's own notification permission dialog. Its OK (action 421) opens the notification
 * settings; on the next resume checkPending records a permission given there.
 */
public class PermissionRequester {
    /**
     * Static so that the static checkPending sees a request made through any instance of this
     * class.
     */
    private static boolean pending;

    private final AppCompatActivity activity;
    private final int requestCode;

    public PermissionRequester(AppCompatActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void show() {
        try {
            // Set before the dialog is shown, so the flag is already raised if showing the dialog
            // throws.
            pending = true;
            AppLog.logDebug("app11", "permission request " + requestCode);
            ViewUtils.showYesNoDialog(activity, activity.getString(R.string.need_notification_permission), null, 421);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void checkPending(Activity activity) {
        try {
            // With no request pending this returns at once, so calling it on every resume costs
            // one flag read.
            if (!pending) return;
            if (PermissionChecker.hasNotificationPermission(activity)) {
                // Without a grant the flag stays set and each later call checks again; clearing it
                // on success means the preference is written once per request.
                pending = false;
                AppUtils2.setStringPreference(activity, "allow_notif", "allow_ok");
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
