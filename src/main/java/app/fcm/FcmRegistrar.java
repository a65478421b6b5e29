package app.fcm;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import app.core.AppLog;
import app.database.DatabaseHelper;

/**
 * Keeps the Firebase push token in config row "fcm_token": config_value is the token, config_data
 * 0 while the server does not have it yet and 1 once it was exported. ServerRequest sends a
 * token that is not yet exported along with the next request.
 */
public class FcmRegistrar {

    public static String getToken(Context context) {
        try {
            return DatabaseHelper.getConfigString(context, "fcm_token");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Stores a new token as not yet exported. The same token again keeps its export state.
     */
    public static void registerToken(Context context, String token) {
        try {
            if (token == null || token.equals("")) return;
            if (token.equals(getToken(context))) return;
            DatabaseHelper.upsertConfig(context, "fcm_token", token);
            DatabaseHelper.setConfigData(context, "fcm_token", "0");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Asks Firebase for the current token and stores it. Where Firebase is not available (no
     * Google services) this only logs.
     */
    public static void registerToken(Context context) {
        try {
            final Context appContext = context.getApplicationContext();
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                    if (task.isSuccessful())
                        registerToken(appContext, task.getResult());
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            });
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void register(Context context) {
        registerToken(context);
    }

    /**
     * The login reply confirmed the token it was sent (fcm_token_ok), so the stored one counts as
     * exported.
     */
    public static void syncToken(Context context) {
        markTokenExported(context);
    }

    public static void markTokenExported(Context context) {
        try {
            if (getToken(context) == null) return;
            DatabaseHelper.setConfigData(context, "fcm_token", "1");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * No token is stored: the Firebase token is dropped so that a fresh one is issued and arrives
     * through FcmService.onNewToken.
     */
    public static void unregister(Context context) {
        try {
            FirebaseMessaging.getInstance().deleteToken();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
