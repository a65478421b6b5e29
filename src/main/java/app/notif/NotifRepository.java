package app.notif;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.database.DatabaseHelper;
import app.menu.adapter.MenuItem2;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalrifen.games.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parent's notification settings. The login answer brings them as "notif_settings"
 * [{id, on, title, descr}]; the switch states are kept in config "notif_db_settings" [{id, on}]
 * and the texts in config "notif_db_titles" [{id, title, descr}].
 */
public class NotifRepository {

    /**
     * Reloads the settings page when the app comes back to it, so a permission granted meanwhile
     * shows at once.
     */
    public static void updateFor(AppCompatActivity activity, String pageName) {
        if ("page_notification_edit".equals(pageName)) openEditPage(activity);
    }

    public static void saveFromResponse(Context context, JSONObject response) {
        try {
            JSONArray list = JsonUtils.getJsonArray(response, "notif_settings");
            if (list == null) return;
            JSONArray settings = new JSONArray();
            JSONArray titles = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = JsonUtils.getObjectAt(list, i);
                long id = JsonUtils.getLongOr(entry, "id", -1L);
                if (id == -1) continue;
                JSONObject setting = new JSONObject();
                setting.put("id", id);
                setting.put("on", JsonUtils.getIntOr(entry, "on", 0));
                settings.put(setting);
                JSONObject title = new JSONObject();
                title.put("id", id);
                title.put("title", JsonUtils.getString(entry, "title"));
                title.put("descr", JsonUtils.getString(entry, "descr"));
                titles.put(title);
            }
            DatabaseHelper.upsertConfig(context, "notif_db_settings", settings.toString());
            DatabaseHelper.upsertConfig(context, "notif_db_titles", titles.toString());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void saveLoginData(Context context, JSONObject response) {
        saveFromResponse(context, response);
    }

    public static void openEditPage(AppCompatActivity activity) {
        new NotifMenuSettingsTask(activity, true).start();
    }

    public static void initEditPage(AppCompatActivity activity) {
        openEditPage(activity);
    }

    /**
     * One row per stored setting that has a title; null when there are none.
     */
    public static List<MenuItem2> loadSettings(Context context) {
        try {
            List<NotifSetting> settings = parseSettings(getSettingsJson(context));
            JSONArray titles = JsonUtils.parseArray(DatabaseHelper.getConfigString(context, "notif_db_titles"));
            if (settings == null || titles == null) return null;
            List<MenuItem2> items = new ArrayList<>();
            for (NotifSetting setting : settings) {
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject title = JsonUtils.getObjectAt(titles, i);
                    if (JsonUtils.getLongOr(title, "id", -1L) == setting.notifId) {
                        items.add(new MenuItem2(setting.notifId, JsonUtils.getString(title, "title"),
                                JsonUtils.getString(title, "descr"), setting.enabled));
                        break;
                    }
                }
            }
            return items.size() > 0 ? items : null;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    public static JSONArray getSettingsJson(Context context) {
        return JsonUtils.parseArray(DatabaseHelper.getConfigString(context, "notif_db_settings"));
    }

    /**
     * Null for a missing array or any entry without an id or state.
     */
    public static List<NotifSetting> parseSettings(JSONArray settings) {
        if (settings == null) return null;
        List<NotifSetting> result = new ArrayList<>();
        for (int i = 0; i < settings.length(); i++) {
            JSONObject entry = JsonUtils.getObjectAt(settings, i);
            int id = JsonUtils.getIntOr(entry, "id", -1);
            int on = JsonUtils.getIntOr(entry, "on", -1);
            if (id == -1 || on == -1) return null;
            result.add(new NotifSetting(id, on == 1));
        }
        return result;
    }

    /**
     * Sends the changed settings (adapter.pendingJson) to the server, which decides what it pushes;
     * on update_ok the adapter stores them. On an error nothing is stored and the switches stay to
     * be saved again.
     */
    public static void submitSettings(AppCompatActivity activity, NotifSettingsAdapter adapter, int mode) {
        AppLog.logDebug("app16", "submitSettings mode = " + mode);
        ServerCallTask callback = new ServerCallTask(false) {
            @Override
            public void onSuccess(JSONObject response) {
                ViewUtils.dismissDialog();
                if (!JsonUtils.getBoolean(response, "update_ok")) {
                    onError(0);
                    return;
                }
                adapter.saveSettings();
                adapter.saveButton.setEnabled(true);
            }

            @Override
            public void onError(int errorCode) {
                setLoadState(activity, 1);
                adapter.saveButton.setEnabled(true);
                AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("type", "update_notifdata");
        params.put("user_id", AppUtils2.getStringPreference(activity, "db_user_id"));
        params.put("notif_settings", adapter.pendingJson);
        ViewUtils.showLoadingDialog(activity);
        new ServerRequest(activity, "/app_php/update.php", params, callback);
    }

    /**
     * State 1 marks a failed load or save: the loading dialog goes and the next visit reloads.
     */
    public static void setLoadState(AppCompatActivity activity, int state) {
        JsonUtils.putStoredString(activity, "page_notification_edit", "error", String.valueOf(state));
        if (state == 1) ViewUtils.dismissDialog();
    }
}
