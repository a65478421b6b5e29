/*
 * Runs the promo-code screen: loadPromoSection reads the locally stored devices, sorts them by
 * name and keeps only those whose device_promo_bonus is 0. It fills a device spinner with them and
 * wires the submit button. The spinner listener writes the chosen device id and name into the
 * adapter's label and hint, and submitPromoCode reads them back. submitPromoCode validates the
 * input, then checkPromoCode sends the request and shows a loading dialog, which
 * handlePromoResponse dismisses. handlePromoResponse checks the reply, marks the device as bonused
 * in the local table and shows the result; on success the button is disabled during submission and
 * re-enabled once the response is handled.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.AppLog;
import app.core.NavItem;
import app.core.NavigationDrawer;
import app.core.SpinnerItem;
import app.device.DeviceListHelper;
import app.database.DatabaseHelper;
import app.menu.adapter.DropDownAdapter;
import app.state.AppState;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoController {

    // Populate device spinner with the given devices
    private static DropDownAdapter buildDeviceSpinner(final Activity activity, JSONArray devicesArr) {
        // Stays null if anything below throws; the caller stores whatever comes back for the click
        // handler.
        DropDownAdapter adapter = null;

        try {
            int width = 0;

            int screenW = ViewUtils.getScreenWidth(activity);

            // Spinner takes 80% of the screen width
            width = screenW / 100 * 80;

            Spinner deviceSpinner = activity.findViewById(R.id.device_spinner);

            int border = 1;

            // The drop-down list is made narrower than the spinner by a one-dip border, converted
            // to pixels.
            deviceSpinner.setDropDownWidth(width - AppUtils.dipToPx(border));

            ViewGroup.LayoutParams params = deviceSpinner.getLayoutParams();
            params.width = width;

            // The width was changed in place on the existing layout params, so a new layout pass
            // is requested for it to take effect.
            deviceSpinner.requestLayout();
            deviceSpinner.setVisibility(View.VISIBLE);

            List<SpinnerItem> list = new ArrayList<>();

            String defValue = activity.getString(R.string.choice_device);
            // The prompt item sits at position 0 with a null id. Choosing it sets the adapter
            // label to null, which submitPromoCode rejects with the "choose a device" message.
            SpinnerItem defItem = new SpinnerItem(defValue, null);
            list.add(defItem);

            // Each device object adds one item, with its display name and its device_id as the id,
            // after the prompt.
            for (int i = 0; i < devicesArr.length(); i++) {
                JSONObject obj = JsonUtils.getObjectAt(devicesArr, i);

                String deviceName = JsonUtils.getString(obj, "device_name");
                String deviceId = JsonUtils.getString(obj, "device_id");

                SpinnerItem spItem = new SpinnerItem(deviceName, deviceId);
                list.add(spItem);
            }

            int spinnerItemId = R.layout.spinner_item;

            adapter = new DropDownAdapter(
                    activity,
                    spinnerItemId,
                    list);

            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);

            deviceSpinner.setAdapter(adapter);

            // The anonymous listener can only capture a final variable, hence this copy of the
            // adapter reference.
            final DropDownAdapter finalAdapter = adapter;

            deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // These three fields are the selection state shared with submitPromoCode:
                    // label carries the device id sent to the server, and hint carries the name
                    // used in the success message.
                    finalAdapter.selectedPosition = position;

                    SpinnerItem spItem = (SpinnerItem) parent.getItemAtPosition(position);

                    finalAdapter.label = spItem.id;
                    finalAdapter.hint = spItem.name;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        catch (Exception e) {
            AppLog.logException(e);
        }

        return adapter;
    }

    // Server call to check a promo code
    private static void checkPromoCode(final AppCompatActivity activity, final View promoBtn, final String deviceId, final String deviceName, final String promoCode) {
        try {
            ServerCallTask serverCallTask = new ServerCallTask(false) {
                // The whole reply goes to handlePromoResponse, along with the device id and name
                // captured from the submit.
                @Override public void onSuccess(JSONObject jsonObj) {
                    handlePromoResponse(activity, promoBtn, jsonObj, deviceId, deviceName);
                }

                @Override public void onError(int statusCode) {
                    // Re-enables the button that submitPromoCode disabled, so the user can try
                    // again after a failed call.
                    promoBtn.setEnabled(true);

                    // The fixed code pcf-1000 marks an error in the server call itself, as opposed
                    // to the pcf-1001 to pcf-1005 codes raised while reading a reply.
                    NavItem navItem = new NavItem(activity, null, 0, "pcf-1000");
                    navItem.enabled = false;

                    AppUtils.applyErrorMessage(statusCode, navItem);
                }
            };

            String userId = AppUtils2.getStringPreference(activity, "db_user_id");

            Map<String, String> extraData = new HashMap<String, String>();
            // The request names the operation by its type and sends the stored user id, the
            // selected device id and the cleaned code.
            extraData.put("type", "check_possible_promo");
            extraData.put("user_id", userId);
            extraData.put("device_id", deviceId);
            extraData.put("promo_code", promoCode);

            // Shown before the request is built; handlePromoResponse closes it first thing on
            // success.
            ViewUtils.showLoadingDialog(activity);

            new ServerRequest(activity, "/app_php/getdata_clientapp.php", extraData, serverCallTask);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    // Submit promo code button clicked
    private static void onPromoButtonClick(AppCompatActivity activity, DropDownAdapter adapter, View promoButton) {
        // Check promo code
        submitPromoCode(activity, promoButton, adapter);
    }

    // Check promo code
    public static void submitPromoCode(AppCompatActivity activity, View promoButton, DropDownAdapter adapter) {
        // Stays null on the path that reaches the server call. Any early return or exception sets
        // it, and the finally block then reports it.
        String showErrorMsg = null;

        // Needed in "finally"
        EditText promoText = activity.findViewById(R.id.promo_id);

        try {
            // Disable Promo button
            promoButton.setEnabled(false);

            // Get device id (to send to server)
            String deviceId = adapter.label;
            String deviceName = adapter.hint;

            if (deviceId == null) {
                showErrorMsg = activity.getString(R.string.please_choice_device);
                return;
            }

            // Get promo code
            String promoCode = promoText.getText().toString().replace(" ", "");

            // Invalid promo code
            if (promoCode.equals("") || promoCode.length() < 6) {
                showErrorMsg = activity.getString(R.string.invalid_promo_code);
                return;
            }

            checkPromoCode(activity, promoButton, deviceId, deviceName, promoCode);
        }
        catch (Exception e) {
            // Any unexpected failure, such as a missing view, becomes a generic technical-error
            // message instead of a crash.
            showErrorMsg = activity.getString(R.string.tech_error);
        }
        finally {
            // Runs on every path, including the early returns inside the try block.
            AppUtils2.hideKeyboard(activity);
            ViewUtils.refocusFields(new EditText[] {promoText});

            // Show error msg?
            if (showErrorMsg != null) {
                promoButton.setEnabled(true);

                int personPageId = R.id.person_page_id;
                boolean shakeIt = true;

                ViewUtils.showShakeError(activity, showErrorMsg, personPageId, shakeIt);
            }
        }
    }

    // Return a new JSONArray with devices that don't have any device_promo_bonus
    private static JSONArray filterDevicesWithoutBonus(JSONArray devicesArr) {
        // Null is returned for null input, for an array where every device already has a bonus,
        // and after an exception. loadPromoSection treats all three as "no eligible device".
        if (devicesArr == null) return null;

        try {
            JSONArray newArr = new JSONArray();

            for (int i = 0; i < devicesArr.length(); i++) {
                JSONObject obj = JsonUtils.getObjectAt(devicesArr, i);

                int bonus = JsonUtils.getInt(obj, "device_promo_bonus");

                // Example: devices with bonuses 0, 1, 0 yield a two-element array in the same
                // sorted order.
                if (bonus == 0) newArr.put(obj);
            }

            if (newArr.length() > 0) return newArr;
        }
        catch (Exception e) {
            AppLog.logException(e);
        }

        return null;
    }

    // Check the server response for the promo code and show corresponding dialog
    @SuppressLint("StringFormatMatches")
    private static void handlePromoResponse(AppCompatActivity activity, View promoButton, final JSONObject jsonObj, final String deviceId, String deviceName) {
        // Error code shown once the button is enabled again
        String errorCode = null;

        // The checks run in a fixed order. Faults in the reply set errorCode and are reported by
        // the finally block. Expected user outcomes (wrong code, code already used, inactive code)
        // show a warning dialog and leave errorCode null.
        try {
            // Close loading dialog
            ViewUtils.dismissDialog();

            if (jsonObj == null) {
                errorCode = "pcf-1001";
                return;
            }

            boolean updOk = JsonUtils.getBoolean(jsonObj, "update_ok");

            if (!updOk) {
                errorCode = "pcf-1002";
                return;
            }

            boolean promoWrong = JsonUtils.getBoolean(jsonObj, "promo_code_wrong");

            // Invalid promo code
            if (promoWrong) {
                String err = activity.getString(R.string.invalid_promo_code);

                ViewUtils.showInfoDialog(
                        activity, err, R.drawable.ic_baseline_warning_yellow_24);

                return;
            }

            int promoBonus = JsonUtils.getInt(jsonObj, "promo_bonus");

            if (promoBonus < 0) {
                errorCode = "pcf-1003";
                return;
            }

            // No device name selected
            if (deviceName == null) {
                errorCode = "pcf-1004";
                return;
            }

            // The promo code is already in use
            if (promoBonus != 0) {
                String err = activity.getString(R.string.promo_code_is_use);

                ViewUtils.showInfoDialog(
                        activity, err, R.drawable.ic_baseline_warning_yellow_24);

                return;
            }

            int codeInactive = JsonUtils.getInt(jsonObj, "code_inactive");

            if (codeInactive == 1) {
                String err = activity.getString(R.string.code_inactive);

                ViewUtils.showInfoDialog(activity, err, R.drawable.ic_baseline_warning_yellow_24);

                return;
            }

            String paymentEndDate = AppUtils.getPaymentEndDate(jsonObj);

            // The date is needed both for the local payment_date column and for the success
            // message, so an empty value stops before anything is written.
            if (paymentEndDate == null || paymentEndDate.equals("")) {
                errorCode = "pcf-1005";
                return;
            }

            // Refresh the device list
            DeviceListHelper.refreshAdapter(activity);

            // Update local Device table
            String where = "device_id" + "=" + DatabaseUtils.sqlEscapeString(deviceId);

            ContentValues updData = new ContentValues();
            // Setting the bonus flag makes filterDevicesWithoutBonus drop this device the next
            // time the promo section loads.
            updData.put("device_promo_bonus", "1");
            updData.put("payment_date", paymentEndDate);

            DatabaseHelper.updateRows(
                    activity, DataBaseProvider.devicesUri, updData, where);

            // Select the first item
            NavigationDrawer drawer = AppState.appContext;
            // The drawer reference may not be set, so the jump to the first menu item is skipped
            // when it is missing.
            if (drawer != null) drawer.selectItem(0);

            // Show success message
            showPromoAccepted(activity, deviceName, paymentEndDate);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        finally {
            // The button is re-enabled after every response, whatever the outcome, including
            // exceptions caught above.
            promoButton.setEnabled(true);

            // Show error info?
            if (errorCode != null) {
                String err = activity.getString(R.string.tech_error);

                // The generic technical-error text is paired with the specific pcf code, so the
                // cases can be told apart.
                NavItem navItem = new NavItem(activity, err, 0, errorCode);
                navItem.retries = 1;
                ViewUtils.showErrorInfo(navItem);
            }
        }
    }

    // Reset promo section
    public static void resetPromoView(AppCompatActivity activity, View rootView) {
        // Returns without touching the views when there is no activity.
        if (activity == null) return;

        try {
            TextView promoBtnLabel = rootView.findViewById(R.id.custom_button_text_id);

            // The custom label view may be absent from this root view; the code field below is
            // assumed to exist, and a failure there is only logged.
            if (promoBtnLabel != null) {
                String submitLabel = activity.getString(R.string.submit);
                promoBtnLabel.setText(submitLabel);
            }

            EditText promoText = rootView.findViewById(R.id.promo_id);
            promoText.setText("");

            // Setup clearable text field
            int drawable = R.color.bGray;
            ViewUtils.setupClearableEditText(activity, promoText, drawable, null, false);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    // Load promo section
    public static void loadPromoSection(final AppCompatActivity activity)  {
        // Both values are applied by the finally block. Every early return therefore sets the
        // message first, and a failure before promoText is loaded leaves the label unchanged.
        int promoLabelColor = 0;
        String promoText = null;     // Message shown in the promo label

        TextView promoLabelCtrl = null;    // Promo label control

        try {
            promoLabelColor = ContextCompat.getColor(activity, R.color.menu_text);

            // Load promo info text
            promoText = activity.getString(R.string.promo_code_info);

            View promoLayout = activity.findViewById(R.id.promo_layout_id);
            promoLabelCtrl = activity.findViewById(R.id.promo_text_id);

            promoLayout.setVisibility(View.VISIBLE);

            // Load devices
            JSONArray devicesArr = DatabaseHelper.queryJson(activity, DataBaseProvider.devicesUri, null, null, null);

            // No registered devices for this user
            if (devicesArr == null) {
                promoLayout.setVisibility(View.GONE);

                promoText = activity.getString(R.string.promo_need_device);

                return;
            }

            // Sort by name
            JSONArray sortedArr = JsonUtils.sortArray(devicesArr, "device_name", "asc");

            // A failed sort is shown as a technical error in red, and the form is hidden.
            if (sortedArr == null) {
                promoLabelColor = Color.parseColor("#990000");

                promoLayout.setVisibility(View.GONE);

                promoText = activity.getString(R.string.tech_error);

                return;
            }

            // Get devices array WITHOUT device_promo_bonus
            JSONArray filteredArr = filterDevicesWithoutBonus(sortedArr);

            // Every device already has a bonus, or filtering failed; either way the form is hidden
            // and a red notice is shown.
            if (filteredArr == null) {
                promoLabelColor = Color.parseColor("#990000");

                promoLayout.setVisibility(View.GONE);

                promoText = activity.getString(R.string.promo_no_device);

                return;
            }

            // Populate and get adapter
            final DropDownAdapter finalAdapter = buildDeviceSpinner(activity, filteredArr);

            EditText promoCtrl = activity.findViewById(R.id.promo_id);
            // Clears any code left from an earlier visit before the button is enabled.
            promoCtrl.setText("");

            View promoBtn = activity.findViewById(R.id.promo_code_btn_id);

            promoBtn.setEnabled(true);

            promoBtn.setOnClickListener((view) -> {
                onPromoButtonClick(activity, finalAdapter, view);
            });
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        finally {
            // Show promo label text
            if (promoLabelCtrl != null &&
                promoText != null) {

                // The message is rendered as HTML, so resource strings may carry markup.
                promoLabelCtrl.setText(AppUtils.htmlToSpannedNoContext(promoText));
                promoLabelCtrl.setTextColor(promoLabelColor);
            }
        }
    }

    // Promo code accepted
    @SuppressLint({"StaticFieldLeak", "StringFormatMatches"})
    private static void showPromoAccepted(AppCompatActivity activity, String deviceName, String paymentEndTime) {
        try {
            // Spaces become &nbsp; so the name is not split across lines when the message is shown
            // as HTML.
            deviceName = deviceName.replace(" ", "&nbsp;");

            int msgId = R.string.promo_code_ok;
            // The format string takes the device name and the payment end date, in that order.
            String msg = activity.getString(msgId, deviceName, paymentEndTime);

            NavItem navItem = new NavItem(activity, msg, -1);
            navItem.retries = 1;
            // These NavItem settings control how showMessageDialog presents the message; the
            // dialog uses the blue info icon.
            navItem.enabled = false;
            navItem.visible = true;

            int iconId = R.drawable.ic_baseline_info_24_blue;

            ViewUtils.showMessageDialog(activity, navItem, iconId);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
