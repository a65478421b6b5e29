package app.menu;

import app.apps.AppsMenu;
import app.oblebex.DeviceAppsSync;
import app.common.DialogListeners;
import app.common.KidCodeSync;
import app.common.PageActions;
import app.common.PageState;
import app.devices.DevicesSync;
import app.history.HistoryRequest;
import app.history.HistorySync;
import app.logging.ErrorLogger;
import app.messages.MessagesSyncTask;
import app.model.PagerTag;
import app.settings.MessageSettings;
import app.vote.VoteHelper;
import app.webblock.WebBlockPage;
import app.webblock.WebBlockPages;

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

/**
 * Inflates the options menu for the current page and handles its item clicks. Every failure is
 * logged and swallowed, never thrown to the activity.
 */
public class PageMenuHandler {

    @NonNull
    private final AppCompatActivity activity;
    @Nullable
    private final String pageName;

    public PageMenuHandler(@NonNull AppCompatActivity activity, @Nullable String pageName) {
        this.activity = activity;
        this.pageName = pageName;
    }

    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        try {
            // A null page name inflates nothing. Switching on a null String would throw.
            if (pageName == null) return;
            switch (pageName) {
                case "page_second_parents":
                    // On this page the menu depends on the current sub page. A null or unlisted
                    // sub page leaves the menu empty.
                    String pageId = PageActions.getCurrentSubPage(activity);
                    if (pageId != null) {
                        switch (pageId) {
                            case "page_websites":
                                String subpageName = PageState.getWebsitesMode(activity);
                                if (subpageName != null) {
                                    // Websites get a menu only in static-domain mode. Other modes
                                    // add no items.
                                    if ("block_static_domains".equals(subpageName)) {
                                        inflater.inflate(R.menu.webblock_menu, menu);
                                        WebBlockPage fragment = WebBlockPages.current(activity);
                                        // Runs after inflation so the fragment can update the
                                        // items just added.
                                        if (fragment != null) fragment.refreshMenu();
                                    }
                                }
                                break;
                            case "page_device_apps":
                                inflater.inflate(R.menu.apps_context_menu, menu);
                                AppsMenu.prepare(activity);
                                break;
                            case "page_time_zones":
                                inflater.inflate(R.menu.time_zones_menu, menu);
                                break;
                            case "page_checkout":
                                inflater.inflate(R.menu.checkout_menu, menu);
                                break;
                            case "page_history":
                                inflater.inflate(R.menu.history_menu, menu);
                                PageState.prepare(activity, "page_history");
                                break;
                        }
                    }
                    break;
                case "page_devices":
                    inflater.inflate(R.menu.device_page_menu, menu);
                    VoteHelper.updateVoteIcon(activity);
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
            // An exception partway through can leave the menu partly inflated.
            ErrorLogger.log(exc);
        }
    }

    /**
     * R ids may not be compile-time constants in library modules, which lint flags for this
     * switch.
     */
    @SuppressLint("NonConstantResourceId")
    public boolean handleMenuItem(@NonNull MenuItem item) {
        try {
            // Returns true for every listed id, even when the action is skipped. Unknown ids and
            // caught exceptions return false, so the click is passed on.
            switch (item.getItemId()) {
                // Devices
                case R.id.sync_device_apps:
                    PageActions.setSearchMode(activity, false, true, true);
                    // Throws, and is logged, if the pager is missing or its tag is not a PagerTag.
                    String syncDeviceToken = ((PagerTag) ((AppViewPager) activity.findViewById(R.id.pager)).getTag()).token;
                    // Only non-null tokens other than the two fixed values start an app sync.
                    if (syncDeviceToken != null && !syncDeviceToken.equals("windows1234567890123456789012345") && !syncDeviceToken.equals("android1234567890123456789012345"))
                        DeviceAppsSync.sync(activity, syncDeviceToken);
                    return true;
                case R.id.sync_devices:
                    DevicesSync.sync(activity, true);
                    return true;
                // Messages
                case R.id.sync_messages:
                    new MessagesSyncTask(activity, true, false).execute();
                    return true;
                case R.id.settings_messages_id:
                    MessageSettings.open(activity, false, 2);
                    return true;
                // Kid Code
                case R.id.sync_kid_code:
                    KidCodeSync.sync(activity);
                    return true;
                // History
                case R.id.sync_history_id: {
                    PageActions.setSearchMode(activity, false, true, true);
                    // Same rule as the app sync: a null code or either fixed value skips the
                    // history sync.
                    String code = PageState.getDeviceCode(activity, 2);
                    if (code != null) {
                        if (!code.equals("windows1234567890123456789012345") && !code.equals("android1234567890123456789012345")) {
                            HistorySync.sync(activity, code);
                        }
                    }
                    return true;
                }
                case R.id.all_history_id:
                    // A delayed sync starts only when selectMenuItem reports true. The five
                    // history filters share this pattern.
                    if (PageState.selectMenuItem(activity, R.id.all_history_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                case R.id.filter_location_id:
                    if (PageState.selectMenuItem(activity, R.id.filter_location_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                case R.id.all_history_loc_id:
                    if (PageState.selectMenuItem(activity, R.id.all_history_loc_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                case R.id.web_history_id:
                    if (PageState.selectMenuItem(activity, R.id.web_history_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                case R.id.web_history_18_plus_id:
                    if (PageState.selectMenuItem(activity, R.id.web_history_18_plus_id, "page_history"))
                        scheduleDelayedSync(true);
                    return true;
                // Device Apps
                case R.id.search_app_id:
                    PageActions.setSearchMode(activity, true, true, true);
                    return true;
                case R.id.search_back_id:
                    PageActions.setSearchMode(activity, false, true, true);
                    return true;
                case R.id.black_list_apps_menu_id:
                    PageActions.applyAppsFilter(activity, R.id.black_list_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.white_list_apps_menu_id:
                    PageActions.applyAppsFilter(activity, R.id.white_list_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.timezone_list_apps_menu_id:
                    PageActions.applyAppsFilter(activity, R.id.timezone_list_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.new_apps_menu_id:
                    PageActions.applyAppsFilter(activity, R.id.new_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.all_apps_menu_id:
                    PageActions.applyAppsFilter(activity, R.id.all_apps_menu_id, "page_device_apps");
                    return true;
                case R.id.deafault_apps_policy_id:
                    View appsFilter = activity.findViewById(R.id.apps_filter_id);
                    PageActions.showPopup(activity, appsFilter, R.layout.app_policy_popup);
                    return true;
                // Time Zones
                case R.id.rules_policy_id:
                    // The popup anchors on the view found by the menu item's own id.
                    View timeZonePolicy = activity.findViewById(R.id.rules_policy_id);
                    PageActions.showPopup(activity, timeZonePolicy, R.layout.time_zones_policy_app_menu);
                    return true;
                case R.id.add_time_zone_id:
                    DialogInterface.OnClickListener listenerTimeZoneOKListener = DialogListeners.create(activity, 308);
                    PageActions.showConfirmDialog(activity, listenerTimeZoneOKListener, activity.getString(R.string.add_time_zone_quest));
                    return true;
                // Web Block
                case R.id.edit_mode_webblock_id:
                    WebBlockPages.toggleEditMode(activity, item);
                    return true;
                case R.id.add_webblock_id:
                    WebBlockPage webBlock = WebBlockPages.find(activity);
                    if (webBlock != null) webBlock.showAddDialog();
                    return true;
                // Checkout
                case R.id.close_checkout_id:
                    PageActions.closeCheckout(activity, true);
                    return true;
            }
        } catch (Exception exc) {
            ErrorLogger.log(exc);
        }
        return false;
    }

    /**
     * Private and only called with true here, so the false branch never runs.
     */
    private void scheduleDelayedSync(boolean delayed) {
        if (delayed) {
            try {
                // The device code is read now, not when the delayed task runs.
                String code = PageState.getDeviceCode(activity, 2);
                if (code != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Posts 200 ms later on the main thread. Two quick selections post two
                    // separate requests.
                    handler.postDelayed(() -> runSyncThenClear(code, handler), 200);
                }
            } catch (Exception exc) {
                ErrorLogger.log(exc);
            }
        }
    }

    private void runSyncThenClear(@NonNull String code, @NonNull Handler handler) {
        new HistoryRequest(activity, code, true).start();
        // Each call makes its own Handler, so this clears only what that Handler still holds, not
        // tasks from earlier selections.
        handler.removeCallbacksAndMessages(null);
    }
}
