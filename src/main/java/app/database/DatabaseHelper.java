package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.core.AppLog;
import app.ui.AppUtils2;
import app.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static access to the app's database (schema in AppDatabaseHelper). A table is named by a
 * DataBaseProvider Uri, whose first path segment is the table name. Where clauses come from the
 * callers as written; every failure is logged and gives null, false or 0.
 */
public class DatabaseHelper {

    private static final String DATABASE_NAME = "panterow.db";

    private static AppDatabaseHelper helper;
    private static Context helperContext;

    /**
     * Opening the helper creates the schema (and seeds the demo tables) on first use. Also used by
     * DataBaseProvider, so both work on one database.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        if (helper == null || helperContext != app) {
            if (helper != null) helper.close();
            helper = new AppDatabaseHelper(app, DATABASE_NAME);
            helperContext = app;
        }
        return helper.getWritableDatabase();
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    public static boolean databaseExists(Context context) {
        try {
            return context.getDatabasePath(DATABASE_NAME).exists();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    public static void createDatabase(Context context) {
        try {
            getDatabase(context);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    // ---- config

    /** Sets config_value of the named row, adding the row if it is missing; config_data is kept. */
    public static void upsertConfig(Context context, String name, String value) {
        try {
            SQLiteDatabase db = getDatabase(context);
            ContentValues cv = new ContentValues();
            cv.put("config_value", value);
            if (db.update("config", cv, "config_name=?", new String[]{name}) == 0) {
                cv.put("config_name", name);
                db.insert("config", null, cv);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** Sets config_data of the named row (FcmRegistrar: 0 token not yet exported, 1 exported). */
    public static void setConfigData(Context context, String name, String data) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("config_data", data);
            getDatabase(context).update("config", cv, "config_name=?", new String[]{name});
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** The config row (config_name, config_value, config_data) as JSON, or null. */
    public static JSONObject getConfig(Context context, String name) {
        return firstRow(context, "config", "config_name=?", name);
    }

    public static String getConfigString(Context context, String name) {
        return JsonUtils.getString(getConfig(context, name), "config_value");
    }

    /** -1 when the value is missing or not a number. */
    public static int getConfigInt(Context context, String name) {
        return JsonUtils.getInt(getConfig(context, name), "config_value");
    }

    /** 0 when the value is missing or not a number. */
    public static long getConfigLong(Context context, String name) {
        return JsonUtils.getLongOr(getConfig(context, name), "config_value", 0);
    }

    /** All config values as one JSON object text {config_name: config_value}, or null. */
    public static String getConfigs(Context context) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query("config", new String[]{"config_name", "config_value"},
                    null, null, null, null, null);
            JSONObject json = new JSONObject();
            while (cursor.moveToNext()) json.put(cursor.getString(0), cursor.getString(1));
            return json.toString();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * The value holds a time limit in elapsed seconds (last_sync_devices = now + 5 min, from
     * AppUtils2.getElapsedSeconds, the same clock); it is stale once that time has passed, or when
     * it is missing.
     */
    public static boolean isConfigStale(Context context, String name) {
        return AppUtils2.getElapsedSeconds() > getConfigLong(context, name);
    }

    // ---- queries

    /** The rows as a JSON array of objects, or null when there are none or the query fails. */
    public static JSONArray queryJson(Context context, Uri uri, String where, String order, String[] columns) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query(table(uri), columns, where, null, null, null, order);
            JSONArray rows = new JSONArray();
            while (cursor.moveToNext()) rows.put(rowToJson(cursor));
            if (rows.length() > 0) return rows;
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** The caller closes the cursor. */
    public static Cursor query2(Context context, Uri uri, String where, String order) {
        try {
            return getDatabase(context).query(table(uri), null, where, null, null, null, order);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    public static JSONObject queryFirst(Context context, String where, Uri uri) {
        return JsonUtils.getObjectAt(queryJson(context, uri, where, null, null), 0);
    }

    // ---- writes

    public static boolean insertRow(Context context, Uri uri, ContentValues values) {
        try {
            return getDatabase(context).insert(table(uri), null, values) != -1;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /** True when at least one row was changed. */
    public static boolean updateRows(Context context, Uri uri, ContentValues values, String where) {
        try {
            return getDatabase(context).update(table(uri), values, where, null) > 0;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    public static void updateColumn(Context context, Uri uri, String column, String value, String where) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateRows(context, uri, values, where);
    }

    /** The number of rows deleted; a null where deletes all rows. */
    public static int deleteRows(Context context, Uri uri, String where) {
        try {
            return getDatabase(context).delete(table(uri), where, null);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    // ---- devices_data

    /** Updates the device's devices_data row, adding it when missing. */
    public static boolean upsertDevice(Context context, String deviceId, ContentValues values) {
        try {
            SQLiteDatabase db = getDatabase(context);
            if (db.update("devices_data", values, "device_id=?", new String[]{deviceId}) > 0)
                return true;
            ContentValues row = new ContentValues(values);
            row.put("device_id", deviceId);
            return db.insert("devices_data", null, row) != -1;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /** The device's devices_data row as JSON, or null. */
    public static JSONObject getDevice(Context context, String deviceId) {
        return firstRow(context, "devices_data", "device_id=?", deviceId);
    }

    public static JSONObject firstRow(Context context, String table, String where, String arg) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query(table, null, where, new String[]{arg}, null, null, null);
            if (cursor.moveToFirst()) return rowToJson(cursor);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    private static JSONObject rowToJson(Cursor cursor) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    row.put(name, JSONObject.NULL);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    row.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.put(name, cursor.getDouble(i));
                    break;
                default:
                    row.put(name, cursor.getString(i));
            }
        }
        return row;
    }
}
