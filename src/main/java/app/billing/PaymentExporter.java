/*
 * Sends one store purchase to the app server as a "subscribe_update" request and passes the
 * outcome to the subclass's onResult(subscribed, consumed). The constructor starts the request at
 * once, so onResult can run before the constructor returns when toJson gives null or setup throws.
 * On a server answer the result is read first, then OwnerErrorParser refreshes
 * AppState.pendingQueue, and only then does onResult run. A request error, a null JSON or any
 * exception gives onResult(false, false).
 */
package app.billing;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.ui.JsonUtils;
import app.ui.ViewUtils;
import app.billing2.PurchaseJson;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class PaymentExporter {
    private final AppCompatActivity context;
    private final PurchaseJson purchase;
    private final boolean consume;

    public PaymentExporter(AppCompatActivity context, PurchaseJson purchase, boolean consume) {
        this.context = context;
        this.purchase = purchase;
        this.consume = consume;
        exportPaymentData();
    }

    private void exportPaymentData() {
        try {
            ServerCallTask callback = new ServerCallTask(false) {
                @Override
                public void onSuccess(JSONObject response) {
                    ExportResult result = parseResult(response);
                    // This must stay ahead of onResult, because subclasses read
                    // AppState.pendingQueue there to choose their failure path.
                    OwnerErrorParser.parseOwnerError(response);
                    onResult(result.subscribeSaved, result.consumed);
                }

                @Override
                public void onError(int errorId) {
                    AppLog.logDebug("app18", "ExportPaymentData onResponseError, errorId = " + errorId);
                    onResult(false, false);
                }
            };
            // Only consuming exports open a loading dialog; the subclasses in this package call
            // ViewUtils.dismissDialog at the start of onResult.
            if (consume) {
                ViewUtils.showLoadingDialog(context);
            }
            String data = purchase.toJson();
            // A purchase that cannot be serialised is reported as a failure without contacting the
            // server.
            if (data == null) {
                onResult(false, false);
                return;
            }
            AppLog.logError("app18", "purchase_data length = " + data.length());
            Map<String, String> params = new HashMap<>();
            params.put("type", "subscribe_update");
            params.put("pay_data", data);
            new ServerRequest(context, "/app_php/app_purchase.php", params, callback);
        } catch (Exception e) {
            AppLog.logException(e);
            onResult(false, false);
        }
    }

    /**
     * php_consume must be exactly 1 to count as consumed; e.g. 2 gives false. A null response, or
     * a key that cannot be read, gives (false, false).
     */
    private ExportResult parseResult(JSONObject response) {
        try {
            if (response == null)
                return new ExportResult(false, false);
            boolean subscribeSaved = JsonUtils.getBoolean(response, "subscribe_save");
            int phpConsume = JsonUtils.getInt(response, "php_consume");
            boolean consumed = (phpConsume == 1);
            return new ExportResult(subscribeSaved, consumed);
        } catch(Exception e) {
            AppLog.logException(e);
            return new ExportResult(false, false);
        }
    }

    public abstract void onResult(boolean subscribed, boolean consumed);

    /**
     * Immutable pair that the success callback reads directly through its private fields.
     */
    public static class ExportResult {
        private final boolean subscribeSaved;
        private final boolean consumed;

        public ExportResult(boolean subscribeSaved, boolean consumed) {
            this.subscribeSaved = subscribeSaved;
            this.consumed = consumed;

        }
    }
}
