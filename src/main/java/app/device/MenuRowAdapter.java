package app.device;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.database.DatabaseHelper;
import app.menu.adapter.MenuItem2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;
import app.widget.AsyncLoader;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.DeviceListView;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the devices page rows from the devices and devices_data tables and puts them on the
 * device list (R.id.device_list_id) in a new DeviceListAdapter. serverTimestamp (seconds) is the
 * server's time of the sync, against which the last-connect time is counted.
 */
public class MenuRowAdapter extends AsyncLoader<List<MenuItem2>> {

    private final AppCompatActivity activity;
    private final boolean showProgress;
    private final long serverTimestamp;

    public MenuRowAdapter(AppCompatActivity activity, boolean showProgress, String pageName, int pageSize, long serverTimestamp) {
        this.activity = activity;
        this.showProgress = showProgress;
        this.serverTimestamp = serverTimestamp;
    }

    @Override
    protected void onPreLoad() {
        if (showProgress)
            ViewUtils.showLoadingDialog(activity);
    }

    @Override
    public List<MenuItem2> loadInBackground() {
        List<MenuItem2> items = new ArrayList<>();
        try {
            JSONArray devices = DatabaseHelper.queryJson(activity, DataBaseProvider.DEVICES_URI, null, "device_register_time", null);
            if (devices == null) return items;
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                MenuItem2 item = new MenuItem2();
                item.token = JsonUtils.getString(device, "device_id");
                item.deviceId = item.token;
                item.title = JsonUtils.getString(device, "device_name");
                item.note = JsonUtils.getString(device, "device_platform");
                item.deviceName = JsonUtils.getString(device, "device_os");
                item.policyId = JsonUtils.getIntOr(device, "time_zone_policy_id", 0);
                item.level = JsonUtils.getIntOr(device, "app_default_list", 0);
                String pic = JsonUtils.getString(device, "device_pic");
                if (pic != null && !pic.isEmpty())
                    item.icon = ViewUtils.decodeBase64Image(pic);
                item.height = -1;
                item.startTime = -1;
                JSONObject data = DatabaseHelper.getDevice(activity, item.token);
                if (data != null) {
                    item.height = JsonUtils.getIntOr(data, "device_battery_level", -1);
                    long lastConnect = JsonUtils.getLongOr(data, "device_lastconnect_time", 0);
                    if (lastConnect > 0 && serverTimestamp > 0)
                        item.startTime = serverTimestamp - lastConnect;
                }
                items.add(item);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return items;
    }

    @Override
    public void onLoaded(List<MenuItem2> items) {
        try {
            DeviceListView listView = activity.findViewById(R.id.device_list_id);
            if (listView != null && items != null)
                listView.setAdapter(new DeviceListAdapter(activity, items));
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "dla-1010", e);
        } finally {
            ViewUtils.dismissDialog();
        }
    }
}
