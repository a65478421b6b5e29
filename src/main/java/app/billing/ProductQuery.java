/*
 * Loads product details from the billing client in two stages, one-time products first and
 * subscriptions second, and passes both sorted lists to onProductsLoaded as a ProductCatalog. The
 * constructor starts the chain. queryProducts records the current type and sends an asynchronous
 * query with this object as listener. onProductDetailsResponse stores the results, then either
 * queries subscriptions or finishes, depending on currentType. The id lists, the detail lists and
 * currentType are shared by these calls and never reset, so one instance serves one loading run.
 * Failures end the run through reportErrorFromQuery with a distinct 5xxxx code, posted to the main
 * thread when postToMain is set.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;

import app.model.ProductCatalog;
import app.core.AppLog;
import app.billing2.ProductInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ProductQuery implements ProductDetailsResponseListener {
    private final BillingClient billingClient;
    /**
     * Type of the query in flight, "inapp" or "subs"; onProductDetailsResponse reads it to pick
     * the next stage, independent of the types carried by the returned details.
     */
    private String currentType;
    private final PurchaseManager listener;
    private final boolean postToMain;
    /**
     * Requested ids per type; their sizes are compared with the loaded detail counts at the end,
     * so every id must come back for the run to succeed.
     */
    private final List<String> inappIds = new ArrayList();
    private final List<String> subsIds = new ArrayList();
    /**
     * Filled across responses and never cleared; sorted in place by sortProducts and then handed
     * to ProductCatalog.
     */
    private final List<ProductInfo> inappDetails = new ArrayList();
    private final List<ProductInfo> subsDetails = new ArrayList();

    public abstract void onProductsLoaded(ProductCatalog productCatalog);

    /**
     * Every call in this class passes 0 as waitIndex.
     */
    public abstract void onQueryError(int waitIndex, int errorCode);

    public ProductQuery(PurchaseManager listener, BillingClient billingClient, boolean postToMain) {
        this.billingClient = billingClient;
        this.listener = listener;
        this.postToMain = postToMain;
        // The ids must be filled before the first query, because queryProducts reads the list
        // immediately.
        addProductIds();
        // The abstract callbacks can run during this constructor, for example 50001 reported
        // synchronously when the client is not ready and postToMain is false, before any subclass
        // field initializers have run.
        queryProducts(this.inappIds, "inapp");
    }

    private void addProductIds() {
        try {
            this.inappIds.add("pay_one_month");
            this.inappIds.add("pay_three_month");
            this.inappIds.add("pay_six_month");
            this.inappIds.add("pay_year");
            this.subsIds.add("subscribe_one_month_test");
            this.subsIds.add("subscribe_year");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private void queryProducts(List<String> productIds, String productType) {
        try {
            // Set before any early return so the response handler knows which stage answered.
            this.currentType = productType;
            // A null client, or isReady() returning false, stops loading with 50001.
            if (this.billingClient == null || !this.billingClient.isReady()) {
                reportErrorFromQuery(0, 50001);
                return;
            }
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String id : productIds) {
                QueryProductDetailsParams.Product productDetail = QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(productType).build();
                productList.add(productDetail);
            }
            if (productList.isEmpty()) {
                // Nothing to query for this type: move on to subscriptions, or finish after them
                int typeIndex = -1;
                // Each hash case only narrows the match and equals confirms it, so only exactly
                // "inapp" or "subs" select a branch; any other type leaves typeIndex at -1 and
                // reports 50003.
                switch (productType.hashCode()) {
                    case 3541555:
                        if (productType.equals("subs")) {
                            typeIndex = 1;
                            break;
                        }
                        break;
                    case 100343516:
                        if (productType.equals("inapp")) {
                            typeIndex = 0;
                            break;
                        }
                        break;
                }
                switch (typeIndex) {
                    case 0:
                        queryProducts(this.subsIds, "subs");
                        return;
                    case 1:
                        // Finishing after an empty subscription list still needs at least one
                        // one-time product and a sort that does not throw; otherwise 50002.
                        if (!this.inappDetails.isEmpty() && sortProducts()) {
                            ProductCatalog catalog = new ProductCatalog(this.inappDetails, this.subsDetails);
                            onProductsLoaded(catalog);
                            return;
                        }
                        reportErrorFromQuery(0, 50002);
                        return;
                    default:
                        reportErrorFromQuery(0, 50003);
                        return;
                }
            }
            QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            // The result arrives later in onProductDetailsResponse on this object; nothing more
            // happens here.
            this.billingClient.queryProductDetailsAsync(queryParams, this);
        } catch (Exception e) {
            AppLog.logException(e);
            reportErrorFromQuery(0, 50004);
        }
    }

    private void notifyError(int waitIndex, int errorCode) {
        onQueryError(waitIndex, errorCode);
    }

    /**
     * Ascending by priceMicros, so for example 990000 sorts before 4990000.
     */
    private static int compareInappByTime(ProductInfo a, ProductInfo b) {
        return Long.compare(a.priceMicros, b.priceMicros);
    }

    private static int compareSubsByTime(ProductInfo a, ProductInfo b) {
        return Long.compare(a.priceMicros, b.priceMicros);
    }

    private void reportErrorFromQuery(int waitIndex, int errorCode) {
        if (this.postToMain) {
            // A new Handler on the main looper is made per error, so the callback runs later on
            // the main thread rather than inside the caller.
            createMainHandler().post(() -> {
                notifyError(waitIndex, errorCode);
            });
        } else {
            onQueryError(waitIndex, errorCode);
        }
    }

    /**
     * Returns false only when a sort throws, after logging the exception.
     */
    private boolean sortProducts() {
        try {
            if (!this.inappDetails.isEmpty()) {
                Collections.sort(this.inappDetails, (a, b) -> {
                    return compareInappByTime(a, b);
                });
            }
            if (!this.subsDetails.isEmpty()) {
                Collections.sort(this.subsDetails, (a, b) -> {
                    return compareSubsByTime(a, b);
                });
            }
            return true;
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // A closed PurchaseManager discards the response with 50005 before the result is
        // inspected.
        if (this.listener.closed) {
            reportErrorFromQuery(0, 50005);
            return;
        }
        // 0 is the billing library's OK response code; anything else stops the run with 50006.
        if (billingResult.getResponseCode() != 0) {
            reportErrorFromQuery(0, 50006);
            return;
        }
        if (productDetailsList.isEmpty()) {
            reportErrorFromQuery(0, 50007);
            return;
        }
        for (ProductDetails details : productDetailsList) {
            String type = details.getProductType();
            // If load() returns null, the whole run ends with 50008; products already added in
            // this loop stay in the lists.
            ProductInfo product = new ProductInfo(type, details).load();
            if (product == null) {
                reportErrorFromQuery(0, 50008);
                return;
            }
            char c = 65535;
            // Each entry is filed by its own product type, not by currentType.
            switch (type.hashCode()) {
                case 3541555:
                    if (type.equals("subs")) {
                        c = 1;
                        break;
                    }
                    break;
                case 100343516:
                    if (type.equals("inapp")) {
                        c = 0;
                        break;
                    }
                    break;
            }
            switch (c) {
                case 0:
                    this.inappDetails.add(product);
                    break;
                case 1:
                    this.subsDetails.add(product);
                    break;
                default:
                    reportErrorFromQuery(0, 50009);
                    return;
            }
        }
        // The next step depends on which query was in flight, not on what came back.
        String str = this.currentType;
        char c2 = 65535;
        switch (str.hashCode()) {
            case 3541555:
                if (str.equals("subs")) {
                    c2 = 1;
                    break;
                }
                break;
            case 100343516:
                if (str.equals("inapp")) {
                    c2 = 0;
                    break;
                }
                break;
        }
        switch (c2) {
            case 0:
                queryProducts(this.subsIds, "subs");
                return;
            case 1:
                // Every requested id must resolve. With 4 inapp ids and 2 subs ids, exactly 4 and
                // 2 details are needed; 4 and 1 reports 50010.
                if (this.inappDetails.size() != this.inappIds.size() || this.subsDetails.size() != this.subsIds.size()) {
                    reportErrorFromQuery(0, 50010);
                    return;
                } else if (!sortProducts()) {
                    reportErrorFromQuery(0, 50011);
                    return;
                } else {
                    ProductCatalog catalog = new ProductCatalog(this.inappDetails, this.subsDetails);
                    onProductsLoaded(catalog);
                    return;
                }
            default:
                reportErrorFromQuery(0, 50012);
                return;
        }
    }
}
