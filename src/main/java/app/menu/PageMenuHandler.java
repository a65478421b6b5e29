/*
 * Builds and handles the options menu for the page named by pageName. inflateMenu picks a menu
 * resource from that page, and for the second-parents page from the current subpage, then asks
 * helpers to refresh item state. handleMenuItem maps each clicked item id to a sync, dialog,
 * filter or navigation action. The activity and page name are fixed at construction and shared by
 * both paths. Both methods catch and log any exception instead of letting it reach the caller.
 * History filter picks post a sync to the main thread 200 ms later.
 */
package app.menu;

import app.oblebex.DeviceAppsActions;
import app.oblebex.DeviceAppsSync;
import app.core.AppLog;
import app.device.ExportDialog;
import app.history.HistoryRequest;
import app.history.HistorySync;
import app.menu.adapter.MenuItem2;
import app.messages.MessageLoader;
import app.settings.MessageSettings;
import app.ui.HistoryMenuHelper;
import app.ui.NavigationClicks;
import app.ui.ParentApiHelper;
import app.ui.ViewUtils;
import app.vote.VoteManager;
import app.webblock.WebsitesAdapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

public class PageMenuHandler {

    @NonNull
    private final AppCompatActivity activity;
    /**
     * May be null, in which case inflateMenu adds no items.
     */
    @Nullable
    private final String pageName;

    public PageMenuHandler(@NonNull AppCompatActivity activity, @Nullable String pageName) {
        this.activity = activity;
        this.pageName = pageName;
    }

    /**
     * Only matching page names add items, so an unknown page leaves the menu as it was passed in.
     * A failure from any helper is logged, and items inflated before the failure stay in the menu.
     */
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        try {
            // Switching on a null String throws NullPointerException, so the null case returns
            // before the switch.
            if (pageName == null) return;
            switch (pageName) {
                case "page_second_parents":
                    // The second-parents page has no menu of its own; its items come from the
                    // subpage. A null or unlisted subpage adds nothing, which is also why the
                    // inner switch is guarded by the null check.
                    String pageId = ViewUtils.getSubpage(activity);
                    if (pageId != null) {
                        switch (pageId) {
                            case "page_websites":
                                String subpageName = HistoryMenuHelper.getSessionJ(activity);
                                if (subpageName != null) {
                                    // The websites menu is inflated only when the session value is
                                    // exactly "block_static_domains"; any other value leaves this
                                    // subpage with no items.
                                    if ("block_static_domains".equals(subpageName)) {
                                        inflater.inflate(R.menu.webblock_menu, menu);
                                        // The adapter lookup may return null, and then the menu
                                        // item refresh is skipped.
                                        WebsitesAdapter fragment = app.webblock.ExportDialog.getWebsitesAdapter(activity);
                                        if (fragment != null) fragment.updateMenuItem();
                                    }
                                }
                                break;
                            case "page_device_apps":
                                inflater.inflate(R.menu.apps_context_menu, menu);
                                DeviceAppsActions.checkCurrentMenu(activity);
                                break;
                            case "page_time_zones":
                                inflater.inflate(R.menu.time_zones_menu, menu);
                                break;
                            case "page_checkout":
                                inflater.inflate(R.menu.checkout_menu, menu);
                                break;
                            case "page_history":
                                inflater.inflate(R.menu.history_menu, menu);
                                // Uses the same "page_history" key that the history filter cases
                                // in handleMenuItem pass to selectMenuItem.
                                HistoryMenuHelper.restoreSelectedMenuItem(activity, "page_history");
                                break;
                        }
                    }
                    break;
                case "page_devices":
                    inflater.inflate(R.menu.device_page_menu, menu);
                    VoteManager.updateVoteIcon(activity);
                    break;
                case "page_messages":
                    inflater.inflate(R.menu.message_page_menu, menu);
                    break;
                case "get_kid_code":
                    inflater.inflate(R.menu.kid_code_menu, menu);
                    break;
                case "page_settings":
                    inflater.inflate(R.menu.menu1, menu);
                    break;
            }
        } catch (Exception exc) {
            AppLog.logException(exc);
        }
    }

    /**
     * Returns true when the id matched a case and its action completed. Returns false for unknown
     * ids, and also when a matched case threw, because the exception is logged and control falls
     * through to the final return. The lint suppression covers switching on R.id values that the
     * build may not treat as constants.
     */
    @SuppressLint("NonConstantResourceId")
    public boolean handleMenuItem(@NonNull MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Devices
                case R.id.sync_device_apps:
                    ViewUtils.toggleSearchBar(activity, false, true, true);
                    // Throws, and is logged, if the pager is missing or its tag is not a MenuItem2.
                    String syncDeviceToken = ((MenuItem2) ((AppViewPager) activity.findViewById(R.id.pager)).getTag()).token;
                    // The sync runs only for a non-null token that is neither of the two fixed
                    // 32-character tokens. For those tokens the item is still reported as handled.
                    if (syncDeviceToken != null && !syncDeviceToken.equals("windows1234567890123456789012345") && !syncDeviceToken.equals("android1234567890123456789012345"))
                        DeviceAppsSync.syncApps(activity, syncDeviceToken);
                    return true;
                case R.id.sync_devices:
                    ExportDialog.syncDevices(activity, true);
                    return true;
                // Messages
                case R.id.sync_messages:
                    new MessageLoader(activity, true, false).execute();
                    return true;
                case R.id.settings_messages_id:
                    MessageSettings.open(activity, false, 2);
                    return true;
                // Kid Code
                case R.id.sync_kid_code:
                    ParentApiHelper.requestNewKidCode(activity);
                    return true;
                // History
                case R.id.sync_history_id: {
                    ViewUtils.toggleSearchBar(activity, false, true, true);
                    // Reads the session key with the same argument 2 that scheduleDelayedSync
                    // uses. The sync is skipped for a null key and for the same two fixed tokens
                    // checked in the device-apps case.
                    String code = HistoryMenuHelper.getSessionKey(activity, 2);
                    if (code != null) {
                        if (!code.equals("windows1234567890123456789012345") && !code.equals("android1234567890123456789012345")) {
                            HistorySync.syncHistory(activity, code);
                        }
                    }
                    return true;
                }
                case R.id.all_history_id:
                    // Each history filter case schedules a sync only when selectMenuItem returns
                    // true; the menu event counts as handled either way.
                    if (HistoryMenuHelper.selectMenuItem(activity, R.id.all_history_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                case R.id.filter_location_id:
                    if (HistoryMenuHelper.selectMenuItem(activity, R.id.filter_location_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                case R.id.all_history_loc_id:
                    if (HistoryMenuHelper.selectMenuItem(activity, R.id.all_history_loc_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                case R.id.web_history_id:
                    if (HistoryMenuHelper.selectMenuItem(activity, R.id.web_history_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                case R.id.web_history_18_plus_id:
                    if (HistoryMenuHelper.selectMenuItem(activity, R.id.web_history_18_plus_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                // Device Apps
                case R.id.search_app_id:
                    ViewUtils.toggleSearchBar(activity, true, true, true);
                    return true;
                case R.id.search_back_id:
                    ViewUtils.toggleSearchBar(activity, false, true, true);
                    return true;
                case R.id.black_list_apps_menu_id:
                    ViewUtils.applyMenuFilter(activity, R.id.black_list_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.white_list_apps_menu_id:
                    ViewUtils.applyMenuFilter(activity, R.id.white_list_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.timezone_list_apps_menu_id:
                    ViewUtils.applyMenuFilter(activity, R.id.timezone_list_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.new_apps_menu_id:
                    ViewUtils.applyMenuFilter(activity, R.id.new_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.all_apps_menu_id:
                    ViewUtils.applyMenuFilter(activity, R.id.all_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.deafault_apps_policy_id:
                    View appsFilter = activity.findViewById(R.id.apps_filter_id);
                    ViewUtils.showPopupMenu(activity, appsFilter, R.layout.app_policy_popup);
                    return true;
                // Time Zones
                case R.id.rules_policy_id:
                    // The popup is anchored to the view that has the same id as the clicked item,
                    // looked up at click time.
                    View timeZonePolicy = activity.findViewById(R.id.rules_policy_id);
                    ViewUtils.showPopupMenu(activity, timeZonePolicy, R.layout.time_zones_policy_app_menu);
                    return true;
                case R.id.add_time_zone_id:
                    DialogInterface.OnClickListener listenerTimeZoneOKListener = NavigationClicks.createDialogClickListener(activity, 308);
                    ViewUtils.showConfirmDialog(activity, activity.getString(R.string.add_time_zone_quest), listenerTimeZoneOKListener);
                    return true;
                // Web Block
                case R.id.edit_mode_webblock_id:
                    app.webblock.ExportDialog.toggleEditMode(activity, item);
                    return true;
                case R.id.add_webblock_id:
                    // Uses the Safe lookup and skips the add dialog when no adapter is returned.
                    WebsitesAdapter webBlock = app.webblock.ExportDialog.getWebsitesAdapterSafe(activity);
                    if (webBlock != null) webBlock.showAddDialog();
                    return true;
                // Checkout
                case R.id.close_checkout_id:
                    ViewUtils.onBackNavigate(activity, true);
                    return true;
            }
        } catch (Exception exc) {
            AppLog.logException(exc);
        }
        // Reached for ids with no case and after any caught exception.
        return false;
    }

    /**
     * Does nothing when delayed is false. Otherwise it reads the session key now, at selection
     * time, and posts the request 200 ms later only if the key is non-null. Unlike the sync item
     * case, it does not skip the two fixed tokens. A failure while reading the key is logged and
     * nothing is posted.
     */
    private void scheduleDelayedSync(boolean delayed) {
        if (delayed) {
            try {
                String code = HistoryMenuHelper.getSessionKey(activity, 2);
                if (code != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // A new Handler is created for each call, so each scheduled sync has its own
                    // handler as the target of its queued work.
                    handler.postDelayed(() -> runSyncThenClear(code, handler), 200);
                }
            } catch (Exception exc) {
                AppLog.logException(exc);
            }
        }
    }

    /**
     * Starts the history request, then removes every pending callback and message of this handler
     * only. Because each schedule call has its own handler, other syncs already posted to the same
     * looper still run.
     */
    private void runSyncThenClear(@NonNull String code, @NonNull Handler handler) {
        new HistoryRequest(activity, code, true).start();
        handler.removeCallbacksAndMessages(null);
    }
}
