/*
 * Reacts to page changes of the main ViewPager. onPageSelected calls navigateToPage, which resets
 * the search bar and session, sets toolbar titles and scroll listeners for the chosen page or
 * subpage, and always stores the page name as the last page id. When scrolling reaches idle,
 * onPageScrollStateChanged detaches the search listeners and starts the data loads for the current
 * page through the open… helpers. The stored last page id is shared state: navigateToPage reads
 * the previous value through isSecondParentsPage before its finally block overwrites it. The pager
 * and its adapter are looked up once, and every step logs and swallows its own exceptions.
 */
package app.ui.main;

import app.ui.ViewUtils;
import app.ui.FooterUtils;
import app.ui.HistoryMenuHelper;
import app.ui.ParentApiHelper;
import app.ui.PromoController;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.TimerHelper;
import app.ui.ContactForm;
import app.ui.JsonUtils;
import app.ui.NotificationStore;

import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.core.PagePagerAdapter;

import app.oblebex.AppsPageLoader;

import com.google.android.material.tabs.TabLayout;

import app.history.HistoryLoader;

import app.webblock.ContentBlockSettings;

import app.page.SubpageInfoPanel;

import app.state.AppState;

import app.device.ExportDialog;

import app.notif.NotifRepository;

import app.payment.PaymentPage;

import app.person.FieldUpdater;

import app.timezones.TimeZoneLoader;

import app.webblock.WebsiteListTask;

import map.LocationSync;
import map.LocationMap;

import app.messages.MessageLoader;

import app.billing.PaymentViewController;

import app.core.ViewDataStore;
import app.core.DialogConfig;
import app.core.AppLog;

import app.menu.adapter.MenuItem2;

import app.page.PageState;

import app.database.DatabaseHelper;

import net.zalrifen.games.app.R;
import net.zalrifen.games.custom_class.CustomEditText;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.customview.ComboDateView;

import org.json.JSONObject;

/**
 * Listens to the main pager. When a page is selected, only titles, toolbar and listeners are set
 * up. Once scrolling settles, onPageScrollStateChanged() starts the data loads for the current page.
 */
public class PagerController implements ViewPager.OnPageChangeListener {

    /**
     * Found once by initPager. If the lookup fails it stays null, and later calls on it throw and
     * are logged.
     */
    private AppViewPager pager;
    private AppCompatActivity activity;
    /**
     * The toolbar search field. onPageScrollStateChanged detaches its listeners each time
     * scrolling goes idle and re-attaches a listener only for the apps, websites and history
     * subpages.
     */
    private CustomEditText searchEdit;

    private PagePagerAdapter pagerAdapter;

    /**
     * Order matters here: initPager must set pager before the swipe setting and listener
     * registration. If the lookup fails, the resulting exception skips both steps, and the
     * controller never receives page events.
     */
    @SuppressLint("RestrictedApi")
    public PagerController(AppCompatActivity activity) {

        try {
            this.activity = activity;
            searchEdit = activity.findViewById(R.id.bar_search_edit_id);

            ViewUtils.setToolbarLogo(activity, 0);
            AppState.menuId = 3;

            FooterUtils.setFooterVisible(activity, false);
            initPager();
            pager.setAllowedSwipeDirection(AppViewPager.SwipeDirection.none);
            pager.addOnPageChangeListener(this);
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Returns true only when the stored last page id equals "page_second_parents". A null id or
     * any exception yields false.
     */
    private boolean isSecondParentsPage() {

        boolean result = false;

        try {
            String prevPage = AppUtils.getLastPageId(activity);
            AppLog.logInfo("app12", "prevPage = " + prevPage);
            if (prevPage != null && prevPage.equals("page_second_parents")) {
                result = true;
            }
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }

        return result;
    }

    /**
     * Looks up the pager and its adapter only while pager is null. If the adapter is not a
     * PagePagerAdapter, the cast throws, pager stays set, and pagerAdapter stays null.
     */
    private void initPager() {
        try {
            if (pager == null) {
                pager = activity.findViewById(R.id.pager);
                pagerAdapter = (PagePagerAdapter) pager.getAdapter();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Prepares the UI for the newly selected page without loading its data. The finally block
     * records pageName as the last page id on every exit: normal completion, early return or
     * exception. A null name is recorded as well.
     */
    private void navigateToPage(int position) {

        String pageName = null;
        String pageType = null;

        try {
            // Clears the session key. Of the paths below, only the websites subpage sets a new
            // key, through setWebblockTab.
            HistoryMenuHelper.setSessionJ(activity, null);
            TimerHelper.cancelTimer();
            ViewUtils.setToolbarLogo(activity, 0);

            ViewUtils.toggleSearchBar(activity, false, false, true);
            pageName = FooterUtils.getPageName(pagerAdapter, position);

            if (pageName != null) {
                AppState.enabled = true;
                ViewUtils.setScrollListener(activity, R.id.device_apps_list_id, false);
                ViewUtils.setScrollListener(activity, R.id.time_zones_edit_list_id, false);

                switch (pageName) {
                    case "page_devices":

                        PaymentPage.setPurchaseButtonEnabled(activity, false);

                        // Evaluated before the finally block overwrites the last page id. For
                        // example, moving from "page_second_parents" to "page_devices" yields
                        // true, so refreshDevices skips the sync.
                        final boolean isUpdateData = isSecondParentsPage();
                        pager.postDelayed(() -> refreshDevices(isUpdateData), 250);

                        break;
                    case "page_second_parents":

                        ViewUtils.openSideMenu(activity);
                        pageType = ViewUtils.getSubpage(activity);
                        SubpageInfoPanel viewInfo = new SubpageInfoPanel(activity, 0);
                        viewInfo.hideInfo();

                        // This return skips logPageView, but the finally block still stores
                        // pageName.
                        if (pageType == null) return;

                        MenuItem2 menuItem2;
                        JSONObject jsonData;
                        String devName;
                        String hiddenData;
                        switch (pageType) {
                            case "page_help_install_pc":
                                ViewUtils.setToolbarTitle(activity, activity.getString(R.string.menu_new_device), 20, true);
                                break;
                            case "page_device_apps":

                                ViewUtils.setScrollListener(activity, R.id.device_apps_list_id, false);
                                // Reads the MenuItem2 kept as the pager's tag. A tag of any other
                                // type makes the cast throw, and the outer catch logs it.
                                menuItem2 = (MenuItem2) pager.getTag();
                                if (menuItem2 != null && menuItem2.title != null) {

                                    String titleText = activity.getResources().getString(R.string.all_apps_title);
                                    ViewUtils.setToolbarTitle(activity, titleText, 18, false);
                                    ViewUtils.setDevTitleName(activity, menuItem2.title);
                                }
                                else {
                                    ViewUtils.showErrorDialog(activity, null, "ppg-1012", null, 311);
                                }
                                break;
                            case "page_time_zones":

                                devName = JsonUtils.getStoredString(activity, "page_timezones_data", "name");

                                ViewUtils.setScrollListener(activity, R.id.time_zones_edit_list_id, false);

                                String titleText = activity.getResources().getString(R.string.apps_time_zones);
                                AppLog.logInfo("app12", "title = " + titleText);

                                ViewUtils.setToolbarTitle(activity, titleText, 18, false);
                                ViewUtils.setDevTitleName(activity, devName);
                                break;
                            case "page_websites":

                                String platform = JsonUtils.getStoredString(activity, "page_websites", "dev_platform");
                                // Must run after the platform is read. A null platform makes
                                // platform.equals throw inside setWebblockTab, which only logs it
                                // and leaves the tabs unchanged.
                                setWebblockTab(platform);

                                devName = JsonUtils.getStoredString(activity, "page_websites", "name");
                                titleText = activity.getResources().getString(R.string.website_page_title);
                                ViewUtils.setToolbarTitle(activity, titleText, 18, false);
                                ViewUtils.setDevTitleName(activity, devName);

                                // Stores the platform as hidden info in a small JSON object. With
                                // org.json, putting a null value removes the key, so a missing
                                // platform produces "{}".
                                jsonData = new JSONObject();

                                jsonData.put("dev_platform", platform);
                                hiddenData = jsonData.toString();
                                ViewUtils.setHiddenInfo(activity, hiddenData);

                                break;
                            case "page_location":

                                devName = JsonUtils.getStoredString(activity, "page_location_data", "name");

                                ViewUtils.setScrollListener(activity, R.id.time_zones_edit_list_id, false);

                                titleText = activity.getResources().getString(R.string.abc_location);
                                ViewUtils.setToolbarTitle(activity, titleText, 18, false);

                                // If the map name view is absent, setText throws. The outer catch
                                // then skips logPageView for this page.
                                TextView textView = activity.findViewById(R.id.map_device_name);
                                textView.setText(devName);
                                break;
                            case "page_history":

                                DialogConfig viewData = new ViewDataStore(activity, 2).getData();
                                devName = viewData != null ? viewData.deviceName : null;

                                setDatePage("page_history");

                                titleText = activity.getResources().getString(R.string.history_all_title);
                                ViewUtils.setToolbarTitle(activity, titleText, 18, false);
                                ViewUtils.setDevTitleName(activity, devName);
                                break;
                        }
                    break;
                    case "page_messages":

                        ViewUtils.setScrollListener(activity, R.id.messages_list_id, true);

                        // Messages reload here only while edit mode is enabled. Otherwise this
                        // page sets up only its scroll listener.
                        if (NotificationStore.isEditMsgEnabled(activity) == true) {
                            MessageLoader task = new MessageLoader(activity, true, true);
                            task.execute();
                        }
                        break;
                    case "page_contact":
                        ContactForm.initContactPage(activity);
                        break;
                    case "page_person":
                        FieldUpdater.initPersonPage(activity);
                        break;
                    case "page_promo_code":
                        PromoController.loadPromoSection(activity);
                        break;
                    case "page_notification_edit":
                        NotifRepository.initEditPage(activity);
                        break;
                    case "get_kid_code":
                        // Shows a masked code immediately, then requests a new code 250 ms later
                        // on the pager's message queue.
                        ParentApiHelper.showKidCode(activity, "******");
                        pager.postDelayed(() -> showKidCode(), 250);
                        break;
                }

                // Reached only when the switch finishes without an exception or an early return,
                // so failed or incomplete pages are not recorded as the current PageState.
                logPageView(position, pageName, pageType);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        finally {
            AppUtils.setLastPageId(activity, pageName);
        }
    }

    /**
     * Syncs devices only when the caller did not come from the second-parents page and the
     * "last_sync_devices" config is reported stale. The scroll listener is attached in every case.
     */
    private void refreshDevices(boolean isUpdateData) {

        boolean enabled = DatabaseHelper.isConfigStale(activity,"last_sync_devices");
        if (!isUpdateData && enabled == true) {
            ExportDialog.syncDevices(activity, true);
        }

        ViewUtils.setScrollListener(activity, R.id.device_list_id, true);
    }

    private void showKidCode() {
        ParentApiHelper.requestNewKidCode(activity);
    }

    /**
     * Builds a PageState from the position, page name and subpage type, then makes it current.
     */
    private void logPageView(int position, String pageName, String pageType) {

        PageState pageState = new PageState(3, position, pageName, pageType, 0);
        pageState.makeCurrent();
    }

    /**
     * Detaches the search field's listeners so text typed on one page is not handled by the
     * previous page's listener.
     */
    private void clearSearch() {

        try {
            searchEdit.detachListeners();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * The loader is marked restricted before start, so the flag is set before any loading begins.
     */
    private void openAppsReport() {

        try {
            // Find apps report
            AppLog.logInfo("app22", "flag 123");
            AppsPageLoader loader = new AppsPageLoader(activity, true, false, 50);

            loader.markRestricted();
            loader.start();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Loads today's history for the device stored by ViewDataStore. When no data is stored, or
     * loading throws, any open dialog is dismissed instead.
     */
    private void openHistory() {

        try {
            // Find history report
            ViewDataStore task2 = new ViewDataStore(activity, 2);
            DialogConfig viewData = task2.getData();
            if (viewData == null) {
                ViewUtils.dismissDialog();
                return;
            }

            String devId = viewData.deviceId;
            String date = AppUtils2.getTodayDate();

            HistoryMenuHelper.selectMenuItem(activity, R.id.all_history_loc_id, "page_history");
            HistoryLoader mHistoryLoader = new HistoryLoader(activity, date, devId, true);
            mHistoryLoader.markLoaded();
            mHistoryLoader.start();
        } catch (Exception ex) {
            AppLog.logException(ex);
            ViewUtils.dismissDialog();
        }
    }

    /**
     * The stored page data is checked only for presence. The coordinates, address, time and
     * version passed on below are fixed in this method rather than read from that data.
     */
    private void openLocation() {

        try {
            JSONObject jsonData = JsonUtils.getActivityJson(activity, "page_location_data");
            if (jsonData == null) {
                ViewUtils.dismissDialog();
                return;
            }

            double longPlazaX = -122.216433;
            double latPlazaY = 47.4789877;
            String langDefValue = AppUtils2.getLanguageCodeOrDefault("en");

            String address = "300 Rainier Ave S, Renton, WA 98057, USA";

            String dateTime = "2024-08-10 22:00:01";
            long time = 1723327201;
            int version = 30;

            // The address is saved before the LocationMap is built from the same coordinates.
            LocationSync.saveAddress(activity, address, latPlazaY, longPlazaX, langDefValue, true);

            LocationMap mMap2 = new LocationMap(activity, latPlazaY, longPlazaX, version, dateTime, time, false, true);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Reads device_id from the stored time-zone page data and starts a TimeZoneLoader. setFreeDays
     * runs before start. Missing data dismisses the dialog.
     */
    private void openTimeZones() {

        try {
            JSONObject jsonData = JsonUtils.getActivityJson(activity, "page_timezones_data");
            if (jsonData == null) {
                ViewUtils.dismissDialog();
                return;
            }

            String devId = JsonUtils.getString(jsonData, "device_id");
            TimeZoneLoader task = new TimeZoneLoader(activity, devId, true, false, 50);
            task.setFreeDays();
            task.start();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Starts the blocked-websites list task for the stored device and then builds the
     * content-block settings for the same id. If anything throws, the dialog is dismissed.
     */
    private void openWebsites() {

        try {
            JSONObject jsonData = JsonUtils.getActivityJson(activity, "page_websites");
            String devId = JsonUtils.getString(jsonData, "device_id");

            // Find websites report
            WebsiteListTask task = new WebsiteListTask(activity, devId);
            task.enableBlockedMode();
            task.execute();

            ContentBlockSettings dialog = new ContentBlockSettings(activity, devId, true);
        } catch (Exception ex) {
            AppLog.logException(ex);
            ViewUtils.dismissDialog();
        }
    }

    /**
     * Asks the date picker to load the date for the given subpage. A missing picker throws and is
     * logged.
     */
    private void setDatePage(String subpage) {

        try {
            ComboDateView comboDate = activity.findViewById(R.id.date_picker_id);
            comboDate.loadDate(subpage, true);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Adjusts the web-block tab pager to the device platform, then stores a session key for the
     * tab that ends up current. For example, "windows" hides the tabs, jumps without animation to
     * index 1 and stores "block_static_domains". An index other than 0 or 1 stores nothing.
     */
    private void setWebblockTab(String platform) {

        String tabName = null;

        try {
            AppViewPager tabPager = activity.findViewById(R.id.tab_webblock_pager);
            // When the web-block tab pager is absent, both the tab setup and the session key are
            // skipped.
            if (tabPager == null) return;

            if (platform.equals("windows")) {
                setTabLayoutVisible(false);
                tabPager.setAllowedSwipeDirection(AppViewPager.SwipeDirection.none);

                tabPager.setCurrentItem(1, false);
            }
            else {
                setTabLayoutVisible(true);
                tabPager.setAllowedSwipeDirection(AppViewPager.SwipeDirection.all);
            }

            int pageIndex = tabPager.getCurrentItem();
            switch (pageIndex) {
                case 0:
                    tabName = "block_pormate_domains";
                    break;
                case 1:
                    tabName = "block_static_domains";
                    break;
            }

            if (tabName != null) {
                HistoryMenuHelper.setSessionJ(activity, tabName);
            }
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden tab bar takes up no layout space. A missing tab
     * layout is ignored.
     */
    private void setTabLayoutVisible(boolean visible) {

        try {
            TabLayout tabLayout = activity.findViewById(R.id.tab_layout_webblock);
            AppLog.logDebug("app22", "mTabLayout = " + tabLayout);
            if (tabLayout == null) return;

            int status;
            if (visible == true) status = View.VISIBLE;
            else status = View.GONE;

            tabLayout.setVisibility(status);
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // This method will be invoked when the current page is scrolled

    }

    /**
     * Starts the data loads for the current page only after scrolling settles. Search listeners
     * are cleared first, so a page that does not re-attach one is left without search handling.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // Called when the scroll state changes; only the idle state is handled
        if(state != ViewPager.SCROLL_STATE_IDLE) return;

        try {
            clearSearch();

            int position = pager.getCurrentItem();
            final String pageId = FooterUtils.getPageName(pagerAdapter, position);

            if (pageId == null) {
                return;
            }

            String pageType2 = null;

            switch (pageId) {
                case "page_devices":

                    boolean noDeviceMsg = ViewUtils.isNoDevicesVisible(activity);
                    // While the no-devices message is showing, the payment update and the scroll
                    // listener are both skipped.
                    if (noDeviceMsg == true)  return;

                    PaymentViewController mPaymentController = new PaymentViewController(activity, 300);
                    mPaymentController.update(true);

                    ViewUtils.setScrollListener(activity, R.id.device_list_id, true);
                    break;
                case "page_second_parents":

                    pageType2 = ViewUtils.getSubpage(activity);
                    if (pageType2 == null) return;

                    switch (pageType2) {
                        case "page_device_apps":

                            // The search listener is attached before the report loads, so searches
                            // typed during loading reach this subpage.
                            searchEdit.addListener(null, "page_device_apps");
                            openAppsReport();
                            break;
                        case "page_time_zones":

                            openTimeZones();
                            break;
                        case "page_websites":

                            searchEdit.addListener(null, "page_websites");
                            openWebsites();
                            break;
                        case "page_location":

                            openLocation();
                            break;
                        case "page_history":

                            searchEdit.addListener(null, "page_history");
                            openHistory();
                            break;
                        }

                        break;
            }

        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Delegates to navigateToPage, which sets up titles and listeners only. The data loads for the
     * page start from onPageScrollStateChanged.
     */
    @Override
    public void onPageSelected(int position) {
        // This method will be invoked when a new page becomes selected.

        navigateToPage(position);
    }
}
