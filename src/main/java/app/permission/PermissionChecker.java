/*
 * Checks and asks for the POST_NOTIFICATIONS permission, which counts as granted before Android
 * 13. isGranted and request are short forms of hasNotificationPermission and requestPermission.
 * check sends the user to the system settings when the permission is missing.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.AppLog;

/**
 * The notification permission (a runtime permission from Android 13 on).
 */
public class PermissionChecker {

    public static boolean hasNotificationPermission(Context context) {
        try {
            // Below API 33 no runtime grant exists, so the answer is true without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Any exception reports the permission as missing.
        return false;
    }

    public static boolean isGranted(Context context) {
        return hasNotificationPermission(context);
    }

    public static void requestPermission(Activity activity, int requestCode) {
        try {
            // Below API 33 nothing is requested, so no permission result callback follows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Request code 1 is the one MainActivity.onRequestPermissionsResult handles.
     */
    public static void request(Activity activity) {
        requestPermission(activity, 1);
    }

    /**
     * Once the system no longer asks, the permission can only be given in the app's notification
     * settings, which this opens.
     */
    public static void check(Activity activity) {
        try {
            // Settings open whenever the permission is missing, even if the system would still
            // show its own prompt.
            if (hasNotificationPermission(activity)) return;
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
