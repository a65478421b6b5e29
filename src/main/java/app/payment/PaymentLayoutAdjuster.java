/*
 * Shrinks the payment page body, never growing it, so that the body, the button container and a
 * 20dp gap fit into the activity's available height. The work runs once, from the constructor.
 */
package app.payment;

import app.ui.AppUtils;
import app.ui.ViewUtils;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;

import net.zalrifen.games.app.R;

public class PaymentLayoutAdjuster {
    private final AppCompatActivity activity;

    public PaymentLayoutAdjuster(AppCompatActivity activity) {
        this.activity = activity;
        adjustBodyHeight();
    }

    private void adjustBodyHeight() {
        try {
            View buttonContainer = activity.findViewById(R.id.button_payment_page_id);
            View bodyContainer = activity.findViewById(R.id.body_payment_page_id);
            int availableHeight = ViewUtils.getAvailableHeight(activity);
            int buttonHeight = ViewUtils.measureHeight(buttonContainer);
            AppLog.logDebug("app18", "buttonHeight = " + buttonHeight);
            int bodyHeight = ViewUtils.measureHeight(bodyContainer);
            // Any zero measurement skips the adjustment.
            if (availableHeight == 0 || buttonHeight == 0 || bodyHeight == 0) return;
            // Example: available 1000 px, buttons 200 px and a gap of 60 px give 740. A 900 px
            // body is cut to 740, and a 600 px body is left as it is.
            int usefulHeight = availableHeight - (buttonHeight + AppUtils.dipFloatToPx(activity, 20f));
            // Увеличение высоты не устанавливаем.
            if (bodyHeight > usefulHeight) ViewUtils.setViewHeight(bodyContainer, usefulHeight);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
