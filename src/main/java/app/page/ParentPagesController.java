/*
 * Runs the pages of the parent section inside a ViewPager hosted by the given activity, handling
 * page selection, scroll-idle and pull-to-refresh events. The pager, its adapter and the
 * swipe-refresh layout are looked up from the activity's views. Each page name comes from
 * FooterUtils.getPageName on the adapter and a position, and "page_second_parents" branches
 * further on a subpage name from ViewUtils.getSubpage. onPageSelected calls loadPage, which resets
 * the toolbar, search bar, timer and scroll listeners, runs page-specific setup, and in its
 * finally block records the last page id and schedules the refresh layout update.
 * onPageScrollStateChanged runs reload work once the pager is idle, and onRefresh starts syncs for
 * the page at pageIndex before stopping the spinner.
 */
package app.page;

import app.core.AppLog;
import app.core.DialogConfig;
import app.core.PagePagerAdapter;
import app.core.ViewDataStore;
import app.device.ExportDialog;
import app.dialog.DatePickerDialog;
import app.billing.PaymentViewController;
import app.oblebex.DeviceAppsSync;
import app.history.HistoryRequest;
import app.history.HistorySync;
import app.menu.adapter.MenuItem2;
import app.messages.MessageLoader;
import app.notif.NotifRepository;
import app.payment.PaymentPage;
import app.person.FieldUpdater;
import app.state.AppState;
import app.timezones.TimeZoneAdapter;
import app.timezones.TimeZoneManager;
import app.ui.AppUtils;
import app.ui.ContactForm;
import app.ui.FooterUtils;
import app.ui.HistoryMenuHelper;
import app.ui.JsonUtils;
import app.ui.NotificationStore;
import app.ui.ParentApiHelper;
import app.ui.PromoController;
import app.ui.TimerHelper;
import app.ui.ViewUtils;
import app.database.DatabaseHelper;
import map.LocationSync;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.zalrifen.games.app.R;
import net.zalrifen.games.custom_class.CustomEditText;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.customview.AppViewPager.SwipeDirection;
import net.zalrifen.games.customview.ComboDateView;
import net.zalrifen.games.customview.CustomSwipeRefreshLayout;

import org.json.JSONObject;

/**
 * Registers itself on its own pager as the page-change listener in setupAdapter, and on the swipe
 * layout as the refresh listener in setupRefresh.
 */
public class ParentPagesController implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * First taken from the pager in ensureAdapter, then replaced by the adapter PagerSetup builds
     * each time setupAdapter runs.
     */
    private PagePagerAdapter adapter;
    /**
     * Fade-in loaded in the constructor with a 350 ms duration and played on the current page's
     * view by startPageAnimation.
     */
    private Animation fadeAnimation;
    /**
     * Its listeners are detached on every scroll-idle event and added again only for the subpages
     * that have a search.
     */
    private CustomEditText searchEdit;
    private AppCompatActivity activity;
    private AppViewPager pager;
    private CustomSwipeRefreshLayout swipeRefresh;
    /**
     * Position of the last loaded page; onRefresh returns at once while it is -1. The constructor
     * sets it to 0 and loadPage updates it.
     */
    private int pageIndex = -1;

    /**
     * The lint suppression covers the restricted ActionBar call setShowHideAnimationEnabled below.
     */
    @SuppressLint("RestrictedApi")
	public ParentPagesController(AppCompatActivity activity) {
        try {
            this.activity = activity;
            findViews();
            ViewUtils.setToolbarLogo(activity, 0);
            // The same value 3 is the first PageState argument in runPageTask.
            AppState.menuId = 3;
            pageIndex = 0;

            ActionBar actionBar = this.activity.getSupportActionBar();
            // With no support action bar the constructor stops here, so pager, adapter, fade
            // animation and the refresh listener stay unset.
            if (actionBar == null) return;
            actionBar.setShowHideAnimationEnabled(false);
            actionBar.show();
            FooterUtils.setFooterVisible(activity, false);

            DrawerLayout drawer = activity.findViewById(R.id.myDrawer);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // The pager must be found before ensureAdapter, which reads the adapter from it.
            ensurePager();
            ensureAdapter();
            // Disables user swiping between pages; position changes come from setCurrentItem calls
            // such as the one in openMessagesPage.
            pager.setAllowedSwipeDirection(SwipeDirection.none);

            fadeAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
            fadeAnimation.setDuration(350);
            setupRefresh();

            AppLog.logVerbose("app4", "ParentPages !");
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1000", ex);
        }
    }

    /**
     * findViewById returns null for an id missing from the layout, which leaves the matching field
     * null.
     */
    private void findViews() {
        try {
            swipeRefresh = activity.findViewById(R.id.swipe_refresh_id);
            searchEdit = activity.findViewById(R.id.bar_search_edit_id);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Looks the pager up only once; later calls keep the stored view.
     */
    private void ensurePager() {
        try {
            if (pager == null) {
                pager = activity.findViewById(R.id.pager);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * A pager with no adapter leaves the field null, and an adapter of another type throws a
     * ClassCastException, which is logged as ppg-1003.
     */
    private void ensureAdapter() {
        try {
            if (adapter == null) {
                if (pager == null) ensurePager();
                if (pager != null) {
                    adapter = (PagePagerAdapter) pager.getAdapter();
                }
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1003", ex);
        }
    }

    /**
     * Reads the id that loadPage's finally block saves with AppUtils.setLastPageId. Called from
     * inside loadPage before that save, so it still sees the page being left.
     */
    private boolean isPrevPageSecondParents() {
        try {
            String prevPage = AppUtils.getLastPageId(activity);
            AppLog.logDebug("app12", "prevPage = " + prevPage);
            if (prevPage == null) return false;
            return prevPage.equals("page_second_parents");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * Pull-to-refresh starts disabled; loadPage also disables it at the start of every page load.
     */
    private void setupRefresh() {
        try {
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setEnabled(false);
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1001", ex);
        }
    }

    /**
     * Rebuilds the adapter, starts a device sync with the given refresh flag, then handles
     * position 0. pageIndex is left unchanged here.
     */
    public void reloadPages(boolean refresh) {
        try {
            setupAdapter();
            ExportDialog.syncDevices(activity, refresh);
            String curPage = FooterUtils.getPageName(adapter, 0);
            showPageDelayed(curPage);
            runPageTask(0, curPage, null);
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1004", ex);
        }
    }

    /**
     * Removing this listener before adding it keeps repeated calls from registering it twice,
     * which would run loadPage twice per page change.
     */
    private void setupAdapter() {
        DrawerLayout drawer = activity.findViewById(R.id.myDrawer);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        adapter = new PagerSetup(activity, pager).setupPager();
        pager.removeOnPageChangeListener(this);
        pager.addOnPageChangeListener(this);
    }

    /**
     * Builds a PageState from the fixed value 3, the position, the page name, the subpage (null
     * for top-level pages) and 0, then makes it current.
     */
    private void runPageTask(int pageNum, String pageName, String curSubpage) {
        PageState pageSupport = new PageState(3, pageNum, pageName, curSubpage, 0);
        pageSupport.makeCurrent();
    }

    /**
     * The flag is the isPrevPageSecondParents result. Arriving from any other page with a stale
     * "last_sync_devices" config forces a device sync; returning from "page_second_parents" never
     * syncs here.
     */
    private void showDeviceList(boolean uiVisible) {
        boolean expired = DatabaseHelper.isConfigStale(activity, "last_sync_devices");
        if (!uiVisible) {
            if (expired) ExportDialog.syncDevices(activity, true);
        }

        ViewUtils.setScrollListener(activity, R.id.device_list_id, true);
    }

    /**
     * Runs 250 ms after loadPage shows the masked placeholder code.
     */
    private void showGetKidCode() {
        ParentApiHelper.requestNewKidCode(activity);
    }

    /**
     * false jumps without a smooth scroll; ViewPager reports a changed position through
     * onPageSelected, which runs loadPage.
     */
    private void setCurrentPage(int position) {
        pager.setCurrentItem(position, false);
    }

    /**
     * Passes the page name and the swipe layout to ViewUtils.setupRefreshLayout; the name may be
     * null.
     */
    private void scrollTo(String pageName) {
        ViewUtils.setupRefreshLayout(activity, swipeRefresh, pageName);
    }

    /**
     * loadPage calls this before it sets AppState.enabled to true, so if the flag starts false the
     * first load shows no fade and later loads do. A null current page throws, and that is logged
     * as ppg-1006.
     */
    private void startPageAnimation() {
        try {
            if (AppState.enabled) {
                Fragment page = adapter.getCurrentPage();
                View pageView = page.getView();
                if (pageView != null)
                    pageView.startAnimation(fadeAnimation);
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1006", ex);
        }
    }

    /**
     * The 250 ms delay lets the page work already posted by loadPage run before the refresh layout
     * is set up for the page.
     */
    private void showPageDelayed(final String pageId) {
        try {
            pager.postDelayed(() -> scrollTo(pageId), 250);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * GONE also removes the tab row from the layout, not just from view.
     */
    private void setWebBlockTabsVisible(boolean uiVisible) {
        try {
            TabLayout tabLayout = activity.findViewById(R.id.tab_layout_webblock);
            if (tabLayout == null) return;
            tabLayout.setVisibility(uiVisible ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * A null platform throws at equals, and the exception is logged, leaving the tabs and session
     * unchanged.
     */
    private void setupWebBlockTabs(String platform) {
        try {
            AppViewPager viewPager = activity.findViewById(R.id.tab_webblock_pager);
            if (viewPager == null) return;
            String pageId = null;
            // On "windows" the tabs are hidden, swiping is locked and tab 1 is forced; any other
            // platform shows the tabs, allows swiping and keeps the current tab.
            if (platform.equals("windows")) {
                setWebBlockTabsVisible(false);
                viewPager.setAllowedSwipeDirection(SwipeDirection.none);
                viewPager.setCurrentItem(1, false); // block static tab
            } else {
                setWebBlockTabsVisible(true);
                viewPager.setAllowedSwipeDirection(SwipeDirection.all);
            }

            // Example: platform "windows" forces item 1, giving "block_static_domains"; another
            // platform on item 0 gives "block_pormate_domains". Other positions leave the session
            // value as loadPage cleared it.
            int position = viewPager.getCurrentItem();
            switch (position) {
                case 0:
                    pageId = "block_pormate_domains";
                    break;

                case 1:
                    pageId = "block_static_domains";
                    break;
            }

            if (pageId != null) {
                HistoryMenuHelper.setSessionJ(activity, pageId);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Unlike setupWebBlockTabs, tab 0 maps to null here, so only the static tab gets a refresh
     * layout page in loadPage.
     */
    private String getWebBlockPage() {
        try {
            ViewPager viewPager = activity.findViewById(R.id.tab_webblock_pager);
            if (viewPager == null) return null;

            int currentItem = viewPager.getCurrentItem();
            if (currentItem == 1) return "block_static_domains";
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * The pager tag holds the MenuItem2 of the chosen device. A set dirty flag syncs that device's
     * apps by token. Otherwise the dialog closes, list scrolling is re-enabled and the info panel
     * refreshes. A null tag throws, and that is logged as ppg-1010.
     */
    private void reloadDeviceApps() {
        try {
            MenuItem2 item = (MenuItem2) pager.getTag();
            boolean uiVisible = item.dirty;
            AppLog.logDebug("app11", "reload = " + uiVisible);
            if (uiVisible) {
                String deviceId = item.token;
                DeviceAppsSync.syncApps(activity, deviceId);
            } else {
                ViewUtils.dismissDialog();
                ViewUtils.setScrollListener(activity, R.id.device_apps_list_id, true);
                new SubpageInfoPanel(activity, 0L).refresh();
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1010", ex);
        }
    }

    private void loadPage(int position) {
        // Both names start null so the finally block stays valid when an early return or an
        // exception happens before they are read.
        String curPage = null;
		String curSubpage = null;
        // page handed to the refresh layout once loading ends, on every path
        String shownPage = null;

        try {
            // Resets the state shared by all pages before the new page sets up its own: session
            // value, pull-to-refresh, timer, scroll listeners, logo and search bar.
            HistoryMenuHelper.setSessionJ(activity, null);
            swipeRefresh.setEnabled(false);
            TimerHelper.cancelTimer();
            ViewUtils.clearScrollListeners(activity);
            ViewUtils.setToolbarLogo(activity, 0);
            ViewUtils.toggleSearchBar(activity, false, false, true);

            // pageIndex changes before the null check, so onRefresh later reads this position,
            // finds no name and returns.
            pageIndex = position;
            curPage = FooterUtils.getPageName(adapter, position);
            if (curPage == null) {
                // The finally block still runs: it saves a null last page id and sets up the
                // refresh layout with null.
                return;
            }
            shownPage = curPage;

            startPageAnimation();
            AppState.enabled = true;
            // Both list listeners are switched off before the switch; the reload methods switch
            // them back on once their data is shown.
            ViewUtils.setScrollListener(activity, R.id.device_apps_list_id, false);
            ViewUtils.setScrollListener(activity, R.id.time_zones_edit_list_id, false);

            switch (curPage) {
                case "page_devices":
                    PaymentPage.setPurchaseButtonEnabled(activity, false);
                    // Read here, before finally overwrites the last page id; the value is copied
                    // into a local for use in the delayed lambda.
                    boolean prevPageSecondParents = isPrevPageSecondParents();
                    pager.postDelayed(() -> showDeviceList(prevPageSecondParents), 250);
                    break;

                case "page_second_parents":
                    ViewUtils.openSideMenu(activity);
                    ViewUtils.setScrollListener(activity, R.id.device_list_id, false);
                    curSubpage = ViewUtils.getSubpage(activity);
                    // From here the refresh layout gets the subpage name instead of
                    // "page_second_parents"; a null subpage returns with a null page.
                    shownPage = curSubpage;
                    new SubpageInfoPanel(activity, 0L).hideInfo();

                    if (curSubpage == null) {
                        return;
                    }
                    switch (curSubpage) {
                        case "page_device_apps":
                            ViewUtils.setScrollListener(activity, R.id.device_apps_list_id, false);
                            MenuItem2 item = (MenuItem2) pager.getTag();
                            // A missing pager tag or title shows error dialog ppg-1012 in place of
                            // the device name.
                            if (item == null || item.title == null) {
                                String data = null;
                                ViewUtils.showErrorDialog(activity, data, "ppg-1012", null, 311);
                            } else {
                                String pageTitle = activity.getResources().getString(R.string.all_apps_title);
                                ViewUtils.setToolbarTitle(activity, pageTitle, 18, false);
                                ViewUtils.setDevTitleName(activity, item.title);
                            }
                            break;

                        case "page_time_zones":
                            String devTimeZoneName = JsonUtils.getStoredString(activity, "page_timezones_data", "name");
                            ViewUtils.setScrollListener(activity, R.id.time_zones_edit_list_id, false);
                            String timeZonesTitle = activity.getResources().getString(R.string.apps_time_zones);
                            AppLog.logDebug("app12", "title = " + timeZonesTitle);
                            ViewUtils.setToolbarTitle(activity, timeZonesTitle, 18, false);
                            ViewUtils.setDevTitleName(activity, devTimeZoneName);
                            break;

                        case "page_history":
                            // Store slot 2 holds the history config, also read by reloadHistory
                            // and updateDatePicker; without it the device name is null.
                            DialogConfig historyData = new ViewDataStore(activity, 2).getData();
                            String historyName = historyData != null ? historyData.deviceName : null;
                            updateDatePicker("page_history");
                            String curHistory = activity.getString(R.string.history_all_title);
                            ViewUtils.setToolbarTitle(activity, curHistory, 18, false);
                            ViewUtils.setDevTitleName(activity, historyName);
                            break;

                        case "page_websites":
                            // The platform both drives the web-block tabs and is stored again as
                            // hidden info, for example {"dev_platform":"windows"}; org.json drops
                            // the key when the value is null.
                            String dtPlatform = JsonUtils.getStoredString(activity, "page_websites", "dev_platform");
                            setupWebBlockTabs(dtPlatform);

                            String curWebsite = JsonUtils.getStoredString(activity, "page_websites", "name");
                            String websiteTitle = activity.getString(R.string.website_page_title);
                            ViewUtils.setToolbarTitle(activity, websiteTitle, 18, false);
                            ViewUtils.setDevTitleName(activity, curWebsite);

                            // JSONObject.put can throw JSONException, which the outer catch logs
                            // as ppg-1007.
                            String data2 = new JSONObject().put("dev_platform", dtPlatform).toString();
                            ViewUtils.setHiddenInfo(activity, data2);
                            // Becomes null unless the static tab is showing.
                            shownPage = getWebBlockPage();
                            break;

                        case "page_location":
                            String curLocation = JsonUtils.getStoredString(activity, "page_location_data", "name");
                            ViewUtils.setScrollListener(activity, R.id.time_zones_edit_list_id, false);
                            String locationTitle = activity.getString(R.string.abc_location);
                            ViewUtils.setToolbarTitle(activity, locationTitle, 18, false);
                            // The map device name view is looked up directly; if it is absent,
                            // setText throws and runPageTask below is skipped.
                            TextView devName = activity.findViewById(R.id.map_device_name);
                            devName.setText(curLocation);
                            break;

                        // This title uses size 20 and true, where the other subpages use 18 and
                        // false.
                        case "page_help_install_pc":
                            AppCompatActivity dtActivity = activity;
                            ViewUtils.setToolbarTitle(dtActivity, dtActivity.getString(R.string.menu_new_device), 20, true);
                            break;
                    }
                    break;

                case "page_promo_code":
                    PromoController.loadPromoSection(activity);
                    break;

                case "page_person":
                    FieldUpdater.updatePerson(activity);
                    break;

                case "page_notification_edit":
                    NotifRepository.openEditPage(activity);
                    break;

                case "page_messages":
                    ViewUtils.setScrollListener(activity, R.id.messages_list_id, true);
                    // The message loader runs on page entry only when message editing is enabled.
                    if (NotificationStore.isEditMsgEnabled(activity))
                        new MessageLoader(activity, true, true).execute();
                    break;

                case "page_contact":
                    ContactForm.initContactPage(activity);
                    break;

                case "get_kid_code":
                    // The masked code appears at once; the request for a new code follows 250 ms
                    // later.
                    ParentApiHelper.showKidCode(activity, "******");
                    pager.postDelayed(() -> showGetKidCode(), 250);
                    break;
            }

            // Skipped when an early return or an exception leaves the try block.
            runPageTask(position, curPage, curSubpage);
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1007", ex);
        } finally {
            // Runs on every path, so isPrevPageSecondParents sees this page on the next load even
            // after an error.
            AppUtils.setLastPageId(activity, curPage);
            showPageDelayed(shownPage);
        }
    }

	/**
	 * Picks the page from pageIndex rather than the pager's current item, so it refreshes the page
	 * loadPage last handled.
	 */
	@Override
	public void onRefresh() {
        try {
            AppLog.logError("app10", "onRefresh ....");
            if (pageIndex < 0) return;
            String curPage = FooterUtils.getPageName(adapter, pageIndex);
            AppLog.logWarning("app11", "curPage to refresh = " + curPage);
            if (curPage == null) return;
            String curSubpage;
            switch (curPage) {
                case "page_devices":
                    // true forces the device sync whatever the config age, unlike showDeviceList.
                    ExportDialog.syncDevices(activity, true);
                    break;

                case "page_second_parents":
                    curSubpage = ViewUtils.getSubpage(activity);
                    AppLog.logDebug("app11", "subPage(4) = " + curSubpage);
                    if (curSubpage != null) {
                        switch (curSubpage) {
                            case "page_device_apps":
                                ViewUtils.toggleSearchBar(activity, false, true, true);
                                // With no pager tag the app list is not synced, and the spinner is
                                // still stopped in finally.
                                MenuItem2 menu = (MenuItem2) pager.getTag();
                                if (menu != null) {
                                    String deviceId = menu.token;
                                    AppLog.logDebug("app7", "device_id = " + deviceId);
                                    DeviceAppsSync.syncApps(activity, deviceId);
                                }
                                break;

                            case "page_time_zones":
                                String timeZoneDevId = JsonUtils.getStoredString(activity, "page_timezones_data", "device_id");
                                TimeZoneManager.syncTimezones(activity, timeZoneDevId);
                                break;

                            case "page_websites":
                                ViewUtils.toggleSearchBar(activity, false, true, true);
                                // Session key 5 holds the web-block value; key 2 holds the history
                                // device id.
                                String dtString = HistoryMenuHelper.getSessionKey(activity, 5);
                                // Fully qualified because the imported ExportDialog is the one in
                                // app.device.
                                app.webblock.ExportDialog.syncBlockSites(activity, dtString);
                                break;

                            case "page_history":
                                ViewUtils.toggleSearchBar(activity, false, true, true);
                                String historyDeviceId = HistoryMenuHelper.getSessionKey(activity, 2);
                                if (historyDeviceId != null) {
                                    HistorySync.syncHistory(activity, historyDeviceId);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case "get_kid_code":
                    ParentApiHelper.requestNewKidCode(activity);
                    break;

                case "page_messages":
                    // The message loader is built with (true, false) here and with (true, true) in
                    // loadPage.
                    new MessageLoader(activity, true, false).execute();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "ppg-1009", e);
        } finally {
            // Stops the spinner on every path, including the early returns.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Only the settled idle state does work; dragging and settling states are ignored.
     */
    @Override
    public void onPageScrollStateChanged(int scrollState) {
        if (scrollState != AppViewPager.SCROLL_STATE_IDLE) return;

        try {
            // Search listeners are cleared first so only the subpage reached below re-adds one.
            clearSearch();
            // Uses the pager's current item, not pageIndex.
            int position = pager.getCurrentItem();
            String pageName = FooterUtils.getPageName(adapter, position);
            if (pageName == null) return;
            switch (pageName) {
                case "page_devices":
                    // Skips payment and list setup while the no-devices view is shown.
                    if (ViewUtils.isNoDevicesVisible(activity)) return;
                    new PaymentViewController(activity, 300L).update(true);
                    ViewUtils.setScrollListener(activity, R.id.device_list_id, true);
                    break;

                case "page_second_parents":
                    String subPage = ViewUtils.getSubpage(activity);
                    if (subPage == null) return;

                    switch (subPage) {
                        case "page_device_apps":
                            // Each searchable subpage attaches the search field under its own page
                            // name before reloading.
                            searchEdit.addListener(null, "page_device_apps");
                            reloadDeviceApps();
                            break;

                        case "page_time_zones":
                            reloadTimeZones();
                            break;

                        case "page_websites":
                            searchEdit.addListener(null, "page_websites");
                            app.webblock.ExportDialog.reloadWebsites(activity);
                            break;

                        case "page_location":
                            reloadLocation();
                            break;

                        case "page_history":
                            searchEdit.addListener(null, "page_history");
                            reloadHistory();
                            break;
                    }
                    break;
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1008", ex);
        }
    }

    /**
     * A null search field throws here, and that is caught and logged.
     */
    private void clearSearch() {
        try {
            searchEdit.detachListeners();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * ViewPager calls this whenever the selected position changes.
     */
    @Override
    public void onPageSelected(int position) {
        loadPage(position);
    }

    /**
     * Rebuilds the adapter, then jumps to the messages page. The jump is posted so it runs after
     * the new adapter is in place, while runPageTask runs at once with the same position. Failures
     * are logged as ppg-1004, the same code as reloadPages.
     */
    public void openMessagesPage() {
        try {
            setupAdapter();
            int position = adapter.indexOfPage("page_messages");
            pager.post(() -> setCurrentPage(position));
            String pageName = FooterUtils.getPageName(adapter, position);
            runPageTask(position, pageName, null);
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1004", ex);
        }
    }

    /**
     * A missing config or any exception closes the dialog. An active config syncs that device's
     * history; an inactive one closes the dialog and refreshes the info panel.
     */
    private void reloadHistory() {
        try {
           DialogConfig dialogConfig = new ViewDataStore(activity, 2).getData();
           if(dialogConfig == null) {
               ViewUtils.dismissDialog();
               return;
           }

            boolean uiVisible = dialogConfig.isActive;
            if (uiVisible) {
                String deviceId = dialogConfig.deviceId;
                HistorySync.syncHistory(activity, deviceId);
            } else {
                ViewUtils.dismissDialog();
                new SubpageInfoPanel(activity, 0L).refresh();
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "ppg-1010", ex);
            ViewUtils.dismissDialog();
        }
    }

    /**
     * Only a "reload" value of 1 syncs the device's location; any other value closes the dialog
     * and refreshes the info panel.
     */
    private void reloadLocation() {
        try {
            JSONObject values = JsonUtils.getActivityJson(activity, "page_location_data");
            if(values == null) {
                ViewUtils.dismissDialog();
                return;
            }

            int uiVisible = JsonUtils.getInt(values, "reload");
            AppLog.logDebug("app17", "reload = " + uiVisible);
            if (uiVisible == 1) {
                String deviceId = JsonUtils.getString(values, "device_id");
                LocationSync.syncLocation(activity, deviceId);
            } else {
                ViewUtils.dismissDialog();
                new SubpageInfoPanel(activity, 0L).refresh();
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "ppg-1011", e);
        }
    }

    /**
     * Same pattern as reloadLocation, plus a title update and re-enabled list scrolling when no
     * sync runs. A null TimeZoneAdapter.instance throws, and that is logged as ppg-1011.
     */
    private void reloadTimeZones() {
        try {
            JSONObject view = JsonUtils.getActivityJson(activity, "page_timezones_data");
            if (view == null) {
                ViewUtils.dismissDialog();
                return;
            }

            int uiVisible = JsonUtils.getInt(view, "reload");
            AppLog.logDebug("app12", "reload = " + uiVisible);
            if (uiVisible == 1) {
                String deviceId = JsonUtils.getString(view, "device_id");
                TimeZoneManager.syncTimezones(activity, deviceId);
            } else {
                ViewUtils.dismissDialog();
                TimeZoneAdapter.instance.updateTitle();
                ViewUtils.setScrollListener(activity, R.id.time_zones_edit_list_id, true);
                new SubpageInfoPanel(activity, 0L).refresh();
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "ppg-1011", e);
        }
    }

    /**
     * Without stored config, the date picker loads with false in place of the stored isActive
     * flag. A tap opens the date dialog; a picked day lists that day's history.
     */
    private void updateDatePicker(String subpage) {
        try {
            ComboDateView datePicker = activity.findViewById(R.id.date_picker_id);
            // Setting the listeners again on each call replaces the previous ones rather than
            // adding more.
            datePicker.setOnClickListener(v -> new DatePickerDialog(activity, datePicker).show());
            // The change callback ignores its date argument and reads the device key from session
            // slot 2, the key onRefresh uses for history.
            datePicker.setOnComboChangeListener(date ->
                    new HistoryRequest(activity, HistoryMenuHelper.getSessionKey(activity, 2), true).start());
            // Same store slot as loadPage's history case and reloadHistory.
            DialogConfig handlerData = new ViewDataStore(activity, 2).getData();
            if (handlerData != null) {
                AppLog.logInfo("app12", "key = " + subpage);
                datePicker.loadDate(subpage, handlerData.isActive);
            } else {
                datePicker.loadDate(subpage, false);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
