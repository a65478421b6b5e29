package app.ui.main;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.menu.adapter.MenuItem2;
import app.oblebex.DeviceAppsSync;
import app.timezones.TimeZoneManager;
import app.webblock.ExportDialog;

/**
 * Fills one demo device card (name, picture, platform) and wires its page buttons to open the
 * apps, time zones and websites pages for that device.
 */
public class DeviceCardPresenter {

    public DeviceCardPresenter(AppCompatActivity activity, DeviceListAdapter adapter,
                               DeviceListAdapter.DeviceViewHolder holder, MenuItem2 item) {
        try {
            holder.deviceNameText.setText(item.title);
            holder.osInfoText.setText(item.note);
            if (item.icon != null) holder.deviceImage.setImageBitmap(item.icon);
            holder.appsButton.setOnClickListener(v -> DeviceAppsSync.loadPage(activity, item));
            holder.timeZoneButton.setOnClickListener(v -> TimeZoneManager.openTimezonesPage(activity, item));
            holder.websiteBlockButton.setOnClickListener(v -> ExportDialog.showDeviceWebsites(activity, item));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
