package app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.menu.adapter.MenuItem2;
import app.model.LocationPayload;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History of a kid device: the sync_history call that refills its track rows, and the location
 * record a history row carries.
 */
public class HistorySync {

    /** Columns of the track table that a history_data entry may fill. */
    private static final String[] TRACK_COLUMNS = {"server_master_id", "track_action", "track_date",
            "date_number", "track_datetime", "dev_timestamp", "dev_timezone", "track_location",
            "track_latitude", "track_longitude", "loc_accuration", "loc_datetime", "loc_provider",
            "loc_display_address", "dev_battery", "pay_service", "dev_data1", "dev_data2", "dev_data3",
            "dev_data4", "dev_data5", "dev_data6", "dev_data7", "dev_data8", "dev_data9", "dev_data10",
            "hash_id"};

    /**
     * Syncs the device's history and shows it. The retry dialog 420 syncs again.
     */
    public static void syncHistory(final AppCompatActivity activity, final String deviceId) {
        try {
            ServerCallTask serverCallTask = new ServerCallTask(false) {
                @Override
                public void onSuccess(final JSONObject resultData) {
                    try {
                        if (resultData != null && JsonUtils.getBoolean(resultData, "update_ok")
                                && saveHistory(activity, deviceId, resultData)) {
                            new HistoryRequest(activity, deviceId, false).start();
                            return;
                        }
                        ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "his-1002");
                    } catch (Exception e) {
                        AppLog.saveErrorLog(activity, "his-1003", e);
                        ViewUtils.dismissDialog();
                    }
                }
                @Override
                public void onError(int code) {
                    final NavItem navItem = new NavItem(activity, null, 420, "his-1001");
                    navItem.subtitle = deviceId;
                    navItem.enabled = true;
                    AppUtils.applyErrorMessage(code, navItem);
                }
            };
            requestHistory(activity, deviceId, serverCallTask);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "his-1004", e);
            ViewUtils.dismissDialog();
        }
    }

    /**
     * Sends the sync_history call for the device under the loading dialog.
     */
    public static void requestHistory(AppCompatActivity activity, String deviceId, ServerCallTask serverCallTask) {
        final Map<String, String> params = new HashMap<>();
        params.put("type", "sync_history");
        params.put("user_id", AppUtils2.getStringPreference(activity, "db_user_id"));
        params.put("device_id", deviceId);
        ViewUtils.showLoadingDialog(activity);
        new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverCallTask);
    }

    /**
     * Replaces the device's track rows with "history_data". A missing array keeps the rows.
     */
    public static boolean saveHistory(Context context, String deviceId, JSONObject resultData) {
        try {
            JSONArray rows = JsonUtils.getJsonArray(resultData, "history_data");
            if (rows == null) return true;
            context.getContentResolver().delete(DataBaseProvider.historyUri, "device_id=?", new String[]{deviceId});
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = JsonUtils.getObjectAt(rows, i);
                if (row == null) continue;
                ContentValues values = new ContentValues();
                values.put("device_id", deviceId);
                for (String column : TRACK_COLUMNS) {
                    String value = JsonUtils.getString(row, column);
                    if (value != null) values.put(column, value);
                }
                context.getContentResolver().insert(DataBaseProvider.historyUri, values);
            }
            return true;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * The device's newest track row with coordinates, or null.
     */
    public static JSONObject lastLocation(Context context, String deviceId) {
        try (Cursor cursor = context.getContentResolver().query(DataBaseProvider.historyUri, null,
                "device_id=? and track_latitude<>'' and track_longitude<>''", new String[]{deviceId},
                "dev_timestamp DESC")) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            JSONObject row = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            return row;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * The location a history row carries, or null for a row without coordinates. Its text is the
     * address stored for the point, else the address the row came with.
     */
    public static LocationPayload createHistoryRecord(Context context, MenuItem2 app, String dateTime) {
        try {
            if (app.latitude == -99999 || app.longitude == -99999
                    || (app.latitude == 0 && app.longitude == 0)) return null;
            LocationPayload payload = new LocationPayload();
            payload.latitude = app.latitude;
            payload.longitude = app.longitude;
            payload.accuracy = app.retries;
            payload.detail = dateTime;
            String text = new LocationRecord(context, app.latitude, app.longitude, null).lookupAddress();
            if (text == null && app.alias != null && !app.alias.equals("")) text = app.alias;
            payload.locationText = text;
            payload.address = text;
            return payload;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }
}
