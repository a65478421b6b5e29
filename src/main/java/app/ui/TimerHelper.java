/*
 * Holds one shared CountDownTimer that cancelTimer stops and clears, so repeated calls do nothing
 * after the first.
 */
package app.ui;

import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;

public class TimerHelper {

    /**
     * Static and shared across activities; it is null whenever no timer is running or after
     * cancelTimer.
     */
    public static CountDownTimer countdown;

    public static void clearDialog(AppCompatActivity currentActivity, String dialogName) {
        // No-op.
    }

    public static void cancelTimer() {
        try {
            if (countdown != null) {
                countdown.cancel();
                countdown = null;
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
