/*
 * Static helpers for the UI layer. They read and write string values in the default
 * SharedPreferences, parse numbers and dates with fallback results, and format times in GMT or a
 * named zone. They also hide or toggle the soft keyboard, build store intents, show a styled
 * toast, and resolve hostnames on a worker thread with a 300 ms limit. Most methods catch every
 * exception, log it through AppLog, and return a fixed fallback such as -99999, null, 0, "unknown"
 * or "?", so callers must check for those values. Shared state lives in AppState: AppState.keys
 * caches time-zone IDs for isValidTimeZone, and app.state.AppState.toast holds the last toast
 * shown.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;
import app.core.AppState;
import app.database.DatabaseHelper;
import app.widget.PeriodicTask;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.zalrifen.games.app.R;

public class AppUtils2 {

    /**
     * Preferences hold integers as strings, so this reads a string and parses it. A missing key
     * gives defaultValue, but a stored value that is not an integer gives -99999 from
     * parseIntOrDefault. For example, "12" gives 12, "abc" gives -99999, and an absent key gives
     * defaultValue.
     */
    public static int getIntPreference(Context context, String key, int defaultValue) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // If the key holds a non-string value, getString throws ClassCastException; it is
            // caught here and defaultValue is returned.
            String f = prefs.getString(key, null);
            if (f != null) {
                return parseIntOrDefault(f);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return defaultValue;
    }

    @SuppressLint("QueryPermissionsNeeded")
    public static Intent getMarketIntent(AppCompatActivity activity) {
        try {
            String appPackage = activity.getPackageName();
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> resInfos = pm.queryIntentActivities(rateIntent, 0);
            for (ResolveInfo res : resInfos) {
                if (res.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activityInfo = res.activityInfo;
                    ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    // These three numeric flag values are added to whatever flags the intent
                    // already carries; they are kept unchanged in both market methods.
                    rateIntent.addFlags(268435456);
                    rateIntent.addFlags(2097152);
                    rateIntent.addFlags(67108864);
                    // Setting the component sends the intent straight to the matched store
                    // activity, so no app chooser is shown.
                    rateIntent.setComponent(componentName);
                    rateIntent.putExtra("device", "id");
                    return rateIntent;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Reached when no resolved activity belongs to the store package; callers must handle null
        // before calling startActivity.
        return null;
    }

    /**
     * Returns the ISO language code of the JVM default locale. It returns "unknown" only if
     * reading the locale throws.
     */
    public static String getLanguageCode() {
        try {
            return Locale.getDefault().getLanguage();
        } catch (Exception e) {
            AppLog.logException(e);
            return "unknown";
        }
    }

    /**
     * Same lookup as getLanguageCode, but the caller chooses the value returned on failure.
     */
    public static String getLanguageCodeOrDefault(String defaultLang) {
        try {
            return Locale.getDefault().getLanguage();
        } catch (Exception e) {
            AppLog.logException(e);
            return defaultLang;
        }
    }

    /**
     * Reads the configs JSON string from DatabaseHelper and extracts the int stored under the
     * fixed key. Any parse or lookup exception is logged and turned into 0.
     */
    public static int getStoredVersion(Context context) {
        try {
            String json = DatabaseHelper.getConfigs(context);
            return JsonUtils.getInt(JsonUtils.parseObject(json), "last_ver_android_panterow");
        } catch (Exception e) {
            AppLog.logException(e);
            return 0;
        }
    }

    /**
     * Returns null both for a missing key and on failure; failures are logged under the code
     * "sys-1000".
     */
    public static String getStringPreference(Context context, String key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getString(key, null);
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "sys-1000", e);
        }
        return null;
    }

    /**
     * Counts seconds since boot, including deep sleep, so it is unaffected by wall-clock changes.
     * Integer division truncates, for example 12999 ms gives 12.
     */
    public static long getElapsedSeconds() {
        try {
            return SystemClock.elapsedRealtime() / 1000;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return -99999;
    }

    /**
     * Millisecond form of getElapsedSeconds; -99999 is returned only if the clock call throws.
     */
    public static long getElapsedMillis() {
        try {
            return SystemClock.elapsedRealtime();
        } catch (Exception e) {
            AppLog.logException(e);
            return -99999;
        }
    }

    /**
     * Exceptions are swallowed without logging, and "unknown" is returned.
     */
    public static String getTimeZoneId() {
        try {
            return TimeZone.getDefault().getID();
        } catch (Exception e) {

        }
        return "unknown";
    }

    /**
     * Yields -99999 when the "db_user_id" preference is absent or not a plain integer string.
     */
    public static int getUserId(Context context) {
        return AppUtils2.parseIntOrDefault(AppUtils2.getStringPreference(context, "db_user_id"));
    }

    /**
     * Formats in the device's default time zone. Calendar.add rolls across month and year
     * boundaries, so on the first of a month the result is the last day of the previous month.
     */
    public static String getYesterdayDate() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return format.format(calendar.getTime());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * When no view has focus, getCurrentFocus returns null; the resulting exception is swallowed,
     * so the call does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }
    }

    /**
     * Hides the keyboard directly only when the focused view is an EditText, or a subclass, that
     * is attached to a window. In every other case it sets the window's soft input mode to hidden
     * instead, which affects how the keyboard behaves when the window next gains focus.
     */
    public static void hideKeyboardIfEditing(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                boolean fromEditable = currentFocus.getWindowToken() != null && EditText.class.isAssignableFrom(currentFocus.getClass());
                if (fromEditable) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                } else {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
            } else {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Uses the given field's window token, so it works even when that field no longer holds focus,
     * as long as it is attached.
     */
    public static void hideKeyboardFor(Activity activity, EditText et) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * Integer.parseInt does not trim, so "42" is true while " 42", "4.2" and values beyond int
     * range are false.
     */
    public static boolean isInteger(String s) {
        if (s == null) {
            return false;
        }
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package; that and any other
     * exception map to false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses matches(), so the whole string must fit the pattern; "ab" against "a" is false. An
     * invalid pattern or a null input also gives false.
     */
    public static boolean matchesRegex(String str, String pattern) {
        try {
            return Pattern.compile(pattern).matcher(str).matches();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * On first use the ID cache is loaded synchronously on the calling thread. Lookups are exact
     * and case-sensitive, so "europe/paris" does not match "Europe/Paris".
     */
    public static boolean isValidTimeZone(String timeZoneId) {
        try {
            // A background load started earlier may still be running, so the cache is loaded here
            // synchronously rather than assumed ready.
            if (AppState.keys == null) {
                loadTimeZoneIds(false);
            }
            if (timeZoneId == null || AppState.keys == null) {
                return false;
            }

            return AppState.keys.contains(timeZoneId);

        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * Blocking DNS lookup that returns the textual IP or null; isPrivateAddress runs it on a
     * worker thread under a time limit.
     */
    private static String resolveHost(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blocking lookup used by lookupHostAddress; it returns the textual IP or null on any failure.
     */
    private static String resolveHostAddress(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or "" if hashing fails.
     */
    public static String md5Hex(String str) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(str.getBytes());
            byte[] a = digest.digest();
            // The sign argument 1 keeps the value positive, but BigInteger drops leading zeros. A
            // digest whose first byte is 0x0a therefore prints 31 characters, and the loop below
            // pads it back to 32.
            md5 = new BigInteger(1, a).toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (Exception ex) {
        }
        return md5;
    }

    @SuppressLint("QueryPermissionsNeeded")
    public static void openMarketPage(AppCompatActivity activity, String URL) {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + URL));
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> resInfos = pm.queryIntentActivities(rateIntent, 0);
            for (ResolveInfo res : resInfos) {
                if (res.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activityInfo = res.activityInfo;
                    ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    rateIntent.addFlags(268435456);
                    rateIntent.addFlags(2097152);
                    rateIntent.addFlags(67108864);
                    rateIntent.setComponent(componentName);
                    rateIntent.putExtra("device", "id");
                    activity.startActivity(rateIntent);
                }
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "sys-1007", e);
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    public static void openMarketForApp(AppCompatActivity activity) {
        try {
            String appPackage = activity.getPackageName();
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> resInfos = pm.queryIntentActivities(rateIntent, 0);
            for (ResolveInfo res : resInfos) {
                if (res.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activityInfo = res.activityInfo;
                    ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    rateIntent.addFlags(268435456);
                    rateIntent.addFlags(2097152);
                    rateIntent.addFlags(67108864);
                    rateIntent.setComponent(componentName);
                    rateIntent.putExtra("device", "id");
                    activity.startActivity(rateIntent);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * A null value removes the key instead of storing null. apply() commits to memory at once and
     * writes to disk asynchronously, so a later read in the same process sees the new value.
     */
    public static void setStringPreference(Context context, String key, String Value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            if (Value == null) {
                editor.remove(key);
                editor.apply();
                return;
            }
            editor.putString(key, Value);
            editor.apply();
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "sys-1001", e);
        }
    }

    /**
     * Fills AppState.keys with every ID from TimeZone.getAvailableIDs and does nothing if the
     * cache already exists. With runInBg the work is handed to a PeriodicTask whose onTick builds
     * the set, and this method returns at once.
     */
    public static void loadTimeZoneIds(boolean runInBg) {
        try {
            if (AppState.keys != null) {
                return;
            }
            
            if (runInBg) {
                PeriodicTask task = new PeriodicTask() {
                    @Override
                    public void onTick() {
                        try {
                            // The set is filled before it is assigned, so readers on other threads
                            // never see it while it is still empty or partly filled.
                            String[] ids = TimeZone.getAvailableIDs();
                            Set<String> items = new HashSet<>();
                            Collections.addAll(items, ids);
                            AppState.keys = items;
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                };
                task.start2();
                // Returns before the set exists, so AppState.keys may still be null right after
                // this call; isValidTimeZone covers that case by loading synchronously.
                return;
            }

            // The synchronous path fills the shared set in place on the calling thread.
            AppState.keys = new HashSet<>();
            String[] ids = TimeZone.getAvailableIDs();
            Set<String> items = AppState.keys;
            Collections.addAll(items, ids);

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Shows a full-width toast at the top of the screen with white background, red 15 sp text and
     * the error icon on the left. The message is rendered as HTML. Failures are logged as
     * "sys-1003".
     */
    public static void showToast(Context context, String message, boolean... longDuration) {
        try {
            // Cancelling the last toast keeps repeated messages from queuing. app.state.AppState.toast
            // always holds the newest toast so the next call can cancel it.
            Toast previous = app.state.AppState.toast;
            if (previous != null) {
                previous.cancel();
            }
            // The optional varargs flag picks the duration: showToast(ctx, "x") is short, and
            // showToast(ctx, "x", true) is long.
            boolean bLongDuration = longDuration.length > 0 && longDuration[0];
            // A 5 dp padding is converted to pixels once and reused for both the wrapper and the
            // text.
            int padding = AppUtils.dipToPx(5);
            // Linear Wrapper Layout
            LinearLayout ll = new LinearLayout(context);
            ll.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams layoutpra = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(layoutpra);
            ll.setGravity(Gravity.CENTER);
            ll.setPadding(padding, padding, padding, padding);
            // Toast Icon
            Drawable mIcon = AppUtils2.getErrorIcon(context);

            //Text Layout Message only
            TextView tv = new TextView(context);
            tv.setLayoutParams(layoutpra);
            // setCompoundDrawables draws nothing unless bounds are set; getErrorIcon sets them. A
            // null icon simply leaves the text without one.
            tv.setCompoundDrawables(mIcon, null, null, null);
            tv.setText(AppUtils.htmlToSpannedNoContext(message));
            tv.setTextColor(Color.parseColor("#c0392b"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // set style
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(padding, padding, padding, padding);
            ll.addView(tv);

            int duration = Toast.LENGTH_SHORT;
            if (bLongDuration) {
                duration = Toast.LENGTH_LONG;
            }

            app.state.AppState.toast = new Toast(context);
            // Anchors the toast to the top edge and stretches it horizontally with no x or y
            // offset.
            app.state.AppState.toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
            app.state.AppState.toast.setDuration(duration);
            app.state.AppState.toast.setView(ll);
            app.state.AppState.toast.show();

        } catch (Exception e) {
            AppLog.saveErrorLog(context, "sys-1003", e);
        }
    }

    /**
     * Toggles visibility: the keyboard is shown if hidden and hidden if shown. The caller must
     * therefore know the current state to get the intended result.
     */
    public static void toggleKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Null or "" returns -99999 without logging, while unparsable text is logged first. A real
     * input of -99999 cannot be told apart from failure.
     */
    public static float parseFloatOrDefault(String f) {
        try {
            if (f == null || f.equals("")) {
                return -99999;
            }
            return Float.parseFloat(f);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return -99999;
    }

    /**
     * unixTime is in seconds. The offset hours are added before formatting in GMT, so the output
     * shows the wall clock at that offset; for example, an offset of 5.5 adds 19800 s and turns
     * 00:00 GMT into 05:30. A null language uses the default locale. Returns null on failure.
     */
    public static String formatDateTimeWithOffset(long unixTime, double timezoneOffsetHours, String language) {
        Date date = new Date((long) ((unixTime + timezoneOffsetHours * 3600) * 1000.0));
        String simpleStringDate = null;
        try {
            Locale userLocale = language == null ? Locale.getDefault() : new Locale(language);
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd,yyyy HH:mm", userLocale);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            simpleStringDate = sdf.format(date);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return simpleStringDate;
    }

    /**
     * Returns the input without leading and trailing whitespace as determined by
     * Character.isWhitespace. Null, empty or all-whitespace input yields an empty string.
     */
    public static CharSequence trimWhitespace(CharSequence str) {
        try {
            if (str == null || str.length() == 0) {
                return "";
            }
            int len = str.length();
            int st = 0;
            int end = len - 1;
            while ((Character.isWhitespace(str.charAt(st))) && (st < len)) {
                st++;
            }
            while ((Character.isWhitespace(str.charAt(end))) && (end > 0)) {
                end--;
            }
            // end is inclusive until incremented. For "  ab " (length 5), st becomes 2 and end
            // becomes 3, then 4, so subSequence(2, 4) is "ab".
            if (end >= st) {
                end++;
                return str.subSequence(st, end);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    /**
     * Both bounds are inclusive. For min 3 and max 5, nextInt(3) yields 0 to 2, and adding 3 gives
     * 3 to 5. If max is below min, nextInt throws, and min is returned.
     */
    public static int randomInt(int min, int max) {
        try {
            return new Random().nextInt((max - min) + 1) + min;
        } catch (Exception e) {

        }
        return min;
    }

    /**
     * Returns -99999 for null or non-integer text; no logging happens.
     */
    public static int parseIntOrDefault(String str) {
        if (str == null) {
            return -99999;
        }
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {

        }
        return -99999;
    }

    /**
     * Long counterpart of parseIntOrDefault, with the same -99999 result on null or bad input.
     */
    public static long parseLongOrDefault(String str) {
        if (str == null) {
            return -99999;
        }
        try {
            return Long.parseLong(str);
        } catch (Exception ex) {

        }
        return -99999;
    }

    /**
     * Negative days go back in time, so -1 gives the same result as getYesterdayDate. Uses the
     * default time zone.
     */
    public static String getDateOffsetDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDate.format(calendar.getTime());
    }

    /**
     * Parses a yyyy-MM-dd string, adds whole years and formats it back in the same pattern.
     * Calendar.add clamps the day when needed, so February 29 plus one year becomes February 28.
     * Unparsable input throws ParseException, which is logged, and null is returned.
     */
    public static String addYearsToDate(String date, int yearsToAdd) {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls into the next year instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar c = Calendar.getInstance();
            Date d = sdf.parse(date);
            if (d != null) {
                c.setTime(d);
                c.add(Calendar.YEAR, yearsToAdd);
                return sdf.format(c.getTime());
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * True only when the stored config integer under the fixed key exceeds 38. Any read or parse
     * exception gives false.
     */
    public static boolean isZalrifenVersionAbove(Context context) {
        try {
            String configs = DatabaseHelper.getConfigs(context);
            if (JsonUtils.getInt(JsonUtils.parseObject(configs), "last_ver_android_zalrifen") > 38) {
                return true;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * Compares two yyyy-MM-dd strings as dates: -1 if the first is earlier, 0 if equal, 1 if
     * later. It returns -99999 when either is null or cannot be parsed.
     */
    public static int compareDates(String date1, String date2) {
        try {
            if (date1 == null || date2 == null) {
                return -99999;
            }
            // Equal strings return 0 before any parsing, so even identical malformed strings
            // compare as equal.
            if (date1.equals(date2)) {
                return 0;
            }
            DateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date dd1 = simpleDate.parse(date1);
            Date dd2 = simpleDate.parse(date2);
            if (dd1 != null && dd2 != null) {
                return dd1.compareTo(dd2);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return -99999;
    }

    /**
     * Input is epoch milliseconds, formatted in GMT with two spaces between date and time.
     * Locale.US keeps digits and separators the same on every device.
     */
    public static String formatTimestamp(long milliSeconds) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return formatter.format(new Date(milliSeconds));
        } catch (Exception e) {
            AppLog.logException(e);
            return "?";
        }
    }

    /**
     * Joins the three parts of a yyyy-MM-dd string into one number, so "0001-02-03" becomes
     * "00010203" and then 10203. For zero-padded dates, numeric order matches date order. Returns
     * 0 when the split does not give exactly three parts or the joined text is not an int.
     */
    public static int dateToInt(String dateNum) {
        try {
            String[] arr = dateNum.split("-");
            if (arr.length != 3) {
                return 0;
            }
            String num = String.valueOf(arr[0] + arr[1] + arr[2]);
            return Integer.parseInt(num);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    /**
     * Resolves the host on a single-thread executor and waits at most 300 ms. It returns true only
     * for a site-local address (10/8, 172.16/12, 192.168/16 for IPv4). A timeout, a lookup failure
     * or a public address gives false.
     */
    public static boolean isPrivateAddress(String host) {
        try {
            Callable<String> resolveTask = () -> resolveHost(host);
            ExecutorService service = Executors.newSingleThreadExecutor();
            Future<String> future = service.submit(resolveTask);
            // shutdown() stops new submissions but lets the lookup already submitted finish, so
            // the worker thread ends on its own afterwards.
            service.shutdown();
            String ip = future.get(300, TimeUnit.MILLISECONDS);
            future.cancel(true);

            // The value is already a literal IP, so getByName only parses it and does no second
            // lookup.
            if (ip != null && InetAddress.getByName(ip).isSiteLocalAddress()) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    @SuppressLint("DefaultLocale")
    public static String getCountryCode(Context context) {
        try {
            String country = DatabaseHelper.getConfigString(context, "user_country");
            if (country != null) {
                return country;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.getResources().getConfiguration().getLocales().get(0).getCountry().toLowerCase();
            } else {
                return context.getResources().getConfiguration().locale.getCountry().toLowerCase();
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "sys-1005", e);
        }
        return "unknown";
    }

    /**
     * Today's date in the default time zone; null on failure.
     */
    public static String getTodayDate() {
        try {
            Date currentDate = Calendar.getInstance().getTime();
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return format1.format(currentDate);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    // today's date in the given time zone
    public static String getDateInTimeZone(String timeZoneId) {
        // TimeZone.getTimeZone returns GMT for an unrecognized ID, so a bad ID silently yields the
        // GMT date rather than failing.
        try {
            TimeZone tz = TimeZone.getTimeZone(timeZoneId);
            Date now = new Date(System.currentTimeMillis());
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            df.setTimeZone(tz);
            return df.format(now);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Offset in milliseconds from UTC at the current instant, including daylight saving; for
     * example, UTC+2 gives 7200000.
     */
    public static long getTimeZoneOffset() {
        try {
            return TimeZone.getDefault().getOffset(System.currentTimeMillis());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    /**
     * dateGMT is epoch milliseconds. An unknown zone ID falls back to GMT, as in
     * getDateInTimeZone.
     */
    public static String formatDateInZone(long dateGMT, String timeZoneId) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            return df.format(new Date(dateGMT));
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Input is in seconds and is multiplied by 1000. The Calendar's GMT zone is used by
     * android.text.format.DateFormat, so the output matches formatTimestamp for the same instant.
     */
    public static String formatUnixTime(long unixTime) {
        try {
            final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.setTimeInMillis(unixTime * 1000L);
            return android.text.format.DateFormat.format("yyyy-MM-dd  HH:mm", cal).toString();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "?";
    }

    /**
     * When the model string already begins with the manufacturer string, the model is returned
     * alone so the name is not repeated. The match is case-sensitive.
     */
    public static String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "Unknown";
    }

    @SuppressLint("WrongConstant")
    public static float getScreenScale(Activity activity) {
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            int width;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // ROTATION_0 and ROTATION_180 use widthPixels and the other rotations use heightPixels.
            if (display.getOrientation() == Surface.ROTATION_0 || display.getOrientation() == Surface.ROTATION_180) {
                width = displayMetrics.widthPixels;
            } else {
                width = displayMetrics.heightPixels;
            }
            return (float) (width / 239.99849999999998);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "sys-1004", e);
        }
        return 1;
    }

    /**
     * Same time-limited lookup as isPrivateAddress, but it returns the resolved IP text. It
     * returns null on timeout, on a failed lookup or on any other exception.
     */
    public static String lookupHostAddress(String host) {
        try {
            Callable<String> resolveTask = () -> resolveHostAddress(host);
            ExecutorService service = Executors.newSingleThreadExecutor();
            Future<String> future = service.submit(resolveTask);
            service.shutdown();
            String ip = future.get(300, TimeUnit.MILLISECONDS);
            future.cancel(true);
            return ip;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Loads the error drawable and gives it 32 dp square bounds, which setCompoundDrawables in
     * showToast requires. Returns null if loading fails, logged as "sys-1002".
     */
    public static Drawable getErrorIcon(Context context) {
        try {
            Drawable mIcon = AppUtils.loadDrawable(context, R.drawable.error);
            if (mIcon != null) {
                mIcon.setBounds(0, 0, AppUtils.dipToPx(32), AppUtils.dipToPx(32));
                return mIcon;
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "sys-1002", e);
        }
        return null;
    }

    /**
     * Seconds-based GMT counterpart of getTodayDate's yyyy-MM-dd output.
     */
    public static String formatUnixDate(long unixTime) {
        try {
            Date date = new Date(unixTime * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.format(date);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Like getIntPreference, but a missing key also gives -99999, and failures are logged under
     * "sys-1000".
     */
    public static int getIntPreferenceLogged(Context context, String key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String f = prefs.getString(key, null);
            if (f != null) {
                return parseIntOrDefault(f);
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "sys-1000", e);
        }
        return -99999;
    }

    /**
     * The cast truncates toward zero: 250 at 10 gives 25, and 5 at 33 gives 1.65, which becomes 1.
     */
    public static long percentOf(long value, double Percent) {
        return (long) (value * (Percent / 100));
    }

}
