package app.upgrade;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.pages.UpgradeDialogs;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import net.zalrifen.games.app.R;

import org.json.JSONObject;

/**
 * Checks a sync answer for the server's demand that this app be upgraded ("required_upgrade": 1).
 * Then the devices page shows its required-update block and the upgrade sheet instead of the list.
 */
public class UpgradeChecker {

    private final AppCompatActivity activity;

    public UpgradeChecker(AppCompatActivity activity) {
        this.activity = activity;
    }

    public boolean isUpgradeRequired(JSONObject response) {
        try {
            if (JsonUtils.getIntOr(response, "required_upgrade", 0) != 1)
                return false;
            ViewUtils.dismissDialog();
            ViewUtils.setViewVisible(activity, R.id.devices_layout, false);
            ViewUtils.setViewVisible(activity, R.id.no_devices_layout, false);
            ViewUtils.setViewVisible(activity, R.id.required_update_id, true);
            UpgradeDialogs.showNeedUpgradeDialog(activity);
            return true;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }
}
