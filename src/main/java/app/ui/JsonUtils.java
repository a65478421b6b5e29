/*
 * Reads JSON values with fallbacks instead of exceptions, and keeps a per-activity key/value store
 * as a JSONObject held in the tag of the view json_view_id. putStoredValue writes a key into that
 * tag object and getStoredValue reads it back as a string. putStoredString and getStoredString
 * treat a stored value as the text of a nested object: getActivityJson parses it, a field is added
 * or read, and the object is written back serialized. Most methods swallow errors and return null,
 * "", -1, -99999.0 or the caller's default.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.zalrifen.games.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Read-modify-write: with key "prefs" holding '{"a":"1"}', calling putStoredString(act,
     * "prefs", "b", "2") stores '{"a":"1","b":"2"}'. Any error silently drops the write.
     */
    public static void putStoredString(Activity currentActivity, String key, String valueName, String valueData) {
        try {
            JSONObject jo = getActivityJson(currentActivity, key);
            if (jo == null) jo = new JSONObject();
            jo.put(valueName, valueData);
            putStoredValue(currentActivity, key, jo.toString());
        } catch (Exception ex) { }
    }

    /**
     * A missing view, a missing key or a stored "null" all give null.
     */
    public static String getStoredValue(Activity currentActivity, String key) {
        try {
            JSONObject jo = (JSONObject) currentActivity.findViewById(R.id.json_view_id).getTag();
            return getString(jo, key);
        } catch (Exception ex) { }
        return null;
    }

    /**
     * Returns "" rather than null when the stored object or the field is absent.
     */
    public static String getStoredString(Activity currentActivity, String key, String valueName) {
        String val = "";
        try {
            JSONObject jo = getActivityJson(currentActivity, key);
            if (jo == null) return "";
            val = getString(jo, valueName);
            if (val == null) val = "";
        } catch (Exception ex) { }
        return val;
    }

    /**
     * A tag that is not a JSONObject fails the cast and is replaced by a new object holding only
     * this key. If the view is missing, the second call on v throws and nothing is stored.
     */
    public static void putStoredValue(Activity currentActivity, String key, Object data) {
        try {
            View v = currentActivity.findViewById(R.id.json_view_id);
            JSONObject jo = null;
            try { jo = (JSONObject) v.getTag(); }
            catch (Exception ex) { }
            if (jo == null) jo = new JSONObject();
            jo.put(key, data);
            v.setTag(jo);
        } catch (Exception ex) { }
    }

    public static JSONObject getActivityJson(Activity currentActivity, String key) {
        try {
            String s = getStoredValue(currentActivity, key);
            if (s != null) return JsonUtils.parseObject(s);
        } catch (Exception ex) { }
        return null;
    }

    /**
     * Gives false for a null object, a missing key or a value that cannot be read as boolean.
     */
    public static boolean getBoolean(JSONObject obj, String key) {
        if (obj == null) return false;
        try {
            if (!obj.has(key)) return false;
            return obj.getBoolean(key);
        } catch (Exception e) { return false; }
    }

    public static JSONObject getObjectAt(JSONArray ja, int pos) {
        JSONObject obj = null;
        try { obj = ja.getJSONObject(pos); }
        catch (Exception e) { }
        return obj;
    }

    /**
     * The value is read as a string and parsed again, so both a nested array and a string holding
     * array text work.
     */
    public static JSONArray getJsonArray(JSONObject obj, String val) {
        if (obj == null) return null;
        try {
            if (!obj.has(val)) return null;
            String s = obj.getString(val);
            return new JSONArray(s);
        } catch (Exception e) { return null; }
    }

    /**
     * Same string re-parse as getJsonArray, so a nested object or its JSON text both work.
     */
    public static JSONObject getJsonObject(JSONObject obj, String val) {
        if (obj == null) return null;
        try {
            if (!obj.has(val)) return null;
            String s = obj.getString(val);
            return new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    public static JSONArray parseArray(String jsval) {
        try { return new JSONArray(jsval); }
        catch (Exception e) { }
        return null;
    }

    public static JSONObject parseObject(String jsval) {
        try {
            if (jsval == null) return null;
            return new JSONObject(jsval);
        }
        catch (Exception e) { }
        return null;
    }

    /**
     * Passing exactly one boolean, whatever its value, makes the null-object, missing-key and
     * "null" cases return "". For example, getString(o, "x", false) still gives "". The exception
     * path returns null either way.
     */
    public static String getString(JSONObject jobj, String key, boolean... args) {
        try {
            boolean bGetEmpty = args.length == 1;
            if (jobj == null) return bGetEmpty ? "" : null;
            if (!jobj.has(key)) return bGetEmpty ? "" : null;
            String val = jobj.getString(key);
            if (val.equals("null")) return bGetEmpty ? "" : null;
            return val;
        }
        catch (Exception e) { }
        return null;
    }

    public static double getDoubleOr(JSONObject jobj, String key, double def) {
        try {
            if (jobj == null) return def;
            if (!jobj.has(key)) return def;
            return jobj.getDouble(key);
        }
        catch (Exception e) { }
        return def;
    }

    /**
     * -99999.0 marks a missing value; use getDoubleOr when that number can be real data.
     */
    public static double getDouble(JSONObject jobj, String key) {
        try {
            final double DVAL = -99999.0F;
            if (jobj == null) return DVAL;
            if (!jobj.has(key)) return DVAL;
            return jobj.getDouble(key);
        }
        catch (Exception e) { }
        return -99999.0;
    }

    public static int getIntOr(JSONObject jobj, String key, int def) {
        try {
            if (jobj == null) return def;
            if (!jobj.has(key)) return def;
            return jobj.getInt(key);
        }
        catch (Exception e) { }
        return def;
    }

    /**
     * -1 marks a missing value and cannot be told apart from a stored -1; getIntOr takes an
     * explicit default.
     */
    public static int getInt(JSONObject jobj, String key) {
        try {
            int DVAL = -1;
            if (jobj == null) return DVAL;
            if (!jobj.has(key)) return DVAL;
            return jobj.getInt(key);
        }
        catch (Exception e) { }
        return -1;
    }

    public static long getLongOr(JSONObject jobj, String key, long def) {
        try {
            if (jobj == null) return def;
            if (!jobj.has(key)) return def;
            return jobj.getLong(key);
        }
        catch (Exception e) { }
        return def;
    }

    /**
     * Compares lowercased strings, so numbers compare as text: "10" sorts before "9" ascending.
     * Any direction other than "asc" sorts descending.
     */
    private static int compareByKey(String key, String direction, JSONObject first, JSONObject second) {
        String v0 = JsonUtils.getString(first, key, true).toLowerCase(Locale.ROOT);
        String v1 = JsonUtils.getString(second, key, true).toLowerCase(Locale.ROOT);
        if (direction.equals("asc")) return v0.compareTo(v1);
        return v1.compareTo(v0);
    }

    /**
     * Builds a new sorted array and leaves the input untouched. Returns null for null input, or
     * after logging any failure, such as an element that is not a JSONObject.
     */
    public static JSONArray sortArray(JSONArray arr, String key, String direction) {
        try {
            if (arr == null) return null;
            Comparator<JSONObject> comp = (first, second) -> compareByKey(key, direction, first, second);
            List list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) list.add(arr.opt(i));
            Collections.sort(list, comp);
            JSONArray result = new JSONArray();
            for (final Object item : list) result.put(item);
            return result;
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

}
