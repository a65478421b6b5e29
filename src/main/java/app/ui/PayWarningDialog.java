/*
 * Shows the no_pay_message2 text for a year in a message dialog with a yellow warning icon; the
 * NavItem gets retries 1 and visible false before display.
 */
package app.ui;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;

import net.zalrifen.games.app.R;

public class PayWarningDialog {

    public static void showPayWarning(final AppCompatActivity currentActivity, final int year) {
        try {
            String message = currentActivity.getString(R.string.no_pay_message2);
            final NavItem item = new NavItem(currentActivity, message, year);
            item.retries = 1;
            item.visible = false;
            int drId = R.drawable.ic_baseline_warning_yellow_24;
            ViewUtils.showMessageDialog(currentActivity, item, drId);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
