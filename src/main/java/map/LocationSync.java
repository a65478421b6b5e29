/*
 * Caches resolved addresses in the loc_addr table, keyed by point and language. It also runs the
 * location sync, which asks HistorySync for the device history, saves it, and reads back the
 * newest row. That row's coordinates feed LocationMap, and any display address is cached. The
 * "reload" entry of page_location_data is set to "1" on every failure path and to "0" once the
 * history is saved.
 */
package map;

import android.content.ContentValues;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.history.HistorySync;
import app.sync.ServerCallTask;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONObject;

/**
 * Location data of a kid device: the address cache (loc_addr) and the sync that fetches the
 * device's history and shows its newest location on the map.
 */
public class LocationSync {

    /**
     * Stores an address for a point and language. With overwrite, a stored address for the same
     * point is replaced; otherwise an existing one is kept.
     */
    public static void saveAddress(Context context, String address, double latitude, double longitude,
                                   String language, boolean overwrite) {
        try {
            // A null address writes nothing. An empty string is still stored.
            if (address == null) return;
            // Coordinates are stored and matched as Double.toString text, so 52.5 becomes "52.5".
            // The delete matches a row only if it was saved with the same string form.
            String lat = String.valueOf(latitude);
            String lon = String.valueOf(longitude);
            String where = "loc_latitude=? and loc_longitude=? and device_lang=?";
            String[] args = new String[]{lat, lon, language};
            // The delete runs before the insert, so the new row takes the place of every stored
            // row for this point and language.
            if (overwrite) {
                context.getContentResolver().delete(DataBaseProvider.locAddrUri, where, args);
            }
            ContentValues values = new ContentValues();
            values.put("loc_latitude", lat);
            values.put("loc_longitude", lon);
            values.put("loc_address", address);
            values.put("full_loc_address", address);
            values.put("device_lang", language);
            context.getContentResolver().insert(DataBaseProvider.locAddrUri, values);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * The address line a pushed location carries in address.fullAddressLine, or null.
     */
    public static String extractAddress(JSONObject locationData) {
        return JsonUtils.getString(JsonUtils.getJsonObject(locationData, "address"), "fullAddressLine");
    }

    /**
     * Fetches the device's history (sync_history) and shows the newest stored location. The retry
     * dialog 418 syncs again.
     */
    public static void syncLocation(final AppCompatActivity activity, final String deviceId) {
        try {
            // A ServerCallTask that receives the history answer. Success goes to handleSyncResult
            // and failure builds the retry item.
            ServerCallTask serverCallTask = new ServerCallTask(false) {
                @Override
                public void onSuccess(final JSONObject resultData) {
                    handleSyncResult(activity, deviceId, resultData);
                }
                @Override
                public void onError(int code) {
                    JsonUtils.putStoredString(activity, "page_location_data", "reload", "1");
                    // The subtitle carries the device id, which the retry needs to sync the same
                    // device again.
                    final NavItem navItem = new NavItem(activity, null, 418, "loc-1001");
                    navItem.subtitle = deviceId;
                    navItem.enabled = true;
                    AppUtils.applyErrorMessage(code, navItem);
                }
            };
            HistorySync.requestHistory(activity, deviceId, serverCallTask);
        } catch (Exception e) {
            // An exception while starting the request is logged as loc-1002, and the dialog is
            // closed so the page does not stay in loading.
            AppLog.saveErrorLog(activity, "loc-1002", e);
            ViewUtils.dismissDialog();
        }
    }

    private static void handleSyncResult(AppCompatActivity activity, String deviceId, JSONObject resultData) {
        try {
            // The checks short-circuit, so saveHistory runs only on a non-null answer whose
            // update_ok is true. A failed save takes the same error path as a bad answer.
            if (resultData == null || !JsonUtils.getBoolean(resultData, "update_ok")
                    || !HistorySync.saveHistory(activity, deviceId, resultData)) {
                JsonUtils.putStoredString(activity, "page_location_data", "reload", "1");
                ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "loc-1003");
                return;
            }
            // The history is now stored, so the page is marked current before the newest row is
            // read back.
            JsonUtils.putStoredString(activity, "page_location_data", "reload", "0");
            JSONObject last = HistorySync.lastLocation(activity, deviceId);
            // A sync that stores no location shows the no_loc_addr info with one retry allowed.
            if (last == null) {
                ViewUtils.dismissDialog();
                NavItem item = new NavItem(activity, activity.getString(R.string.no_loc_addr), 0, "loc-1005");
                item.retries = 1;
                ViewUtils.showErrorInfo(item);
                return;
            }
            double lat = JsonUtils.getDouble(last, "track_latitude");
            double lon = JsonUtils.getDouble(last, "track_longitude");
            // Missing accuracy or timestamp becomes 0. LocationMap truncates accuracy to int, so
            // 12.7 becomes 12.
            double accuracy = JsonUtils.getDoubleOr(last, "loc_accuration", 0);
            String datetime = JsonUtils.getString(last, "track_datetime");
            long timestamp = JsonUtils.getLongOr(last, "dev_timestamp", 0);
            String address = JsonUtils.getString(last, "loc_display_address");
            // The address is cached without overwrite, under the current language or "en" when
            // none is set.
            if (address != null && !address.equals("")) {
                saveAddress(activity, address, lat, lon, AppUtils2.getLanguageCodeOrDefault("en"), false);
            }
            ViewUtils.dismissDialog();
            // addrChanged is true, so the map moves to the fetched point. demo is false because
            // this path serves real devices.
            new LocationMap(activity, lat, lon, accuracy, datetime, timestamp, true, false);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "loc-1004", e);
            ViewUtils.dismissDialog();
        }
    }
}
