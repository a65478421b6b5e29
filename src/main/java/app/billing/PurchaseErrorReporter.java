/*
 * Reports a purchase event code together with the purchase token to the server, fire-and-forget.
 * The constructor sends the report at once.
 */
package app.billing;

import androidx.appcompat.app.AppCompatActivity;

import app.sync.ServerCallTask;
import app.sync.ServerRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseErrorReporter {
    private final AppCompatActivity context;
    private final int errorId;
    private final String tokenId;

    public PurchaseErrorReporter(AppCompatActivity context, String tokenId, int errorId) {
        this.context = context;
        this.errorId = errorId;
        this.tokenId = tokenId;
        sendError();
    }

    private void sendError() {
        // Both callbacks are empty, so the server's answer and any request failure are dropped.
        ServerCallTask callback = new ServerCallTask(false) {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError(int errorId) {
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("type", "export_purchase_error");
        // errorId is sent as decimal text; the token is put in exactly as given.
        params.put("error_id", String.valueOf(errorId));
        params.put("token_id", this.tokenId);
        new ServerRequest(context, "/app_php/getdata_clientapp.php", params, callback);
    }
}
