/*
 * Turns the optional "error_owner" object of a server response into the shared
 * AppState.pendingQueue. The result is an OwnerInfo when the object reports owner 0, otherwise
 * null. Billing callbacks in this package test that field after an export to choose between
 * refreshing the payment view and showing a message.
 */
package app.billing;

import app.core.AppLog;
import app.core.AppState;
import app.ui.JsonUtils;

import org.json.JSONObject;

import access.OwnerInfo;

public class OwnerErrorParser {

    public static void parseOwnerError(JSONObject response) {
        try {
            if (response == null) {
                AppState.pendingQueue = null;
            }
            JSONObject error_owner = JsonUtils.getJsonObject(response, "error_owner");
            if (error_owner == null) {
                AppState.pendingQueue = null;
                return;
            }
            int owner = JsonUtils.getIntOr(error_owner, "owner", -1);
            // Any owner value other than 0 clears the queue and stops, including a missing key,
            // which is read as -1.
            if (owner != 0) {
                AppState.pendingQueue = null;
                return;
            }
            int ownerId = JsonUtils.getIntOr(error_owner, "owner_user_id", -1);
            int mishmash = JsonUtils.getIntOr(error_owner, "mishmash", 0);
            // A missing owner_user_id forces mishmash to 1; e.g. {owner:0} alone gives
            // OwnerInfo(true, false, -1, "").
            if (ownerId == -1) {
                mishmash = 1;
            }
            int userDeleted = JsonUtils.getIntOr(error_owner, "user_delete", 0);
            String email = JsonUtils.getString(error_owner, "user_email");
            if (email == null) {
                email = "";
            }

            AppState.pendingQueue = new OwnerInfo(mishmash == 1, userDeleted == 1, ownerId, email);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
