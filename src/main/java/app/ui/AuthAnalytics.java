/*
 * Forwards login and sign-up events to Firebase Analytics, with the sign-in method as the standard
 * METHOD parameter.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import app.core.AppLog;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AuthAnalytics
{
    public static void logAuthEvent(Context a, String mEvent, String method)
    {
        try
        {
            // Any other event name is dropped; a null name makes the switch throw, which is caught
            // and logged.
            switch(mEvent)
            {
            case "login":
            case "sign_up":
                break;
            default:
                return;
            }
            
            AppLog.logInfo("app11", "mEvent = " + mEvent);
            FirebaseAnalytics firebaseAnalytics;
            firebaseAnalytics = FirebaseAnalytics.getInstance(a);
            Bundle bundle = new Bundle();
            
            bundle.putString(FirebaseAnalytics.Param.METHOD, method);
            firebaseAnalytics.logEvent(mEvent, bundle);
            AppLog.logDebug("app11", "export to analytic");
        }
        catch(Exception e)
        {
            AppLog.logException(e);
        }
    }
}
