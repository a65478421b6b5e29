/*
 * Opens a Google Play Billing connection, guards it with an 8-second timeout and passes setup,
 * purchase and error events to abstract callbacks that a subclass implements. The constructor
 * calls connect(), which either reuses an already ready client and calls onClientReady at once, or
 * starts the timeout, builds a new client with this object as purchases listener and starts the
 * connection, whose result arrives in onBillingSetupFinished. The client and the timer are static,
 * so every instance and every static endConnection call share one connection. Each error path
 * first ends that connection and then calls onConnectionError, posted to the main thread when a
 * loader text id of at least 1 was given. Purchase updates go to a PurchaseHandler whose results
 * come back as onPurchase or onPurchaseError.
 */
package app.billing;

import app.ui.ViewUtils;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import app.billing2.PurchaseJson;

/**
 * Manages Billing client connection, including connection timeout.
 */
public abstract class BillingConnector implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Null means no connection; endConnection resets it to null, so isReady turns false and the
     * next connect builds a fresh client.
     */
    private static BillingClient billingClient;
    /**
     * Only one timer exists across instances; startTimeout cancels any previous one before
     * replacing it.
     */
    private static CountDownTimer timeoutTimer;

    private final AppCompatActivity activity;
    /**
     * Controls both the loading dialog in connect and whether errors are posted to the main
     * thread.
     */
    private final boolean hasActivity;

    private PurchaseManager listener;
    /**
     * Reset by each startTimeout and set only when the 8-second timer finishes, so a subclass can
     * tell a timeout error apart.
     */
    public boolean timedOut;

    // ------------------------------------------------------------------------------------------------
    // Polymorphism
    // ------------------------------------------------------------------------------------------------

    public abstract void onConnectionError(int cause, int errorCode);
    public abstract void onClientReady(BillingClient billingClient);      // Called on connection and client already initialized.
    public abstract void onDisconnected();
    public abstract void onPurchase(PurchaseJson purchase, boolean acknowledged);
    public abstract void onPurchaseError(int cause, int errorCode);


    // ------------------------------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------------------------------

    public BillingConnector(AppCompatActivity activity, int loaderTextId) {
        this.activity = activity;
        // For example, an id of 0 or -3 gives false and an id of 1 gives true; the id itself is
        // not stored.
        hasActivity = ! (loaderTextId < 1);

        // Because connect runs inside this constructor, onClientReady or onConnectionError can run
        // synchronously before the subclass constructor body has run.
        connect();
    }

    private Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /** NOTE: Main Thread. */
    private void deliverError(int cause, int errorCode) {
        onConnectionError(cause, errorCode);
    }

    private void handleError(int cause, int errorCode) {

        // Ending first means isReady is already false when the error callback runs.
        endConnection();

        if (hasActivity){
            // A new main-looper Handler moves delivery to the main thread; without an activity the
            // callback runs on the calling thread.
            mainHandler().post(() -> BillingConnector.this.deliverError(cause, errorCode));
        }
        else {
            onConnectionError(cause, errorCode);
        }
    }

    public static void endConnection() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
    }

    private void notifyClientReady() {
        onClientReady(billingClient);
    }

    /** Purchase update callback. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List< Purchase > purchases) {
        AppLog.logDebug("app18", "onPurchasesUpdated ...");

        try {
            // The handler receives whatever listener setListener stored, which is null if it was
            // never called, and the current static client.
            PurchaseHandler handler = new PurchaseHandler(activity, BillingConnector.this, this.listener, billingClient) {

                @Override
                public void onPurchaseError(int cause, int errorCode) {
                    // Purchase errors also end the shared connection before the subclass is told.
                    endConnection();
                    BillingConnector.this.onPurchaseError(cause, errorCode);
                }

                @Override
                public void onPurchaseSuccess(PurchaseJson purchase) {
                    BillingConnector.this.onPurchase(purchase, false);
                }
           };

           // Process purchases.
           handler.onPurchasesUpdated(billingResult, purchases);
        }
        catch(Exception e) {
            AppLog.logException(e);
            // Any exception while processing updates is reported as a connection error, which also
            // ends the connection.
            handleError(0, 10003);
        }
    }

    /** Connection setup result. */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        try {
            // Connected.
            if (billingResult.getResponseCode() == 0) {
                // Response code 0 is the library's OK code; any other code is reported as error
                // 10001 with cause 5.
                notifyClientReady();
            }
            else {
                // Notify user.
                handleError(5, 10001);
            }
        }
        catch(Exception e) {
            AppLog.logException(e);
            // Notify user.
            handleError(0, 10002);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
         // Only forwarded; the static client is kept and no reconnect is attempted here.
         onDisconnected();
    }

    public void cancelTimeout() {
        AppLog.logWarning("app18", "cancelTimeOut !");
        CountDownTimer timer = timeoutTimer;
        if (timer != null) {
            timer.cancel();
            timeoutTimer = null;
        }
    }

    public boolean isReady() {
        try {
            return billingClient != null && billingClient.isReady();
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------------
    // Public utils
    // ------------------------------------------------------------------------------------------------

    public void setListener(PurchaseManager listener) {
        // Must be set before purchase updates arrive, because onPurchasesUpdated reads it at that
        // moment.
        this.listener = listener;
    }

    public void startTimeout() {

        try {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            timedOut = false;
            // Total and interval are both 8000 ms, so onTick does nothing useful and onFinish
            // fires once after 8 seconds.
            timeoutTimer = new CountDownTimer(8000L, 8000L) {

                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    AppLog.logError("app18", "Timeout Billing Connection");
                    timedOut = true;
                    // Cleared so a later cancelTimeout does not touch a timer that has already
                    // finished.
                    timeoutTimer = null;
                    handleError(0, 10005);
                }
            }.start();
        }
        catch(Exception e) {
            AppLog.logException(e);
            handleError(0, 10006);
        }
    }

    /** Start Play Store connection, or reuse a ready one. */
    public void connect() {

        try {
            if (hasActivity) {
                // The dialog is shown on every call, including when a ready client is reused.
                ViewUtils.showLoadingDialog(activity);
            }

            // Connection already established.
            if (isReady()) {
                notifyClientReady();
            }
            else {
                // Started before the client is built so that a connection that never answers still
                // ends in error 10005 after 8 seconds.
                startTimeout();

                BillingClient.Builder builder = BillingClient.newBuilder(activity);
                builder.enablePendingPurchases();
                builder.setListener(this);
                // Replaces the shared static client for all instances.
                billingClient = builder.build();

                // Connect. Result comes in onBillingSetupFinished().
                billingClient.startConnection(this);
            }
        }
        catch(Exception e) {
            AppLog.logException(e);
            handleError(0, 10004);
        }
    }
}
