/*
 * Handles user actions on the device-apps page: it keeps the filter menu and toolbar title matched
 * to the saved page filter, moves an app between block lists, and renames an app. Both server
 * actions work the same way. They check ids from the pager, preferences and the adapter item, show
 * a loading dialog, and post to the client-app endpoint. On success a handler checks the
 * "update_ok" flag and writes the change into the local apps table and the adapter. Failures are
 * put in a techErr string, and each method's finally block turns it into a toast or shake error,
 * so an early return with techErr set still reports the error.
 */
package app.oblebex;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.database.DatabaseHelper;
import app.device.ExportDialog;
import app.menu.adapter.MenuItem2;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.ObleBexListView;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONObject;

public class DeviceAppsActions {

    /**
     * Checks the filter menu item that matches the tag saved for the page and updates the toolbar
     * title for it. A tag of 0 means no filter was saved, so "all apps" is checked and the title
     * is left unchanged. A tag that matches none of the five ids changes nothing.
     */
    public static void checkCurrentMenu(AppCompatActivity activity) {
        try {
            int tempId = ViewUtils.getPageFilterTag(activity, "page_device_apps");
            if (tempId == 0) {
                MenuItem item = ViewUtils.findMenuItem(R.id.all_apps_menu_id);
                if (item != null) {
                    item.setChecked(true);
                }
                return;
            }
            List<Integer> items = new ArrayList<>();
            items.add(R.id.all_apps_menu_id);
            items.add(R.id.new_apps_menu_id);
            items.add(R.id.white_list_apps_menu_id);
            items.add(R.id.black_list_apps_menu_id);
            items.add(R.id.timezone_list_apps_menu_id);
            // Linear search over the five filter ids; it stops at the first match, whether or not
            // the menu item itself is found.
            for (int i = 0; i < items.size(); i++) {
                int menuId = items.get(i);
                if (tempId == menuId) {
                    MenuItem item = ViewUtils.findMenuItem(menuId);
                    if (item != null) {
                        item.setChecked(true);
                        // The title changes only when the menu item exists, so the menu and the
                        // title never disagree.
                        updateTitle(activity, menuId);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1013", e);
        }
    }

    /**
     * Asks the server to move the app in item to block list blockId. The app id comes from
     * item.subtitle and the device id from the pager. If any of the three ids is null, techErr is
     * set and the finally block shows the generic toast instead of sending. A reply goes to
     * handleBlockResponse, which dismisses the loading dialog; onError dismisses it itself.
     */
    public static void changeBlockId(final AppCompatActivity activity,
                              final DeviceAppsAdapter adapter, final MenuItem2 item, int blockId) {
        String techErr = null;
        try {
            final String deviceId = ExportDialog.getPagerDeviceId(activity);
            String userId = AppUtils2.getStringPreference(activity, "db_user_id");
            String appId = item.subtitle;
            if (deviceId == null || userId == null || appId == null) {
                techErr = "fap-1000";
                return;
            }
            ServerCallTask callback = new ServerCallTask(false) {
                @Override
                public void onSuccess(JSONObject obj) {
                    handleBlockResponse(activity, adapter, item, obj);
                }
                @Override
                public void onError(int errCode) {
                    ViewUtils.dismissDialog();
                    AppUtils2.showToast(activity,activity.getString(R.string.tech_error3));
                }
            };
            Map<String, String> parameters = new HashMap<>();
            parameters.put("type", "app_change_block_id");
            parameters.put("device_id", deviceId);
            parameters.put("user_id", userId);
            parameters.put("app_id", appId);
            parameters.put("block_id", String.valueOf(blockId));
            parameters.put("android_device_id",
                    AppUtils.getOrCreateDeviceId(activity));
            // The dialog is shown only after every parameter is built, so an early return leaves
            // no dialog open.
            ViewUtils.showLoadingDialog(activity);
            new ServerRequest(activity, "/app_php/getdata_clientapp.php", parameters, callback);
        } catch (Exception e) {
            ViewUtils.dismissDialog();
            AppLog.saveErrorLog(activity, "fap-1009", e);
        } finally {
            if (techErr != null) {
                AppLog.logDebug("app12", "Error id: " + techErr);
                AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
            }
        }
    }

    /**
     * Reads the new name from editText and sends it for the app selected in the list adapter.
     * techErr starts as the generic message and gets an error number added for each failed check.
     * The two non-error exits (unchanged name, blank name) clear it so nothing is shown, and the
     * sending path clears it just before the request.
     */
    public static void renameApp(final AppCompatActivity activity,
                                  EditText editText) {
        String techErr = null;
        try {
            final String deviceId = ExportDialog.getPagerDeviceId(activity);
            AppUtils2.hideKeyboardFor(activity, editText);
            Resources res = activity.getResources();
            techErr = res.getString(R.string.tech_error);
            if (editText == null) {
                techErr += "\n(Error 2006)";
                return;
            }
            String appName = editText.getText().toString();
            ObleBexListView deviceListView = activity.findViewById(R.id.device_apps_list_id);
            final DeviceAppsAdapter adapter = (DeviceAppsAdapter) deviceListView.getAdapter();
            int currentPosition = adapter.getSelectedPosition();
            String currentName = adapter.getItem(currentPosition).title;
            if (currentName == null) {
                techErr += "\n(Error 2008)";
                return;
            }
            // The comparison uses the untrimmed text: current "Chess" and typed "Chess " are not
            // equal, so the request goes ahead and sends "Chess" after trimming.
            if (currentName.equals(appName)) {
                techErr = null;
                return;
            }
            final String newAppName = appName.trim();
            // A name made only of spaces, such as "   ", trims to "" and is dropped here without
            // any message.
            if (newAppName.replace(" ", "").equals("")) {
                techErr = null;
                return;
            }
            String appId = adapter.getItem(currentPosition).subtitle;
            String userId = AppUtils2.getStringPreference(activity, "db_user_id");
            if (appId == null || userId == null || deviceId == null) {
                techErr += "\n(Error 2009)";
                return;
            }
            techErr = null;
            ServerCallTask callback = new ServerCallTask(false) {
                @Override
                public void onSuccess(JSONObject obj) {
                    ViewUtils.dismissDialog();
                    applyNameUpdate(activity, obj, adapter, newAppName, deviceId);
                }
                @Override
                public void onError(int errCode) {
                    ViewUtils.dismissDialog();
                    AppUtils2.showToast(activity,activity.getString(R.string.tech_error));
                }
            };
            Map<String, String> parameters = new HashMap<>();
            parameters.put("type", "update_appdata");
            parameters.put("user_id", userId);
            parameters.put("device_id", deviceId);
            parameters.put("app_id", appId);
            parameters.put("app_name", newAppName);
            parameters.put("android_device_id",
                    AppUtils.getOrCreateDeviceId(activity));
            ViewUtils.showLoadingDialog(activity);
            new ServerRequest(activity, "/app_php/getdata_clientapp.php", parameters, callback);
        } catch (Exception e) {
            // An exception is only written to the error log; clearing techErr keeps the finally
            // block from also showing a toast.
            techErr = null;
            AppLog.saveErrorLog(activity, "wsf-1001", e);
        } finally {
            if (techErr != null) {
                AppUtils2.showToast(activity, techErr);
            }
        }
    }

    /**
     * Applies a confirmed rename locally. It needs update_ok true, a selected row and an "update"
     * value of "update_name". It then writes app_name to the apps row for this app and device, and
     * sets the adapter's "name" field. The selected position is read again here, so it is the
     * selection when the reply arrives, not when the request was sent. Each failed check shows a
     * shake error carrying its number.
     */
    private static void applyNameUpdate(
            AppCompatActivity activity, JSONObject obj,
            DeviceAppsAdapter adapter, String newAppName, String deviceId) {
        String techErr = null;
        try {
            boolean updateOk = JsonUtils.getBoolean(obj, "update_ok");
            if (!updateOk) {
                techErr = activity.getString(R.string.tech_error) + "\n(Error 2011)";
                return;
            }
            Resources res = activity.getResources();
            int currentPosition = adapter.getSelectedPosition();
            if (currentPosition < 0) {
                techErr = res.getString(R.string.tech_error) + "\n(Error 2010)";
                return;
            }
            String update = JsonUtils.getString(obj, "update");
            if (update == null) {
                techErr = res.getString(R.string.tech_error) + "\n(Error 2013)";
                return;
            }
            if (!update.equals("update_name")) {
                techErr = res.getString(R.string.tech_error) + "\n(Error 2013)";
                return;
            }
            if (newAppName == null || newAppName.equals("")) {
                techErr = res.getString(R.string.tech_error) + "\n(Error 2014";
                return;
            }
            String appId = adapter.getItem(currentPosition).subtitle;
            if (deviceId == null || appId == null || deviceId.equals("") || appId.equals("")) {
                techErr = res.getString(R.string.tech_error) + "\n(Error 2015";
                return;
            }
            // Both ids go through sqlValue, so they enter the where clause quoted and escaped.
            String where = "app_id=" + sqlValue(appId) + " and device_id=" + sqlValue(deviceId);
            DatabaseHelper.updateColumn(activity, DataBaseProvider.appsUri,
                    "app_name", newAppName, where);
            adapter.updateField(currentPosition, "name", newAppName);
            techErr = null;
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "wsf-1002", e);
        } finally {
            if (techErr != null) {
                ViewUtils.showShakeError(activity, techErr, 0);
            }
        }
    }

    /**
     * Maps a filter menu id to its toolbar title and shows it at size 18. "All apps" and any id
     * not listed keep the all-apps title.
     */
    @SuppressLint({"InflateParams", "NonConstantResourceId"})
    public static void updateTitle(AppCompatActivity activity, int menuId) {
        try {
            String tempTitle = activity.getResources().getString(R.string.all_apps_title);
            switch (menuId) {
                case R.id.new_apps_menu_id:
                    tempTitle = activity.getResources().getString(R.string.new_apps_title);
                    break;
                case R.id.white_list_apps_menu_id:
                    tempTitle = activity.getResources().getString(R.string.apps_white_list_title);
                    break;
                case R.id.black_list_apps_menu_id:
                    tempTitle = activity.getResources().getString(R.string.apps_black_list_title);
                    break;
                case R.id.timezone_list_apps_menu_id:
                    tempTitle = activity.getResources().getString(R.string.apps_time_zone_ruls_title);
                    break;
                case R.id.all_apps_menu_id:
                default:
                    break;
            }
            ViewUtils.setToolbarTitle(activity, tempTitle, 18, false);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Applies a block-list change once the server has confirmed it. The block id is read from
     * item.size and must lie in 0..3. It is stored in item.sortOrder and the adapter is refreshed
     * before the database write, so a failed write (fap-1004) still leaves the list showing the
     * new value. Error codes go only to the debug log; the user sees the generic toast.
     */
    public static void handleBlockResponse(AppCompatActivity activity, DeviceAppsAdapter adapter,
                                      MenuItem2 item, JSONObject obj) {
        String techErr = null;
        try {
            // Dismissing first closes the dialog on every path, including the early returns below.
            ViewUtils.dismissDialog();
            if (obj == null) {
                techErr = "fap-1001";
                return;
            }
            boolean updateOk = JsonUtils.getBoolean(obj, "update_ok");
            if (!updateOk) {
                techErr = "fap-1002";
                return;
            }
            String deviceId = ExportDialog.getPagerDeviceId(activity);
            String appId = item.subtitle;
            int blockId = item.size;
            if (deviceId == null || appId == null) {
                techErr = "fap-1003";
                return;
            }
            if (blockId < 0 || blockId > 3) {
                techErr = "fap-1003";
                return;
            }
            item.sortOrder = blockId;
            adapter.notifyDataSetChanged();
            ContentValues values = new ContentValues();
            values.put("block_list_id", blockId);
            String where = "app_id=" + sqlValue(appId) + " and device_id=" + sqlValue(deviceId);
            if (!DatabaseHelper.updateRows(activity, DataBaseProvider.appsUri, values, where)) {
                techErr = "fap-1004";
                return;
            }
        } catch (Exception e) {
            ViewUtils.dismissDialog();
            AppLog.saveErrorLog(activity, "fap-1008", e);
        } finally {
            if (techErr != null) {
                AppLog.logDebug("app12", "Error id: " + techErr);
                AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
            }
        }
    }

    /**
     * String.valueOf turns null into the text "null" before escaping. The result is wrapped in
     * single quotes with embedded quotes doubled, so O'Neil becomes 'O''Neil'.
     */
    private static String sqlValue(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
