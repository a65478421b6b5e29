/*
 * Drives the websites page for one device. showDeviceWebsites stores the chosen device and a
 * reload flag as the page's JSON, and reloadWebsites later reads that JSON back and either calls
 * syncBlockSites or only redraws the list. syncBlockSites and uploadChanges post to the same
 * server script with hashes of the local social and block domain tables, and their callbacks pass
 * the reply to handleSyncResult or handleUpdateResult. A good sync rewrites both domain tables,
 * stores the device's rules, starts the list and settings tasks and stamps the shared
 * lastCheckTime. Most failures write error "1" into the page's stored values, and
 * showDeviceWebsites reads that value for a returning device.
 */
package app.webblock;

import app.state.AppState;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;
import app.ui.HistoryMenuHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.database.DatabaseHelper;
import app.menu.adapter.MenuItem2;
import app.page.SubpageInfoPanel;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.customview.CustomListView;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportDialog {

    /**
     * Opens the websites page for the device in item, whose token, title and note become
     * device_id, name and dev_platform. It then decides whether the next reloadWebsites call must
     * contact the server. A failure after the page view is shown is only logged under ftz-1002.
     */
    @SuppressLint("WrongConstant")
    public static void showDeviceWebsites(final AppCompatActivity activity, final MenuItem2 item) {
        try {
            ViewUtils.showPageView(activity, "page_websites");
            final String token = item.token;
            HistoryMenuHelper.setDeviceSession(activity, item, 5);
            final String text = item.title;
            final String id = item.note;
            final boolean refresh;
            final JSONObject activityData = new JSONObject();
            // device_id kept from the previous visit to this page, compared with the new token to
            // tell a returning device from a new one.
            final String storedToken = JsonUtils.getStoredString(activity, "page_websites", "device_id");

            activityData.put("device_id", token);
            activityData.put("name", text);
            activityData.put("dev_platform", id);

            // Reload for another device, after a failed sync, or when the last sync is older than five minutes
            if (storedToken.equals(token))  {
                final String error = JsonUtils.getStoredString(activity, "page_websites", "error");
                // The threshold is 5 * 60000 = 300000 ms. With the same device, error not "1" and
                // a last check 200000 ms ago, refresh is false. At 400000 ms, or with error "1",
                // it is true.
                refresh = error.equals("1") || AppUtils2.getElapsedMillis() - app.ui.AppState.lastCheckTime > 5 * 60000;
            }
            else {
                refresh = true;
                // A different device also puts the tab pager back on its first tab, so the new
                // device is not shown on a tab left open for the old one.
                final AppViewPager pager = activity.findViewById(R.id.tab_webblock_pager);
                if (pager != null)
                    pager.setCurrentItem(0);
            }

            AppLog.logWarning("app12", "need_refresh = " + refresh);

            if (refresh) {
                // The loading dialog and hidden root view stay until a later path dismisses the
                // dialog, for example reloadWebsites when no reload is needed or the catch in
                // handleSyncResult.
                ViewUtils.showLoadingDialog(activity);
                activityData.put("reload", 1);
                ViewUtils.setViewVisible(activity, R.id.webblock_root_id, false);
            }
            else {
                activityData.put("reload", 0);
            }

            ViewUtils.setSubpage(activity, "page_websites");
            final AppViewPager pager = activity.findViewById(R.id.pager);
            // The whole activityData object is stored as the page's value; reloadWebsites reads it
            // back as objData and branches on its reload key.
            JsonUtils.putStoredValue(activity, "page_websites", activityData.toString());
            pager.setCurrentItem(1);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "ftz-1002", e);
        }
    }

    /**
     * Second half of the page opening. reload 1 starts a server sync for the stored device_id;
     * reload 0 closes the dialog, re-enables the list's scroll listener and refreshes the info
     * panel. With no stored JSON it only closes the dialog.
     */
    public static void reloadWebsites(final AppCompatActivity activity) {
        try {
            final JSONObject objData = JsonUtils.getActivityJson(activity, "page_websites");

            AppLog.logDebug("app12", "objData = " + objData);

            if (objData == null) {
                ViewUtils.dismissDialog();
                return;
            }

            if (JsonUtils.getInt(objData, "reload") == 1) {
                final String deviceId = JsonUtils.getString(objData, "device_id");
                // The loading dialog opened by showDeviceWebsites stays open here; the sync
                // callbacks handle what happens next.
                ExportDialog.syncBlockSites(activity, deviceId);
            }
            else {
                ViewUtils.dismissDialog();
                ViewUtils.setScrollListener(activity, R.id.websites_list_id, true);
                new SubpageInfoPanel(activity, 0L).refresh();
            }
        }
        catch (Exception e) {
            AppLog.saveErrorLog(activity, "ppg-1011", e);
        }
    }

    /**
     * Sends the adapter's pending edits (exportArray) for its device and platform. The reply goes
     * to handleUpdateResult; a network error shows fwb-1013, re-enables the save button and closes
     * the dialog.
     */
    public static void uploadChanges(final AppCompatActivity activity, final WebsitesAdapter adapter) {
        try {
            final String deviceId = adapter.extraText;
            ServerCallTask serverCallTask = new ServerCallTask( false) {
                @Override
                public void onSuccess(final JSONObject resultData) {
                    handleUpdateResult(activity, adapter, resultData);
                }
                @Override
                public void onError(int code) {
                    ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "fwb-1013");
                    adapter.saveButton.setEnabled(true);
                    ViewUtils.dismissDialog();
                }
            };
            final String userId = AppUtils2.getStringPreference(activity, "db_user_id");
            // Both hashes are computed from the current local tables on every upload, so the
            // server receives a snapshot of what this client holds.
            final String socialHash = buildSocialHash(activity);
            final String blockHash = buildBlockHash(activity);
            final String devPlatform = adapter.devPlatform;
            final Map<String, String> params = new HashMap<>();
            params.put("table_social_domain_hash", socialHash);
            params.put("table_block_domain_hash", blockHash);
            params.put("type", "webblock_changes");
            params.put("user_id", userId);
            params.put("device_id", deviceId);
            params.put("dev_platform", devPlatform);
            params.put("change_data", adapter.exportArray.toString());
            // The dialog opens before the request is created, and every callback path either
            // closes it or passes control to code that does.
            ViewUtils.showLoadingDialog(activity);
            new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverCallTask);
        }
        catch (Exception e) {
            AppLog.saveErrorLog(activity, "ftz-1011", e);
            // If building the request throws, the dialog just opened would otherwise stay on
            // screen.
            ViewUtils.dismissDialog();
        }
    }

    /**
     * Hashes the block domain rows by appending domain_id and then domain_block for each row with
     * no separator. Rows (12,1) and (7,0) give "12170", which is passed to md5Hex. A null result,
     * no rows or an exception all give md5Hex of the empty string.
     */
    public static String buildBlockHash(final Context context) {
        try {
            final JSONArray rows = DatabaseHelper.queryJson(context, DataBaseProvider.blockDomainUri, null, "domain_id", null);
            if (rows == null) return AppUtils2.md5Hex("");

            final StringBuilder rowResult = new StringBuilder();
            for (int i = 0; i < rows.length(); i++) {
                final JSONObject object = JsonUtils.getObjectAt(rows, i);
                final int domainId = JsonUtils.getInt(object, "domain_id");
                final int domainBlock = JsonUtils.getInt(object, "domain_block");
                rowResult.append(domainId).append(domainBlock);
            }

            final String rowResultString = rowResult.toString();

            if (!rowResultString.equals("")) {
                return AppUtils2.md5Hex(rowResultString);
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return AppUtils2.md5Hex("");
    }

    /**
     * Same scheme as buildBlockHash over domain_title and domain_address. Here a null result, no
     * rows or an exception returns an empty string rather than a hash, so the server receives ""
     * for this table.
     */
    public static String buildSocialHash(final Context context) {
        try {
            JSONArray rows = DatabaseHelper.queryJson(context, DataBaseProvider.socialDomainUri, null, "domain_id", null);

            if (rows == null) return "";

            StringBuilder rowResult = new StringBuilder();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject object = JsonUtils.getObjectAt(rows, i);
                String title = JsonUtils.getString(object, "domain_title", true);
                String address = JsonUtils.getString(object, "domain_address", true);
                rowResult.append(title).append(address);
            }

            final String rowResultString = rowResult.toString();
            if (!rowResultString.equals("")) {
                return AppUtils2.md5Hex(rowResultString);
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    /**
     * Returns the adapter of the websites list, or null when the list view is absent. A cast
     * failure is caught and logged, so the caller also gets null when the adapter is of another
     * type.
     */
    public static WebsitesAdapter getWebsitesAdapter(final Activity activity) {
        try {
            ListView listView = activity.findViewById(R.id.websites_list_id);
            if (listView != null) {
                return (WebsitesAdapter) listView.getAdapter();
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Same as getWebsitesAdapter but also accepts a null activity. The view is typed as
     * CustomListView, so a view of another class throws a ClassCastException, which is caught and
     * gives null.
     */
    public static WebsitesAdapter getWebsitesAdapterSafe(final Activity activity) {
        if (activity == null) return null;
        try {
            CustomListView listView = activity.findViewById(R.id.websites_list_id);
            if (listView != null) {
                return (WebsitesAdapter) listView.getAdapter();
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Handles the upload reply. On update_ok it commits the adapter's edits, collapses the save
     * box and re-enables the button. The finally block closes the dialog on every path, including
     * that early return. Error codes fall through to the lines after the finally block; an
     * exception only logs ftz-1012 and returns before them.
     */
    private static void handleUpdateResult(final AppCompatActivity activity, final WebsitesAdapter adapter,
                                           final JSONObject resultData) {
        final String errorCode;
        try {
            AppLog.logDebug("app12", "resultData = " + resultData);

            String id = adapter.extraText;
            if (resultData == null || id == null) {
                // A null reply or an adapter with no device id is reported as fwb-1008; a reply
                // whose update_ok is false is reported as fwb-1009.
                errorCode = "fwb-1008";
            }
            else {
                boolean boolResult = JsonUtils.getBoolean(resultData,"update_ok");
                if (boolResult) {
                    adapter.commitEdits();
                    ViewUtils.animateExpand(adapter.saveBox, adapter.listView, 0, View.GONE);
                    adapter.saveButton.setEnabled(true);
                    return;
                }
                errorCode = "fwb-1009";
            }
        }
        catch (Exception e) {
            AppLog.saveErrorLog(activity, "ftz-1012", e);
            return;
        }
        finally {
            ViewUtils.dismissDialog();
        }
        // Reached only when errorCode was set. The button is enabled again so the user can retry,
        // and error "1" forces a reload on the next visit.
        adapter.saveButton.setEnabled(true);
        JsonUtils.putStoredString(activity, "page_websites", "error", "1");
        ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), errorCode);
    }

    /**
     * Applies a sync reply in a fixed order: social domains first, block domains only if those
     * saved, then rules, the list task, the settings object and lastCheckTime. Each failed stage
     * has its own code: 1001 for a null reply, 1002 for update_ok false, 1006 for social and 1007
     * for block. Each also sets error "1".
     */
    private static void handleSyncResult(final AppCompatActivity activity, final String deviceId,
                                         final JSONObject resultData) {
        try {
            if (resultData == null) {
                JsonUtils.putStoredString(activity, "page_websites", "error", "1");
                ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "fwb-1001");
                return;
            }
            boolean okResult = JsonUtils.getBoolean(resultData,"update_ok");
            if (okResult) {
                boolean ret1 = saveSocialDomains(activity, resultData);
                if (ret1) {
                    boolean ret2 = saveBlockDomains(activity, resultData);
                    if (ret2) {
                        savePornateRules(activity, deviceId, resultData);
                        new WebsiteListTask(activity, deviceId).execute();
                        new ContentBlockSettings(activity, deviceId, false );
                        // Stamped only after a full success, so the five-minute check in
                        // showDeviceWebsites measures time since the last good sync.
                        app.ui.AppState.lastCheckTime = AppUtils2.getElapsedMillis();
                        return;
                    }
                    JsonUtils.putStoredString(activity, "page_websites", "error", "1");
                    ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "fwb-1007");
                    return;
                }
                JsonUtils.putStoredString(activity, "page_websites", "error", "1");
                ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "fwb-1006");
                return;
            }
            JsonUtils.putStoredString(activity, "page_websites", "error", "1");
            ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), "fwb-1002");
        }
        catch (Exception e) {
            AppLog.saveErrorLog(activity, "ftz-1012", e);
            ViewUtils.dismissDialog();
        }
    }

    /**
     * Shows the edit-off icon while AppState.inProgress is true and the edit icon otherwise,
     * matching the state that toggleEditMode flips.
     */
    public static void updateEditIcon(final AppCompatActivity activity, final MenuItem item) {
        if (item == null) return;
        try {
            int iconId = AppState.inProgress ? R.drawable.ic_baseline_edit_off_24 : R.drawable.ic_baseline_edit_24;
            item.setIcon(AppUtils.loadDrawable(activity, iconId));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Flips AppState.inProgress and shows the icon for the new state. With a null item it looks
     * the menu entry up by id and does nothing if none exists. It then clears the list's scrolled
     * flag and calls notifyDataSetChanged so the rows redraw in the new mode.
     */
    public static void toggleEditMode(final AppCompatActivity activity, MenuItem item) {
        try {
            int iconId;
            if (item == null) {
                item = ViewUtils.findMenuItem(R.id.edit_mode_webblock_id);
                if (item == null) return;
            }
            AppLog.logDebug("app12", "globals.WebBlockEditMode = " + AppState.inProgress);
            if (AppState.inProgress) {
                iconId = R.drawable.ic_baseline_edit_24;
                AppState.inProgress = false;
            }
            else {
                iconId = R.drawable.ic_baseline_edit_off_24;
                AppState.inProgress = true;
            }
            CustomListView listView = activity.findViewById(R.id.websites_list_id);
            if (listView != null) {
                 listView.scrolled = false;
            }
            item.setIcon(AppUtils.loadDrawable(activity, iconId));
            final WebsitesAdapter websitesAdapter = ExportDialog.getWebsitesAdapter(activity);
            if (websitesAdapter != null) {
                websitesAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Asks the server for the device's block data. It sends the two table hashes but no
     * change_data or dev_platform. The reply goes to handleSyncResult.
     */
    public static void syncBlockSites(final AppCompatActivity activity, final String deviceId) {
        try {
            ServerCallTask serverCallTask = new ServerCallTask( false) {
                @Override
                public void onSuccess(final JSONObject resultData) {
                    handleSyncResult(activity, deviceId, resultData);
                }
                @Override
                public void onError(int code) {
                    // A network error marks the page for reload and hands the device id and error
                    // code to applyErrorMessage through a NavItem.
                    JsonUtils.putStoredString(activity, "page_websites", "error", "1");
                    final NavItem navItem = new NavItem(activity,null, 412, "tzs-10061");
                    navItem.subtitle = deviceId;
                    navItem.enabled = true;
                    AppUtils.applyErrorMessage(code, navItem);
                }
            };
            final String userId = AppUtils2.getStringPreference(activity, "db_user_id");
            final String socialHash = buildSocialHash(activity);
            final String blockHash = buildBlockHash(activity);
            final Map<String, String> params = new HashMap<>();
            params.put("table_social_domain_hash", socialHash);
            params.put("table_block_domain_hash", blockHash);
            params.put("type", "sync_block_sites");
            params.put("user_id", userId);
            params.put("device_id", deviceId);
            ViewUtils.showLoadingDialog(activity);
            new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverCallTask);
        }
        catch (Exception e) {
            AppLog.saveErrorLog(activity, "ftz-1011", e);
            ViewUtils.dismissDialog();
        }
    }

    /**
     * Replaces the block domain table with block_domain_data. A missing array returns true and
     * leaves the table unchanged. Otherwise every row is deleted before any insert, so a rejected
     * row leaves only the rows before it. With three rows where the second has domain_id -1, the
     * table ends with one row and the method returns false.
     */
    public static boolean saveBlockDomains(final Context context, final JSONObject resultData) {
        try {
            JSONArray blockDomainData = JsonUtils.getJsonArray(resultData, "block_domain_data");
            if (blockDomainData == null) return true;

            DatabaseHelper.deleteRows(context, DataBaseProvider.blockDomainUri, null);

            for ( int i = 0; i < blockDomainData.length(); ++i) {
                final JSONObject object = JsonUtils.getObjectAt(blockDomainData, i);
                final String domainName = JsonUtils.getString(object, "domain_name");
                final int domainId = JsonUtils.getInt(object, "domain_id");
                final int domainBlock = JsonUtils.getInt(object, "domain_block");
                final int isSocial = JsonUtils.getInt(object, "is_social");

                // A null name or a negative value from getInt for any of the three numbers rejects
                // the row and stops the loop.
                if (domainId < 0 || domainName == null || domainBlock < 0 || isSocial < 0) {
                    return false;
                }

                ContentValues values = new ContentValues();
                values.put("domain_id", domainId);
                values.put("domain_name", domainName);
                values.put("domain_block", domainBlock);
                values.put("is_social", isSocial);

                DatabaseHelper.insertRow(context, DataBaseProvider.blockDomainUri, values);
            }
            return true;
        }
        catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    /**
     * Stores pornate_rules in the device's row only when the string parses as a JSON object. The
     * device id is quoted with sqlEscapeString inside the where clause. Failures are only logged
     * and do not change the outcome of handleSyncResult.
     */
    private static void savePornateRules(final Context context, final String deviceId,
                                         final JSONObject resultData) {
        try {
            String pornateDataBlock = JsonUtils.getString(resultData, "pornate_rules");
            if (pornateDataBlock != null) {
                if (JsonUtils.parseObject(pornateDataBlock) != null) {
                    // String.valueOf turns a null deviceId into the text "null" before escaping.
                    final String where = "device_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId));
                    DatabaseHelper.updateColumn(context, DataBaseProvider.devicesUri, "device_pornate_rules",
                            pornateDataBlock, where);
                }
            }
            AppLog.logDebug("app12", "pornateDataBlock = " + pornateDataBlock);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Replaces the social domain table with social_domain_data, using the same delete-then-insert
     * and stop-on-bad-row rules as saveBlockDomains. A false result stops handleSyncResult before
     * block domains are saved.
     */
    public static boolean saveSocialDomains(final Context context, final JSONObject resultData) {
        try {
            JSONArray socialDomainData = JsonUtils.getJsonArray(resultData, "social_domain_data");
            if (socialDomainData == null) return true;

            DatabaseHelper.deleteRows(context, DataBaseProvider.socialDomainUri, null);

            for (int i = 0; i < socialDomainData.length(); ++i) {
                final JSONObject object = JsonUtils.getObjectAt(socialDomainData, i);
                final int domainId = JsonUtils.getInt(object, "domain_id");
                final String domainTitle = JsonUtils.getString(object, "domain_title");
                // The server's domain_name is stored in the domain_address column, which
                // buildSocialHash reads back.
                final String domainAddress = JsonUtils.getString(object, "domain_name");

                if (domainId < 0 || domainTitle == null || domainAddress == null) {
                    return false;
                }

                ContentValues values = new ContentValues();
                values.put("domain_id", domainId);
                values.put("domain_title", domainTitle);
                values.put("domain_address", domainAddress);

                DatabaseHelper.insertRow(context, DataBaseProvider.socialDomainUri, values);
            }
            return true;
        }
        catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }
}
