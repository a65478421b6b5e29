/*
 * Sends the parent app's requests to the server. Each request method builds a parameter map with a
 * type entry, wraps its reply handling in a ServerCallTask and passes both to ServerRequest for
 * the getdata_clientapp.php path. buildUrl joins a path to the server base, and buildLoginParams
 * assembles the login or registration form. requestNewKidCode displays the returned code through
 * showKidCode. Failures are logged and swallowed, so callers never see an exception.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import app.core.AppLog;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;

import app.fcm.FcmRegistrar;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.CustomTextView;

import org.json.JSONObject;

public class ParentApiHelper
{
    /**
     * Shows a masked placeholder at once and stops with an error dialog when the stored user id is
     * below 1. Otherwise it opens a loading dialog that both callbacks dismiss. Only a six-digit
     * code, 100000 to 999999, replaces the placeholder; a reply such as 42 brings up the
     * technical-error dialog and the mask stays.
     */
    public static void requestNewKidCode(AppCompatActivity activity)
    {
        try
        {
            String error_msg_tech = activity.getString(R.string.tech_error);
            showKidCode(activity, "******");
            int userId = AppUtils2.getUserId(activity);
            if ( userId < 1)
            {
                ViewUtils.showInfoDialog(activity, error_msg_tech, R.drawable.ic_baseline_warning_yellow_24);
                return;
            }
            ServerCallTask st = new ServerCallTask(false)
            {
                @Override
                public void onSuccess(JSONObject obj)
                {
                    ViewUtils.dismissDialog();
                    int new_kid_code = JsonUtils.getInt(obj, "kid_code");
                    
                    if ( new_kid_code >= 100000 && new_kid_code <= 999999)
                    {
                        ParentApiHelper.showKidCode(activity, String.valueOf(new_kid_code));
                    }
                    else
                    {
                        ViewUtils.showInfoDialog(activity, error_msg_tech, R.drawable.ic_baseline_warning_yellow_24);
                    }
                }
                @Override
                public void onError(int erCode)
                {
                    ViewUtils.dismissDialog();
                    ViewUtils.showInfoDialog(activity, error_msg_tech, R.drawable.ic_baseline_warning_yellow_24);
                }
            };
            ViewUtils.showLoadingDialog(activity);
            Map<String, String> params = new HashMap<>();
            params.put("type", "get_new_kid_code");
            params.put("user_id", String.valueOf(userId));
            new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, st);
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
    
    public static String buildUrl(String url_ending)
    {
        String res;
        
        try
        {
            // The system property parent.server.url (scheme://host:port of the server)
            // replaces the default host, to point the app at the local stub server.
            String server = System.getProperty("parent.server.url");
            if (server != null) return server + url_ending;
            // Without the override property, https is used only when AppUtils2.isPrivateAddress
            // reports the fixed host as not private and AppState.enabled is set; otherwise the URL
            // uses plain http. Returns null if anything throws.
            res = (AppUtils2.isPrivateAddress("service-host.example") == false && AppState.enabled) ? "https://" : "http://";
            res += "service-host.example" + url_ending;
        }
        catch(Exception e)
        {
            AppLog.logException(e);
            res = null;
        }
        return res;
    }
    
    /**
     * Sends the FCM token tagged with this install's device id, and only when a user id of at
     * least 1 is stored. The token is marked as exported only when the reply has update_ok set to
     * true; errors are ignored and leave it unmarked.
     */
    public static void exportFcmToken(Context a, String fcm_token)
    {
        try
        {
            String android_device_id = AppUtils.getOrCreateDeviceId(a);
            int user_id = AppUtils2.getUserId(a);
            if ( android_device_id != null && user_id >= 1)
            {
                ServerCallTask st = new ServerCallTask(true)
                {
                    @Override
                    public void onSuccess(JSONObject obj)
                    {
                        if ( JsonUtils.getBoolean(obj, "update_ok"))
                        {
                            FcmRegistrar.markTokenExported(a);
                        }
                    }
                    @Override
                    public void onError(int erCode)
                    {
                    }
                };
                Map<String, String> params = new HashMap<>();
                params.put("type", "export_fcm_token");
                params.put("fcm_token", fcm_token);
                params.put("android_device_id", android_device_id);
                new ServerRequest(a, "/app_php/getdata_clientapp.php", params, st);
            }
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
    
    /**
     * Reports the logoff for user_id and clears app.core.AppState.cacheStore when the reply
     * arrives, on success and on error alike, so the cache is not dropped before the request
     * completes.
     */
    public static void exportLogoff(Context a, String user_id)
    {
        try
        {
            String android_device_id = AppUtils.getOrCreateDeviceId(a);
            if ( android_device_id != null )
            {
                ServerCallTask st = new ServerCallTask(true)
                {
                    @Override
                    public void onSuccess(JSONObject obj)
                    {
                        app.core.AppState.cacheStore = null;
                    }
                    @Override
                    public void onError(int erCode)
                    {
                        app.core.AppState.cacheStore = null;
                    }
                };
                Map<String, String> params = new HashMap<>();
                params.put("type", "export_logoff");
                params.put("user_id", user_id);
                new ServerRequest(a, "/app_php/getdata_clientapp.php", params, st);
            }
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
    
    /**
     * Hides an optional single view argument first. A timed loading overlay of 5000 ms covers the
     * switch to the browser tab. Chrome is pinned when installed; otherwise the system chooses the
     * handler. The tab is started for result with request code 3, so the activity's
     * onActivityResult sees it under that code.
     */
    public static void openInCustomTab(Activity a, String url, Object ... objs)
    {
        try
        {
            if ( objs.length == 1 )
            {
                ((View)objs[0]).setVisibility(View.GONE);
            }
            
            ViewUtils.showTimedLoading(a, 5000, true, false, true);
            
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            
            builder.setShowTitle ( true );
            
            CustomTabsIntent cti = builder.build();
            final String CHROME_PACKAGE = "com.android.chrome";
            if ( AppUtils2.isPackageInstalled(a, CHROME_PACKAGE) )
            {
                cti.intent.setPackage(CHROME_PACKAGE);
            }
            
            cti.intent.setData(Uri.parse(url));
            a.startActivityForResult(cti.intent, 3);
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
    
    /**
     * A missing device id or FCM token is sent as the literal text "null" rather than omitted. The
     * request type is chosen with Google login first, then registration when an email is given,
     * then a plain login. parent_app_ver is sent as the fixed value 38. Returns null if building
     * fails, logged under fweb-1000.
     */
    public static Map<String, String> buildLoginParams(Context a, String username, String password, String email, boolean isGoogleLogin)
    {
        try
        {
            String android_device_id = AppUtils.getOrCreateDeviceId(a);
            String client_device_id;
            String fcm_token = FcmRegistrar.getToken(a);
            
            if (android_device_id == null || android_device_id.equals("") ) client_device_id = "null";
            else client_device_id = android_device_id;
            
            if ( fcm_token == null )
            {
                fcm_token = "null";
            }
            Map<String, String> params = new HashMap<>();
            params.put("devid", "parrent_device");
            params.put("register_os", "android" );
            params.put("lang", AppUtils2.getLanguageCode());
            params.put("tz_region_php", AppUtils2.getTimeZoneId());
            params.put("country", AppUtils2.getCountryCode(a));
            params.put("user", username);
            params.put("pass", password);
            params.put("parent_app_ver", String.valueOf(38));
            params.put("android_device_id", client_device_id);
            params.put("android_model", AppUtils2.getDeviceName());
            params.put("fcm_token", fcm_token );
            params.put("sdk_device", String.valueOf(Build.VERSION.SDK_INT));
            if ( isGoogleLogin )
            {
                params.put("type", "login_with_google");
            }
            else if ( email != null )
            {
                params.put("type", "register_user");
                params.put("email", email);
            }
            else
            {
                params.put("type", "login_user");
            }
            return params;
        }
        catch(Exception e)
        {
            AppLog.saveErrorLog(a, "fweb-1000", e);
        }
        return null;
    }
    
    /**
     * Writes the code into the kid_code_id view; if the activity lacks that view, the null access
     * is caught and logged.
     */
    public static void showKidCode(Activity activity, String kidCode)
    {
        try
        {
            CustomTextView mTv1 = activity.findViewById(R.id.kid_code_id);
            AppLog.logDebug("app15", "mTv1 = " + mTv1);
            mTv1.setText(kidCode);
            mTv1.setSpacing(5);
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
}
