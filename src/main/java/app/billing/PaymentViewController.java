/*
 * Drives an activity's payment panel: the constructor looks up the views once, then update()
 * decides from the global AppState what the panel shows. With no pending owner info it reads the
 * cached access rights: paused shows the panel with the pause box, inactive shows a subscribe
 * message with the settings button and a clickable payment button, and active hides the panel.
 * Non-null owner info instead shows an owner error text and hides the payment button box. Every
 * show or hide goes through setVisibilityDelayed, which sets visibility at once or animates after
 * the pause delay. Clicking the payment button starts a PurchaseManager whose loaded plans open a
 * PaymentPage.
 */
package app.billing;

import app.ui.AppUtils;
import app.ui.ViewUtils;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.AppState;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;

import app.model.ProductCatalog;
import access.AccessRights;
import access.OwnerInfo;
import app.model.PlanInfo;

import app.html.HtmlListBuilder;
import app.payment.PaymentPage;
import app.text.ColoredMessage;

public class PaymentViewController {

    private final AppCompatActivity activity;

    // Views.
    private final View paymentView;
    private final View errorOwnerBox;      // Error, owner mismatch.
    private final View paymentButtonBox;
    private final View settingsButton;
    // Text views.
    private final TextView infoText;
    private final TextView errorText;
    private final View paymentButton;

    private final long pauseDelayMs;        // Delay in ms.
    private final View pauseInfoBox;

    /**
     * Duration in ms passed to each expand animation.
     */
    private final long animDuration = 300L;

    public PaymentViewController(AppCompatActivity activity, long pauseDelayMs) {
        this.activity = activity;

        paymentView = activity.findViewById(R.id.payment_view_id);
        errorOwnerBox = activity.findViewById(R.id.payment_box_error_owner);
        paymentButtonBox = activity.findViewById(R.id.payment_box_button);
        settingsButton = activity.findViewById(R.id.payment_button_settings_id);

        // Text views.
        infoText = activity.findViewById(R.id.payment_view_info_text_id);
        errorText = activity.findViewById(R.id.payment_text_error_owner);
        paymentButton = activity.findViewById(R.id.payment_button_id);

        // For example, 0 or -50 becomes 100 ms, while 500 stays 500 ms.
        this.pauseDelayMs = pauseDelayMs <= 0L ? 100L : pauseDelayMs;
        pauseInfoBox = activity.findViewById(R.id.pause_info_box_id);

        // Runs once, so the padding reflects the screen width at construction time.
        applyPadding();
    }

    // ------------------------------------------------------------------------------------------------
    // Utils
    // ------------------------------------------------------------------------------------------------

    private String buildErrorMessage(OwnerInfo oi) {

        // The email is placed between bold tags in an HTML string that update renders with
        // htmlToSpannedNoContext.
        final String o = oi.ownerEmail;

        String msg;

        // Mismatch is checked first, so when both flags are set the mismatch text wins and the
        // email is not shown.
        if (oi.ownerMismatch) {
            msg = activity.getString(R.string.abc_owner_mishmash) + "<br>"
                    + activity.getString(R.string.abc_please_contact_us);
        }
        else if (oi.purchaseDeleted) {
            msg = activity.getString(R.string.abc_delete_purchase_owner_email) + " <b>" + o + "</b>";
            msg += "<br>" + activity.getString(R.string.abc_please_contact_us);
        }
        else {
            msg = activity.getString(R.string.abc_owner_error_part1) + " <b>" + o + "</b>";
            msg += "<br>" + activity.getString(R.string.abc_owner_error_part2);
        }

        return msg;
    }

    private void applyPadding() {

        try {
            final int pFree = AppUtils.dipFloatToPx(activity, 5f);
            final int pBottom = AppUtils.dipFloatToPx(activity, 8f);

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // For example, a 1080 px wide display gives 108 px of left and right padding.
            int padding = (int) (dm.widthPixels * 0.1);

            // Top padding is 5 dp and bottom padding 8 dp, converted to pixels above.
            settingsButton.setPadding(padding, pFree, padding, pBottom);
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Checkout and callbacks
    // ------------------------------------------------------------------------------------------------

    private void openPayment(View paymentButton) {
        if (app.state.AppState.optionsMenu != null) {
            app.state.AppState.optionsMenu.close();
        }
        // Disabled so that repeated taps do not start several purchase flows; this class never
        // re-enables it, and the button is also handed to PurchaseManager.
        paymentButton.setEnabled(false);

        // The instance is not kept; its onPlansLoaded override opens the payment page with the
        // loaded catalog and plan.
        new PurchaseManager(activity, null, 401, paymentButton) {

            @Override
            public void onPlansLoaded(ProductCatalog productDetails, PlanInfo planInfo) {
                new PaymentPage(activity, null, productDetails, planInfo);
            }

        };
    }

    private void showSubscribeInfo(boolean show) {

        try {
            // Hiding only hides the text; a click listener attached earlier stays on the payment
            // button.
            if (!show) {
                infoText.setVisibility(View.GONE);
                return;
            }
            // Status.
            int status;

            // The status text depends on subscribeOff.
            status =  (AppState.cacheStore.subscribeOff ? R.string.abc_subscribe_off3 : R.string.abc_subscribe_inactive);

            // A single orange entry built from the status text and the rules text joined by a
            // comma.
            List<ColoredMessage> messages = new ArrayList<>();

            String msg =  activity.getString(status) + ", " + activity.getString(R.string.abc_rules_no_func2)
                    ;

            messages.add(new ColoredMessage(msg, "#ff6600"));
            // Show purchase info.
            HtmlListBuilder html = new HtmlListBuilder(messages, 0.3F, true);

            infoText.setText(AppUtils.htmlToSpannedNoContext(html.toHtml()));
            infoText.setVisibility(View.VISIBLE);

            // Setting the listener replaces any previous one, so repeated calls do not stack click
            // handlers.
            paymentButton.setOnClickListener(this::openPayment);
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
    }

    private void animateTo(int to) {
        // The visibility value passed to setVisibilityDelayed is forwarded as the animation's
        // target.
        ViewUtils.animateExpand(paymentView, paymentView, 0, to, animDuration);
    }

    // ------------------------------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------------------------------

    public void update(boolean animate) {

        try {
            // A non-null value selects the owner error branch, whatever the access rights say.
            final OwnerInfo ownerInfo = AppState.pendingQueue;

            if (ownerInfo == null) {

                paymentButtonBox.setVisibility(View.VISIBLE);
                errorOwnerBox.setVisibility(View.GONE);

                final AccessRights ai = AppState.cacheStore;
                // Without cached rights the panel is hidden at once, with no animation.
                if (ai == null) {
                    setVisibilityDelayed(View.GONE, false);
                    return;
                }

                // Default values (payment view, pause info and subscribe button hidden).
                int paymentVisibility = View.GONE;
                int pauseVisibility = View.GONE;
                int subscribeVisibility = View.GONE;

                // A pause takes precedence, so the active flag is only read when payment is not
                // paused.
                if (ai.paymentPaused) {
                    showSubscribeInfo(false);
                    paymentVisibility = View.VISIBLE;
                    pauseVisibility = View.VISIBLE;
                }
                else {
                    if (!ai.active) {
                        showSubscribeInfo(true);
                        paymentVisibility = View.VISIBLE;
                        subscribeVisibility = View.VISIBLE;
                    }
                    else {
                        showSubscribeInfo(false);
                    }
                }

                // Leave the boxes unchanged while a visible payment view is being hidden.
                boolean paymentViewVisible = paymentView.getVisibility() == View.VISIBLE;
                // Cases: panel hidden now, boxes updated; panel becoming or staying visible, boxes
                // updated; visible panel being hidden, boxes left as they are so its contents do
                // not change while it collapses.
                if (!paymentViewVisible || paymentVisibility == View.VISIBLE) {
                    pauseInfoBox.setVisibility(pauseVisibility);
                    settingsButton.setVisibility(subscribeVisibility);
                }

                setVisibilityDelayed(paymentVisibility, animate);
            }
            else {
                // Error: Owner mismatch.
                final String msg = buildErrorMessage(ownerInfo);
                this.errorText.setText(AppUtils.htmlToSpannedNoContext(msg));

                paymentButtonBox.setVisibility(View.GONE);
                errorOwnerBox.setVisibility(View.VISIBLE);

                // In the error branch the panel is always shown.
                setVisibilityDelayed(View.VISIBLE, animate);
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** Show or hide payment view, optionally after a delay. */
    public void setVisibilityDelayed(int visibility, boolean animate) {

        try {
            if (paymentView != null) {
                if (animate) {
                    // Handler() binds to the calling thread's looper, so update must run on a
                    // looper thread such as the main thread; otherwise the exception is logged and
                    // nothing changes.
                    new Handler().postDelayed(() ->
                                                       PaymentViewController.this.animateTo(visibility), pauseDelayMs);
                }
                else {
                    paymentView.setVisibility(visibility);
                }
            }
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
    }
}
