/*
 * Sets up Play billing for tests. install empties the shared purchase list and query counter, then
 * writes a new ready instance into BillingConnector's static client field by reflection. Product
 * and purchase queries post their answers to the main looper, so listeners only run when a test
 * idles that looper (settle, waitFor). endConnection and startConnection toggle the ready flag
 * that isReady and getConnectionState report. Every other billing call throws
 * UnsupportedOperationException.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


/**
 * TEST-ONLY stand-in for the Google Play billing service. Under Robolectric the real library reports
 * billing unavailable; a test that needs Play's products calls {@link #install()}, which puts a
 * connected client of this class into BillingConnector's shared client slot, so the next
 * PurchaseManager reuses it as the app does with a live connection. It lists the app's six
 * products and owns the purchases in {@link #purchases} (none by default). Answers come later on
 * the main looper, as Play's do. Once the app ends the connection, the slot is empty again and
 * the real library (billing unavailable) answers.
 */
public class FakePlayBilling extends BillingClient {

    /** Product id, type, price in micros, formatted price. */
    private static final String[][] PRODUCTS = {
            {"pay_one_month", "inapp", "1000000", "1.00 EUR"},
            {"pay_three_month", "inapp", "2700000", "2.70 EUR"},
            {"pay_six_month", "inapp", "4800000", "4.80 EUR"},
            {"pay_year", "inapp", "9600000", "9.60 EUR"},
            {"subscribe_one_month_test", "subs", "1000000", "1.00 EUR"},
            {"subscribe_year", "subs", "9600000", "9.60 EUR"},
    };

    /**
     * Public and static, so it is shared by every instance and every test. install clears it, so
     * purchases must be added after install. A query reads the list when its posted task runs, not
     * when it is called, so a purchase added in between is still answered.
     */
    public static final List<Purchase> purchases = new ArrayList<>();
    /**
     * Counts calls to the params form of queryPurchasesAsync at call time, before any answer runs.
     * A test waiting for 2 therefore sees two queries issued even if their listeners have not
     * fired yet.
     */
    public static int purchaseQueries;

    /**
     * Starts true, so a client planted by install already reports CONNECTED without
     * startConnection being called.
     */
    private boolean ready = true;

    /**
     * The state is reset first and the field written last, so the app never sees the new client
     * with an earlier test's purchases. set(null, ...) works here because billingClient is static;
     * if that field is absent, getDeclaredField throws NoSuchFieldException, which reaches the
     * test through the throws clause.
     */
    public static void install() throws Exception {
        purchases.clear();
        purchaseQueries = 0;
        Field slot = BillingConnector.class.getDeclaredField("billingClient");
        slot.setAccessible(true);
        slot.set(null, new FakePlayBilling());
    }

    /**
     * Builds a BillingResult that carries only a response code; its debug message stays at the
     * builder's default.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * A fresh Handler on the main looper queues the runnable, so under Robolectric it runs only
     * when the test idles that looper, never inside the billing call itself.
     */
    private static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Builds ProductDetails from a JSON string through the class's private String constructor. For
     * example, the row {"pay_year","inapp","9600000","9.60 EUR"} yields priceAmountMicros 9600000
     * (9.60 at one million micros per unit) and formattedPrice "9.60 EUR". Only "inapp" rows get
     * oneTimePurchaseOfferDetails; any other type takes the subscription branch.
     */
    static ProductDetails product(String[] p) throws Exception {
        String json;
        if (p[1].equals("inapp")) {
            json = "{\"productId\":\"" + p[0] + "\",\"type\":\"inapp\",\"title\":\"" + p[0] + "\",\"name\":\"" + p[0]
                    + "\",\"description\":\"\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":" + p[2]
                    + ",\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"" + p[3] + "\"}}";
        } else {
            // Every subscription row gets one base plan "base", an offer token "token-" plus its
            // id, and a single pricing phase with billingPeriod P1M, whatever the product id.
            json = "{\"productId\":\"" + p[0] + "\",\"type\":\"subs\",\"title\":\"" + p[0] + "\",\"name\":\"" + p[0]
                    + "\",\"description\":\"\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"base\",\"offerIdToken\":\"token-"
                    + p[0] + "\",\"offerTags\":[],\"pricingPhases\":[{\"priceAmountMicros\":" + p[2]
                    + ",\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"" + p[3]
                    + "\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}";
        }
        // The JSON is parsed inside ProductDetails' constructor; if parsing fails, newInstance
        // throws and the exception goes to product's caller.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json);
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // ready is set back to true only when the posted task runs, so after endConnection isReady
        // stays false until the looper is idled and the OK setup answer is delivered.
        later(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void endConnection() {
        // Only clears the flag: no listener is told, and later queries are still answered, because
        // they do not check ready.
        ready = false;
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.CLOSED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature name is reported as supported with OK.
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        later(() -> {
            try {
                // The app asks for one type per query; Play answers with the products of that type.
                String type = params.zzb();
                List<ProductDetails> found = new ArrayList<>();
                for (String[] p : PRODUCTS) {
                    // The query's type filters PRODUCTS: "inapp" gives the four one-time products
                    // and "subs" the two subscriptions. A type matching no row gives an empty
                    // list, still with OK.
                    if (p[1].equals(type)) found.add(product(p));
                }
                listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
            } catch (Exception e) {
                // Checked exceptions from product are wrapped, so a failure surfaces in the test
                // while it is idling the main looper.
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Incremented before posting, so the count rises even if the answer never runs.
        purchaseQueries++;
        later(() -> {
            List<Purchase> owned = new ArrayList<>();
            for (Purchase p : purchases) {
                // A purchase is kept when its original JSON contains params.zza() wrapped in
                // double quotes anywhere. For example, a value of inapp matches JSON holding
                // "type":"inapp", and it would also match a field whose whole value is that same
                // text.
                if (p.getOriginalJson().contains("\"" + params.zza() + "\"")) owned.add(p);
            }
            // The answer is always OK, with a fresh list each time, so the listener gets only the
            // matching purchases, or none.
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned);
        });
    }

    /**
     * This and every override below it throw UnsupportedOperationException, so a test that drives
     * the app into buying, consuming, acknowledging, history or SKU queries fails with that
     * exception instead of getting an answer.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only the params form of queryPurchasesAsync answers; this String-type overload throws like
     * the other unsupported calls.
     */
    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }
}
