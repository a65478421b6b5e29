package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.DialogConfig;
import app.core.ViewDataStore;
import app.database.DatabaseHelper;
import app.menu.adapter.MenuItem2;

import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryMenuHelper {

    /** Checks the menu item stored for the history page (or the default one) and sets its title. */
    @SuppressLint("NonConstantResourceId")
    public static void restoreSelectedMenuItem(AppCompatActivity act, String frgName) {
        try {
            // Only page_history keeps a stored selection; other pages are left unchanged.
            switch (frgName) {
                case "page_history":
                    MenuItem tmpItem;
                    // With no fallback ids, this yields the stored id or 0. Zero ends in the
                    // default all_history_loc_id.
                    switch (resolveMenuId(act, "page_history")) {
                        case R.id.all_history_id:
                            tmpItem = ViewUtils.findMenuItem(R.id.all_history_id);
                            break;
                        case R.id.all_history_loc_id:
                            tmpItem = ViewUtils.findMenuItem(R.id.all_history_loc_id);
                            break;
                        case R.id.filter_location_id:
                            tmpItem = ViewUtils.findMenuItem(R.id.filter_location_id);
                            break;
                        case R.id.web_history_18_plus_id:
                            tmpItem = ViewUtils.findMenuItem(R.id.web_history_18_plus_id);
                            break;
                        case R.id.web_history_id:
                            tmpItem = ViewUtils.findMenuItem(R.id.web_history_id);
                            break;
                        default:
                            tmpItem = ViewUtils.findMenuItem(R.id.all_history_loc_id);
                            break;
                    }
                    if (tmpItem != null) {
                        tmpItem.setChecked(true);
                        setMenuTitle(act, tmpItem.getItemId());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void startLoading(Activity act, View v) {
        try {
            // The view stays disabled until stopLoading enables it again through store key 1.
            v.setEnabled(false);
            // Store key 1 holds the loading view and session string, key 2 the history menu
            // selection, and key 6 the label and anchor view.
            ViewDataStore sessionStore = new ViewDataStore(act, 1);
            DialogConfig session = sessionStore.getData();
            session.view = v;
            sessionStore.saveData();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void stopLoading(Activity act) {
        try {
            ViewDataStore sessionStore = new ViewDataStore(act, 1);
            DialogConfig session = sessionStore.getData();
            // The view is null if startLoading never ran or the session was reset.
            View v = session.view;
            if (v != null) {
                v.setEnabled(true);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static MenuItem2 fillDeviceInfo(Context context, MenuItem2 dialogItem) {
        try {
            // The database is queried only when title or note is missing. Both are set only if the
            // first device row has a name and a platform. Otherwise the item comes back unchanged.
            if (dialogItem.title == null || dialogItem.note == null) {
                String deviceId = dialogItem.token;
                String deviceSelect = "device_id='" + deviceId + "'";
                JSONArray devicesArr = DatabaseHelper.queryJson(context, DataBaseProvider.devicesUri, deviceSelect, null, null);
                if (devicesArr == null) return dialogItem;
                JSONObject deviceData = JsonUtils.getObjectAt(devicesArr, 0);
                String deviceName = JsonUtils.getString(deviceData, "device_name");
                String devicePlatform = JsonUtils.getString(deviceData, "device_platform");
                if (deviceName == null || devicePlatform == null) return dialogItem;
                dialogItem.title = deviceName;
                dialogItem.note = devicePlatform;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return dialogItem;
    }

    public static void setDeviceSession(Activity act, MenuItem2 dialogItem, int key) {
        try {
            // Items without a token are not stored.
            if (dialogItem.token == null) return;
            dialogItem = fillDeviceInfo(act, dialogItem);
            ViewDataStore sessionStore = new ViewDataStore(act, key);
            DialogConfig session = sessionStore.getData();
            session.token = dialogItem.token;
            session.title = dialogItem.title;
            session.platform = dialogItem.note;
            session.device = session.deviceId = dialogItem.token;
            session.deviceName = dialogItem.title;
            session.kidOs = dialogItem.note;
            sessionStore.saveData();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void setSessionJ(Activity act, String deviceId) {
        try {
            ViewDataStore sessionStore = new ViewDataStore(act, 1);
            DialogConfig session = sessionStore.getData();
            session.session = deviceId;
            sessionStore.saveData();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void setSessionQ(AppCompatActivity act, View v, String label) {
        try {
            ViewDataStore sessionStore = new ViewDataStore(act, 6);
            DialogConfig session = sessionStore.getData();
            session.label = label;
            session.anchorView = v;
            sessionStore.saveData();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static int resolveMenuId(Activity act, String frgName, int... itemIds) {
        try {
            int ret = 0;
            switch (frgName) {
                case "page_history":
                    ViewDataStore sessionStore = new ViewDataStore(act, 2);
                    DialogConfig session = sessionStore.getData();
                    // A stored non-zero id wins. Otherwise a fallback is returned only when
                    // exactly one id is passed, and every other case gives 0.
                    ret = session != null ? session.menuId : 0;
                    if (ret != 0) return ret;
                    if (itemIds.length == 1) return itemIds[0];
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    public static boolean selectMenuItem(AppCompatActivity act, int itemId, String frgName) {
        boolean selected = false;
        try {
            MenuItem tmpItem = ViewUtils.findMenuItem(itemId);
            // The stored selection is untouched when the item is not found, yet the finally block
            // still runs.
            if (tmpItem == null) return selected;
            setMenuTitle(act, itemId);
            tmpItem.setChecked(true);
            switch (frgName) {
                case "page_history":
                    ViewDataStore sessionStore = new ViewDataStore(act, 2);
                    DialogConfig session = sessionStore.getData();
                    // Returns false when the item already is the stored one, and true only when
                    // the stored selection changes.
                    if (session.menuId == itemId) return selected;
                    session.menuId = itemId;
                    sessionStore.saveData();
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // This runs on every return path, including the early ones, so page_history always
            // gets its search bar update.
            handleHistoryBack(act, frgName);
        }
        return selected;
    }

    public static String getSessionJ(Activity act) {
        try {
            ViewDataStore sessionStore = new ViewDataStore(act, 1);
            DialogConfig session = sessionStore.getData();
            return session.session;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    public static DialogConfig getSession(AppCompatActivity act, int key) {
        try {
            ViewDataStore sessionStore = new ViewDataStore(act, key);
            return sessionStore.getData();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    public static void resetSession(Activity act, int key) {
        try {
            ViewDataStore sessionStore = new ViewDataStore(act, key);
            // Saving with null data clears the stored session for this key.
            sessionStore.data = null;
            sessionStore.saveData();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static String getSessionKey(Activity act, int key) {
        try {
            ViewDataStore sessionStore = new ViewDataStore(act, key);
            DialogConfig session = sessionStore.getData();
            return session.token;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    private static void handleHistoryBack(AppCompatActivity act, String frgName) {
        try {
            switch (frgName) {
                case "page_history":
                    ViewUtils.focusSearchEdit(act);
                    ViewUtils.toggleSearchBar(act, false, true, false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @SuppressLint({"InflateParams", "NonConstantResourceId"})
    public static void setMenuTitle(AppCompatActivity act, int itemId) {
        try {
            String title;
            AppLog.logWarning("app16", "itemId = " + itemId);

            switch (itemId) {
                case R.id.filter_location_id:
                    title = act.getString(R.string.history_loc_title);
                    break;

                case R.id.all_history_id:
                    title = act.getString(R.string.history_all_title);
                    break;

                case R.id.all_history_loc_id:
                    title = act.getString(R.string.history_all_loc_title);
                    break;

                case R.id.web_history_id:
                    title = act.getString(R.string.history_web_title);
                    break;

                case R.id.web_history_18_plus_id:
                    title = act.getString(R.string.history_web_title_18_plus);
                    break;

                case R.id.new_apps_menu_id:
                    title = act.getResources().getString(R.string.new_apps_title);
                    break;

                case R.id.white_list_apps_menu_id:
                    title = act.getResources().getString(R.string.apps_white_list_title);
                    break;

                case R.id.black_list_apps_menu_id:
                    title = act.getResources().getString(R.string.apps_black_list_title);
                    break;

                case R.id.timezone_list_apps_menu_id:
                    title = act.getResources().getString(R.string.apps_time_zone_ruls_title);
                    break;

                case R.id.all_apps_menu_id:
                    title = act.getResources().getString(R.string.all_apps_title);
                    break;

                // Unknown ids leave the toolbar title unchanged.
                default:
                    return;
            }

            ViewUtils.setToolbarTitle(act, title, 18, false);

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
