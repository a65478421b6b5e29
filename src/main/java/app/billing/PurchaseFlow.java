package app.billing;

import android.os.Handler;
import android.os.Looper;

import app.core.AppLog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import app.billing2.ProductInfo;
import app.billing2.PurchaseJson;

/**
 * Queries in-app and subscription purchases, verifies their signatures and matches them to known products.
 * <p>
 * Must be subclassed and overridden.
 */
public abstract class PurchaseFlow implements PurchasesResponseListener {
    /**
     * May be null; findProduct then matches nothing, and onQueryPurchasesResponse reads config.closed
     * directly, so a null config ends in the catch there (60010).
     */
    private final PurchaseManager config;
    private final BillingClient billingClient;

    private final boolean mainThreadCallbacks;
    /**
     * Set before every query so that onQueryPurchasesResponse can tell which query answered. The "inapp"
     * result starts the "subs" query, so this changes between the two callbacks.
     */
    private String purchaseType;
    /**
     * Holds the "inapp" result until the "subs" query answers. Each "inapp" result replaces it
     * rather than adding to it.
     */
    private List< PurchaseJson > pendingPurchases = new ArrayList<>();

    /** Called with the verified in-app and subscription purchases. */
    public abstract void onPurchasesReady(List< PurchaseJson > purchases);

    /** Called on error. */
    public abstract void onError(int cause, int errorCode);

    /**
     * Matches on title, in-app list first, and the first match wins. A code present in both lists
     * therefore resolves to the in-app entry. Any exception is logged and gives null.
     */
    private ProductInfo findProduct(String productCode) {
        try {
            if (config == null || config.productDetails == null) {return null;}

            List< ProductInfo > inApps = config.productDetails.inappProducts;
            final List< ProductInfo > subs = config.productDetails.subsProducts;

            if (inApps != null && !inApps.isEmpty()) {
                for (ProductInfo p : inApps) {
                    if (p.getTitle().equals(productCode)) {
                        return p;
                    }
                }
            }

            if (subs != null && ! subs.isEmpty()) {
                for (ProductInfo p : subs) {
                    if (p.getTitle() .equals( productCode )) {
                        return p;
                    }
                }
            }

        }
        catch(Exception e) {
            AppLog.logException(e);
        }

        return null;
    }

    // ------------------------------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------------------------------

    public PurchaseFlow(PurchaseManager config, BillingClient billingClient, boolean sendResultsSynchronously) {
        this.billingClient = billingClient;
        this.config = config;
        mainThreadCallbacks = sendResultsSynchronously;

        // Starts the chain: the "inapp" result triggers the "subs" query, and onPurchasesReady
        // runs only after both succeed. Without main-thread callbacks, an early error calls
        // onError inside this constructor, before subclass field initializers have run.
        queryPurchases("inapp");
    }

    private Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /** Convert list of {@link Purchase}s to {@link PurchaseJson}, if conversion was successful, else return null. */
    private List< PurchaseJson > toPurchaseList(List< Purchase > purchases) {

        List< PurchaseJson > list = new ArrayList<>();

        try {

            // Empty input gives an empty list, not null, so "no purchases" is still a success.
            if (purchases.isEmpty()) {
                return list;
            }

            for (Purchase purchase : purchases) {
                List< String > codes = purchase.getProducts();

                // Only one product per purchase.
                if (codes.size() != 1) {
                    // One bad purchase rejects the whole batch.
                    return null;
                }

                // Find corresponding product.
                final ProductInfo product = findProduct(codes.get(0));

                if (product == null) {
                    return null;
                }

                // Create PurchaseJson (from product + purchase details).
                PurchaseJson purchaseDetails = new PurchaseJson(product, purchase);

                list.add(purchaseDetails);
            }

            return list;

        }
        catch(Exception e) {
            AppLog.logException(e);
        }

        return null;
    }

    private void queryPurchases(String purchaseType) {

        try {
            this.purchaseType = purchaseType;

            // purchaseType is already updated at this point, even when the query is not sent.
            if (billingClient == null || ! billingClient.isReady()) {
                dispatchError(5, 60001);
                return;
            }

            switch (purchaseType) {

                case "inapp": {
                    break;
                }

                case "subs":
                    // Check if subscriptions are supported on this device.
                    final int subsError = billingClient.isFeatureSupported("subscriptions").getResponseCode();

                    // -1 and other non-zero results are reported with different causes (5 and 7).
                    if (subsError == -1) {
                        dispatchError(5, 60002);
                        return;
                    }
                    else
                    if (subsError != 0) {
                        dispatchError(7, 60003);
                        return;
                    }

                    break;

                default: {
                    // Invalid purchaseType. This should never happen, but check just in case.
                    dispatchError(0, 60004);
                    return;
                }
            }

            // Async query, results come to onQueryPurchasesResponse().
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(purchaseType).build();

            // Passing this sends the result back to this object's onQueryPurchasesResponse.
            billingClient.queryPurchasesAsync(params, this);
        }
        catch (Exception e) {
            AppLog.logException(e);
            dispatchError(0, 60005);
        }
    }

    /** Check purchase (signature). Returns list containing valid purchases.  */
    private List< Purchase > filterVerified(List< Purchase > purchases) {
        List< Purchase > verified = new ArrayList<>();

        // Verify purchases.
        for (Purchase purchase : purchases) {

            // A purchase that fails the check, or throws, is dropped without any error, so it
            // never reaches the 60008 size check.
            if (isSignatureValid(purchase)) {
                verified.add(purchase);
            }
        }
        return verified;
    }

    private boolean isSignatureValid(Purchase purchase) {
        try {
            return SignatureVerifier.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnGazCrnPy5TXw2oZV1NKpvLVGv1t1BPth7ixM/TnMlLQhYD9qeWHvqEkFwRRCHfWjZWVegf9FQbzMGPHlD3OAZ4bdea7onr2F8lyi43J+rOscnyCK7JeM8i3NlZKR2CN6rFidiXjrtIeVP+o1BbVn3qbX5ZUUmvOyXZZ5WDtvPTg5XnCGMgCNZIXT9emGUEXxLP0ARN5BFQBKqrku/ExEqeF1AkuL0RH6MNxZM/a8tHum/IRWqjM93HTPua2QobAvMxabW1WjZguf5d1mkPvcsgX3vZW0cuVIChshyTI4d+EpoHyFvZOHIzH53SzoaOv0VP1WWWIU1kSKRZlyhn61wIDAQAB",
                                                               purchase.getOriginalJson(),
                                                               purchase.getSignature());
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /** NOTE: Main Thread. */
    private void deliverError(int cause, int errorCode) {
        onError(cause, errorCode);
    }

    // Dispatch to main handler, if necessary.
    private void dispatchError(int cause, int errorCode) {

        // When true, the callback runs later on the main looper. Otherwise it runs on the calling
        // thread. onPurchasesReady is never posted and always runs on the thread that delivers the
        // query result.
        if (mainThreadCallbacks) {
            mainHandler().post(() -> PurchaseFlow.this.deliverError(cause, errorCode));
        }
        else {
            onError(cause, errorCode);
        }
    }

    /** Receives the result of a purchase query. */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List< Purchase > purchases) {

        try {
            // Checked first so that nothing is delivered once the manager is closed.
            if (config.closed) {
                dispatchError(0, 60006);
                return;
            }

            // Check result code.
            if (billingResult.getResponseCode() != 0) {
                dispatchError(0, 60007);
                return;
            }

            // Keep only purchases with a valid signature.
            List< Purchase > validPurchases = filterVerified(purchases);

            // Match purchases to known products.
            List< PurchaseJson > purchaseList = toPurchaseList(validPurchases);

            // toPurchaseList returns either null or one entry per input, so any mismatch here
            // means the batch was rejected.
            if (purchaseList == null || purchaseList.size() != validPurchases.size()) {
                dispatchError(0, 60008);
                return;
            }

            switch (purchaseType) {

                case "inapp": {

                    // Keep the one-time ("inapp") purchases.
                    pendingPurchases = purchaseList;
                    // If the subs query fails its checks, an error is dispatched instead, and the
                    // kept in-app purchases are never delivered.
                    queryPurchases("subs");    // Query SUBS and notify when done.
                    break;
                }

                // Deliver the kept one-time purchases together with the subscriptions.
                case "subs": {
                    final List< PurchaseJson > finalPurchases = new ArrayList<>();
                    if (pendingPurchases != null) {
                        finalPurchases.addAll(pendingPurchases);
                    }
                    finalPurchases.addAll(purchaseList);
                    // In-app purchases come first, then subscriptions.
                    onPurchasesReady(finalPurchases);
                    break;
                }

                default:
                    dispatchError(0, 60009);
            }
        }
        catch(Exception e) {
            AppLog.logException(e);
            dispatchError(0, 60010);
        }
    }
}
