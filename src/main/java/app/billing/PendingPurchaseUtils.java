/*
 * Static helpers for a pending purchase kept as a JSON string in the string preference
 * "billing_purchase_pending", plus a check for whether the checkout subpage is showing. Each
 * method catches and logs exceptions, then returns false or does nothing.
 */
package app.billing;

import app.ui.ViewUtils;
import app.ui.AppUtils2;

import android.app.Activity;
import android.content.Context;

import app.core.AppLog;

public class PendingPurchaseUtils {

    /** Returns true, if there is a pending purchase. */
    public static boolean hasPendingPurchase(Context context) {

        try {
            // Any non-null stored value counts as pending; its content is not parsed.
            if (AppUtils2.getStringPreference(context, "billing_purchase_pending") != null) {
                return true;
            }
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /** Returns true, if user is on checkout "page". 2 pages must be checked for this. */
    public static boolean isCheckoutPage(Activity activity) {

        try {
            String page = ViewUtils.getCurrentPageName(activity);
            if (page == null) {return false;}

            // Both the page name and the subpage must match; a null at either step returns false.
            if (page.equals("page_second_parents")) {
                String subpage = ViewUtils.getSubpage(activity);
                if (subpage == null) {return false;}

                if (subpage.equals("page_checkout")) {
                    return true;
                }
            }
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    public static void setPendingPurchase(Context context, String json) {
        try {
            AppUtils2.setStringPreference(context, "billing_purchase_pending", json);
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
    }
}
