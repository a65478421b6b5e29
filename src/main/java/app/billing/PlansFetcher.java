/*
 * Asks the server for payment plans for a device and reports back through one of two abstract
 * callbacks. The constructor shows a loading dialog and sends the request at once. An answer must
 * hold "purchase_data", and AppState.cacheStore must be set when it arrives. A subscribed cache
 * yields onPlansReceived with a null plan; otherwise three plan ids are parsed into a PlanInfo.
 * Failures while handling the response or the request call onPlansError with a code from 30001 to
 * 30005; a setup exception is only logged.
 */
package app.billing;

import app.ui.JsonUtils;
import app.ui.ViewUtils;
import app.core.AppLog;
import app.core.AppState;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import access.AccessRights;
import app.model.PlanInfo;

import app.sync.ServerCallTask;
import app.sync.ServerRequest;

public abstract class PlansFetcher {
    private final AppCompatActivity context;
    private final String deviceId;

    /**
     * The plan is null exactly when accessRights.hasSubscription is true.
     */
    public abstract void onPlansReceived(AccessRights accessRights, PlanInfo plan);
    public abstract void onPlansError(int type, int errorCode);

    public PlansFetcher(AppCompatActivity context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
        fetchPlans();
    }

    /**
     * Maps a transport error id to a dialog type: 2 or 3 become 6 and anything else 0. methodId is
     * passed on unchanged as the error code, which is 30005 from fetchPlans.
     */
    private void onResponseError(int errorId, int methodId) {
        int type = 0;
        switch (errorId) {
            case 2:
            case 3: { type = 6; break; }
        }
        onPlansError(type, methodId);
    }

    /**
     * All three ids must be present and nonzero. E.g. {purchase_plan:3, subscribe_plan:2} without
     * payment_method gives null, which the caller reports as 30003.
     */
    private PlanInfo parsePlan(JSONObject jsonObject) {
        try {
            int data = JsonUtils.getIntOr(jsonObject, "purchase_plan", 0);
            int tariff = JsonUtils.getIntOr(jsonObject, "subscribe_plan", 0);
            int paymentMethod = JsonUtils.getIntOr(jsonObject, "payment_method", 0);

            if (data == 0 || tariff == 0 || paymentMethod == 0)
                return null;

            return new PlanInfo(data, tariff, paymentMethod);
        } catch(Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    private void fetchPlans() {
        try {
            ServerCallTask callback = new ServerCallTask(false) {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONObject purchaseData = JsonUtils.getJsonObject(result, "purchase_data");

                        if (purchaseData == null) {
                            onPlansError(1, 30001);
                            return;
                        }

                        // Access rights come from the shared cache, not from this response; only
                        // the plan ids are taken from purchase_data.
                        AccessRights accessRights = AppState.cacheStore;
                        if (accessRights == null) {
                            onPlansError(1, 30002);
                            return;
                        }

                        // A subscribed device skips plan parsing entirely.
                        if (accessRights.hasSubscription) {
                            onPlansReceived(accessRights, null);
                            return;
                        }

                        PlanInfo plan = parsePlan(purchaseData);
                        if (plan == null) {
                            onPlansError(1, 30003);
                            return;
                        }
                        onPlansReceived(accessRights, plan);
                    } catch (Exception e) {
                        AppLog.logException(e);
                        // Only this path uses type 0; the other response checks report type 1.
                        onPlansError(0, 30004);
                    }
                }

                @Override
                public void onError(int errorId) {
                    onResponseError(errorId, 30005);
                }
            };
            // The dialog is left open here; the subscriber decides when to close it.
            ViewUtils.showLoadingDialog(context);
            Map<String, String> params = new HashMap<>();
            params.put("type", "get_payment_plans");
            // device_id is sent only when the caller supplied one.
            if (deviceId != null) {
                params.put("device_id", deviceId);
            }
            new ServerRequest(context, "/app_php/app_purchase.php", params, callback);
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }
}
