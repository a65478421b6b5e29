/*
 * Shows the device list as RecyclerView rows and drives a bottom navigation bar that opens a
 * signal page and a microphone page. The constructor looks up the bar and its colours, loads every
 * display string into public fields, and then wires the bar, in that order. Each row's
 * DeviceViewHolder finds its child views once and sends clicks to this adapter. On every bind it
 * records the checked row's position and hands the row to the inherited bindRow and to a new
 * DeviceCardPresenter. Any exception in setup or binding is logged and swallowed, so failures
 * leave fields null rather than stopping the list.
 */
package app.ui.main;

import app.ui.ViewUtils;
import app.ui.AppUtils2;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.adapter.MenuItem2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import app.core.AppLog;
import app.widget.MenuRowAdapter;
import app.dialog.IconPopupMenu;
import app.pages.PageFragment2;
import app.navigation.FragmentRequest;

import net.zalrifen.games.app.R;

/**
 * DeviceListAdapter Class serves as a custom adapter for the RecyclerView
 * that displays the list of devices.
 */

public class DeviceListAdapter extends MenuRowAdapter<DeviceListAdapter.DeviceViewHolder> {

    /**
     * Activity used to read strings and colours and passed to every page that the bottom bar
     * opens.
     */
    private final AppCompatActivity activity;

    /**
     * Holds the adapter itself, because inside the inner DeviceViewHolder `this` means the holder.
     * The holder uses it as the click listener and as the presenter's adapter argument.
     */
    private final DeviceListAdapter owner;

    public final boolean active = true;

    /**
     * Row layout inflated for every holder in onCreateViewHolder.
     */
    public final int rowLayoutId = R.layout.demo_app_list_view_row;
    /**
     * These strings are filled once by loadStrings. A failing getString stops that method's try
     * block, so the failing field and all later ones stay null.
     */
    public String trialText;
    public String trialToText;
    public String activeSubscribeText;
    public String activeMonthlyText;
    public String pausedText;
    public String activeYearText;
    public String locationWorkText;
    public String lastConnectBeforeText;
    public String defaultValue;
    public String yearAbbr;
    public String oneMonthAbbr;
    public String dayAbbr;
    public String hourAbbr;
    public String minuteAbbr;
    public String secondAbbr;
    /**
     * Set from the bar's menu in setupBottomNav. They stay null when the bar view is missing, and
     * showMenuItems then throws and logs.
     */
    public MenuItem signalItem;
    public MenuItem micItem;
    /**
     * Either view can be null when root lacks the id. setupBottomNav checks for this before using
     * the bar; setBottomNavVisible does not check and only logs the resulting exception.
     */
    public final BottomNavigationView bottomNav;
    public final View bottomNavBox;
    public final int menuTextColor;
    public final int uncheckedColor;

    public IconPopupMenu helper;
    /**
     * Every DeviceViewHolder constructor assigns itself here, so this refers to the most recently
     * created holder and not to the checked row.
     */
    public DeviceViewHolder selectedHolder;

    /**
     * Stays -1 until a checked item is bound. bind only ever overwrites it with a checked row's
     * position and never resets it.
     */
    public int selectedPosition = -1;


    /**
     * Initializes the adapter with menu items and the activity.
     * @param activity  The context providing the activity.
     * @param root      The root view of the activity.
     * @param menuItems The list of menu items.
     */
    public DeviceListAdapter(AppCompatActivity activity, final View root, final List<MenuItem2> menuItems) {
        super(menuItems, R.color.menu_item_selected);

        this.activity = activity;
        owner = this;

        bottomNavBox = root.findViewById(R.id.bottom_navigation);
        bottomNav = root.findViewById(R.id.bottom_nav_id);
        menuTextColor = ViewUtils.getColorCompat(activity, R.color.menu_text);
        uncheckedColor = ViewUtils.getColorCompat(activity, R.color.item_unchecked);

        // Strings load before setupBottomNav runs. The bar and colour fields above must already be
        // assigned, because setupBottomNav reads bottomNav.
        loadStrings();

        setupBottomNav();
    }

    /**
     * Caches the signal and mic items, sends selections to onNavItemSelected, and then shows the
     * items using the first list entry. With an empty list, itemList.get(0) throws; the listener
     * is already set at that point, but the items are never made visible.
     */
    @SuppressLint("NonConstantResourceId")
    private void setupBottomNav() {

        try {
            AppLog.logInfo("app22", "bottomNavMenu = " + bottomNav);
            if (bottomNav == null) {
                return;
            }
            Menu menu = bottomNav.getMenu();

            signalItem = menu.findItem(R.id.navigation_signal);
            micItem = menu.findItem(R.id.navigation_mic);

            //Ustawia ikony bez filtrowania przez theme/colorFilter
            bottomNav.setItemIconTintList(null);

            bottomNav.setOnItemSelectedListener(item -> onNavItemSelected(item));

            MenuItem2 card_item;
            card_item = itemList.get(0);
            showMenuItems(card_item.subId);
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Reads all display strings from resources in one pass. defaultValue is the exception: it
     * holds the current language code rather than a resource string.
     */
    private void loadStrings() {

        try {
            trialText = activity.getString(R.string.subscribe_trial);
            trialToText = activity.getString(R.string.subscribe_trial_to);
            locationWorkText = activity.getString(R.string.abc_location_work);
            pausedText = activity.getString(R.string.abc_subscribe_is_pause);
            activeSubscribeText = activity.getString(R.string.abc_active_subscribe);
            activeMonthlyText = activity.getString(R.string.abc_active_monthly_subscribe);
            activeYearText = activity.getString(R.string.abc_active_year_subscribe);

            oneMonthAbbr = activity.getString(R.string.abc_abbr_one_month);
            yearAbbr = activity.getString(R.string.abc_abbr_year);
            dayAbbr = activity.getString(R.string.abc_abbr_day);
            hourAbbr = activity.getString(R.string.abc_abbr_hour);
            minuteAbbr = activity.getString(R.string.abc_abbr_minute);
            secondAbbr = activity.getString(R.string.abc_abbr_second);
            lastConnectBeforeText = activity.getString(R.string.abc_last_connect_before);
            defaultValue = AppUtils2.getLanguageCode();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Each of the two handled ids builds a FragmentRequest with its page id and "page_nologin",
     * then opens it through a new PageFragment2. Returning false tells BottomNavigationView not to
     * mark the tapped item as selected. Unknown ids open nothing.
     */
    private boolean onNavItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.navigation_signal:
                FragmentRequest mFragmentRequest = new FragmentRequest("fragment_demo_signal", "page_nologin", null);
                PageFragment2 fragment1 = new PageFragment2();
                fragment1.openPage(activity, mFragmentRequest);
                break;
            case R.id.navigation_mic:
                FragmentRequest mFragmentRequest2 = new FragmentRequest("fragment_demo_audiorec", "page_nologin", null);
                PageFragment2 fragment2 = new PageFragment2();
                fragment2.openPage(activity, mFragmentRequest2);
                break;
        }

        return false;
    }

    /**
     * Shows the bar box with VISIBLE for true, or removes it from layout with GONE for false.
     * Before that it always moves the selection to the hidden item.
     */
    private void setBottomNavVisible(boolean status) {

        try {
            // The hidden item has no case in onNavItemSelected, so selecting it opens no page and
            // only clears the highlight from the visible items.
            bottomNav.setSelectedItemId(R.id.bottom_navigation_hidden);

            int visible;
            if (status == true) {
                visible = View.VISIBLE;

                //Ustawia ikony bez filtrowania przez theme/colorFilter
                bottomNav.setItemIconTintList(null);
            } else {
                visible = View.GONE;
            }

            bottomNavBox.setVisibility(visible);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public boolean isSelectable() {

        return selectable;
    }

    /**
     * Reads itemList, whereas onBindViewHolder reads rowItems. Both are inherited, so the two can
     * differ.
     */
    public MenuItem2 getItem(int position) {
        return itemList.get(position);
    }

    /**
     * If the lookup or bind throws, the error is logged and a recycled row keeps whatever content
     * it showed before.
     */
    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int i) {

        MenuItem2 menuItem;

        try {
            menuItem = rowItems.get(i);
            holder.bind(menuItem);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(final ViewGroup p, int i) {

        LayoutInflater mInflater = LayoutInflater.from(p.getContext());
        // attachToRoot is false because RecyclerView attaches the row view to the parent itself.
        View view = mInflater.inflate(rowLayoutId, p, false);
        return new DeviceViewHolder(view);
    }

    /**
     * Makes both bottom items visible and then shows the bar. If either cached item is null, the
     * exception is logged before the bar's visibility is changed.
     */
    public void showMenuItems(String subId) {

        try {
            signalItem.setVisible(true);
            micItem.setVisible(true);

            setBottomNavVisible(true);
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public List<MenuItem2> getItems() {
        return null;
    }

    /**
     * Holds the views of one row. Every view is found once at creation, so binding never searches
     * the layout again.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public final View rowParent;
        public final View itemBox;
        public final View popupAnchor;
        public final View batteryBox;
        public final Button locationButton;

        public final Button appsButton;
        public final Button timeZoneButton;
        public final Button websiteBlockButton;
        public final Button webAndroidButton;
        public final Button webHistoryButton;
        public final Button appsHistoryButton;
        public final LinearLayout menuButtons;
        public final LinearLayout itemMenu;
        public final LinearLayout tabMenu;
        public final View payButton;

        public final ImageView batteryImage;
        public final TextView batteryText;
        public final TextView lastConnectText;
        public final TextView deviceNameText;
        public final TextView osInfoText;
        public final TextView paymentText;
        public final ImageView deviceImage;
        /**
         * Padding that the inflated layout gave itemBox, captured before any later change to it.
         */
        public final int itemBoxPaddingTop;

        public DeviceViewHolder(View itemView) {

            super(itemView);

            selectedHolder = this;

            lastConnectText = itemView.findViewById(R.id.last_connect_id);
            batteryBox = itemView.findViewById(R.id.battery_box_id);
            batteryImage = itemView.findViewById(R.id.battery_img_id);
            batteryText = itemView.findViewById(R.id.battery_text_id);
            deviceImage = itemView.findViewById(R.id.device_item_image_id);
            deviceNameText = itemView.findViewById(R.id.device_item_name_id);
            osInfoText = itemView.findViewById(R.id.textOsInfo);

            itemMenu = itemView.findViewById(R.id.devices_item_menu_id);

            paymentText = itemView.findViewById(R.id.textPayment);
            payButton = itemView.findViewById(R.id.listViewPayButton);

            menuButtons = itemView.findViewById(R.id.menu_buttons_id);

            appsButton = itemView.findViewById(R.id.apps_page_id);
            websiteBlockButton = itemView.findViewById(R.id.website_block_id);
            timeZoneButton = itemView.findViewById(R.id.tz_page_id);

            rowParent = itemView.findViewById(R.id.dev_list_row_parent_id);
            itemBox = itemView.findViewById(R.id.item_box_id);
            this.itemBoxPaddingTop = itemBox.getPaddingTop();

            popupAnchor = itemView.findViewById(R.id.popup_anchor_id);
            locationButton = itemView.findViewById(R.id.location_btn_id);
            tabMenu = itemView.findViewById(R.id.item_tab_menu2);

            webAndroidButton = itemView.findViewById(R.id.web_android_id);
            webHistoryButton = itemView.findViewById(R.id.web_history_button);

            appsHistoryButton = itemView.findViewById(R.id.apps_history_id);

            // Taps and long presses on any row go to the adapter. This compiles only because the
            // adapter type implements both View listener interfaces.
            itemView.setOnClickListener(owner);
            itemView.setOnLongClickListener(owner);
        }

        public void bind(MenuItem2 menuItem) {

            final int position = getAdapterPosition();
            // Only a checked item updates selectedPosition. Binding an unchecked row leaves the
            // last recorded position in place.
            if (menuItem.isChecked() == true) selectedPosition = position;
            bindRow(itemView, menuItem, position);

            // A new presenter is built on every bind and is not kept, so all of its work happens
            // during construction.
            DeviceCardPresenter cardPresenter = new DeviceCardPresenter(activity, owner, this, menuItem);
        }
    }
}
