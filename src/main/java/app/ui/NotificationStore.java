/*
 * Saves notifications as database rows and keeps the "edit_msg_table" config flag.
 * saveNotification inserts a row and sets the flag to "1". isEditMsgEnabled reads the flag back
 * and treats every value except 0 as enabled.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import app.core.AppLog;
import app.database.DatabaseHelper;

import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONObject;

public class NotificationStore {

    public static void saveNotification(Context context, String platform, String msgTitle, String msgText, int msgId, long timestamp) {
        try {
            AppLog.logDebug("app11", "addMsgToDb ... ");
            // Zero or negative timestamps and a null platform skip the insert entirely.
            if (timestamp < 1) return;
            if (platform == null) return;
            // Id is the MD5 hex of title, text and timestamp joined, so identical messages at the
            // same timestamp get the same id.
            String notif_id = AppUtils2.md5Hex(msgTitle + msgText + timestamp);
            ContentValues values = new ContentValues();
            values.put("notif_id", notif_id);
            values.put("notif_type", msgId);
            values.put("platform", platform);
            values.put("notif_send_timestamp", timestamp);
            values.put("notif_title", msgTitle);
            values.put("notif_text", msgText);
            DatabaseHelper.insertRow(context, DataBaseProvider.notificationsUri, values);
            DatabaseHelper.upsertConfig(context, "edit_msg_table", "1");
        }
        catch (Exception e) { AppLog.logException(e); }
    }

    public static boolean isEditMsgEnabled(Context context) {
        try {
            JSONObject json = DatabaseHelper.getConfig(context, "edit_msg_table");
            if (json == null) return true;
            // A missing config_value reads as -1, which falls outside 0 and 1 and so counts as
            // enabled.
            int value = JsonUtils.getInt(json, "config_value");
            if (value != 0 && value != 1) return true;
            return value != 0;
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return true;
    }

}
