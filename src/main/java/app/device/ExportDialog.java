/*
 * Drives the device screen's server calls and keeps the local device tables in line with the
 * replies. Account deletion, device deletion, renaming and picture or name updates each build a
 * typed request to the same client endpoint, show a loading dialog, and let ServerCallTask
 * callbacks dismiss it and pass the JSON reply to a matching handle method. Device sync sends a
 * hash of the stored device rows, then handleSyncResponse replaces the device table, patches
 * per-device status, or clears it, and switches between the devices and no-devices layouts. The
 * device list adapter's selected row is shared state: rename stores a pending new_name on it, and
 * the update handler reads pending values at whatever position is selected when the reply arrives.
 * A confirmed device deletion starts a fresh sync.
 */
package app.device;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.core.NavigationDrawer;
import app.database.DatabaseHelper;
import app.menu.adapter.MenuItem2;
import app.state.AppState;
import app.state.GlobalConfig;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.HistoryMenuHelper;
import app.ui.JsonUtils;
import app.ui.ViewUtils;
import app.ui.VoteSettings;
import app.vote.VoteManager;

import app.upgrade.UpgradeChecker;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.customview.DeviceListView;
import net.zalrifen.games.customview.ScrollViewReviewPage;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportDialog {

    /**
     * Validates the typed password and, if it passes, sends its MD5 hex digest with the stored
     * user id as a delete_account request whose reply goes to handleDeleteAccountResponse. A null
     * EditText or drawer, or a rejected password, only shows a toast and nothing is sent.
     */
    public static void deleteAccount(final AppCompatActivity activity, EditText editText, final NavigationDrawer navDrawer) {

        try {
            AppUtils2.hideKeyboardFor(activity, editText);

            Resources resources = activity.getResources();
            String tecnErro = resources.getString(R.string.tech_error);
            String errorMessage = null;

            // navDrawer is only checked here and handed on to the response handler; either
            // argument being null stops the request.
            if (editText == null || navDrawer == null) {
                errorMessage = tecnErro + "\n(Error 8001)";
            } else {

                String userPass = editText.getText().toString();

                // Rejects text that is blank after removing spaces and any length outside 5 to 20,
                // counted on the raw text; for example "abcd" (4 characters) fails and "abcde" (5)
                // passes.
                if (userPass.replace(" ", "").equals("") || userPass.length() < 5 ||
                        userPass.length() > 20) {
                    errorMessage = resources.getString(R.string.wrong_pass);
                } else {

                    // Only the digest leaves the device, so the length check above has to run on
                    // the plain text before this line replaces it.
                    userPass = AppUtils2.md5Hex(userPass);
                    String userId = AppUtils2.getStringPreference(activity, "db_user_id");

                    // Both callbacks close the loading dialog opened below; a transport error only
                    // gives a generic toast, while a server reply goes through the handler's
                    // status checks.
                    ServerCallTask serverCallTask = new ServerCallTask(false) {
                        @Override public void onSuccess(JSONObject response) {
                            ViewUtils.dismissDialog();
                            handleDeleteAccountResponse(activity, response, navDrawer);
                        }

                        @Override public void onError(int errorCode) {
                            ViewUtils.dismissDialog();
                            AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
                        }
                    };

                    Map<String, String> params = new HashMap<>();
                    params.put("type", "delete_account");
                    params.put("user_id", userId);
                    params.put("user_pass", userPass);

                    ViewUtils.showLoadingDialog(activity);

                    // The instance is not kept; the outcome arrives only through serverCallTask.
                    new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverCallTask);
                }
            }
            if (errorMessage != null) {
                AppUtils2.showToast(activity, errorMessage);
            }
        } catch (Exception e) {
            // Any exception, including from resource lookup, is logged under df-1011 instead of
            // propagating, and no toast is shown in that case.
            AppLog.saveErrorLog(activity, "df-1011", e);
        }
    }

    /**
     * Same password rules and hashing as deleteAccount, but aimed at the device selected in the
     * device list: its token becomes device_id in a delete_device request, and the reply goes to
     * handleDeleteDeviceResponse.
     */
    public static void deleteDevice(final AppCompatActivity activity, EditText editText) {
        try {
            // hide keyboard
            AppUtils2.hideKeyboardFor(activity, editText);

            Resources res = activity.getResources();
            String tecnErro = res.getString(R.string.tech_error);
            String errorMessage = null;

            if (editText == null) {
                errorMessage = tecnErro + "\n(Error 8001)";
            } else {

                String userPass = editText.getText().toString();
                if (userPass.replace(" ", "").equals("") || userPass.length() < 5 ||
                        userPass.length() > 20) {
                    errorMessage = res.getString(R.string.wrong_pass);
                } else {
                    userPass = AppUtils2.md5Hex(userPass);
                    // The selection is read at send time; if the list view or adapter is absent
                    // the lookup throws and ends in the catch below.
                    DeviceListView lv = activity.findViewById(R.id.device_list_id);
                    DeviceListAdapter adapter = (DeviceListAdapter)lv.getAdapter();
                    String deviceId = adapter.getItem(adapter.getSelectedPosition()).token;
                    String userId = AppUtils2.getStringPreference(activity, "db_user_id");

                    ServerCallTask serverCallTask = new ServerCallTask(false) {
                        @Override public void onSuccess(JSONObject response) {
                            ViewUtils.dismissDialog();
                            handleDeleteDeviceResponse(activity, response);
                        }

                        @Override public void onError(int errorCode) {
                            ViewUtils.dismissDialog();
                            AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
                        }
                    };

                    Map<String, String> params = new HashMap<>();
                    params.put("type", "delete_device");
                    params.put("user_id", userId);
                    params.put("device_id", deviceId);
                    params.put("user_pass", userPass);

                    ViewUtils.showLoadingDialog(activity);

                    new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverCallTask);
                }
            }
            if (errorMessage != null) {
                AppUtils2.showToast(activity, errorMessage);
            }
        } catch (Exception e) {
            // Uses the same log tag as deleteAccount, so the log entry alone does not tell the two
            // apart.
            AppLog.saveErrorLog(activity, "df-1011", e);
        }
    }

    /**
     * Requests the user's device list, adding a hash of the local device rows when one can be
     * computed, and routes the reply through the upgrade check into handleSyncResponse. showPd
     * only decides whether a loading dialog is shown.
     */
    public static void syncDevices(final AppCompatActivity activity, boolean showPd) {

        try {

            HistoryMenuHelper.resetSession(activity, 1);

            final ServerCallTask serverCallTask = new ServerCallTask(false) {
                @Override public void onSuccess(JSONObject response) {

                    /* Upgrade required? */
                    UpgradeChecker upgradeChecker = new UpgradeChecker(activity);
                    // When an upgrade is required the reply is not processed at all and only the
                    // page label changes; otherwise the label is set before handleSyncResponse
                    // runs, so anything reading GlobalConfig.label during handling already sees
                    // page_devices.
                    if (!upgradeChecker.isUpgradeRequired(response)) {
                        GlobalConfig.label = "page_devices";
                        handleSyncResponse(activity, response);
                    } else {
                        GlobalConfig.label = "page_required_upgrade";
                    }
                }

                @Override public void onError(int errorCode) {
                    // A failed call builds a NavItem with code 303 and tag df-1015, marks it as a
                    // network error, and lets applyErrorMessage fill it in from errorCode.
                    NavItem navItem = new NavItem(activity, null, 303, "df-1015");
                    navItem.isNetworkError = true;
                    AppUtils.applyErrorMessage(errorCode, navItem);
                }
            };

            // These two stored flags are written on every sync call, before the request and
            // whatever its outcome.
            JsonUtils.putStoredString(activity, "page_timezones_data", "error", "1");
            JsonUtils.putStoredString(activity, "page_websites", "error", "1");

            HistoryMenuHelper.resetSession(activity, 2);

            String userId = AppUtils2.getStringPreference(activity, "db_user_id");
            // Null when the table is empty, cannot be read, or hashing fails; then
            // device_table_hash is left out of the request instead of being sent.
            String deviceDataHash = computeDeviceTableHash(activity);

            Map<String, String> params = new HashMap<>();

            if (deviceDataHash != null) {
                params.put("device_table_hash", deviceDataHash);
            }

            params.put("type", "sync_devices");
            params.put("user_id", userId);

            if (showPd) {
                ViewUtils.showLoadingDialog(activity);
            }

            new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverCallTask);

        } catch (Exception e) {
            // Only a failure while preparing the request lands here; the dialog is dismissed in
            // case showPd already opened it.
            AppLog.logException(e);
            ViewUtils.dismissDialog();
        }
    }

    /**
     * Checks respon_type and then delete_status: only dataok followed by deleteok counts as
     * success, which opens the drawer and clears the local device tables. wrong_pass shows the
     * password message; a missing or other value shows the technical error with its own code
     * (3013, 4012 or 40101).
     */
    private static void handleDeleteAccountResponse(AppCompatActivity activity, JSONObject response, 
                                                  NavigationDrawer navDrawer) {
        try {
            String respon_type = JsonUtils.getString(response, "respon_type");
            
            if (respon_type == null) {
                String tecnikErro = activity.getString(R.string.tech_error);
                String errorReason = tecnikErro + "\n(Error 3013)";
                ViewUtils.showShakeError(activity, errorReason, 0);
            } else if (!respon_type.equals("dataok")) {
                String tecnikErro = activity.getString(R.string.tech_error);
                String errorReason = tecnikErro + "\n(Error 4012)";
                ViewUtils.showShakeError(activity, errorReason, 0);
            } else {
                String deleteStatus = JsonUtils.getString(response, "delete_status");
                
                AppLog.logDebug("app9", "delete_status = " + deleteStatus);
                
                if (deleteStatus == null) {
                    String tecnikErro = activity.getString(R.string.tech_error);
                    String errorReason = tecnikErro + "\n(Error 40101)";
                    ViewUtils.showShakeError(activity, errorReason, 0);
                } else if (deleteStatus.equals("wrong_pass")) {
                    String errorReason = activity.getString(R.string.wrong_pass);
                    ViewUtils.showShakeError(activity, errorReason, 0);
                } else if (deleteStatus.equals("deleteok")) {
                    // User account has been deleted
                    AppUtils.openDrawer(activity);
                    
                    // Clear device tables
                    clearDeviceTables(activity);
                } else {
                    String tecnikErro = activity.getString(R.string.tech_error);
                    String errorReason = tecnikErro + "\n(Error 4012)";
                    ViewUtils.showShakeError(activity, errorReason, 0);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Same two-level check as the account variant; on deleteok it calls syncDevices with a loading
     * dialog, so the local table is rebuilt from the server's list rather than edited row by row
     * here.
     */
    public static void handleDeleteDeviceResponse(AppCompatActivity activity, JSONObject response) {
        try {
            
            String respon_type = JsonUtils.getString(response, "respon_type");
            
            if (respon_type == null) {
                String tecnikErro = activity.getString(R.string.tech_error);
                String errorReason = tecnikErro + "\n(Error 3012)";
                ViewUtils.showShakeError(activity, errorReason, 0);
            } else if (!respon_type.equals("dataok")) {
                String tecnikErro = activity.getString(R.string.tech_error);
                String errorReason = tecnikErro + "\n(Error 4011)";
                ViewUtils.showShakeError(activity, errorReason, 0);
            } else {
                
                String deleteStatus = JsonUtils.getString(response, "delete_status");

                AppLog.logDebug("app9", "delete_status = " + deleteStatus);

                if (deleteStatus == null) {
                    String tecnikErro = activity.getString(R.string.tech_error);
                    String errorReason = tecnikErro + "\n(Error 4011)";
                    ViewUtils.showShakeError(activity, errorReason, 0);
                } else if (deleteStatus.equals("wrong_pass")) {
                    String errorReason = activity.getString(R.string.wrong_pass);
                    ViewUtils.showShakeError(activity, errorReason, 0);
                } else if (deleteStatus.equals("deleteok")) {
                    // Device has been deleted, we have to synchronize all devices again
                    syncDevices(activity, true);
                } else {
                    String tecnikErro = activity.getString(R.string.tech_error);
                    String errorReason = tecnikErro + "\n(Error 40121)";
                    ViewUtils.showShakeError(activity, errorReason, 0);
                }
            }

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "df-1012", e);
        }
    }

    /**
     * Applies a confirmed picture or name change to the selected row, using the pending new_icon
     * or new_name the adapter holds for it. update_ok false shows error 3010 and leaves the
     * pending values in place; a missing update field clears both pending values and shows error
     * 1011.
     */
    public static void handleUpdateDeviceResponse(AppCompatActivity activity, JSONObject response) {
        
        try {
            
            boolean updateOK = JsonUtils.getBoolean(response, "update_ok");
            
            if (!updateOK) {
                String tecnErro = activity.getString(R.string.tech_error);
                String errorMsg = tecnErro + "\n(Error 3010)";
                ViewUtils.showShakeError(activity, errorMsg, 0);
            } else {
                DeviceListView lv = activity.findViewById(R.id.device_list_id);
                DeviceListAdapter adapter = (DeviceListAdapter)lv.getAdapter();
                // The position is read when the reply arrives; its token keys the database updates
                // below.
                int position = adapter.getSelectedPosition();
                String token = adapter.getItem(position).token;
                String update = JsonUtils.getString(response, "update");
                
                if (update != null) {
                    // Runs for any non-null update value before the switch; a value other than the
                    // two cases changes nothing else.
                    VoteManager.updateVoteIcon(activity);
                    
                    switch (update) {
                        case "update_pic":
                            // The pending bitmap is stored as base64 in device_pic and its MD5 in
                            // device_pic_hash, the same column computeDeviceTableHash reads, so
                            // the next sync sends a different hash.
                            Bitmap bitmap = (Bitmap)adapter.getFieldValue(position, "new_icon");
                            if (bitmap != null) {
                                String icon_b64 = ViewUtils.bitmapToBase64(bitmap);
                                AppLog.logDebug("app9", "b64 = " + AppUtils2.md5Hex(icon_b64));
                                adapter.setFieldValue(position, "icon", bitmap);
                                DatabaseHelper.updateColumn(activity, DataBaseProvider.DEVICES_URI, "device_pic",
                                            icon_b64, "device_id='" + token + "'");
                                DatabaseHelper.updateColumn(activity, DataBaseProvider.DEVICES_URI, "device_pic_hash",
                                        AppUtils2.md5Hex(icon_b64), "device_id='" + token + "'");
                            }
                            break;
                            
                        case "update_name":
                            // Only the local device_name column changes; since
                            // computeDeviceTableHash includes device_name, the next sync hash
                            // changes too.
                            String newName = (String)adapter.getFieldValue(position, "new_name");
                            if (newName != null) {
                                AppLog.logVerbose("app9", "name 1 = " + newName);
                                adapter.setFieldValue(position, "name", newName);
                                DatabaseHelper.updateColumn(activity, DataBaseProvider.DEVICES_URI, "device_name",
                                            newName, "device_id='" + token + "'");
                            }
                            break;
                    }
                } else {
                    // Dropping the pending edits means a later update reply finds null here and
                    // its null checks skip the change.
                    adapter.setFieldValue(position, "new_icon", null);
                    adapter.setFieldValue(position, "new_name", null);
                    String tecnErro = activity.getString(R.string.tech_error);
                    String errorMsg = tecnErro + "\n(Error 1011)";
                    ViewUtils.showShakeError(activity, errorMsg, 0);
                }
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "df-1009", e);
        }
    }

    /**
     * Sends an update_devdata request for one device. args are positional: device id, picture
     * string (may be null), then an optional name; fewer than two args, or both picture and name
     * null, sends nothing. For example renameDevice passes (token, null, name), so only
     * device_name is included.
     */
    public static void updateDeviceData(AppCompatActivity activity, Object... args) {

        try {
            if (args.length < 2) {
                return;
            }
            // Each arg is cast to String; a value of another type throws ClassCastException, which
            // the catch below logs under df-1008.
            String device_id = (String)args[0];

            String device_pic = (String)args[1];

            String device_name = null;
            if (args.length > 2) {
                device_name = (String)args[2];
            }

            if (device_pic != null || device_name != null) {

                String userId = AppUtils2.getStringPreference(activity, "db_user_id");
                ServerCallTask serverCallTask = new ServerCallTask(false) {

                    @Override public void onSuccess(JSONObject response) {
                        ViewUtils.dismissDialog();
                        handleUpdateDeviceResponse(activity, response);
                    }

                    @Override public void onError(int errorCode) {
                        ViewUtils.dismissDialog();
                        AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
                    }
                };

                Map<String, String> params = new HashMap<>();
                params.put("type", "update_devdata");
                params.put("user_id", userId);
                params.put("device_id", device_id);
                // Sends this phone's own id, obtained or created through AppUtils, next to the
                // target device id.
                params.put("android_device_id", AppUtils.getOrCreateDeviceId(activity));
                if (device_pic != null) {
                    params.put("device_pic", device_pic);
                }
                if (device_name != null) {
                    params.put("device_name", device_name);
                }

                ViewUtils.showLoadingDialog(activity);

                new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverCallTask);
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "df-1008", e);
        }
    }

    /**
     * Replaces the local device table with the server's full list: all rows are deleted first,
     * then each entry is inserted and followed by updateDeviceInfo for its status fields. A null
     * array leaves the table untouched.
     */
    private static void saveDevices(Activity activity, JSONArray devices) {

        if (devices == null) {
            return;
        }

        try {
            Resources resources = activity.getResources();
            String errorMessage = null;

            // Delete existing data
            DatabaseHelper.deleteRows(activity, DataBaseProvider.DEVICES_URI, null);

            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                String deviceId = JsonUtils.getString(device, "device_id");
                // The JSON's device_os value goes to the device_os column, while device_nickname,
                // not device_os, is stored as device_name.
                String deviceName = JsonUtils.getString(device, "device_os");
                String devicePlatform = JsonUtils.getString(device, "device_platform");
                String deviceNickname = JsonUtils.getString(device, "device_nickname");
                String deviceIconImage = JsonUtils.getString(device, "device_icon_image");
                String deviceIconHash = JsonUtils.getString(device, "device_icon_hash");
                String deviceRegisterTime = JsonUtils.getString(device, "device_register_time");
                String appDefaultList = JsonUtils.getString(device, "app_default_list");
                String timeZonePolicyId = JsonUtils.getString(device, "time_zone_policy_id");

                // An entry without id or nickname ends the loop: rows already inserted stay, later
                // entries are skipped, and one toast with error 901 is shown. Because the table
                // was cleared first, a failure on entry 3 of 5 leaves only entries 1 and 2 stored.
                if (deviceId == null || deviceNickname == null) {
                    String tecnErro = resources.getString(R.string.tech_error);
                    errorMessage = tecnErro + "\n(Error 901)";
                    break;
                }

                ContentValues values = new ContentValues();

                values.put("device_id", deviceId);
                values.put("device_name", deviceNickname);
                values.put("device_register_time", deviceRegisterTime);
                values.put("app_default_list", appDefaultList);
                values.put("time_zone_policy_id", timeZonePolicyId);

                // Optional columns are only put when present, so absent ones are left out of the
                // insert instead of being written.
                if (deviceIconImage != null) {
                    values.put("device_pic", deviceIconImage);
                }

                if (deviceIconHash != null) {
                    values.put("device_pic_hash", deviceIconHash);
                }

                if (deviceName != null) {
                    values.put("device_os", deviceName);
                }

                if (devicePlatform != null) {
                    values.put("device_platform", devicePlatform);
                }

                DatabaseHelper.insertRow(activity, DataBaseProvider.DEVICES_URI, values);

                // Called after the insert for the same deviceId, adding the status fields parsed
                // from this JSON entry.
                updateDeviceInfo(activity, deviceId, device);
            }

            if (errorMessage != null) {
                AppUtils2.showToast(activity, errorMessage);
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "df-1002", e);
        }
    }

    /**
     * Used for the devdata_ok reply: main device rows stay as they are and only status fields are
     * refreshed. Entries without device_id are skipped, not treated as an error that stops the
     * loop as in saveDevices.
     */
    private static void saveLiteDevices(Context context, JSONArray devices) {

        try {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                String deviceId = JsonUtils.getString(device, "device_id");
                if (deviceId != null) {
                    updateDeviceInfo(context, deviceId, device);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Starts renaming the selected device. Nothing is sent when the text equals the current title
     * exactly or is blank after removing spaces; otherwise the trimmed name is stored as the row's
     * pending new_name and sent through updateDeviceData, and the shown name only changes once
     * handleUpdateDeviceResponse confirms.
     */
    public static void renameDevice(AppCompatActivity activity, EditText editText) {

        try {
            // Hide keyboard
            AppUtils2.hideKeyboardFor(activity, editText);

            Resources resources = activity.getResources();
            String technicalError = resources.getString(R.string.tech_error);
            String errorMessage = null;

            if (editText == null) {
                errorMessage = technicalError + "\n(Error 3011)";
            } else {

                String newName = editText.getText().toString();

                DeviceListView lv = activity.findViewById(R.id.device_list_id);
                DeviceListAdapter adapter = (DeviceListAdapter)lv.getAdapter();
                int position = adapter.getSelectedPosition();
                String currentName = adapter.getItem(position).title;

                if (currentName == null) {
                    errorMessage = technicalError + "\n(Error 3003)";
                } else {

                    // Compared before trimming, so "Phone " against a current "Phone" is not equal
                    // and goes on to send "Phone".
                    if (currentName.equals(newName)) {
                        return;
                    }

                    String name = newName.trim();

                    if (name.replace(" ", "").equals("")) {
                        return;
                    }

                    // Save name in view
                    adapter.setFieldValue(position, "new_name", name);

                    updateDeviceData(activity, adapter.getItem(position).token, null, name);
                }
            }
            if (errorMessage != null) {
                AppUtils2.showToast(activity, errorMessage);
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "df-1010", e);
        }
    }

    /**
     * Deletes all rows from the local tables.
     * This is called when a user account is deleted.
     */
    private static void clearDeviceTables(Context context) {
        DatabaseHelper.deleteRows(context, DataBaseProvider.DEVICES_URI, null);
        DatabaseHelper.deleteRows(context, DataBaseProvider.DEVICE_SETTINGS_URI, null);
        DatabaseHelper.deleteRows(context, DataBaseProvider.DEVICE_USAGE_URI, null);
        DatabaseHelper.deleteRows(context, DataBaseProvider.DEVICE_USAGE_HOURS_URI, null);
        DatabaseHelper.deleteRows(context, DataBaseProvider.APP_USAGE_URI, null);
        DatabaseHelper.deleteRows(context, DataBaseProvider.DEVICE_PROFILE_URI, null);
        DatabaseHelper.deleteRows(context, DataBaseProvider.ACCOUNT_DATA_URI, null);
    }

    /** Get the token of the item stored as the view pager's tag */
    public static String getPagerDeviceId(AppCompatActivity activity) {
        try {
            AppViewPager pager = activity.findViewById(R.id.pager);
            // Returns null when the pager's tag is unset or has no token; a tag of another type
            // throws inside the try and also ends in null.
            MenuItem2 tagItem = (MenuItem2)pager.getTag();
            if (tagItem != null && tagItem.token != null) {
                return tagItem.token;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Builds an MD5 hex fingerprint of the local device rows by joining each row's device_id,
     * device_os, device_name and device_pic_hash with no separator and hashing the result. Returns
     * null when the query yields nothing, the joined text is empty, or any step throws.
     */
    private static String computeDeviceTableHash(Context context) {
        try {
            // Ordering by device_register_time keeps the joined text, and so the hash, stable for
            // the same set of rows.
            JSONArray devices = DatabaseHelper.queryJson(context, DataBaseProvider.DEVICES_URI,
                    null, "device_register_time", null);

            if (devices == null) {
                return null;
            }

            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = JsonUtils.getObjectAt(devices, i);
                String deviceId = JsonUtils.getString(device, "device_id", true);
                String deviceOs = JsonUtils.getString(device, "device_os", true);
                String deviceName = JsonUtils.getString(device, "device_name", true);
                String devicePicHash = JsonUtils.getString(device, "device_pic_hash", true);

                stringBuilder.append(deviceId);
                stringBuilder.append(deviceOs);
                stringBuilder.append(deviceName);
                stringBuilder.append(devicePicHash);
            }

            if (stringBuilder.toString().equals("")) {
                return null;
            }
            String hashBase = stringBuilder.toString();
            stringBuilder = new StringBuilder(AppUtils2.md5Hex(hashBase));

            return stringBuilder.toString();
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "df-1006", e);
        }
        return null;
    }

    /**
     * Failures, such as the view not being in this activity's layout, are logged and ignored.
     */
    public static void hideBottomNavigation(Activity activity) {
        try {
            activity.findViewById(R.id.bottom_navigation).setVisibility(View.GONE);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Reads a sync reply in order: a null reply or update_ok false leads to a technical error
     * dialog (df-1017 or df-1018) shown after the try; user_delete 1 shows the account-deleted
     * message; a missing dev_data shows a network error; no_devices clears the device table and
     * shows the empty layout; any other value saves the full or lite list, stores country and vote
     * settings, shows the device layout and starts a MenuRowAdapter task for page_devices.
     */
    private static void handleSyncResponse(AppCompatActivity activity, JSONObject response) {

        // Holds the error tag to show after the try; while it stays null, the finally block clears
        // the pager tag, which also covers the early returns and exceptions.
        String volleyErrorCode = null;

        try {
            if (response == null) {
                volleyErrorCode = "df-1017";
            } else {

                boolean updateOK = JsonUtils.getBoolean(response, "update_ok");

                if (!updateOK) {
                    VoteManager.updateVoteIcon(activity, true);
                    volleyErrorCode = "df-1018";
                } else {

                    // Defaults to 0 when absent, so only an explicit 1 takes this path.
                    int userDelete = JsonUtils.getIntOr(response, "user_delete", 0);

                    // User account deleted, warn user
                    if (userDelete == 1) {
                        String volleyMessage = activity.getString(R.string.msg_account_delete);
                        NavItem volleyItem = new NavItem(activity, volleyMessage, 423, "df-1019-1");
                        AppUtils.showErrorMessage(null, volleyItem);
                        return;
                    }

                    String dev_data = JsonUtils.getString(response, "dev_data");

                    if (dev_data == null) {
                        NavItem volleyItem = new NavItem(activity, null, 303, "df-1019");
                        volleyItem.isNetworkError = true;
                        AppUtils.showErrorMessage(null, volleyItem);
                        return;
                    } else if (dev_data.equals("no_devices")) {
                        // Delete device data
                        DatabaseHelper.deleteRows(activity,
                                    DataBaseProvider.DEVICES_URI, null);
                        // Unlike the data path below, this branch starts no MenuRowAdapter task.
                        showDeviceLayout(activity, false);
                        ViewUtils.dismissDialog();
                        VoteManager.updateVoteIcon(activity, true);
                    } else {
                        JSONArray devices = null;
                        // Any dev_data other than devdata_ok is read again as an array from the
                        // same key; devdata_ok selects the lite array under dev_data_lite. If the
                        // array can't be read nothing is saved, but the device layout is still
                        // shown.
                        if (!dev_data.equals("devdata_ok")) {
                            devices = JsonUtils.getJsonArray(response, "dev_data");
                            if (devices != null) {
                                saveDevices(activity, devices);
                            }
                        } else {
                            devices = JsonUtils.getJsonArray(response, "dev_data_lite");
                            if (devices != null) {
                                saveLiteDevices(activity, devices);
                            }
                        }

                        String userCountry = JsonUtils.getString(response, "user_country");
                        if (userCountry != null) {
                            DatabaseHelper.upsertConfig(activity, "user_country", userCountry);
                        }

                        VoteSettings.saveVoteSettings(activity, response);
                        JsonUtils.getLongOr(response, "time_send", -1);
                        // These fields belong to app.ui.AppState, a different class from the
                        // imported app.state.AppState used in showDeviceLayout.
                        app.ui.AppState.settingsJson = JsonUtils.getJsonObject(response, "vote_bonus_period");
                        app.ui.AppState.configJson = JsonUtils.getJsonObject(response, "share_bonus_period");

                        // Show devices
                        showDeviceLayout(activity, true);

                        VoteManager.updateVoteIcon(activity);

                        // Defaults to 0 when absent; it is passed unchanged to MenuRowAdapter
                        // along with the other arguments.
                        long serverTimestamp = JsonUtils.getLongOr(response, "server_timestamp", 0);

                        new MenuRowAdapter(activity, false,
                                "page_devices", 50, serverTimestamp).execute();
                    }
                }
            }
        } catch (Exception e) {
            // volleyErrorCode is only set on the first two failure paths, so after an exception
            // the finally block still clears the pager tag.
            ViewUtils.dismissDialog();
            AppLog.saveErrorLog(activity, "df-1013", e);
        } finally {
            // Reset pager cache item, unless a volley error is shown
            if (volleyErrorCode == null) {
                AppViewPager pager = activity.findViewById(R.id.pager);
                pager.setTag(null);
            }
        }

        if (volleyErrorCode != null) {
            // Shown outside the try so the error dialog comes only after finally has used the same
            // code to leave the pager tag in place.
            ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), volleyErrorCode, false);
        }
    }

    /**
     * Collects the status fields of one device entry into ContentValues and upserts them by device
     * id; each field is added only when it passes its own check, and nothing is written when none
     * do.
     */
    public static void updateDeviceInfo(Context context, String deviceId, JSONObject jobj) {
        try {
            String devicePlatform = JsonUtils.getString(jobj, "device_platform"),
                    timezoneRegion = JsonUtils.getString(jobj, "tz_region");

            int appVersion = JsonUtils.getInt(jobj, "app_version"),
                    battery_level = JsonUtils.getInt(jobj, "batt_level"),
                    sdk_ver = JsonUtils.getInt(jobj, "sdk_ver");

            long device_lastconnect_time = JsonUtils.getLongOr(jobj, "device_lastconnect_time", 0),
                    pincode_last_update = JsonUtils.getLongOr(jobj, "pincode_time_update", -1);

            String pincode = JsonUtils.getString(jobj, "pin_code");

            ContentValues contentValues = new ContentValues();

            // A region AppUtils2 does not accept is left out instead of failing the whole update.
            if (AppUtils2.isValidTimeZone(timezoneRegion)) {
                contentValues.put("time_zone_region", timezoneRegion);
            }
            if (pincode != null) {
                contentValues.put("device_pincode", pincode);
            }
            // Limits differ by field: pincode and last-connect times must be above 0 (their
            // defaults are -1 and 0), battery level above -1 so 0 is stored, app version and SDK
            // above 0; for example batt_level 0 is kept while app_version 0 is not.
            if (pincode_last_update > 0) {
                contentValues.put("pincode_last_update", pincode_last_update);
            }
            if (device_lastconnect_time > 0) {
                contentValues.put("device_lastconnect_time", device_lastconnect_time);
            }
            if (battery_level > -1) {
                contentValues.put("device_battery_level", battery_level);
            }
            if (appVersion > 0) {
                contentValues.put("device_app_version", appVersion);
            }
            if (devicePlatform != null) {
                contentValues.put("device_platform", devicePlatform);
            }
            if (sdk_ver > 0) {
                contentValues.put("device_sdk", sdk_ver);
            }

            if (contentValues.size() > 0) {
                DatabaseHelper.upsertDevice(context, deviceId, contentValues);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Switches between the devices and no-devices layouts, hides the required-update layout and
     * the bottom navigation, and sets the custom scroll view's listener to the opposite of
     * showDevice. A failure is logged, closes the loading dialog and sets AppState.hasError.
     */
    private static void showDeviceLayout(Activity activity, boolean showDevice) {

        int devicesLayoutVisibility, noDevicesLayoutVisibility;

        if (showDevice) {
            devicesLayoutVisibility = View.VISIBLE;
            noDevicesLayoutVisibility = View.GONE;
        } else {
            devicesLayoutVisibility = View.GONE;
            noDevicesLayoutVisibility = View.VISIBLE;
        }

        try {
            LinearLayout devicesLayout = activity.findViewById(R.id.devices_layout),
                    nodevicesLayout = activity.findViewById(R.id.no_devices_layout);

            LinearLayout upgradeLayout = activity.findViewById(R.id.required_update_id);
            upgradeLayout.setVisibility(View.GONE);

            devicesLayout.setVisibility(devicesLayoutVisibility);
            nodevicesLayout.setVisibility(noDevicesLayoutVisibility);

            // Hide bottom tab bar
            hideBottomNavigation(activity);

            // Review page custom scrollview
            ScrollViewReviewPage reviewPageSv = activity.findViewById(R.id.review_page_sv);
            if (reviewPageSv != null) {
                reviewPageSv.setListener(!showDevice);
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "df-1005", e);
            ViewUtils.dismissDialog();
            AppState.hasError = true;
        }
    }
}
