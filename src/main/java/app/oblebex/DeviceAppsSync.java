/*
 * Loads the device-apps page and syncs its app list with the server. loadPage decides whether the
 * page must be refreshed: it is refreshed when AppState.autoDismiss is set, when more than five
 * minutes have passed since the last sync, or when the device differs from the one in the pager.
 * syncApps sends hashes of the local apps and time-zone tables. handleSyncResponse then either
 * replaces all of the device's apps with the full "apps" list or updates usage time and block list
 * from "server_apps_data". It also stores permissions, default list, zone policy, pin code and
 * blocked zones, reloads the page, and records the sync time. Failed syncs set
 * AppState.autoDismiss, so the next loadPage refreshes.
 */
package app.oblebex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.database.DatabaseHelper;
import app.device.ExportDialog;
import app.menu.adapter.MenuItem2;
import app.state.AppState;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.timezones.TimeZoneManager;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.HistoryMenuHelper;
import app.ui.JsonUtils;
import app.ui.TimerHelper;
import app.ui.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceAppsSync {

    /**
     * Shows the page, turns the pager to its second page and tags it with the device. Example: 3
     * minutes since the last sync with the same device id in the pager gives false, so the loading
     * dialog is skipped and the timer dialog for the tag is cleared. 6 minutes exceeds 300000 ms
     * and gives true. The result is stored on device.dirty.
     */
    @SuppressLint("WrongConstant")
    public static void loadPage(final AppCompatActivity activity, final MenuItem2 device) {
        try {
            final String tag = "page_device_apps";
            ViewUtils.showPageView(activity, tag);
            final String deviceId = device.token;
            HistoryMenuHelper.setDeviceSession(activity, device, 4);
            boolean needRefresh = true;
            // Elapsed time counts from lastSyncTime, which handleSyncResponse sets only after a
            // sync completes.
            long elapsedTime = AppUtils2.getElapsedMillis() - app.ui.AppState.lastSyncTime;
            if (AppState.autoDismiss || elapsedTime > 5*60*1000) {
                needRefresh = true;
            } else {
                // This runs before pager.setTag(device), so it compares against the previously
                // shown device. If the pager has no device, needRefresh stays true.
                final String lastDeviceId = ExportDialog.getPagerDeviceId(activity);
                if (lastDeviceId != null) {
                    needRefresh = !lastDeviceId.equals(deviceId);
                }
            }
            device.dirty = needRefresh;
            if (needRefresh)  {
                ViewUtils.showLoadingDialog(activity);
                ViewUtils.setViewVisible(activity, R.id.apps_root_page, false);
            }
            AppLog.logWarning("app15", "need_refresh = " + needRefresh);
            ViewUtils.setSubpage(activity, tag);
            final AppViewPager pager = activity.findViewById(R.id.pager);
            pager.setTag(device);
            pager.setCurrentItem(1);
            if (!needRefresh) {
                TimerHelper.clearDialog(activity, tag);
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "daf-1000", e);
        }
    }

    /**
     * Updates only last_used_time and block_list_id on existing rows, one update per entry. It
     * never inserts, so an entry with no local row changes nothing. An exception stops the loop,
     * and rows already updated keep their changes.
     */
    private static void saveServerApps(Activity activity, String deviceId, JSONObject obj) {
        try {
            JSONArray appsArr = JsonUtils.getJsonArray(obj, "server_apps_data");
            if (appsArr == null) return;
            for (int i = 0; i < appsArr.length(); i++) {
                JSONObject obj2 = appsArr.getJSONObject(i);
                String appId = JsonUtils.getString(obj2, "app_id");
                String lastUsedTime = JsonUtils.getString(obj2, "last_used_time");
                String blockId = JsonUtils.getString(obj2, "block_list_id");
                ContentValues values = new ContentValues();
                values.put("last_used_time", lastUsedTime);
                values.put("block_list_id", blockId);
                String where = "app_id=" + sqlValue(appId) + " and device_id=" + sqlValue(deviceId);
                DatabaseHelper.updateRows(activity, DataBaseProvider.appsUri, values, where);
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "daf-1002", e);
        }
    }

    /**
     * Inserts one apps row per entry. An entry without app_name stops the loop and shows error 901
     * as a toast; the rows inserted before it remain. Icon columns are added only when present, so
     * they are left out of the row rather than written as null.
     */
    private static void saveAppsList(Activity activity, String deviceId, JSONArray appArr) {
        if (appArr == null || deviceId == null) return;
        String techErr = null;
        try {
            Resources res = activity.getResources();
            for (int i = 0; i < appArr.length(); i++) {
                JSONObject jsonObj = appArr.getJSONObject(i);
                String appName = JsonUtils.getString(jsonObj, "app_name");
                String appPath = JsonUtils.getString(jsonObj, "app_path");
                String appId = JsonUtils.getString(jsonObj, "app_id");
                String lastUsedTime = JsonUtils.getString(jsonObj, "last_used_time");
                String appIconImg = JsonUtils.getString(jsonObj, "icon_image");
                String appIconHash = JsonUtils.getString(jsonObj, "icon_hash");
                String blockId = JsonUtils.getString(jsonObj, "block_list_id");
                String appUninstall = JsonUtils.getString(jsonObj, "app_uninstall");
                if (appName == null) {
                    techErr = res.getString(R.string.tech_error) + "\n(Error 901)";
                    break;
                }
                ContentValues values = new ContentValues();
                values.put("app_id", appId);
                values.put("device_id", deviceId);
                values.put("app_name", appName);
                values.put("app_path", appPath);
                values.put("last_used_time", lastUsedTime);
                values.put("block_list_id", blockId);
                values.put("app_uninstall", appUninstall);
                if (appIconImg != null) {
                    values.put("app_icon", appIconImg);
                }
                if (appIconHash != null) {
                    values.put("app_icon_hash", appIconHash);
                }
                DatabaseHelper.insertRow(activity, DataBaseProvider.appsUri, values);
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "daf-1001", e);
        } finally {
            if (techErr != null) {
                AppUtils2.showToast(activity, techErr);
            }
        }
    }

    /**
     * Requests a sync for deviceId. The apps hash, zones hash and platform are sent only when
     * non-null, so an empty local table sends no hash. On error it sets autoDismiss and passes
     * errCode with a NavItem carrying the device id to applyErrorMessage.
     */
    public static void syncApps(AppCompatActivity activity, String deviceId) {
        try {
            // create a callback class to handle server response
            ServerCallTask callback = new ServerCallTask(false) {
                @Override
                public void onSuccess(JSONObject obj) {
                    DeviceAppsSync.handleSyncResponse(activity, deviceId, obj);
                }
                @Override
                public void onError(int errCode) {
                    AppState.autoDismiss = true;
                        NavItem item = new NavItem(activity, null, 304, "dvap-1000");
                        item.subtitle = deviceId;
                    item.enabled = true;
                    AppUtils.applyErrorMessage(errCode, item);
                }
            };
            String userId = AppUtils2.getStringPreference(activity, "db_user_id");
            String hash = buildAppsHash(activity, deviceId);
            String timeZoneHash = TimeZoneManager.buildZonesHash(activity, deviceId);
            Map<String, String> parameters = new HashMap<>();
            if (hash != null) {
                parameters.put("table_apps_hash", hash);
            }
            if (timeZoneHash != null) {
                parameters.put("table_zones_hash", timeZoneHash);
            }
            String platform = AppUtils.getDevicePlatform(activity, deviceId);
            if (platform != null) {
                parameters.put("dev_platform", platform);
            }
            parameters.put("type", "sync_apps");
            parameters.put("user_id", userId);
            parameters.put("device_id", deviceId);
            ViewUtils.showLoadingDialog(activity);
            new ServerRequest(activity, "/app_php/getdata_clientapp.php", parameters, callback);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "daf-1004", e);
        }
    }

    /**
     * Joins app_id, app_name, app_icon_hash and block_list_id of every installed app
     * (app_uninstall=0), ordered by app_id, and returns the MD5 hex of the text. Ordering by
     * app_id makes the hash independent of row order. A null field is added as "null" by string
     * concatenation. With no rows the text stays "" and null is returned, so the parameter is left
     * out.
     */
    private static String buildAppsHash(Context context, String deviceId) {
        try {
            String where = "device_id=" + sqlValue(deviceId) + " and app_uninstall=0";
            JSONArray jsonArray = DatabaseHelper.queryJson(
                    context, DataBaseProvider.appsUri, where, "app_id", null);
            if (jsonArray == null) return null;
            String tableHash = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = JsonUtils.getObjectAt(jsonArray, i);
                String appId = JsonUtils.getString(jsonObject, "app_id");
                String appName = JsonUtils.getString(jsonObject, "app_name");
                String hash = JsonUtils.getString(jsonObject, "app_icon_hash");
                String blockId = JsonUtils.getString(jsonObject, "block_list_id");
                tableHash += appId + appName + hash + blockId;
            }
            if (!tableHash.equals(""))
                tableHash = AppUtils2.md5Hex(tableHash);
            else
                tableHash = null;
            return tableHash;
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "daf-1003", e);
        }
        return null;
    }

    /**
     * Every failure check sets autoDismiss and shows its own code before anything is written.
     * Permissions are saved first. If "apps" is present, all of the device's rows are deleted, and
     * the list is inserted unless the value is "no_apps", which leaves the device with no apps;
     * otherwise only a partial update runs. The default list is stored only for 1..3 and the zone
     * policy only for 1..2; other values leave those columns unchanged. lastSyncTime is set last,
     * so an exception before it keeps the five-minute check counting from the previous sync.
     */
    private static void handleSyncResponse(AppCompatActivity activity, String deviceId, JSONObject obj) {
        try {
            if (obj == null) {
                AppState.autoDismiss = true;
                ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "dvap-1001");
                return;
            }
            boolean syncOk = JsonUtils.getBoolean(obj, "update_ok");
            if (!syncOk) {
                AppState.autoDismiss = true;
                ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "dvap-1002");
                return;
            }
            String appsJson = JsonUtils.getString(obj, "apps");
            String serverAppsJson = JsonUtils.getString(obj, "server_apps_data");
            if (appsJson == null && serverAppsJson == null) {
                AppState.autoDismiss = true;
                ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "dvap-1003");
                return;
            }
            saveNotAllowedPerms(activity, obj, deviceId);
            if (appsJson != null) {
                DatabaseHelper.deleteRows(activity, DataBaseProvider.appsUri,
                        "device_id=" + sqlValue(deviceId));
                if (!appsJson.equals("no_apps")) {
                    JSONArray appsArr = JsonUtils.getJsonArray(obj, "apps");
                    saveAppsList(activity, deviceId, appsArr);
                }
            } else
                saveServerApps(activity, deviceId, obj);
            String where = "device_id=" + sqlValue(deviceId);
            int defLi = JsonUtils.getInt(obj, "app_default_list");
            if (defLi > 0 && defLi < 4) {
                DatabaseHelper.updateColumn(activity, DataBaseProvider.devicesUri,
                        "app_default_list", String.valueOf(defLi), where);
            }
            int zonesPolicy = JsonUtils.getInt(obj, "time_zone_policy_id");
            if (zonesPolicy > 0 && zonesPolicy < 3) {
                DatabaseHelper.updateColumn(activity, DataBaseProvider.devicesUri,
                        "time_zone_policy_id", String.valueOf(zonesPolicy), where);
            }
            String pinCode = JsonUtils.getString(obj, "pin_code");
            // -1 stands in when "time_send" is missing.
            long timeSend = JsonUtils.getLongOr(obj, "time_send", -1L);
            AppUtils.updatePincode(activity, deviceId, pinCode, timeSend);
            TimeZoneManager.storeBlockedZones(activity, deviceId, obj);
            AppLog.logDebug("app22", "flag 456");
            new AppsPageLoader(activity, true, false,
                    50).load();
            app.ui.AppState.lastSyncTime = AppUtils2.getElapsedMillis();
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "daf-1005", e);
        }
    }

    /**
     * Deletes the device's permission rows, then stores the whole "not_allow_perms" array as JSON
     * text in a single row. A missing array leaves the device with no permission row. Exceptions
     * are only logged, so a failure here does not stop the sync.
     */
    private static void saveNotAllowedPerms(Context context, JSONObject obj, String deviceId) {
        try {
            Uri perms_uri = DataBaseProvider.permsUri;
            DatabaseHelper.deleteRows(context, perms_uri,
                    "device_id=" + sqlValue(deviceId));
            JSONArray not_allow_perms = JsonUtils.getJsonArray(obj, "not_allow_perms");
            if (not_allow_perms != null) {
                String permDataStr = not_allow_perms.toString();
                ContentValues values = new ContentValues();
                values.put("perm_data", permDataStr);
                values.put("device_id", deviceId);
                DatabaseHelper.insertRow(context, perms_uri, values);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Same quoting as in the actions class: null becomes 'null' and embedded quotes are doubled,
     * e.g. a'b becomes 'a''b'.
     */
    private static String sqlValue(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
