/*
 * Wires the buttons of an upgrade bottom sheet whose root view is passed in. The static
 * setupUpgradeView does all the work, and the constructor keeps nothing. The upgrade button must
 * exist in the layout. If it is missing, the outer catch logs the error and the close button is
 * left unwired.
 */
package app.upgrade;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.pages.BottomSheetPageFragment;
import app.ui.AppUtils2;

import net.zalrifen.games.app.R;

/** The app-upgrade bottom sheets (fragment_upgrade_zalrifen, fragment_need_upgrade). */
public class UpgradeDialogUtils {

    public UpgradeDialogUtils(AppCompatActivity activity) {
    }

    /** The upgrade button opens the app's store page; the close button closes the sheet. */
    public static void setupUpgradeView(AppCompatActivity activity, View rootView, BottomSheetPageFragment fragment) {
        try {
            View upgradeButton = rootView.findViewById(R.id.upgrade_button_id);
            upgradeButton.setOnClickListener(view -> {
                try {
                    Intent intent = AppUtils2.getMarketIntent(activity);
                    // getMarketIntent can give null. Then no activity starts, but the sheet is
                    // still dismissed.
                    if (intent != null) {
                        activity.startActivity(intent);
                    }
                    fragment.dismissSafely();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            });

            View closeButton = rootView.findViewById(R.id.upgrade_close_id);
            // The close button is optional, so layouts without it skip this step.
            if (closeButton != null) {
                closeButton.setOnClickListener(view -> fragment.dismissSafely());
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
