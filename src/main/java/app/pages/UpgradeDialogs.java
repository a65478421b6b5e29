/*
 * Shows a bottom-sheet upgrade page while preventing a second one from stacking. Both public
 * methods first scan the activity's fragments for any BottomSheetPageFragment and return if one is
 * found; otherwise they show a new one under their own tag. One of them makes the sheet
 * non-cancelable and the other makes it cancelable. Any exception is logged instead of thrown.
 */
package app.pages;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.core.AppLog;

import java.util.List;

public class UpgradeDialogs {

    private static boolean hasUpgradeFragment(AppCompatActivity act) {
        try {
            List<Fragment> fragments =
                    act.getSupportFragmentManager().getFragments();
            // With no fragments attached, no sheet can be open.
            if (fragments.size() == 0)
                return false;
            for (int i = 0; i < fragments.size(); ++i) {
                Fragment fragment = (Fragment) fragments.get(i);
                // Any fragment of this type counts, whatever its tag, so an open sheet from either
                // method blocks both methods.
                if (fragment instanceof BottomSheetPageFragment)
                    return true;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return false;
    }

    public static void showUpgradeDialog(AppCompatActivity act) {
        try {
            if (UpgradeDialogs.hasUpgradeFragment(act))
                return;
            DialogFragment fragment =
                    new BottomSheetPageFragment();
            // Not cancelable: back presses and taps outside the sheet do not dismiss it.
            fragment.setCancelable(false);
            fragment.show(
                    act.getSupportFragmentManager(),
                    "fragment_upgrade_zalrifen");
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public static void showNeedUpgradeDialog(AppCompatActivity act) {
        try {
            if (UpgradeDialogs.hasUpgradeFragment(act))
                return;
            DialogFragment fragment =
                    new BottomSheetPageFragment();
            // Cancelable: the user can dismiss this sheet with back or with a tap outside it.
            fragment.setCancelable(true);
            fragment.show(
                    act.getSupportFragmentManager(),
                    "fragment_need_upgrade");
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
