package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import access.AccessRights;

import app.core.AppLog;
import app.core.AppState;
import app.database.DatabaseHelper;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Applies the payment part of a server answer (ServerRequest calls it on every update_ok answer).
 * The answer's payment_info object sets the account's access rights, AppState.cacheStore; nothing
 * else sets them. An answer without payment_info leaves them as they are.
 * <p>
 * payment_info: subscribe (1 = a subscription is on record), subscribe_active, subscribe_off,
 * payment_pause, payments_enabled, is_pay, test_mode (all 0/1) and plan_type (1 monthly, 2 year).
 */
public class PaymentSync {

    private final Context context;
    private final JSONObject response;
    public String deviceId;

    public PaymentSync(Context context, JSONObject response) {
        this.context = context;
        this.response = response;
    }

    public PaymentSync(Context context, JSONObject response, Map<String, String> params) {
        this(context, response);
        if (params != null) {
            this.deviceId = params.get("device_id");
        }
    }

    /** Sets AppState.cacheStore from the answer at once. */
    public void processPayments(Map<String, String> params) {
        try {
            JSONObject info = JsonUtils.getJsonObject(response, "payment_info");
            if (info == null) {
                return;
            }

            AccessRights rights = new AccessRights();
            rights.hasSubscription = JsonUtils.getIntOr(info, "subscribe", 0) == 1;
            rights.active = JsonUtils.getIntOr(info, "subscribe_active", 0) == 1;
            rights.subscribeOff = JsonUtils.getIntOr(info, "subscribe_off", 0) == 1;
            rights.paymentPaused = JsonUtils.getIntOr(info, "payment_pause", 0) == 1;
            rights.paymentsEnabled = JsonUtils.getIntOr(info, "payments_enabled", 0) == 1;
            rights.paid = JsonUtils.getIntOr(info, "is_pay", 0) == 1;
            rights.testMode = JsonUtils.getIntOr(info, "test_mode", 0) == 1;
            rights.planType = JsonUtils.getIntOr(info, "plan_type", 0);

            AppState.cacheStore = rights;
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** The same, run later on the main thread (the answer's callback may still be on the http thread). */
    public void processPaymentsLater(Map<String, String> params) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                processPayments(params);
                updateBanner();
            });
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** The devices page's payment banner follows the rights while that page is shown, as on a page change. */
    private void updateBanner() {
        if (context instanceof AppCompatActivity && "page_devices".equals(ViewUtils.getCurrentPageName((AppCompatActivity) context))
                && !ViewUtils.isNoDevicesVisible((AppCompatActivity) context))
            new PaymentViewController((AppCompatActivity) context, 300L).update(true);
    }

    /** Applies a bonus answer (promo code, vote, share) to the access rights. */
    public void updatePayService() {
        processPayments(null);
    }

    /**
     * Before a bonus answer changes a device's payment date, keeps the device's current date as
     * devices_data.old_payment_date.
     */
    public void saveInitialPaymentDate(String deviceId) {
        try {
            if (deviceId == null) {
                return;
            }
            JSONObject device = DatabaseHelper.firstRow(context, "devices", "device_id=?", deviceId);
            String paymentDate = JsonUtils.getString(device, "payment_date");
            if (paymentDate != null && !paymentDate.equals("")) {
                ContentValues values = new ContentValues();
                values.put("old_payment_date", paymentDate);
                DatabaseHelper.upsertDevice(context, deviceId, values);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
