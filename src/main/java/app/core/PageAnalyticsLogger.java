/*
 * Constructing it builds an UpgradeDialogUtils for the activity, keeping no reference to it, then
 * passes the current GlobalConfig.label to AppLog.logInfo, whose body is empty.
 */
package app.core;

import androidx.appcompat.app.AppCompatActivity;

import app.state.GlobalConfig;
import app.upgrade.UpgradeDialogUtils;

public class PageAnalyticsLogger {

    public PageAnalyticsLogger(AppCompatActivity activityBase) {
        new UpgradeDialogUtils(activityBase);
        logCurrentPage();
    }

    private void logCurrentPage() {
        try {
            AppLog.logInfo("app11", "addDataToAnalytic: pages.CURRENT_APP_PAGE = " + GlobalConfig.label);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
