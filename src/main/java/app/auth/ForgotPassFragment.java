/*
 * Lets a signed-out user request their password by email. A submit tap normalizes and validates
 * the typed address and applies a rate limit kept in shared AppState fields. It then posts a
 * forgot_pass request to update.php behind a loading dialog, and the reply's respon_type picks
 * either a confirmation dialog or a shake error on the form. The close button goes back to the
 * login tab through the parent AuthTabsFragment.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.AppLog;
import app.state.AppState;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;

import org.json.JSONObject;

public class ForgotPassFragment extends Fragment {

    private EditText emailField;
    private AppCompatActivity activity;

    /**
     * Returns true only when AppState.count has reached 5 and fewer than 60 seconds have passed
     * since AppState.lastToastTime. Every other call either counts the attempt or resets the
     * counter and returns false, and any exception also yields false.
     */
    private boolean isForgotRequestAllowed() {
        try {
            // Seconds of SystemClock uptime, which ignores wall-clock changes and does not count
            // deep sleep.
            long currentTime = SystemClock.uptimeMillis() / 1000;
            long time = AppState.lastToastTime;
            // diff is positive once more than 60 seconds have passed since the stored time; for
            // example, a stored 1000 and a current 1030 give -30.
            long diff = currentTime - (60 + time);
            AppLog.logVerbose("app1", "diff = " + diff);
            AppLog.logVerbose("app1", "globals.COUNT_SEND_FORGOT_PASS = " + AppState.count);
            int value = AppState.count;
            if (value < 5) {
                // Below the limit, a gap of over 60 seconds after earlier attempts resets the
                // count to 0; otherwise the count grows by one. The time is restamped either way,
                // so the window runs from the latest attempt, and five quick calls take the count
                // from 0 to 5.
                if (value > 0 && diff > 0) {
                    AppState.lastToastTime = currentTime;
                    AppState.count = 0;
                } else {
                    AppState.lastToastTime = currentTime;
                    AppState.count += 1;
                }
                return false;
            } else {
                // At 5 or more, a call inside the window is blocked. A later call resets the count
                // and falls through to return false.
                if (diff < 0) {
                    return true;
                }
                AppState.lastToastTime = currentTime;
                AppState.count = 0;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * Maps the server's respon_type to what the user sees. Only send_data_to_mail shows a dialog;
     * every other value, including a missing one, becomes a shake error on sview_forgot_pass. An
     * exception while reading is logged and nothing is shown.
     */
    private void handleResponse(AppCompatActivity activity, JSONObject object) {
        String message;
        String errorCode = null;
        try {
            String type = JsonUtils.getString(object, "respon_type");
            if (type == null) {
                errorCode = activity.getString(R.string.tech_error) + "\n(Error 3005)";
            } else {
                switch (type) {
                    case "invalid_mail":
                        errorCode = activity.getString(R.string.invalid_email);
                        break;
                    case "mail_missing":
                        errorCode = activity.getString(R.string.mail_missing);
                        break;
                    case "send_data_to_mail":
                        message = activity.getString(R.string.send_pass_to_mail);
                        // This is the only branch that sets no error message; it shows
                        // send_pass_to_mail in a yes/no dialog, with 301 passed through unchanged.
                        ViewUtils.showYesNoDialog(activity, message, null, 301);
                        break;
                    default:
                        errorCode = activity.getString(R.string.tech_error) + "\n(Error 1009)";
                        break;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            return;
        }
        if (errorCode != null) {
            ViewUtils.showShakeError(activity, errorCode, R.id.sview_forgot_pass);
        }
    }

    @SuppressLint("NonConstantResourceId")
    private void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.forgot_button_submit) {
                // Taps pass true, so the rate limit applies; a caller passing false skips it.
                submitForgotPassword(true);
            } else if (id == R.id.close_button) {
                AppUtils2.hideKeyboard(activity);
                AuthTabsFragment parentNoLoginFragment = AuthUtils.getParentNoLoginFragment(ForgotPassFragment.this);
                if (parentNoLoginFragment != null) {
                    // Selecting nav_login runs AuthTabsFragment's listener, which shows the login
                    // page.
                    parentNoLoginFragment.bottomNav.setSelectedItemId(R.id.nav_login);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void bindViews(View root) {
        try {
            activity = (AppCompatActivity) getActivity();
            if (activity == null) return;
            // Looked up in the activity's view hierarchy rather than in root. If it is not found,
            // submitForgotPassword reports tech_error.
            emailField = activity.findViewById(R.id.registered_emailid);
            View.OnClickListener listener = ForgotPassFragment.this::onClick;
            root.findViewById(R.id.close_button).setOnClickListener(listener);
            root.findViewById(R.id.forgot_button_submit).setOnClickListener(listener);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle s) {
        super.onViewCreated(view, s);
        bindViews(view);
    }

    /**
     * Validates the address and sends the request. Every return inside try still passes through
     * finally, so a set errorCode is shown as a shake error. If no activity was bound, the
     * resulting exception is caught and only logged.
     */
    @SuppressLint("DefaultLocale")
    public void submitForgotPassword(boolean shouldCheckLimit) {


        String errorCode = null;
        try {
            AppUtils2.hideKeyboard(activity);
            Resources resources = activity.getResources();
            String emptyField = resources.getString(R.string.empty_field);
            String invalidEmail = resources.getString(R.string.invalid_email);
            String techError = resources.getString(R.string.tech_error);
            if (emailField == null) {
                errorCode = techError;
                return;
            }
            // Filter out problematic characters
            String email = emailField.getText().toString().toLowerCase().trim().replace(" ", "");
            emailField.setText(email);
            emailField.setSelection(email.length());

            // Empty is checked before format. The top-level part after the last dot needs at least
            // 2 letters.
            if (email.equals("")) {
                errorCode = emptyField;
            } else if (!AppUtils2.matchesRegex(email, "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b")) {
                errorCode = invalidEmail;
            }

            // Validation failures stop here, and finally then shows the message.
            if (errorCode != null) return;


            // When the limit check returns true, the custom dialog is shown and no request is
            // sent.
            if (shouldCheckLimit && isForgotRequestAllowed()) {
                ViewUtils.showCustomDialog(activity);
                return;
            }

            ServerCallTask callTask = new ServerCallTask(false) {
                @Override
                public void onError(int errorCode) {
                    // Both callbacks close the loading dialog opened just before the request.
                    ViewUtils.dismissDialog();
                    AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
                }

                @Override
                public void onSuccess(JSONObject object) {
                    ViewUtils.dismissDialog();
                    handleResponse(activity, object);
                }
            };
            // Set Params for update.php
            Map<String, String> params = new HashMap<>();
            // Only email varies between requests; the other three values are fixed.
            params.put("device_id", "parrent_device");
            params.put("register_os", "android");
            params.put("type", "forgot_pass");
            params.put("email", email);

            // Show progress and send the request
            ViewUtils.showLoadingDialog(activity);
            new ServerRequest(activity, "/app_php/update.php", params, callTask);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (errorCode != null) {
                ViewUtils.showShakeError(activity, errorCode, R.id.sview_forgot_pass);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        return inflater.inflate(R.layout.fragment_forgotpass, container, false);
    }

}
