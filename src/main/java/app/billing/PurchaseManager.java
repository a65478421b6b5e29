/*
 * Runs one billing session for a device screen and reconciles its result with the app's server.
 * After the connector hands over a ready client, the chain runs a product query, then a purchase
 * query. It then either exports an owned subscription, exports unacknowledged purchases, or
 * fetches plans from the server, which ends in onPlansLoaded (result code 401) or the billing flow
 * (402). A positive resultCode marks an interactive request that shows dialogs; otherwise
 * purchases are synced silently. Query, connection and plan failures all go through reportError,
 * which closes the session and restores the view.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.AppState;
import app.device.DeviceListAdapter;
import app.dialog.ConfirmDialog;
import app.dialog2.ErrorDialogHelper;
import app.billing2.ProductInfo;
import app.billing2.PurchaseJson;
import app.ui.ViewUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.DeviceListView;

import access.AccessRights;
import app.model.PlanInfo;
import app.model.ProductCatalog;

import app.content.DialogContent;

/**
 * Every constructor calls setListener(this), so the connector's callbacks (onClientReady,
 * onPurchase and the error hooks) land in this class. Subclasses receive plan results through
 * onPlansLoaded.
 */
public abstract class PurchaseManager extends BillingConnector {

    private final AppCompatActivity activity2;
    /**
     * 401 and 402 select the branches below; any value above 0 also turns on dialogs through
     * isProductRequest.
     */
    public final int resultCode;
    public boolean processing = false;
    // Set when the session ends; a late billing answer is then dropped.
    public boolean closed;
    private String deviceId;
    /**
     * True when resultCode > 0. Errors and purchase messages then get dialogs; when false,
     * unacknowledged purchases are exported quietly.
     */
    public final boolean isProductRequest;
    /**
     * View that is re-enabled when the session finishes or fails; the first constructor leaves it
     * null.
     */
    private final View view;
    /**
     * Set in onClientReady, which must run before the product query, the purchase query and
     * launchBillingFlow can use the client.
     */
    private BillingClient billingClient2;

    /**
     * Catalog stored by the product query. findMatchingPlan searches it, and onPlansLoaded
     * receives it.
     */
    public ProductCatalog productDetails;
    /**
     * Only the third constructor sets this; without it, launchBillingFlow ends the session with
     * code 20003.
     */
    private ProductInfo selectedPlan;

    /**
     * Without a deviceId, PlansFetcher sends no device_id, and there is no view to re-enable.
     */
    public PurchaseManager(AppCompatActivity activity, int resultCode) {
        super(activity, resultCode);
        setListener(this);
        this.activity2 = activity;
        this.resultCode = resultCode;
        this.isProductRequest = resultCode > 0;
        this.view = null;
    }

    public PurchaseManager(AppCompatActivity activity, String deviceId, int resultCode, View view) {
        super(activity, resultCode);
        setListener(this);
        this.activity2 = activity;
        this.resultCode = resultCode;
        this.isProductRequest = resultCode > 0;
        this.deviceId = deviceId;
        this.view = view;
    }

    public PurchaseManager(AppCompatActivity activity, ProductInfo plan, String deviceId, int resultCode, View view) {
        super(activity, resultCode);
        setListener(this);
        this.activity2 = activity;
        this.resultCode = resultCode;
        this.isProductRequest = resultCode > 0;
        this.view = view;
        this.selectedPlan = plan;
        this.deviceId = deviceId;
    }

    /**
     * Second step after onClientReady: it loads the catalog and moves on to the purchase query
     * only when the connector's isReady() is true. Otherwise the session ends with type 5, code
     * 20001.
     */
    private void queryProductDetails() {
        new ProductQuery(this, billingClient2, isProductRequest) {
            @Override
            public void onQueryError(int code, int errorCode) {
                reportError(code, errorCode, "QueryProductDetails");
            }
            @Override
            public void onProductsLoaded(ProductCatalog models)
            {
                AppLog.logWarning("app18","onProductDetails OK!");
                productDetails = models;
                if (isReady()) {
                    queryPurchases();
                } else {
                    reportError(5, 20001);
                }
            }
        };
    }

    /**
     * Third step: it lists the purchases already owned and chooses the path for this session.
     */
    private void queryPurchases() {
        new PurchaseFlow(this, billingClient2, isProductRequest) {
            @Override
            public void onError(int type, int errorCode) {
                reportError(type, errorCode, "QueryPurchases");
            }

            @Override
            public void onPurchasesReady(List<PurchaseJson> purchases)
            {
                AppLog.logWarning("app18","onPurchaseDetails OK!");
                AppLog.logWarning("app18", "onPurchaseDetails purchasesList = " + purchases.size());
                cancelTimeout();
                // With no purchases at all, passing null clears AppState.pendingQueue, so later
                // export callbacks that test it see null.
                if (purchases.isEmpty()) {
                    OwnerErrorParser.parseOwnerError(null);
                }
                if (isProductRequest) {
                    // Only the 401 flow looks for an owned subscription. 402 and other positive
                    // codes go straight to the server plan fetch.
                    if (resultCode == 401) {
                        // The cached access rights decide first: a device already marked
                        // subscribed gets the notice, its view back and a cleared pendingQueue,
                        // with no export.
                        if (AppState.cacheStore.hasSubscription) {
                            AppLog.logInfo("app18", "вече има абонамент(1)");
                            scheduleAlreadySubscribed();
                            enableViewSafely();
                            OwnerErrorParser.parseOwnerError(null);
                            return;
                        } else {
                            // An active "subs" purchase is exported with consume true, which opens
                            // a loading dialog, and the plan fetch is skipped. Without one,
                            // control falls through to fetchPlansFromServer.
                            PurchaseJson purchaseJson = findSubscription(purchases);
                            if (purchaseJson != null) {
                                new PaymentExporter(activity2, purchaseJson, true) {
                                    @Override
                                    public void onResult(boolean success, boolean consumed) {
                                        ViewUtils.dismissDialog();
                                        // A success with a subscribed cache shows the
                                        // already-subscribed notice. Any other success sends
                                        // report 100001 and shows the code from
                                        // getPurchaseResultCode.
                                        if (success) {
                                            if (AppState.cacheStore.hasSubscription) {
                                                AppLog.logInfo("app18", "вече има абонамент(2)");
                                                scheduleAlreadySubscribed();
                                                return;
                                            }
                                            AppLog.logVerbose("app18", "showPurchaseOkMessage(4)");
                                            new PurchaseErrorReporter(activity2, purchaseJson.getToken(), 100001);
                                            int code = getPurchaseResultCode(purchaseJson, consumed);
                                            mainHandler().post(() -> showMessage(code));
                                        } else {
                                            // After a server answer, OwnerErrorParser has already
                                            // updated pendingQueue before this runs; after a
                                            // request error, it still holds its earlier value. A
                                            // set queue refreshes the payment view; otherwise
                                            // report 100002 is sent and the code is shown.
                                            if (AppState.pendingQueue != null) {
                                                mainHandler().post(() -> updateView());
                                            } else {
                                                AppLog.logVerbose("app18", "showPurchaseOkMessage(5)");
                                                new PurchaseErrorReporter(activity2, purchaseJson.getToken(), 100002);
                                                int code = getPurchaseResultCode(purchaseJson, consumed);
                                                mainHandler().post(() -> showFallbackMessage(code));
                                            }

                                        }
                                    }
                                    private void showMessage(int code) {
                                        showPurchaseMessage(code);
                                    }
                                    private void showFallbackMessage(int code) {
                                        showPurchaseMessage(code);
                                    }
                                    private void updateView() {
                                        new PaymentViewController(activity2, 0L).update(true);
                                    }
                                };
                                // The view is re-enabled right away, without waiting for the
                                // export result.
                                enableViewSafely();
                                return;
                            }
                        }
                    }
                    fetchPlansFromServer();
                } else{
                    // Silent sessions only sync: every unacknowledged purchase is exported.
                    consumePurchases(purchases);
                }
            }
        };
    }

    /**
     * Returns the first purchase with product id "subs" and purchase state 1; e.g. [inapp/1,
     * subs/0, subs/1] yields the third one. A null product id throws, is logged and yields null,
     * even if a later entry would match.
     */
    private PurchaseJson findSubscription(List<PurchaseJson> purchases) {
        if (purchases == null)
            return null;
        try {
            for (PurchaseJson purchaseJson : purchases) {
                if (purchaseJson.getProductId().equals("subs") && purchaseJson.getPurchaseState() == 1) {
                    return purchaseJson;
                }
            }
        } catch(Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Starts one export per unacknowledged purchase, each with its own server request and
     * callback. Acknowledged purchases are skipped, and an empty list does nothing.
     */
    private void consumePurchases(List<PurchaseJson> purchases) {
        try {
            AppLog.logDebug("app18","autoConsume");

            if (purchases.isEmpty()) {
                return;
            }

            for (PurchaseJson purchaseJson : purchases) {
                if (purchaseJson.isAcknowledged()) {
                    continue;
                }
                // consume is false, so the exporter opens no loading dialog.
                new PaymentExporter(activity2, purchaseJson, false) {
                    @Override
                    public void onResult(boolean success, boolean consumed) {
                        ViewUtils.dismissDialog();
                        // The outcome rules match the 401 export, with report codes 100003 and
                        // 100004. This path runs only when isProductRequest is false, so
                        // showPurchaseMessage returns without a dialog. The already-subscribed
                        // notice and the reports still go out.
                        if (success) {
                            if (AppState.cacheStore.hasSubscription) {
                                AppLog.logInfo("app18", "вече има абонамент(2)");
                                scheduleAlreadySubscribed();
                                return;
                            }
                            AppLog.logVerbose("app18", "showPurchaseOkMessage(4)");
                            new PurchaseErrorReporter(activity2, purchaseJson.getToken(), 100003);
                            int code = getPurchaseResultCode(purchaseJson, consumed);
                            mainHandler().post(() -> showMessage(code));
                        } else {
                            if (AppState.pendingQueue != null) {
                                mainHandler().post(() -> updateView());
                            } else {
                                AppLog.logVerbose("app18", "showPurchaseOkMessage(5)");
                                new PurchaseErrorReporter(activity2, purchaseJson.getToken(), 100004);
                                int code = getPurchaseResultCode(purchaseJson, consumed);
                                mainHandler().post(() -> showFallbackMessage(code));
                            }

                        }
                    }
                    private void showMessage(int code) {
                        showPurchaseMessage(code);
                    }
                    private void showFallbackMessage(int code) {
                        showPurchaseMessage(code);
                    }
                    private void updateView() {
                        new PaymentViewController(activity2, 0L).update(true);
                    }
                };
            }
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Maps an exported purchase to a message code. It returns 11 when the purchase is already
     * acknowledged or the server consumed it (php_consume 1), and 20 otherwise. E.g. an
     * unacknowledged, unconsumed purchase gives 20. The success parameter receives the consumed
     * flag.
     */
    private int getPurchaseResultCode(PurchaseJson purchaseJson, boolean success) {
        boolean consumedByServer = purchaseJson.isAcknowledged();
        if (consumedByServer) {
            return 11;
        }

        if (success) {
            return 11;
        }

        return 20;
    }

    /**
     * The string from selectedPlan's getFormattedPrice picks the list: "inapp" or "subs", with any
     * other value giving null. The first entry with the same title must then also pass isSamePlan.
     * E.g. for titles [A, B, B] and a selected B whose price differs from the first B, the result
     * is null, because the second B is never checked. A null title met before a match ends the
     * search with null.
     */
    private ProductInfo findMatchingPlan() {
        try {
            if (selectedPlan == null)
                return null;

            String planType = selectedPlan.getFormattedPrice();
            String planName = selectedPlan.getTitle();
            if (planName == null)
                return null;

            if (planType == null || productDetails == null)
                return null;

            List<ProductInfo> plans = null;
            switch (planType) {
                case "inapp":
                    plans = productDetails.inappProducts;
                    break;
                case "subs":
                    plans = productDetails.subsProducts;
                    break;
                default:
                    return null;
            }

            if (plans.isEmpty())
                return null;

            for (int i = 0; i < plans.size(); i++) {
                ProductInfo plan = plans.get(i);
                String title = plan.getTitle();
                if (title == null)
                    return null;

                if (title.equals(planName)) {
                    if (isSamePlan(plan, selectedPlan)) {
                        return plan;
                    }
                    break;
                }
            }
        } catch(Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * True only for equal priceMicros and equal getProductType() strings. A null from plan1's
     * getProductType() throws, is logged and yields false.
     */
    private boolean isSamePlan(ProductInfo plan1, ProductInfo plan2) {
        try {
            String currency1 = plan1.details.getProductType();
            String currency2 = plan2.details.getProductType();
            if (plan1.priceMicros == plan2.priceMicros && currency1.equals(currency2)) {
                return true;
            }
        } catch(Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * Without a matching plan, the session ends with type 0, code 20003. Other exceptions are only
     * logged.
     */
    private void launchBillingFlow() {
        try {
            ProductInfo planInfo = findMatchingPlan();
            if (planInfo == null) {
                reportError(0, 20003);
                return;
            }
            // When the plan's orderId is present, it is passed as the offer token of the product
            // details params.
            String developerPayload = planInfo.orderId;
            BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
            productParamsBuilder.setProductDetails(planInfo.details);
            if (developerPayload != null) {
                productParamsBuilder.setOfferToken(developerPayload);
            }
            ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(productParamsBuilder.build());
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
            billingClient2.launchBillingFlow(activity2, flowParams);
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Fourth step for product requests: the server answer decides between already subscribed and a
     * plan to act on.
     */
    private void fetchPlansFromServer() {
        try {
            AppLog.logWarning("app18","getPlansFromServer ....");
            new PlansFetcher(activity2, deviceId) {
                @Override
                public void onPlansReceived(AccessRights accessRights, PlanInfo plan) {
                    if (accessRights.hasSubscription) {
                        cancelTimeout();
                        enableViewSafely();
                        endConnection();
                        AppLog.logInfo("app18", "вече има абонамент(3)");
                        scheduleAlreadySubscribed();
                    } else {
                        // The plan is non-null here, because PlansFetcher passes null only for
                        // subscribed rights. 401 closes the connection and hands the plan to
                        // onPlansLoaded on the main thread. 402 keeps the connection for the
                        // billing flow and closes the loading dialog 500 ms later. Other codes do
                        // nothing here.
                        switch (resultCode) {
                            case 401:
                                endConnection();
                                enableViewSafely();
                                mainHandler().post(() -> applyPlan(plan));
                                break;
                            case 402:
                                launchBillingFlow();
                                mainHandler().postDelayed(() -> finishRetry(), 500);
                                break;
                        }
                    }
                }

                private void applyPlan(PlanInfo plan) {
                    onPlansLoaded(productDetails, plan);
                }

                private void finishRetry() {
                    ViewUtils.dismissDialog();
                    enableViewSafely();
                }

                @Override
                public void onPlansError(int type, int errorCode) {
                    reportError(type, errorCode, "GetDataFromServer");
                }
            };
        } catch(Exception e) {
            // A setup failure ends the session with type 0, code 20002.
            reportError(0, 20002);
        }
    }

    public void enableViewSafely() {
        // A billing answer that comes inside the connector's constructor (billing unavailable)
        // finds no activity or view set yet: there is nothing to enable.
        if (activity2 == null) {
            return;
        }
        activity2.runOnUiThread(() -> enableView());
    }

    private void enableView() {
        try {
            if (view != null) {
                view.setEnabled(true);
            }
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Ends the session on any reported failure: it sets closed, stops the timeout and the
     * connection, and re-enables the view. Only product requests get an error dialog. Its source
     * name is the single action passed, or "BillingManager" when none or several are given.
     */
    private void reportError(int type, int errorCode, String... action) {
        closed = true;
        cancelTimeout();
        endConnection();
        enableViewSafely();
        if (isProductRequest) {
            String caller = (action.length == 1) ? action[0] : "BillingManager";
            new ErrorDialogHelper(activity2, this, 0).setTag("app18").setSourceName(caller).handleResult(type, errorCode);
        }
    }

    /**
     * Ends the connection, then shows an information dialog stored in the shared currentDialog.
     * Pressing OK with 401 refreshes the device list as a back refresh; with 402 it refreshes the
     * list and navigates back.
     */
    private void showAlreadySubscribedDialog() {
        String message = activity2.getString(R.string.msg_device_already_subscribe);
        cancelTimeout();
        endConnection();
        String title = activity2.getString(R.string.word_information);
        app.state.AppState.currentDialog = new ConfirmDialog(activity2, message, title, R.drawable.ic_baseline_info_24_blue) {
            @Override
            public void onPositiveClick() {
                switch (resultCode) {
                    case 401:
                        refreshDeviceList(true);
                        break;
                    case 402:
                        refreshDeviceList(false);
                        ViewUtils.onBackNavigate(activity2, true);
                        break;
                }
            }
        }.showDialog();
    }

    private void scheduleAlreadySubscribed() {
        // Posting to the main looper lets callers reach the dialog from any thread.
        mainHandler().post(() -> showAlreadySubscribedDialog());
    }

    public Handler mainHandler() {
        // Creates a new Handler on each call; every one is bound to the main looper, so posted
        // tasks run on the UI thread.
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Refreshes the payment view first. If the device list and its adapter exist on the current
     * screen, it then reloads the adapter's subscription state and redraws it; a missing list or
     * adapter just stops.
     */
    public void refreshDeviceList(boolean isBack) {
        try {
            new PaymentViewController(activity2, 0L).update(isBack);
            ListView listView = (DeviceListView) activity2.findViewById(R.id.device_list_id);
            if (listView == null)
                return;
            DeviceListAdapter adapter = (DeviceListAdapter) listView.getAdapter();
            if (adapter == null)
                return;
            adapter.loadSubscriptionState();
            adapter.notifyDataSetChanged();
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onConnectionError(int type, int errorCode) {
        reportError(type, errorCode, "BillingConnection");
    }

    @Override
    public void onClientReady(BillingClient billingClient) {
        // Entry point of the chain once the connector has a ready client.
        AppLog.logWarning("app18", "BillingManager onClientReady");
        this.billingClient2 = billingClient;
        queryProductDetails();
    }

    @Override
    public void onPurchase(PurchaseJson purchaseJson, boolean result) {
        cancelTimeout();
        endConnection();
        purchaseJson.acknowledged = true;
        AppLog.logDebug("app18","isAcknowledgedPhp = " + purchaseJson.pending);
        if (purchaseJson.pending) {
            AppLog.logVerbose("app18", "showPurchaseOkMessage(1)");
            showPurchaseMessage(9);
            return;
        }
        new PaymentExporter(activity2, purchaseJson, isProductRequest) {
            @Override
            public void onResult(boolean success, boolean consumed)
            {
                ViewUtils.dismissDialog();
                // Success shows message 9; for a silent session with a subscribed cache, it also
                // refreshes the device list after 1000 ms. Failure refreshes the payment view if
                // an owner record was parsed, and shows message 11 otherwise.
                if (success) {
                    AppLog.logVerbose("app18", "showPurchaseOkMessage(2)");
                    showPurchaseMessage(9);
                    if (!isProductRequest && AppState.cacheStore.hasSubscription) {
                        mainHandler().postDelayed(() -> refreshDevices(), 1000);
                    }
                } else {
                    if (AppState.pendingQueue != null) {
                        mainHandler().post(() -> updateView());
                    } else {
                        AppLog.logVerbose("app18", "showPurchaseOkMessage(3)");
                        showPurchaseMessage(11);
                    }
                }
            }
            private void refreshDevices() {
                refreshDeviceList(false);
            }
            private void updateView() {
                new PaymentViewController(activity2, 0L).update(true);
            }
        };
    }

    @Override
    public void onPurchaseError(int type, int errorCode) {
        AppLog.logError("app18", "onPurchaseConsumeError !!!");
        reportError(type, errorCode, "BillingConnection");
    }

    @Override
    public void onDisconnected() {
        // A service disconnect is only logged; the session is not ended here.
        AppLog.logDebug("app18", "onServiceDisconnect");
    }

    /**
     * Hook for subclasses, empty by default. It is called on the main thread for resultCode 401
     * with the stored catalog and the server's plan.
     */
    public void onPlansLoaded(ProductCatalog products, PlanInfo plan) {
    }

    /**
     * Does nothing for non-product requests. Code 9 is the only code whose OK button acts: it
     * refreshes the device list (as a back refresh for 401) and navigates back when the current
     * page is "page_second_parents".
     */
    private void showPurchaseMessage(int code) {
        try {
            if (!isProductRequest)
                return;

            ErrorDialogHelper helper = new ErrorDialogHelper(activity2);
            DialogContent content = helper.buildMessage(code);
            boolean isBack = (resultCode == 401);
            app.state.AppState.currentDialog = new ConfirmDialog(activity2, content.message, content.title, content.iconRes) {
                @Override
                public void onPositiveClick() {
                    if (code == 9) {
                        String pageName = ViewUtils.getCurrentPageName(activity2);
                        refreshDeviceList(isBack);
                        if (pageName != null) {
                            if (pageName.equals("page_second_parents")) {
                                ViewUtils.onBackNavigate(activity2, true);
                            }
                        }
                    }
                }
            }.showDialog();
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }
}
