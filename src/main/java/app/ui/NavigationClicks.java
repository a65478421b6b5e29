/*
 * Routes clicks from the activity's views and dialogs to app actions. createViewClickListener and
 * createDialogClickListener return lambdas that capture the activity and forward to the private
 * handlers. handleClick dispatches on the view id: login, pager paging, captcha check then forgot
 * password, the install help page, and opening a market page. handleDialogClick acts only on the
 * positive button. Exceptions are logged, not propagated.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.auth.AuthUtils;
import app.auth.ForgotPassFragment;
import app.core.AppLog;
import app.core.NavigationDrawer;
import app.dialog2.ErrorDialogHelper;
import app.timezones.TimeZoneAdapter;
import app.timezones.TimeZoneManager;
import app.ui.dialog.CodeDialogs;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.customview.ObleBexListView;

public class NavigationClicks {

    /**
     * Unlocks the drawer and resets the action-bar arrow. It selects drawer item 1 in guest mode
     * and 0 otherwise, stops the app list's fling unless bScroll is true, and returns the pager to
     * page 0.
     */
    @SuppressLint("WrongConstant")
    public static void resetDrawerAndPager(final AppCompatActivity currentActivity, final DrawerLayout drawerLayout, boolean bScroll) {
        try {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ViewUtils.animateActionBarArrow(currentActivity, false);
            NavigationDrawer drawer = app.state.AppState.appContext;
            drawer.setSelected(drawer.guestMode ? 1 : 0);
            if (!bScroll) {
                ViewUtils.stopListFling((ObleBexListView) currentActivity.findViewById(R.id.device_apps_list_id));
            }
            AppViewPager pager = currentActivity.findViewById(R.id.pager);
            pager.setCurrentItem(0);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Any button other than positive is ignored. When the zone edit adapter is standalone, error
     * dialog 28 is shown instead of the action. Id 308 reloads time zones, 309 deletes a zone
     * using the captured args, and other ids do nothing.
     */
    private static void handleDialogClick(AppCompatActivity currentActivity, int id, Object[] args,
                                            DialogInterface dialog, int which) {
        int action = which;
        try {
            if (action != DialogInterface.BUTTON_POSITIVE) return;
            TimeZoneAdapter adapter = TimeZoneManager.getZoneEditAdapter(currentActivity);
            if (adapter != null && adapter.standalone) {
                ErrorDialogHelper.showDialog(currentActivity, 28);
                return;
            }
            switch (id) {
                case 308:
                    TimeZoneManager.reloadTimezones(currentActivity);
                    break;
                case 309:
                    TimeZoneManager.deleteZone(currentActivity, args);
                    break;
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @SuppressLint({"InlinedApi", "WrongConstant"})
    private static void handleClick(final AppCompatActivity currentActivity, final View view) {
        int position;
        try {
            int vId = view.getId();

            if (vId == R.id.loginBtn) { AccountFlow.submitLogin(currentActivity); }
            else if (vId == R.id.arrow_next) {
                AppViewPager pager = currentActivity.findViewById(R.id.pager);
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
            else if (vId == R.id.arrow_back) {
                AppViewPager pager = currentActivity.findViewById(R.id.pager);
                // On page 0 the computed position is -1, so back does nothing.
                position = pager.getCurrentItem() - 1;
                if (position >= 0) pager.setCurrentItem(position);
            }
            else if (vId == AppState.viewIds[3]) {
                // On success the shared codeDialog is dismissed and cleared, then forgot-password
                // runs through the logged-in fragment if one exists, otherwise through
                // AccountFlow. The code image is replaced in both outcomes, so a failed attempt
                // gets a new image.
                if (CaptchaUtils.verifyNumber(currentActivity, view)) {
                    app.state.AppState.codeDialog.dismiss();
                    app.state.AppState.codeDialog = null;
                    ForgotPassFragment frag = AuthUtils.getMainLoggedInFragment(currentActivity);
                    if (frag != null) frag.submitForgotPassword(false);
                    else AccountFlow.submitForgotPassword(currentActivity, false);
                }
                else AppLog.logDebug("app1", "NO VALID CAPTCHA !");
                CodeDialogs.replaceCodeImage(currentActivity, view);
            }
            else if (vId == R.id.newdev_info_btn) {
                ViewUtils.showPageView(currentActivity, "page_help_install_pc");
                ViewUtils.setSubpage(currentActivity, "page_help_install_pc");
                AppViewPager pager = currentActivity.findViewById(R.id.pager);
                // Shows the install help subpage, then moves the pager to page 1 where it is
                // displayed.
                position = 1;
                pager.setCurrentItem(position);
            }
            else if (vId == R.id.panterow_app_btn) AppUtils2.openMarketPage(currentActivity, "com.example.companion");
            // Logged for every click that did not throw, including ids matching no branch.
            AppLog.logDebug("app1", "vId = " + vId);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * args are captured when the listener is created and passed unchanged on each click, for
     * example to deleteZone for dialog 309.
     */
    public static DialogInterface.OnClickListener createDialogClickListener(final AppCompatActivity activity, final int dlgId, Object... args) {
        return (dialog, which) -> handleDialogClick(activity, dlgId, args, dialog, which);
    }

    private static void forwardClick(final AppCompatActivity activity, final View view) {
        handleClick(activity, view); }

    public static View.OnClickListener createViewClickListener(final AppCompatActivity activity) {
        return (view) -> forwardClick(activity, view);
    }

}
