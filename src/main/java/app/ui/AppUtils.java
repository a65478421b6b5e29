/*
 * Static helpers shared by the UI layer. Device records are read from and written to the local
 * database through DatabaseHelper, and pincode freshness is decided by comparing a stored
 * pincode_last_update with server timestamps. Dialog buttons are routed through
 * createDialogClickListener to handleDialogClick by an integer op code. A pool of twenty generated
 * view ids in AppState.viewIds is built by initViewIds and then used by isReservedId,
 * findViewByIdSafe and the dialog handler, so initViewIds must run before those. Most methods
 * catch exceptions, log them and return a fallback such as null, 0, false or the input.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.core.AppLog;
import app.core.HtmlListHandler;
import app.core.NavItem;
import app.core.NavigationDrawer;
import app.core.StaleFragmentRemover;
import app.core.ViewDataStore;
import app.database.DatabaseHelper;
import app.device.ExportDialog;
import app.oblebex.DeviceAppsActions;
import app.billing.OwnerErrorParser;
import app.html.HtmlSpanBuilder;
import app.media.SessionTracker;
import errors.GlobalError;
import markup.HtmlParser;
import ui.main.MainScreenSetup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils
{
    /**
     * Builds a WHERE clause with the id quoted and escaped by sqlEscapeString; a null id becomes
     * the text "null" through String.valueOf. Only the first returned row's device_platform is
     * read. Returns null when the query yields null or anything throws.
     */
    public static String getDevicePlatform(Context a, String device_id)
    {
        try
        {
            String whereClause = "device_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(device_id));
            JSONArray listDevicesJson = DatabaseHelper.queryJson(a, DataBaseProvider.devicesUri, whereClause, null, null);
            if (listDevicesJson == null) return null;
            JSONObject obj = JsonUtils.getObjectAt(listDevicesJson, 0);
            return JsonUtils.getString(obj, "device_platform");
        }
        catch(Exception e)
        {
            AppLog.logException(e);
            return null;
        }
    }
    
    /**
     * Uses the theme-aware getDrawable(int, Theme) overload. Any failure is recorded by
     * saveErrorLog under the tag func-1000, and the method then returns null.
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "ObsoleteSdkInt"})
    public static Drawable loadDrawable(Context a, int imageId)
    {
        Drawable image = null;
        try
        {
            image = a.getResources().getDrawable(imageId, a.getTheme());
        }
        catch(Exception e)
        {
            AppLog.saveErrorLog(a, "func-1000", e);
        }
        return image;
    }
    
    /**
     * Callers rely on three outcomes: the stored pincode_last_update, -1 when the device row
     * exists and getLongOr falls back to its -1 default, and 0 when no row is found or an
     * exception occurs. isPincodeExpired and updatePincode treat -1 as "do not act", while 0 lets
     * them proceed.
     */
    private static long getPincodeLastUpdate(Context a, String device_id)
    {
        try
        {
            JSONObject deviceJson = DatabaseHelper.getDevice(a, device_id);
            if (deviceJson != null)
            {
                return JsonUtils.getLongOr(deviceJson, "pincode_last_update", -1);
            }
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return 0;
    }
    
    /**
     * Returns device_app_version from the device row. It returns 0 both for a missing row and for
     * a failure, so callers cannot tell those cases apart.
     */
    public static int getDeviceAppVersion(Context a, String device_id)
    {
        try
        {
            JSONObject deviceJson = DatabaseHelper.getDevice(a, device_id);
            if (deviceJson != null)
            {
                return JsonUtils.getIntOr(deviceJson, "device_app_version", 0);
            }
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return 0;
    }

    /**
     * Expects payment_date to be a date and a time separated by a single space. Any other shape, a
     * null value, or a date containing the digits 0000 yields "". The date part is passed to
     * addDaysToDate with one day, so the end date is the day after payment, carried into the next
     * month or year by Calendar when needed.
     */
    public static String getPaymentEndDate(JSONObject plan_json)
    {
        try
        {
            String startDate = JsonUtils.getString(plan_json, "payment_date");
            if ( startDate == null ) return "";
            
            String[] arrPaymentDate = startDate.split(" ");
            if ( arrPaymentDate.length != 2 ) return "";
            startDate = arrPaymentDate[0];
            
            if ( startDate.contains("0000")) return "";
            
            return addDaysToDate(startDate, 1);
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return "";
    }
    
    /**
     * Reads the page id that setLastPageId stored in the tag of the last_page_id view. Returns
     * null when the activity has no such view; a non-String tag makes the cast throw, which is
     * caught and also gives null.
     */
    public static String getLastPageId(Activity a)
    {
        try
        {
            View lastPageId = a.findViewById(R.id.last_page_id);
            if (lastPageId == null) return null;
            return (String)lastPageId.getTag();
        }
        catch(Exception e)
        {
            AppLog.logException(e);
            return null;
        }
    }
    
    /**
     * Strips markup with HtmlParser. If parsing fails, the original HTML text is returned, so
     * callers get the raw text instead of null.
     */
    public static String getPlainText(String html_text)
    {
        try
        {
            return HtmlParser.parse(html_text).getText().toString();
        }
        catch(Exception e)
        {
            AppLog.logException(e);
            return html_text;
        }
    }
    
    /**
     * Draws a lowercase name of 5 to 15 letters and registers it in AppState.counters with the
     * value 1. The loop stops on the first non-null draw, and the name is added to the map only
     * when it is not already a key. "sample_name" is returned only when an exception escapes.
     */
    public static String generateSampleName()
    {
        try
        {
            if (app.core.AppState.counters == null) app.core.AppState.counters = new HashMap<String, Integer>();
            String rand_str = null;
            
            for ( int i = 0; rand_str == null && i < 1000; i++)
            {
                rand_str = randomLetters(5, 15);
                if (rand_str != null && app.core.AppState.counters.containsKey(rand_str) == false)
                {
                    app.core.AppState.counters.put(rand_str, 1);
                }
            }
            return rand_str;
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return "sample_name";
    }
    
    /**
     * Runs the action chosen by op when the positive button is pressed; other buttons and unknown
     * op codes do nothing. args follow the layout described at createDialogClickListener: args[0]
     * is the dialog's content view, whose fields are looked up by ids from AppState.viewIds, and
     * for op 419 args[1] is the NavigationDrawer.
     */
    private static void handleDialogClick(int op, AppCompatActivity a, Object[] args, DialogInterface dialog, int which)
    {
        switch (which)
        {
            case (DialogInterface.BUTTON_POSITIVE):
            {
                switch (op)
                {
                    case 310:
                    {
                        {
                            ViewUtils.onBackNavigate(a, true);
                        }
                    }
                    break;
                    case 301:
                    {
                        {
                            AppViewPager apager = a.findViewById(R.id.pager);
                            // Steps the pager back one page. On the first page newPos is -1 and
                            // nothing moves.
                            int newPos = apager.getCurrentItem() - 1;
                            if ( newPos >= 0 )
                            {
                                apager.setCurrentItem(newPos);
                            }
                        }
                    }
                    break;
                    case 311:
                    {
                        // Returns the pager to its first page and animates the action bar arrow
                        // back.
                        AppViewPager apager = a.findViewById(R.id.pager);
                        apager.setCurrentItem(0);
                        ViewUtils.animateActionBarArrow(a, false);
                    }
                    break;
                    case 305:
                    {
                        EditText deviceNameField = null;
                        // Without exactly one argument, the field stays null and is passed to
                        // ExportDialog as null.
                        if ( args.length == 1 )
                        {
                            View parentView = ((View)args[0]);
                            if ( parentView != null )
                            {
                                // Index 5 of the reserved id pool identifies the name field in the
                                // dialog view. The app rename case below uses the same index,
                                // while device deletion and account deletion use index 6.
                                deviceNameField = parentView.findViewById(AppState.viewIds[5]);
                            }
                        }
                        ExportDialog.renameDevice(a, deviceNameField);
                    }
                    break;
                    case 306:
                    {
                        EditText deviceNameField = null;
                        if ( args.length == 1 )
                        {
                            View parentView = ((View)args[0]);
                            if ( parentView != null )
                            {
                                deviceNameField = parentView.findViewById(AppState.viewIds[6]);
                            }
                        }
                        ExportDialog.deleteDevice(a, deviceNameField);
                    }
                    break;
                    case 307:
                    {
                        EditText appNameField = null;
                        if ( args.length == 1 )
                        {
                            View parentView = ((View)args[0]);
                            if ( parentView != null )
                            {
                                appNameField = parentView.findViewById(AppState.viewIds[5]);
                            }
                        }
                        DeviceAppsActions.renameApp(a, appNameField);
                    }
                    break;
                    case 302:
                    {
                        // Clears only the stored user id preference; other session data is left in
                        // place.
                        AppUtils2.setStringPreference(a, "db_user_id", null);
                    }
                    break;
                    case 419:
                    {
                        AppLog.logDebug("app11", "args.length = " + args.length);
                        NavigationDrawer navDrawer = null;
                        EditText passwordEditor = null;
                        // The content view and the drawer are both taken only when exactly two
                        // arguments were passed; otherwise both stay null.
                        if ( args.length == 2)
                        {
                            navDrawer = (NavigationDrawer)args[1];
                            View parentView = ((View)args[0]);
                            if ( parentView != null )
                            {
                                passwordEditor = parentView.findViewById(AppState.viewIds[6]);
                            }
                        }
                        ExportDialog.deleteAccount(a, passwordEditor, navDrawer);
                    }
                    break;
                }
            }
            break;
        }
    }
    
    /**
     * Removes stale fragments, creates a new NavigationDrawer and main screen, and then lets
     * clearSession wipe the user's state. On failure, it dismisses the loading dialog that
     * openDrawer opened.
     */
    private static void initAppSession(AppCompatActivity a)
    {
        try
        {
            new StaleFragmentRemover(a);
            new NavigationDrawer(a, true);
            new MainScreenSetup(a);
            clearSession(a);
        }
        catch(Exception e)
        {
            ViewUtils.dismissDialog();
            AppLog.logException(e);
        }
    }
    
    /**
     * Shows a loading dialog, closes the left drawer if the layout has one, and schedules
     * initAppSession 300 ms later, so the rebuild runs after the drawer close has started. The
     * no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the main thread.
     */
    @SuppressLint({"RestrictedApi", "RtlHardcoded"})
    public static void openDrawer(AppCompatActivity a)
    {
        try
        {
            ViewUtils.showLoadingDialog(a);
            DrawerLayout mDl = a.findViewById(R.id.myDrawer);
            if (mDl != null)
            {
                mDl.closeDrawer(Gravity.LEFT);
            }
            
            final Handler handler = new Handler();
            handler.postDelayed(() -> initAppSession(a), 300);
        }
        catch(Exception e)
        {
            ViewUtils.dismissDialog();
            AppLog.logException(e);
        }
    }
    
    /**
     * Expiry is checked only when pincode_check_mode and pincode_expire_on_ts are both at least 1.
     * The pincode counts as expired when the server expiry is later than the stored last update:
     * expiry 1000 against stored 900 gives true, and 1000 against 1000 gives false. A stored -1
     * never expires, and a missing device row (stored 0) expires for any positive expiry.
     */
    public static boolean isPincodeExpired(Context a, String device_id, int pincode_check_mode, long pincode_expire_on_ts)
    {
        if ( pincode_check_mode >= 1 && pincode_expire_on_ts >= 1 )
        {
            try
            {
                long last_update = getPincodeLastUpdate(a, device_id);
                
                if ( last_update == -1 ) return false;
                if ( pincode_expire_on_ts > last_update )
                {
                    return true;
                }
            }
            catch(Exception e)
            {
                AppLog.logException(e);
            }
        }
        return false;
    }
    
    /**
     * Adds pincode_expire_on_ts to AppUtils2.getElapsedSeconds() and returns either that sum or 0.
     * When the sum stays below max_value, check_ts is expiry+1 and the sum is returned. Otherwise
     * check_ts is the sum minus max_value, which exceeds the expiry only when the elapsed seconds
     * exceed max_value. With max_value 100 and elapsed 50: expiry 30 gives 80; expiry 60 gives a
     * sum of 110 and a check_ts of 10, so the result is 0.
     */
    public static long computeNextTimestamp(long pincode_expire_on_ts, long max_value)
    {
        try
        {
            long new_end_ts = AppUtils2.getElapsedSeconds() + pincode_expire_on_ts;
            long check_ts = new_end_ts < max_value ? pincode_expire_on_ts + 1 : new_end_ts - max_value;
            
            if ( check_ts > pincode_expire_on_ts )
            {
                return new_end_ts;
            }
            else
            {
                return 0;
            }
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return 0;
    }
    
    public static String normalizeUrl(String url)
    {
        if (url == null) return null;
        try
        {
            String stripped = url.replaceAll("^(https?://)?", "");
            return urlDecode(stripped);
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return url;
    }
    
    /**
     * Shows nothing itself. It stamps the ViewDataStore record for this dialog id with the current
     * AppUtils2.getElapsedMillis() value and persists it.
     */
    public static void showDialog(Activity a, int id)
    {
        try
        {
            ViewDataStore dstore = new ViewDataStore(a, id);
            dstore.getData().lastShown = AppUtils2.getElapsedMillis();
            dstore.saveData();
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
    
    /**
     * A null font_name passes a null Typeface, so the view uses the default family with the
     * requested bold or normal style; otherwise the font is loaded from assets/fonts/. The size,
     * in sp, is applied only when positive, so 0 keeps the current size.
     */
    public static void setFont(Context a, TextView view, String font_name, int size, boolean is_bold)
    {
        try
        {
            Typeface tf = font_name != null ? Typeface.createFromAsset(a.getAssets(), "fonts/" + font_name) : null;
            view.setTypeface(tf, is_bold ? Typeface.BOLD : Typeface.NORMAL);
            if (size > 0)
            {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
    
    /**
     * Stores the page id as the tag of the last_page_id view, where getLastPageId reads it back.
     * Does nothing when the activity lacks that view.
     */
    public static void setLastPageId(Activity a, String pageId)
    {
        try
        {
            View lastPageId = a.findViewById(R.id.last_page_id);
            if (lastPageId == null) return;
            lastPageId.setTag(pageId);
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
    
    /**
     * Writes the pincode and its timestamp only when the pincode is non-empty, last_update is at
     * least 1, and last_update is strictly newer than the stored value. For example, stored 500
     * with incoming 500 returns false, while incoming 501 upserts. A stored -1 blocks the write,
     * and a missing row (0) lets any positive timestamp through. Returns true only when
     * upsertDevice reports success.
     */
    public static boolean updatePincode(Context a, String device_id, String pincode, long last_update)
    {
        try
        {
            if (pincode != null && pincode.equals("") == false && last_update >= 1)
            {
                long last_db_update = getPincodeLastUpdate(a, device_id);
                if (last_db_update == -1) return false;
                
                if ( last_update <= last_db_update)
                {
                    return false;
                }
                
                ContentValues cValues = new ContentValues();
                cValues.put("device_pincode", pincode);
                cValues.put("pincode_last_update", last_update);
                
                boolean result = DatabaseHelper.upsertDevice(a, device_id, cValues);
                if ( result ) return true;
            }
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * Picks a string resource for msgData.title according to flag, sets retries to 1 and shows the
     * error. For flags 1, 2 and 3, an existing title is kept (err_msg_id 0). Without a title, flag
     * 1 uses tech_error for non-network errors and tech_error2 otherwise, while flags 2 and 3 use
     * internet_error2 or tech_error3. Any other flag always overwrites the title with tech_error,
     * or with tech_error2 for network errors.
     */
    public static void applyErrorMessage(int flag, NavItem msgData)
    {
        int err_msg_id = R.string.tech_error2;
        
        switch (flag)
        {
        case 1:
            if ( msgData.title != null )
            {
                err_msg_id = 0;
            }
            else
            {
                if ( msgData.isNetworkError == false )
                {
                    err_msg_id = R.string.tech_error;
                }
            }
            break;
        case 2:
        case 3:
            if ( msgData.title != null )
            {
                err_msg_id = 0;
            }
            else
            {
                if ( msgData.isNetworkError )
                {
                    err_msg_id = R.string.internet_error2;
                }
                else
                {
                    err_msg_id = R.string.tech_error3;
                }
            }
            break;
        default:
            if ( msgData.isNetworkError == false )
            {
                err_msg_id = R.string.tech_error;
            }
            break;
        }
        
        msgData.retries = 1;
        if (err_msg_id > 0) msgData.title = msgData.activity.getString(err_msg_id);
        
        ViewUtils.showErrorInfo(msgData);
    }

    /**
     * Builds spans with the activity as context; the next two helpers use the builder's other
     * constructors, without a context or with an inline drawable.
     */
    public static Spanned htmlToSpanned(Activity a, String html)
    {
        return new HtmlSpanBuilder(a, html, true).build();
    }

    public static Spanned htmlToSpannedNoContext(String html)
    {
        return new HtmlSpanBuilder(html, true).build();
    }

    /**
     * On API 24 and later, the flag-taking fromHtml overload is used in legacy mode; older
     * releases use the overload without flags. In both, separate HtmlListHandler instances serve
     * as the image getter and the tag handler.
     */
    @SuppressLint("NewApi")
    public static Spanned htmlToSpannedCompat(Context a, String html_text)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return Html.fromHtml(html_text, Html.FROM_HTML_MODE_LEGACY, new HtmlListHandler(a), new HtmlListHandler(a));
        }
        else
        {
            return Html.fromHtml(html_text, new HtmlListHandler(a), new HtmlListHandler(a));
        }
    }
    
    public static Spanned htmlToSpannedWithImage(String html, final Drawable drawable, final int drawableHeight)
    {
        return new HtmlSpanBuilder(html, drawable, drawableHeight, true).build();
    }

    /**
     * Returns the same value as System.currentTimeMillis(): milliseconds since the Unix epoch,
     * read from a fresh Date.
     */
    public static long getCurrentTimeMillis()
    {
        try
        {
            java.util.Date date= new java.util.Date();
            return date.getTime();
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return 0;
    }
    
    /**
     * Parses yyyy-MM-dd in the default time zone, adds daysAdded calendar days and formats with
     * the same pattern. Calendar carries overflow into month and year, and negative values go
     * backwards. On a parse failure, the input is returned unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    private static String addDaysToDate(String startDate, int daysAdded)
    {
        try
        {
            SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
            Date startDateValue = null;
            Calendar calendar = Calendar.getInstance();
            startDateValue = dft.parse(startDate);
            calendar.setTime(startDateValue);
            calendar.add(Calendar.DATE, daysAdded);
            dft = new SimpleDateFormat("yyyy-MM-dd");
            return dft.format(new Date(calendar.getTimeInMillis()));
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return startDate;
    }
    
    /**
     * Searches the reserved id pool linearly; returns false while initViewIds has not built it.
     */
    public static boolean isReservedId(int id)
    {
        if ( AppState.viewIds == null ) return false;
        for ( int i = 0; i < AppState.viewIds.length; i++ )
        {
            if ( id == AppState.viewIds[i] )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Decodes as UTF-8. Only UnsupportedEncodingException is caught here, so an
     * IllegalArgumentException from a malformed escape reaches the caller.
     */
    public static String urlDecode(String str)
    {
        if ( str == null ) return null;
        try
        {
            str = URLDecoder.decode(str, StandardCharsets.UTF_8.toString());
        }
        catch(UnsupportedEncodingException e)
        {
            // the undecoded string is returned
        }
        return str;
    }

    /**
     * Uploads pending session data, resets the app.state.AppState flags, clears the stored user,
     * email and notification preferences, and sets two config keys to -1. The user id is read
     * before its preference is cleared so that exportLogoff can still report which user logged
     * off; that request then drops the cached store once the server replies.
     */
    public static void clearSession(Context a)
    {
        try
        {
            SessionTracker.uploadPendingSessions(a, true);
            app.state.AppState.hasError = false;
            app.state.AppState.autoDismiss = true;
            app.state.AppState.inProgress = false;
            String currentUserId = AppUtils2.getStringPreference(a, "db_user_id");
            AppUtils2.setStringPreference(a, "db_user_id", null);
            AppUtils2.setStringPreference(a, "db_user_email", null);
            AppUtils2.setStringPreference(a, "allow_notif", null);
            AppUtils2.setStringPreference(a, "show_auto_notif_dialog", null);
            DatabaseHelper.upsertConfig(a, "key_google_vote", "-1");
            DatabaseHelper.upsertConfig(a, "key_meta_share", "-1");
            
            OwnerErrorParser.parseOwnerError(null);
            ParentApiHelper.exportLogoff(a, currentUserId);
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
    
    /**
     * The returned listener keeps the activity, op and args array. args must match the layout
     * handleDialogClick expects for op: one content view for ops 305 to 307, and a view plus a
     * NavigationDrawer for op 419.
     */
    public static DialogInterface.OnClickListener createDialogClickListener(AppCompatActivity a, int op, Object ... args)
    {
        return (dialog, which) -> handleDialogClick(op, a, args, dialog, which);
    }
    
    /**
     * Uses the system display density and truncates. At density 2.625, 3 dp is 7.875 and gives 7
     * px, while dipFloatToPx rounds the same value to 8.
     */
    public static int dipToPx(int dp)
    {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) ((float) dp * density);
    }
    
    /**
     * Uses the given context's display metrics and rounds to the nearest pixel.
     */
    public static int dipFloatToPx(Context cxt, float dp)
    {
        return Math.round(dp * cxt.getResources().getDisplayMetrics().density);
    }
    
    /**
     * Keeps an existing msgData.title. Without one, network errors get tech_error2 and other
     * errors tech_error; retries is then set to 1 and the error is shown.
     */
    public static void showErrorMessage(GlobalError globalError, NavItem msgData)
    {
        int err_msg_id;
        err_msg_id = 0;

        if (msgData.title == null)
        {
            if (msgData.isNetworkError)
            {
                err_msg_id = R.string.tech_error2;
            }
            else
            {
                err_msg_id = R.string.tech_error;
            }
        }
        
        AppLog.logDebug("app16", "msgData.msgTitle = " + msgData.label);

        msgData.retries = 1;
        if (err_msg_id > 0) msgData.title = msgData.activity.getString(err_msg_id);

        ViewUtils.showErrorInfo(msgData);
    }
    
    /**
     * Returns null whatever resId is until initViewIds has built the id pool; after that it calls
     * findViewById on parent.
     */
    public static View findViewByIdSafe(View parent, int resId)
    {
        try
        {
            if ( AppState.viewIds != null )
            {
                return parent.findViewById(resId);
            }
            return null;
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return null;
    }
    
    /**
     * Zero-pads each part to two digits, so 9 and 5 give 09:05; values above 99 print in full.
     */
    @SuppressLint("DefaultLocale")
    public static String formatTime(int hour, int minute)
    {
        return String.format("%02d", hour) + ":" + String.format("%02d", minute);
    }
    
    /**
     * Places one character from each enabled class first, in the order upper, lower, digit,
     * symbol, then fills up to size from the union of the enabled alphabets using SecureRandom.
     * With all four classes and size 10, the first four characters are one of each class and six
     * more follow. A size below the number of enabled classes still yields one character per
     * class, so the result can be longer than size. With no class enabled and size above 0,
     * nextInt(0) throws and null is returned.
     */
    public static String generatePassword(int size, boolean has_upper_case, boolean has_lower_case, boolean has_number, boolean has_symbols)
    {
        try
        {
            String codeBase = "";
            Random randomGen = new SecureRandom();
            StringBuilder value = new StringBuilder(size);
            
            if ( has_upper_case )
            {
                codeBase += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                value.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(randomGen.nextInt(26)));
            }
            if ( has_lower_case )
            {
                codeBase += "abcdefghijklmnopqrstuvwxyz";
                value.append("abcdefghijklmnopqrstuvwxyz".charAt(randomGen.nextInt(26)));
            }
            if ( has_number )
            {
                codeBase += "0123456789";
                value.append("0123456789".charAt(randomGen.nextInt(10)));
            }
            if ( has_symbols )
            {
                codeBase += "!@#$%^&*()_-+=<>?/{}~|";
                value.append("!@#$%^&*()_-+=<>?/{}~|".charAt(randomGen.nextInt(22)));
            }
            
            for(int i = value.length(); i < size; i++)
            {
                int randomIndex = randomGen.nextInt(codeBase.length());
                value.append(codeBase.charAt(randomIndex));
            }
            
            return value.toString();
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Picks a length uniformly in min..max inclusive, for example 5..15 for generateSampleName. If
     * max is below min, nextInt throws and null is returned.
     */
    public static String randomLetters(int min, int max)
    {
        try
        {
            String abs = "abcdefghijklmnopqrstuvwxyz";
            Random rnd = new Random();
            int randomSize = rnd.nextInt(max - min + 1) + min;
            StringBuilder k = new StringBuilder(randomSize);
            for (int i = 0; i < randomSize; i++)
            {
                k.append(abs.charAt(rnd.nextInt(abs.length())));
            }
            return k.toString();
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Works like randomLetters, but draws from lowercase letters and digits.
     */
    public static String randomAlphanumeric(int min, int max)
    {
        try
        {
            String abs = "abcdefghijklmnopqrstuvwxyz1234567890";
            Random rnd = new Random();
            int randomSize = rnd.nextInt(max - min + 1) + min;
            StringBuilder k = new StringBuilder(randomSize);
            for (int i = 0; i < randomSize; i++)
            {
                k.append(abs.charAt(rnd.nextInt(abs.length())));
            }
            return k.toString();
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return null;
    }
    
    /**
     * Draws ids from 1 to Integer.MAX_VALUE until it finds one not used by any view in the
     * activity, then tries again recursively if that id is already in the reserved pool. Returns 0
     * on failure, which initViewIds treats as a reason to abort.
     */
    public static int generateUniqueViewId(Activity a)
    {
        try
        {
            Random r = new Random();
            int id = 0;
            boolean result = false;
            while(result == false)
            {
                id = r.nextInt(Integer.MAX_VALUE) + 1;
                
                View view = a.findViewById(id);
                if ( view == null )
                {
                    result = true;
                }
            }
            
            if (isReservedId(id))
            {
                return generateUniqueViewId(a);
            }
            else return id;
        }
        catch(Exception e)
        {
            AppLog.saveErrorLog(a, "func-1002", e);
        }
        return 0;
    }
    
    /**
     * Builds the pool of 20 reserved ids only while AppState.viewIds is null. Each new id is
     * checked by isReservedId against the slots already filled, so the pool holds no duplicates;
     * unfilled slots hold 0, which generated ids never equal. If any draw returns 0, the pool is
     * reset to null so a later call starts over.
     */
    public static void initViewIds(Activity a)
    {
        if (AppState.viewIds != null) return;
        
        AppState.viewIds = new int[20];
        for ( int i = 0; i < AppState.viewIds.length; i++)
        {
            int id = generateUniqueViewId(a);
            if ( id == 0 )
            {
                AppState.viewIds = null;
                return;
            }
            AppState.viewIds[i] = id;
        }
    }
    
    /**
     * Returns the persisted db_device_id. On first use it stores the MD5 hex of a random UUID, so
     * later calls return the same id until the preference is cleared.
     */
    public static String getOrCreateDeviceId(Context a)
    {
        String device_id = AppUtils2.getStringPreference(a, "db_device_id");
        if (device_id != null) return device_id;
        
        String rndValue = UUID.randomUUID().toString();
        device_id = AppUtils2.md5Hex(rndValue);
        AppUtils2.setStringPreference(a, "db_device_id", device_id);
        
        return device_id;
    }
    
    /**
     * Parses yyyy-MM-dd; returns null on a parse failure or null input.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String source)
    {
        try
        {
            SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
            return dft.parse(source);
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return null;
    }
    
    /**
     * Two fixed ids always count as test devices; any other id follows cacheStore.testMode. When
     * cacheStore is null, as after exportLogoff replies, the access throws and false is returned.
     */
    public static boolean isTestDevice(Context a, String device_id)
    {
        try
        {
            if ( device_id != null )
            {
                switch(device_id)
                {
                case "android1234567890123456789012345":
                case "windows1234567890123456789012345":
                    return true;
                }
            }
            return app.core.AppState.cacheStore.testMode;
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
        return false;
    }
    
}
