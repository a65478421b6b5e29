/*
 * setupPersonPage fills the name and e-mail and wires the two buttons. askField disables the
 * pressed button and opens a dialog whose item carries the field name and that button. update
 * checks the typed value: for "old_pass" it keeps the hash and asks for the new password,
 * otherwise it calls send, which posts update_userdata. The static oldPass carries the current
 * password from the first dialog to the second, and each send clears it.
 */
package app.person;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.database.DatabaseHelper;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;

import org.json.JSONObject;

/**
 * The profile page (page_person): shows the account's user name and e-mail that login stored in
 * config, and changes the user name or the password. A button press opens dialog 411 for its field
 * (iconUrl); OK calls update, which gives the button back. A password change first asks the current
 * password (field "old_pass") unless login stored no_need_old_pass 1.
 */
public class FieldUpdater {

    /**
     * MD5 hex of the last current password entered; static, so it is shared by every page instance
     * until send clears it.
     */
    private static String oldPass;

    public static void setupPersonPage(AppCompatActivity activity, View rootView) {
        fill(activity, rootView);
        rootView.findViewById(R.id.person_change_name_id).setOnClickListener(v -> askField(activity, "user_name", v));
        // The field is chosen at each press, so a no_need_old_pass stored later takes effect on
        // the next press.
        rootView.findViewById(R.id.person_change_pass_id).setOnClickListener(v -> askField(activity,
                "1".equals(DatabaseHelper.getConfigString(activity, "no_need_old_pass")) ? "user_pass" : "old_pass", v));
    }

    public static void updatePerson(AppCompatActivity activity) {
        fill(activity, activity.findViewById(R.id.person_page_id));
    }

    public static void initPersonPage(AppCompatActivity activity) {
        updatePerson(activity);
    }

    private static void askField(AppCompatActivity activity, String field, View button) {
        // The button stays disabled while its dialog is open, so a second press cannot open
        // another; update enables it again.
        button.setEnabled(false);
        int text = field.equals("user_name") ? R.string.enter_new_user_name
                : field.equals("user_pass") ? R.string.enter_new_pass : R.string.add_current_password;
        NavItem item = new NavItem(activity, activity.getString(text), 411);
        item.iconUrl = field;
        item.view = button;
        ViewUtils.showMessageDialog(activity, item, R.drawable.ic_baseline_security_24);
    }

    public static void update(AppCompatActivity activity, EditText passwordEdit, String field, View button) {
        try {
            AppUtils2.hideKeyboardFor(activity, passwordEdit);
            // The button is enabled first, so an invalid entry, which returns after a toast, still
            // leaves it usable.
            button.setEnabled(true);
            String value = passwordEdit.getText().toString();
            // Example: " Ab C12 " becomes " ab c12 ", then "ab c12", then "abc12", which passes
            // the 4 to 20 lowercase letter-or-digit rule.
            if (field.equals("user_name")) value = value.toLowerCase().trim().replace(" ", "");
            String error = null;
            // Emptiness is checked after cleaning, so a name made only of spaces counts as empty.
            if (value.equals("")) {
                error = activity.getString(R.string.empty_field);
            } else if (field.equals("user_name")) {
                if (!AppUtils2.matchesRegex(value, "^[a-z0-9]{4,20}$")) error = activity.getString(R.string.invalid_username);
            } else if (value.length() < 5) {
                error = activity.getString(R.string.small_pass) + " 5";
            } else if (value.length() > 20) {
                error = activity.getString(R.string.long_pass) + " 20";
            }
            if (error != null) {
                AppUtils2.showToast(activity, error);
                return;
            }
            if (field.equals("old_pass")) {
                // The current password is hashed before it is kept, as the new one is in the send
                // call below, so the server gets no plain password.
                oldPass = AppUtils2.md5Hex(value);
                // The same button is passed on, so it is disabled again for the second dialog.
                askField(activity, "user_pass", button);
                return;
            }
            send(activity, field, field.equals("user_name") ? value : AppUtils2.md5Hex(value));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void send(AppCompatActivity activity, String field, String value) {
        ServerCallTask callback = new ServerCallTask(false) {
            @Override
            public void onSuccess(JSONObject response) {
                ViewUtils.dismissDialog();
                String responType = JsonUtils.getString(response, "respon_type");
                if (!JsonUtils.getBoolean(response, "update_ok")) {
                    // A user_bussy answer shows the taken-name message, wrong_pass the
                    // wrong-password message, and any other refusal the technical error.
                    int error = "user_bussy".equals(responType) ? R.string.username_bussy
                            : "wrong_pass".equals(responType) ? R.string.wrong_pass : R.string.tech_error;
                    AppUtils2.showToast(activity, activity.getString(error));
                } else if (field.equals("user_name")) {
                    // Only a new name is stored in config, and updatePerson then refills the page
                    // from there.
                    DatabaseHelper.upsertConfig(activity, "user_name", value);
                    updatePerson(activity);
                } else {
                    AppUtils2.showToast(activity, activity.getString(R.string.pass_changed));
                }
            }

            @Override
            public void onError(int errorCode) {
                ViewUtils.dismissDialog();
                AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("type", "update_userdata");
        params.put("user_id", AppUtils2.getStringPreference(activity, "db_user_id"));
        params.put(field, value);
        // The old hash goes only with user_pass; when the first step was skipped it is null and is
        // left out.
        if (field.equals("user_pass") && oldPass != null) params.put("old_pass", oldPass);
        // It is cleared before the request, whatever the field or the outcome, so a failed change
        // needs the current password again.
        oldPass = null;
        ViewUtils.showLoadingDialog(activity);
        new ServerRequest(activity, "/app_php/update.php", params, callback);
    }

    private static void fill(Activity activity, View rootView) {
        try {
            // A null root view, such as when updatePerson finds no page, leaves the texts
            // unchanged.
            if (rootView == null) return;
            TextView nameView = rootView.findViewById(R.id.person_name_id);
            TextView emailView = rootView.findViewById(R.id.person_email_id);
            nameView.setText(DatabaseHelper.getConfigString(activity, "user_name"));
            emailView.setText(DatabaseHelper.getConfigString(activity, "user_email"));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
