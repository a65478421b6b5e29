/*
 * Turns purchase updates from the billing client into verified PurchaseJson items and finishes
 * each one, reporting through the abstract onPurchaseSuccess and onPurchaseError.
 * onPurchasesUpdated maps the response code to an error or, on success, keeps purchases whose
 * signature verifies. It matches each one to a product in the PurchaseManager catalog, then either
 * consumes it directly or first hands it to a PaymentExporter. consumePurchase consumes one-time
 * products or acknowledges subscriptions, and the billing callbacks report the outcome. Errors
 * carry a wait index and a 4xxxx code. The catalog in config must already be loaded for any
 * purchase to be matched.
 */
package app.billing;

import androidx.appcompat.app.AppCompatActivity;

import app.model.ProductCatalog;
import app.core.AppLog;
import app.core.AppState;
import app.billing2.ProductInfo;
import app.billing2.PurchaseJson;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public abstract class PurchaseHandler {
    private final AppCompatActivity activity;
    private final BillingClient billingClient;
    /**
     * Its readiness gates consumePurchase.
     */
    private final BillingConnector connection;
    private final PurchaseManager config;

    public PurchaseHandler(AppCompatActivity activityContext, BillingConnector connection, PurchaseManager config, BillingClient billingClient) {
        this.activity = activityContext;
        this.billingClient = billingClient;
        this.config = config;
        this.connection = connection;
    }

    /**
     * Returns the loaded product whose getTitle equals the given id, searching one-time products
     * before subscriptions. Returns null if the catalog is missing, nothing matches, or an
     * exception is logged.
     */
    private ProductInfo findProduct(String docId) {
        try {
            if (this.config != null && this.config.productDetails != null) {
                ProductCatalog productCatalog = this.config.productDetails;
                List<ProductInfo> inappDetails = productCatalog.inappProducts;
                List<ProductInfo> subsDetails = productCatalog.subsProducts;
                if (inappDetails != null && !inappDetails.isEmpty()) {
                    for (ProductInfo product : inappDetails) {
                        if (product.getTitle().equals(docId)) {
                            return product;
                        }
                    }
                }
                if (subsDetails != null && !subsDetails.isEmpty()) {
                    for (ProductInfo product2 : subsDetails) {
                        if (product2.getTitle().equals(docId)) {
                            return product2;
                        }
                    }
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Returns null, never an empty list, in three cases: no purchase passes the signature check, a
     * valid purchase names other than exactly one product, or a product is missing from the
     * catalog. One bad purchase discards the whole batch.
     */
    private List<PurchaseJson> buildPurchases(List<Purchase> purchases) {
        List<PurchaseJson> list = new ArrayList<>();
        try {
            List<Purchase> validPurchases = new ArrayList<>();
            for (Purchase candidate : purchases) {
                // Purchases that fail verification are dropped without any report; only a batch
                // where all fail yields null.
                if (isValidSignature(candidate)) {
                    validPurchases.add(candidate);
                }
            }
            if (validPurchases.isEmpty()) {
                return null;
            }
            for (Purchase purchase : validPurchases) {
                List<String> products = purchase.getProducts();
                if (products.size() != 1) {
                    return null;
                }
                ProductInfo productDetail = findProduct(products.get(0));
                if (productDetail == null) {
                    return null;
                }
                list.add(new PurchaseJson(productDetail, purchase));
            }
            return list;
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    private boolean isValidSignature(Purchase purchase) {
        try {
            // Verifies the signature over the purchase's original JSON with the embedded key; any
            // exception counts as an invalid signature.
            String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnGazCrnPy5TXw2oZV1NKpvLVGv1t1BPth7ixM/TnMlLQhYD9qeWHvqEkFwRRCHfWjZWVegf9FQbzMGPHlD3OAZ4bdea7onr2F8lyi43J+rOscnyCK7JeM8i3NlZKR2CN6rFidiXjrtIeVP+o1BbVn3qbX5ZUUmvOyXZZ5WDtvPTg5XnCGMgCNZIXT9emGUEXxLP0ARN5BFQBKqrku/ExEqeF1AkuL0RH6MNxZM/a8tHum/IRWqjM93HTPua2QobAvMxabW1WjZguf5d1mkPvcsgX3vZW0cuVIChshyTI4d+EpoHyFvZOHIzH53SzoaOv0VP1WWWIU1kSKRZlyhn61wIDAQAB";
            return SignatureVerifier.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature());
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    /**
     * purchaseToken is not used; only the response code decides between success and 4/40022.
     */
    private void onConsumeInApp(PurchaseJson json, BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == 0) {
            onPurchaseSuccess(json);
        } else {
            reportError(4, 40022);
        }
    }

    private void onConsumeSubs(PurchaseJson json, BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            onPurchaseSuccess(json);
        } else {
            reportError(4, 40023);
        }
    }

    /**
     * Logs the code under tag app18 before forwarding it to the subclass.
     */
    private void reportError(int waitIndex, int errorCode) {
        AppLog.logDebug("app18", "QueryConsumePurchases pointError = " + errorCode);
        onPurchaseError(waitIndex, errorCode);
    }

    public abstract void onPurchaseError(int waitIndex, int errorCode);

    public abstract void onPurchaseSuccess(PurchaseJson purchaseJson);

    /**
     * Needs a ready connection, otherwise 5/40015. When the purchase state is 1 and it is acknowledged, success is
     * reported with no further billing call. Otherwise success is reported only from the consume
     * or acknowledge callback. When the state is 2 (pending) the method returns without any callback to the
     * subclass; any other value reports 40020.
     */
    public void consumePurchase(PurchaseJson json) {
        try {
            if (!this.connection.isReady()) {
                reportError(5, 40015);
                return;
            }
            Purchase purchase = json.getPurchase();
            int state = purchase.getPurchaseState();
            if (state == 1) {
                if (purchase.isAcknowledged()) {
                    onPurchaseSuccess(json);
                    return;
                }
                // The value from getProductId is matched against the type names "inapp" and
                // "subs"; anything else reports 40019 with no billing call.
                String mType = json.getProductId();
                String token = purchase.getPurchaseToken();
                // 0 = one-time product (consume), 1 = subscription (acknowledge)
                int typeIndex = -1;
                switch (mType.hashCode()) {
                    case 3541555:
                        if (mType.equals("subs")) {
                            typeIndex = 1;
                            break;
                        }
                        break;
                    case 100343516:
                        if (mType.equals("inapp")) {
                            typeIndex = 0;
                            break;
                        }
                        break;
                }
                switch (typeIndex) {
                    case 0:
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                        // Consuming a one-time purchase lets it be bought again; the result is
                        // reported from onConsumeInApp on the billing callback.
                        this.billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> this.onConsumeInApp(json, billingResult, purchaseToken));
                        return;
                    case 1:
                        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
                        // Subscriptions are acknowledged instead of consumed; onConsumeSubs
                        // reports the result.
                        this.billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> this.onConsumeSubs(json, billingResult));
                        return;
                    default:
                        reportError(0, 40019);
                        return;
                }
            }
            if (state == 2) {
                return;
            }
            reportError(0, 40020);
        } catch (Exception e) {
            AppLog.logException(e);
            reportError(0, 40021);
        }
    }

    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try {
            int responseCode = billingResult.getResponseCode();
            // Cases follow the billing library's response codes. Wait index 5 is used for the
            // connection-type failures -1, 2 and 12, and 0 for most others.
            switch (responseCode) {
                case -1:
                    AppLog.logDebug("app18", "Initialization error: service disconnected/timeout. Trying to reconnect...");
                    reportError(5, 40011);
                    return;
                case 0:
                    // A success code with no purchases still counts as an error (4/40001).
                    if (purchases == null || purchases.isEmpty()) {
                        reportError(4, 40001);
                        return;
                    }
                    // A null result here covers every rejection in buildPurchases, so one
                    // unverified or unmatched item stops all items in the update.
                    List<PurchaseJson> itemList = buildPurchases(purchases);
                    if (itemList == null) {
                        reportError(4, 40002);
                        return;
                    }
                    // Items already acknowledged are consumed right away. Others go to a
                    // PaymentExporter first and are consumed, or reported, from its onResult.
                    for (PurchaseJson item : itemList) {
                        if (item.isAcknowledged()) {
                            consumePurchase(item);
                        } else {
                            // The exporter is not kept; its onResult drives the rest of this
                            // item's handling, and each item gets its own.
                            new PaymentExporter(this.activity, item, this.config.isProductRequest) {
                                private void refresh() {
                                    PaymentViewController controller = new PaymentViewController(PurchaseHandler.this.activity, 0L);
                                    controller.update(true);
                                }

                                @Override
                                public void onResult(boolean exportSuccess, boolean serverAcknowledged) {
                                    AppLog.logError("app18", "onPurchaseConsume onUpdateServer(4) = " + exportSuccess + " | php_acknowledged = " + serverAcknowledged);
                                    // There are four outcomes. Server-acknowledged without export
                                    // gives 11/40003. Export plus acknowledgement marks the item
                                    // pending and reports success with no billing call. Export
                                    // alone goes on to consume. With neither, a view refresh is
                                    // posted to the main handler if AppState.pendingQueue is set;
                                    // otherwise the result is 8/40003.
                                    if (serverAcknowledged && !exportSuccess) {
                                        PurchaseHandler.this.reportError(11, 40003);
                                    } else if (exportSuccess) {
                                        if (serverAcknowledged) {
                                            item.pending = true;
                                            PurchaseHandler.this.onPurchaseSuccess(item);
                                        } else {
                                            PurchaseHandler.this.consumePurchase(item);
                                        }
                                    } else if (AppState.pendingQueue != null) {
                                        PurchaseHandler.this.config.mainHandler().post(() -> {
                                            refresh();
                                        });
                                    } else {
                                        PurchaseHandler.this.reportError(8, 40003);
                                    }
                                }
                            };
                        }
                    }
                    return;
                case 1:
                    AppLog.logDebug("app18", "User pressed back or canceled a dialog.");
                    // A cancelled purchase is only logged; the subclass is not called.
                    return;
                case 2:
                    AppLog.logDebug("app18", "Network connection is down.");
                    reportError(5, 40004);
                    return;
                case 3:
                    AppLog.logDebug("app18", "Billing API version is not supported for the type requested.");
                    reportError(0, 40005);
                    return;
                case 4:
                    AppLog.logDebug("app18", "Requested product is not available for purchase.");
                    reportError(0, 40006);
                    return;
                case 5:
                    AppLog.logDebug("app18", "Invalid arguments provided to the API.");
                    reportError(0, 40007);
                    return;
                case 6:
                    AppLog.logDebug("app18", "Fatal error during the API action.");
                    reportError(0, 40008);
                    return;
                case 7:
                    AppLog.logDebug("app18", "Failure to purchase since item is already owned.");
                    // Already-owned uses its own wait index, 10.
                    reportError(10, 40009);
                    return;
                case 8:
                    AppLog.logDebug("app18", "Failure to consume since item is not owned.");
                    reportError(0, 40010);
                    return;
                default:
                    // Only 12 gets a specific code here; every other unlisted response code falls
                    // through to 40013.
                    switch (responseCode) {
                        case 12:
                            AppLog.logDebug("app18", "Initialization error: service network error. Trying to reconnect...");
                            reportError(5, 40012);
                            return;
                        default:
                            reportError(0, 40013);
                            return;
                    }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            // Any exception while handling the update, including from the consumePurchase calls
            // above, ends with 0/40014.
            reportError(0, 40014);
        }
    }
}
