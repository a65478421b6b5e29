package app.webblock;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import android.database.Cursor;

import app.core.AppLog;
import app.ui.JsonUtils;

import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONObject;

/**
 * Shows the adult-content rules of a device (devices.device_pornate_rules, as the last
 * sync_block_sites stored them) on the first websites tab. The rules are set on the kid's device,
 * so the switch only shows them. demo marks the logged-out demo page.
 */
public class ContentBlockSettings {

    public ContentBlockSettings(AppCompatActivity activity, String deviceId, boolean demo) {
        try {
            SwitchCompat blockSwitch = activity.findViewById(R.id.pornate_block_switch_id);
            if (blockSwitch == null) return;
            String rules = null;
            try (Cursor c = activity.getContentResolver().query(DataBaseProvider.devicesUri,
                    new String[]{"device_pornate_rules"}, "device_id=?", new String[]{deviceId}, null)) {
                if (c != null && c.moveToFirst()) rules = c.getString(0);
            }
            JSONObject json = JsonUtils.parseObject(rules);
            blockSwitch.setChecked(demo || (json != null && JsonUtils.getIntOr(json, "is_block", 0) == 1));
            blockSwitch.setEnabled(false);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
