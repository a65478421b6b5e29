/*
 * Binds each MenuItem2 to a devices row and keeps at most one row selected; only that row shows
 * its action buttons. Selecting a row calls updateMenuForOs with the item's note, which shows or
 * hides the bottom navigation box and its signal entry. The subscription flags come from
 * AppState.cacheStore when the adapter is built and on refreshSubscriptionState. Every getView
 * call hands the row to a new CountdownStatusPresenter, together with this adapter and its public
 * fields.
 */
package app.device;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import access.AccessRights;

import app.core.AppLog;
import app.core.AppState;
import app.core.DialogConfig;
import app.core.ViewDataStore;
import app.dialog.IconPopupMenu;
import app.menu.adapter.MenuItem2;
import app.navigation.FragmentRequest;
import app.oblebex.DeviceAppsSync;
import app.pages.PageFragment2;
import app.timezones.TimeZoneManager;
import app.ui.AppUtils2;
import app.ui.HistoryMenuHelper;
import app.ui.JsonUtils;
import app.ui.ViewUtils;
import app.ui.dialog.NameDialog;
import app.ui.dialog.PassDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Date;
import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

import org.json.JSONObject;

/**
 * The devices page list (ListView R.id.device_list_id). A tap selects a row and shows its buttons
 * (apps, time zones, websites, history, location); the row's menu renames the device, changes its
 * icon or deletes it. CountdownStatusPresenter fills each row's status from the fields below.
 */
public class DeviceListAdapter extends ArrayAdapter<MenuItem2> {

    private final AppCompatActivity activity;
    /**
     * -1 means no row is selected, so every row's buttons stay hidden until a tap or a row menu
     * calls select.
     */
    private int selectedPosition = -1;

    /**
     * Reassigned on every getView, so it holds the views of the row bound last, not necessarily
     * the selected row.
     */
    public ViewHolder viewHolder;
    /**
     * True only when the selected device's os is "android" and the subscription is active; it is
     * recomputed by updateMenuForOs.
     */
    public boolean signalAllowed = false;

    // Subscription state, from AppState.cacheStore (loadSubscriptionState).
    public boolean isActive, isPaused, hasMonthlyPlan;
    public String subscriptionType;
    /**
     * The time of the last loadSubscriptionState call, not a time reported by the server.
     */
    public Date lastUpdated;

    /**
     * Filled once by loadStrings; if one getString throws, that field and the ones after it stay
     * null.
     */
    public String trialText, trialToText, activeSubscribeText, activeMonthlySubscribeText,
            activeYearSubscribeText, subscribePausedText, locationWorkText, lastConnectBeforeText,
            languageCode;
    public String abbrYear, abbrMonth, abbrDay, abbrHour, abbrMinute, abbrSecond;

    /**
     * Holds the views looked up once when a row is inflated; the holder is stored as the row's tag
     * for recycled rows.
     */
    public static class ViewHolder {
        public TextView nameText, osText, paymentText, lastConnectText, batteryText;
        public ImageView deviceImage, batteryIcon;
        public View batteryBox, payButton, menuButtons, popupAnchor;
        public View appsButton, timeZoneButton, websitesButton, historyButton, locationButton;
    }

    /**
     * The order matters: loadSubscriptionState must run before updateMenuForOs, which reads
     * isActive. Calling it with "" hides the bottom box until a row is selected.
     */
    public DeviceListAdapter(AppCompatActivity activity, List<MenuItem2> items) {
        super(activity, R.layout.list_view_row_devices, items);
        this.activity = activity;
        loadStrings();
        loadSubscriptionState();
        setupBottomNav();
        updateMenuForOs("");
    }

    private void loadStrings() {
        try {
            trialText = activity.getString(R.string.subscribe_trial);
            trialToText = activity.getString(R.string.subscribe_trial_to);
            locationWorkText = activity.getString(R.string.abc_location_work);
            subscribePausedText = activity.getString(R.string.abc_subscribe_is_pause);
            activeSubscribeText = activity.getString(R.string.abc_active_subscribe);
            activeMonthlySubscribeText = activity.getString(R.string.abc_active_monthly_subscribe);
            activeYearSubscribeText = activity.getString(R.string.abc_active_year_subscribe);
            abbrYear = activity.getString(R.string.abc_abbr_year);
            abbrMonth = activity.getString(R.string.abc_abbr_one_month);
            abbrDay = activity.getString(R.string.abc_abbr_day);
            abbrHour = activity.getString(R.string.abc_abbr_hour);
            abbrMinute = activity.getString(R.string.abc_abbr_minute);
            abbrSecond = activity.getString(R.string.abc_abbr_second);
            lastConnectBeforeText = activity.getString(R.string.abc_last_connect_before);
            languageCode = AppUtils2.getLanguageCode();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** Reads the account state the server last reported; none means an unpaid account. */
    public void loadSubscriptionState() {
        // Reading the static once means all three flags come from the same AccessRights object,
        // even if PaymentSync replaces it meanwhile.
        AccessRights rights = AppState.cacheStore;
        isActive = rights != null && rights.active;
        isPaused = rights != null && rights.paymentPaused;
        // Any plan type above 0 counts, so a year plan (plan_type 2) also sets hasMonthlyPlan to
        // true.
        hasMonthlyPlan = rights != null && rights.planType > 0;
        lastUpdated = new Date();
    }

    /**
     * The rows are redrawn so that their presenters are rebuilt from the new flags.
     */
    public void refreshSubscriptionState() {
        loadSubscriptionState();
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** "icon"/"name" change the shown row; "new_icon"/"new_name" hold a change until the server confirms it. */
    public void setFieldValue(int position, String field, Object value) {
        MenuItem2 item = getItem(position);
        // An unknown field name changes nothing but still redraws the list. A value of the wrong
        // type throws ClassCastException, which is not caught here.
        if (item == null) return;
        switch (field) {
            case "icon": item.icon = (Bitmap) value; break;
            case "name": item.title = (String) value; break;
            case "new_icon": item.thumbnail = (Bitmap) value; break;
            case "new_name": item.alias = (String) value; break;
        }
        notifyDataSetChanged();
    }

    public Object getFieldValue(int position, String field) {
        MenuItem2 item = getItem(position);
        if (item == null) return null;
        // Uses the same field names as setFieldValue; any other name gives null.
        switch (field) {
            case "icon": return item.icon;
            case "name": return item.title;
            case "new_icon": return item.thumbnail;
            case "new_name": return item.alias;
        }
        return null;
    }

    private BottomNavigationView getBottomNav() {
        return activity.findViewById(R.id.bottom_nav_id);
    }

    private void setupBottomNav() {
        try {
            BottomNavigationView bottomNav = getBottomNav();
            if (bottomNav == null) return;
            // A null tint list shows the menu icons in their own colours instead of the theme
            // tint.
            bottomNav.setItemIconTintList(null);
            // Returning false keeps the item from being shown as selected. Only the signal entry
            // does anything: it opens fragment_signal.
            bottomNav.setOnItemSelectedListener(item -> {
                if (item.getItemId() == R.id.navigation_signal) {
                    new PageFragment2().openPage(activity, new FragmentRequest("fragment_signal", "page_devices", null));
                }
                return false;
            });
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** The signal page is offered for android devices only; sending needs an active subscription. */
    public void updateMenuForOs(String os) {
        try {
            // Anything other than exactly "android", including the "" passed by the constructor,
            // hides both the box and the signal entry.
            boolean android = "android".equals(os);
            // This is set before the view lookup, so it is updated even when the bottom views are
            // missing and the method returns early.
            signalAllowed = android && isActive;
            View bottomBox = activity.findViewById(R.id.bottom_navigation);
            BottomNavigationView bottomNav = getBottomNav();
            if (bottomBox == null || bottomNav == null) return;
            Menu menu = bottomNav.getMenu();
            MenuItem signalItem = menu.findItem(R.id.navigation_signal);
            if (signalItem != null) signalItem.setVisible(android);
            bottomBox.setVisibility(android ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Marks only the given position as checked in every item and redraws the list, so the previous
     * row's buttons disappear. It expects a valid position.
     */
    private void select(int position) {
        selectedPosition = position;
        for (int i = 0; i < getCount(); i++)
            getItem(i).setChecked(i == position);
        MenuItem2 item = getItem(position);
        // The item's note holds the device OS that decides whether the bottom navigation is shown.
        updateMenuForOs(item == null ? "" : item.note);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try {
            ViewHolder holder;
            // A recycled row reuses its holder, so the findViewById lookups run once per inflated
            // row.
            if (row == null) {
                row = LayoutInflater.from(activity).inflate(R.layout.list_view_row_devices, parent, false);
                holder = new ViewHolder();
                holder.nameText = row.findViewById(R.id.device_item_name_id);
                holder.osText = row.findViewById(R.id.textOsInfo);
                holder.deviceImage = row.findViewById(R.id.device_item_image_id);
                holder.paymentText = row.findViewById(R.id.textPayment);
                holder.payButton = row.findViewById(R.id.listViewPayButton);
                holder.lastConnectText = row.findViewById(R.id.last_connect_id);
                holder.batteryBox = row.findViewById(R.id.battery_box_id);
                holder.batteryIcon = row.findViewById(R.id.battery_img_id);
                holder.batteryText = row.findViewById(R.id.battery_text_id);
                holder.menuButtons = row.findViewById(R.id.menu_buttons_id);
                holder.popupAnchor = row.findViewById(R.id.popup_anchor_id);
                holder.appsButton = row.findViewById(R.id.apps_page_id);
                holder.timeZoneButton = row.findViewById(R.id.tz_page_id);
                holder.websitesButton = row.findViewById(R.id.website_block_id);
                holder.historyButton = row.findViewById(R.id.web_history_button);
                holder.locationButton = row.findViewById(R.id.location_btn_id);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            final MenuItem2 item = getItem(position);
            holder.nameText.setText(item.title);
            holder.osText.setText(item.deviceName);
            // Falls back to the default devices icon, so a recycled row never keeps the previous
            // device's picture.
            if (item.icon != null)
                holder.deviceImage.setImageBitmap(item.icon);
            else
                holder.deviceImage.setImageResource(R.drawable.ic_devices_32);
            holder.menuButtons.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);

            // Listeners are set again on every bind because a recycled row may now stand for
            // another position and item.
            row.setOnClickListener(v -> select(position));
            holder.popupAnchor.setOnClickListener(v -> showRowMenu(position, v));
            holder.appsButton.setOnClickListener(v -> DeviceAppsSync.loadPage(activity, item));
            holder.timeZoneButton.setOnClickListener(v -> TimeZoneManager.openTimezonesPage(activity, item));
            holder.websitesButton.setOnClickListener(v -> app.webblock.ExportDialog.showDeviceWebsites(activity, item));
            holder.historyButton.setOnClickListener(v -> openHistoryPage(item));
            holder.locationButton.setOnClickListener(v -> openLocationPage(item));

            viewHolder = holder;
            // A new presenter is built on every bind; this adapter and the row's item are passed,
            // and viewHolder was set just above.
            new CountdownStatusPresenter(activity, this, item);
        } catch (Exception e) {
            // Failures are logged under dla-1000, and the row is returned as it is, which is null
            // if inflating failed.
            AppLog.saveErrorLog(activity, "dla-1000", e);
        }
        return row;
    }

    private void showRowMenu(int position, View anchor) {
        try {
            // Selecting first opens the row's buttons and updates the bottom navigation before the
            // menu appears.
            select(position);
            final MenuItem2 item = getItem(position);
            IconPopupMenu popup = new IconPopupMenu(activity, anchor);
            popup.getMenuInflater().inflate(R.menu.device_item_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(menuItem -> {
                int id = menuItem.getItemId();
                if (id == R.id.device_rename_id) {
                    NameDialog.showNameDialog(activity, item.title, 305);
                } else if (id == R.id.device_icon_id) {
                    pickIcon();
                } else if (id == R.id.device_delete_id) {
                    PassDialog.showPassDialog(activity);
                }
                // Returning true marks every menu click as handled, including ids matched by none
                // of the branches.
                return true;
            });
            popup.show();
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "dla-1001", e);
        }
    }

    /** MainActivity takes result 1: the picked image, cropped, in the "data" extra. */
    private void pickIcon() {
        try {
            // The crop extras ask the picker for a square 128 by 128 image returned in the result
            // intent, under request code 1.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 128);
            intent.putExtra("outputY", 128);
            intent.putExtra("return-data", true);
            activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "dla-1002", e);
        }
    }

    /** Stores the device under history session key 2 (isActive: sync on arrival) and shows the history subpage. */
    private void openHistoryPage(MenuItem2 item) {
        try {
            ViewUtils.showPageView(activity, "page_history");
            // The device is written to session key 2 first; the session is then read back, marked
            // isActive and saved, so the history page syncs when it arrives.
            HistoryMenuHelper.setDeviceSession(activity, item, 2);
            ViewDataStore store = new ViewDataStore(activity, 2);
            DialogConfig session = store.getData();
            session.isActive = true;
            store.saveData();
            ViewUtils.showLoadingDialog(activity);
            ViewUtils.setSubpage(activity, "page_history");
            AppViewPager pager = activity.findViewById(R.id.pager);
            // Page 1 of the main pager holds the subpage that was just set.
            pager.setCurrentItem(1);
        } catch (Exception e) {
            // On failure the loading dialog opened above is dismissed, so it is not left on
            // screen.
            ViewUtils.dismissDialog();
            AppLog.saveErrorLog(activity, "dla-1003", e);
        }
    }

    /** Stores page_location_data {device_id, name, reload=1} and shows the location subpage. */
    private void openLocationPage(MenuItem2 item) {
        try {
            ViewUtils.showPageView(activity, "page_location");
            HistoryMenuHelper.setDeviceSession(activity, item, 7);
            JSONObject data = new JSONObject();
            // The device id is taken from the item's token, and reload 1 asks the location page to
            // load again.
            data.put("device_id", item.token);
            data.put("name", item.title);
            data.put("reload", 1);
            JsonUtils.putStoredValue(activity, "page_location_data", data.toString());
            ViewUtils.showLoadingDialog(activity);
            ViewUtils.setSubpage(activity, "page_location");
            AppViewPager pager = activity.findViewById(R.id.pager);
            pager.setCurrentItem(1);
        } catch (Exception e) {
            ViewUtils.dismissDialog();
            AppLog.saveErrorLog(activity, "dla-1004", e);
        }
    }
}
