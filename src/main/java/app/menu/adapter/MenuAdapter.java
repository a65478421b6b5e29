/*
 * Shows a popup list of policy options, one radio button per row, and when the user picks a
 * different option sends it to the server for the current device and stores the accepted value
 * locally. Touch listeners on each row and its radio button highlight the row on press and, on
 * release over a new row, move the selected flag to that item and re-bind the list. The click that
 * follows dismisses the popup and calls sendPolicy. menuType chooses where the device ID is read,
 * which request is built and which local update runs: 405 for the time zone policy, 406 for the
 * default app list. A reply confirming the update writes the value to the devices table and
 * refreshes the matching adapter instance if it exists.
 */
package app.menu.adapter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.database.DatabaseHelper;
import app.oblebex.DeviceAppsAdapter;
import app.device.ExportDialog;
import app.dialog2.ErrorDialogHelper;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.timezones.TimeZoneAdapter;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalrifen.games.app.R;

import org.json.JSONObject;

public class MenuAdapter extends ArrayAdapter<MenuItem2> {

    private final int layoutResId;
    private final AppCompatActivity context;
    private final List<MenuItem2> items;

    /**
     * Popup hosting this list; every selection dismisses it.
     */
    private final PopupWindow popup;
    private final int menuType;
    /**
     * Index of the item currently shown as chosen. It is set while binding the item whose selected
     * flag is true and again on each click, and compared on touch release to tell a new choice
     * from the saved one.
     */
    private int selectedPosition;
    /**
     * Set when a touch release lands on a row other than selectedPosition; selectItem contacts the
     * server only when it is true, so tapping the saved option again just closes the popup.
     */
    private boolean selectionChanged = false;

    public MenuAdapter(AppCompatActivity context, PopupWindow popup, int layoutResId, List<MenuItem2> items, int menuType) {
        super(context, layoutResId, items);

        this.layoutResId = layoutResId;
        this.context = context;
        this.items = items;
        this.popup = popup;
        this.menuType = menuType;
    }

    /**
     * Replace the saved default list with the proper one
     *
     * @param json   JSon response from the server
     * @param device Device ID
     */
    private void updateAppDefaultList(JSONObject json, String device) {
        try {
            // Only values 1 to 3 are stored; any other value shows the tech error toast and leaves
            // the devices table untouched.
            int appDefaultList = JsonUtils.getInt(json, "app_default_list");
            if (appDefaultList < 1 || appDefaultList > 3) {
                AppUtils2.showToast(context, context.getString(R.string.tech_error));
                return;
            }

            // Store val in the DB device preferences
            ContentValues cv = new ContentValues();
            cv.put("app_default_list", appDefaultList);
            // sqlEscapeString quotes the device ID, so a value like ab'c becomes 'ab''c' and the
            // where clause matches only that device's row.
            String where = "device_id=" + DatabaseUtils.sqlEscapeString(device);
            DatabaseHelper.updateRows(context, net.zalrifen.games.db.DataBaseProvider.devicesUri, cv, where);

            // Refresh the device apps rules list
            DeviceAppsAdapter deviceAppsAdapter = DeviceAppsAdapter.instance;
            // The static instance is null unless that adapter has been created; then only the
            // database row changes.
            if (deviceAppsAdapter != null) {
                deviceAppsAdapter.refreshRule();
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "mira-1009", e);
        }
    }

    private void updateTimeZonePolicy(JSONObject json, String device) {
        try {
            int tzPolicyId = JsonUtils.getInt(json, "time_zone_policy_id");
            // Same flow as updateAppDefaultList, but only policy IDs 1 and 2 are accepted, and
            // afterwards the time zone list is given the new policy with true as the second
            // argument.
            if (tzPolicyId < 1 || tzPolicyId > 2) {
                AppUtils2.showToast(context, context.getString(R.string.tech_error));
                return;
            }

            // Store val in the DB device preferences
            ContentValues cv = new ContentValues();
            cv.put("time_zone_policy_id", tzPolicyId);
            String where = "device_id=" + DatabaseUtils.sqlEscapeString(device);
            DatabaseHelper.updateRows(context, net.zalrifen.games.db.DataBaseProvider.devicesUri, cv, where);

            // Refresh device time zones list view
            TimeZoneAdapter timeZoneAdapter = TimeZoneAdapter.instance;
            if (timeZoneAdapter != null) {
                timeZoneAdapter.setTimeFormat(tzPolicyId, true);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Looks up the icon, title and radio views once per inflated row; an id missing from the
     * layout leaves that field null. If a lookup throws, null is returned, and bindView then fails
     * inside its own try and returns the row unbound.
     */
    private MenuViewHolder createViewHolder(View v) {
        try {
            MenuViewHolder holder = new MenuViewHolder();
            holder.icon = v.findViewById(R.id.menu_icon_id);
            holder.name = v.findViewById(R.id.menu_name_id);
            holder.radio = v.findViewById(R.id.radio_menu_button);

            return holder;
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "mira-1000", e);
        }
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private View bindView(View rowView, MenuViewHolder viewHolder, int position) {
        try {
            final View vRow = rowView;
            final RadioButton radio = viewHolder.radio;

            // Listeners are reattached on every bind so the lambdas capture this row's current
            // position, since recycled rows move between positions.
            radio.setOnTouchListener((vRadio, event) -> onRadioTouch(vRow, radio, position, vRadio, event));
            radio.setOnClickListener((vRadio) -> onRadioClick(position, vRadio));

            // A touch listener receives each event before the view's own click handling, so the
            // highlight and selection change in highlightRow happen before selectItem runs for the
            // same tap.
            rowView.setOnTouchListener((vRow2, event) -> onRowTouch(vRow, radio, position, vRow2, event));
            rowView.setOnClickListener((vRow2) -> onRowClick(position, vRow2));

            // Get item data
            MenuItem2 menuItem = getItem(position);

            // Set item title
            viewHolder.name.setText(menuItem.title);

            // Get menu data
            viewHolder.checked = menuItem.selected;
            viewHolder.policy = menuItem.policyId;

            // Highlight saved option
            if (viewHolder.checked) {
                // Binding the item flagged selected records its index, so selectedPosition follows
                // the data after notifyDataSetChanged.
                selectedPosition = position;
                rowView.setBackgroundResource(R.color.menu_item_selected);
                viewHolder.radio.setChecked(true);
            } else {
                // Unselected rows are reset explicitly because a recycled view may still carry the
                // highlight and checked radio of another item.
                rowView.setBackgroundResource(0);
                viewHolder.radio.setChecked(false);
            }

            // Bind icon with recourse image
            if (viewHolder.icon != null) {
                // The icon is found from menuId; when no drawable is returned, a recycled row
                // keeps whatever image it already had.
                Drawable drawable = AppUtils.loadDrawable(context, menuItem.menuId);
                if (drawable != null) viewHolder.icon.setImageDrawable(drawable);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return rowView;
    }

    private MenuViewHolder getViewHolder(View v) {
        try {
            //view lookup cache stored in tag
            MenuViewHolder viewHolder = (MenuViewHolder) v.getTag();
            if (viewHolder == null) {
                viewHolder = createViewHolder(v);
                v.setTag(viewHolder);
            }
            return viewHolder;
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "apa-1010", e);
        }
        return null;
    }

    private boolean onRadioTouch(View vRow, RadioButton radio, int position, View vRadio, MotionEvent event) {
        highlightRow(vRadio, vRow, radio, event, position, true);
        // Returning false leaves the event unconsumed, so the radio button still produces its
        // click and selectItem runs.
        return false;
    }

    private void onRadioClick(int position, View vRadio) {
        selectItem(position);
    }

    private boolean onRowTouch(View vRow, RadioButton radio, int position, View vRow2, MotionEvent event) {
        highlightRow(vRow2, vRow, radio, event, position, false);
        // Returning false leaves the event unconsumed, so the row still produces its click and
        // selectItem runs.
        return false;
    }

    private void onRowClick(int position, View vRow) {
        selectItem(position);
    }

    /**
     * Runs on every click. It dismisses the popup, then, only if a touch release changed the
     * choice, resolves the device ID by menuType and sends the chosen item's policyId. Example:
     * with index 0 saved, the user taps the row at index 2; the release sets selectionChanged, and
     * here item 2's policyId goes to sendPolicy.
     */
    private void selectItem(int position) {
        try {
            // Hide popup
            popup.dismiss();

            // Remember the selected position
            selectedPosition = position;

            // Check that the user has changed the settings
            if (selectionChanged) {
                MenuItem2 menuItem = getItem(position);

                // Get device ID
                String deviceID = null;

                // Any other menuType leaves deviceID null, so nothing is sent.
                switch (menuType) {
                    // Time zone policy menu
                    case 405:
                        deviceID = JsonUtils.getStoredString(context, "page_timezones_data", "device_id");
                        break;

                    // Default app list menu
                    case 406:
                        deviceID = ExportDialog.getPagerDeviceId(context);
                        break;
                }
                AppLog.logDebug("app22", "device_id = " + deviceID);

                if (deviceID != null) {
                    switch (deviceID) {
                        // Reserved device IDs show an error dialog instead
                        case "android1234567890123456789012345":
                        case "windows1234567890123456789012345": {
                            ErrorDialogHelper.showDialog(context, 28);
                            break;
                        }

                        default: {
                            // Send the selected policy to the server
                            sendPolicy(menuItem.policyId, deviceID);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * vRow is the view that received the event and vRow2 is the bound row. When the event came
     * from the radio button, vRow is the radio itself, so the row is tinted through vRow2 instead.
     */
    private void highlightRow(View vRow, View vRow2, RadioButton radio, MotionEvent event, int position, boolean eventFromRadio) {
        switch (event.getActionMasked()) {
            // Press gives immediate feedback, tinting the row and checking its radio before any
            // selection is committed.
            case MotionEvent.ACTION_DOWN: {
                if (!eventFromRadio) {
                    vRow.setBackgroundResource(R.color.menu_item_selected);
                } else {
                    vRow2.setBackgroundResource(R.color.menu_item_selected);
                }

                radio.setChecked(true);
                break;
            }

            case MotionEvent.ACTION_UP: {
                // A release on a row other than the saved one moves the selected flag so that only
                // the touched item holds it, then notifyDataSetChanged re-binds the rows so
                // selectedPosition and the highlight follow. Example: with item 0 saved and a
                // release on row 2 of three, the flags become false, false, true.
                if (selectedPosition != position) {
                    selectionChanged = true;
                    for (int x = 0; x < getCount(); x++) {
                        items.get(x).selected = (x == position);
                    }

                    notifyDataSetChanged();
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture undoes the press feedback, except on the saved option's row,
                // which must stay highlighted.
                if (selectedPosition != position) {
                    if (!eventFromRadio) {
                        vRow.setBackgroundResource(0);
                    } else {
                        vRow2.setBackgroundResource(0);
                    }

                    radio.setChecked(false);
                }
                break;
            }
        }
    }

    // Send settings to the server
    private void sendPolicy(final int policyId, final String deviceID) {
        try {
            // Handle server response...//////////////////////////////////////////
            ServerCallTask serverCallTask = new ServerCallTask(false) {
                @Override
                public void onSuccess(JSONObject json) {
                    // Hide dialog
                    ViewUtils.dismissDialog();
                    if (json != null) {
                        boolean updateOk = JsonUtils.getBoolean(json, "update_ok");
                        if (updateOk) {
                            // Received a valid response
                            switch (menuType) {
                                case 405:
                                    updateTimeZonePolicy(json, deviceID);
                                    break;

                                case 406:
                                    updateAppDefaultList(json, deviceID);
                                    break;
                            }
                            // Returning here skips the tech error toast that follows for replies
                            // without update_ok.
                            return;
                        }
                    }

                    // Server tech error
                    AppUtils2.showToast(context, context.getString(R.string.tech_error));
                }

                @Override
                public void onError(int errorCode) {
                    // Hide dialog
                    ViewUtils.dismissDialog();
                    // Server tech error
                    AppUtils2.showToast(context, context.getString(R.string.tech_error));
                }
            };
            // Handle server response...//////////////////////////////////////////

            // Get user ID
            String userId = AppUtils2.getStringPreference(context, "db_user_id");

            // Check the values
            if (deviceID != null && !deviceID.equals("") && userId != null) {
                // Both request types carry the device and user IDs; they differ in the type value
                // and in the key that holds the policy value.
                Map<String, String> params = new HashMap<>();

                switch (menuType) {
                    case 405: {
                        params.put("type", "send_default_timezone_policy_id");
                        params.put("device_id", deviceID);
                        params.put("user_id", userId);
                        params.put("policy_id", String.valueOf(policyId));
                        break;
                    }

                    case 406: {
                        params.put("type", "send_default_block_policy");
                        params.put("device_id", deviceID);
                        params.put("user_id", userId);
                        params.put("def_app_policy", String.valueOf(policyId));
                        break;
                    }
                }

                // Show progress dialog
                ViewUtils.showLoadingDialog(context);

                // Send the request to the server
                new ServerRequest(context, "/app_php/getdata_clientapp.php", params, serverCallTask);
            } else { // Server tech error
                // An empty or null device ID, or a missing user ID, shows the error without
                // sending anything.
                AppUtils2.showToast(context, context.getString(R.string.tech_error));
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "mira-1001", e);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        try {
            MenuViewHolder viewHolder;

            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(layoutResId, parent, false);
                viewHolder = createViewHolder(rowView);
                rowView.setTag(viewHolder);
            } else {
                // recycle existing view
                viewHolder = getViewHolder(rowView);
            }
            return bindView(rowView, viewHolder, position);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // The row is returned even if binding throws, so the list still receives a view for this
        // position.
        return rowView;
    }

    @Override
    public MenuItem2 getItem(int position) {
        return items.get(position);
    }

    /***************************************************/
    // Nested class. //
    /***************************************************/
    public static class MenuViewHolder {
        ImageView icon;
        TextView name;
        RadioButton radio;

        /**
         * checked and policy are copied from the item on each bind.
         */
        boolean checked;
        int policy;
    }
}
