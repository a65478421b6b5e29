/*
 * Shows the sign-up form, checks the input locally and, if it passes, sends it to register.php.
 * onCreateView inflates the layout. onViewCreated then binds the activity before wiring the views,
 * since initViews does nothing while the activity is null. One click handler dispatches on view id
 * to sign-up, to the login or terms tab through the parent AuthTabsFragment, or to the password
 * visibility toggle. The server reply goes to AuthUtils.handleSignUpResponse, which stores the
 * account and shows any error on the sview_signup view.
 */
package app.auth;

import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.ParentApiHelper;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.AppLog;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;

import java.util.Map;

import net.zalrifen.games.app.R;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {

    /**
     * Set in bindActivity; stays null when the fragment is not attached, and a failed cast is only
     * logged, so initViews then skips all wiring.
     */
    private AppCompatActivity activity;
    private EditText usernameField;
    private EditText emailField;
    private EditText password1Field;
    private EditText password2Field;
    private CheckBox termsCheckBox;
    private CheckBox showPasswordCheckBox;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before initViews, which returns early without an activity.
        bindActivity();
        initViews(view);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    private void bindActivity() {
        try {
            activity = (AppCompatActivity) getActivity();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void initViews(View root) {
        try {
            if (activity == null) return;
            usernameField = root.findViewById(R.id.signup_username);
            emailField = root.findViewById(R.id.signup_emailid);
            password1Field = root.findViewById(R.id.signup_pass1);
            password2Field = root.findViewById(R.id.signup_pass2);
            showPasswordCheckBox = root.findViewById(R.id.signup_show_hide_password);
            termsCheckBox = root.findViewById(R.id.terms_conditions);
            View signUpButton = root.findViewById(R.id.signUpBtn);
            TextView loginLink = root.findViewById(R.id.loginUserId);
            TextView termsLink = root.findViewById(R.id.terms_condition_link);
            Drawable ic_person = AppUtils.loadDrawable(activity, R.drawable.ic_person);
            Drawable ic_email = AppUtils.loadDrawable(activity, R.drawable.ic_email);
            Drawable ic_lock = AppUtils.loadDrawable(activity, R.drawable.ic_lock);
            // Each password field gets its own loaded drawable instead of sharing the first
            // field's ic_lock instance.
            Drawable ic_lock2 = AppUtils.loadDrawable(activity, R.drawable.ic_lock);
            ViewUtils.setupClearableEditText(activity, usernameField, R.color.aGray, ic_person, true);
            ViewUtils.setupClearableEditText(activity, emailField, R.color.aGray, ic_email, true);
            ViewUtils.setupClearableEditText(activity, password1Field, R.color.aGray, ic_lock, true);
            ViewUtils.setupClearableEditText(activity, password2Field, R.color.aGray, ic_lock2, true);
            loginLink.setPaintFlags(loginLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            loginLink.setClickable(true);
            // Only the terms link gets this two-colour list; the login link keeps the colour from
            // its layout.
            ColorStateList color = ViewUtils.createColorStateList("#ff9900", "#000000");
            termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            termsLink.setClickable(true);
            termsLink.setTextColor(color);
            // One listener serves four views; handleClick tells them apart by id.
            View.OnClickListener onClickListener = this::handleClick;
            signUpButton.setOnClickListener(onClickListener);
            loginLink.setOnClickListener(onClickListener);
            termsLink.setOnClickListener(onClickListener);
            showPasswordCheckBox.setOnClickListener(onClickListener);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * The suppression covers the lint warning about switching on resource ids, which the switch
     * below does.
     */
    @SuppressLint("NonConstantResourceId")
    private void handleClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.signUpBtn:
                    attemptRegister(activity);
                    break;
                case R.id.loginUserId:
                    AppUtils2.hideKeyboard(activity);
                    // If the parent is not an AuthTabsFragment, this click only hides the
                    // keyboard.
                    AuthTabsFragment authTabsFragment = AuthUtils.getParentNoLoginFragment(this);
                    if (authTabsFragment != null) {
                        authTabsFragment.bottomNav.setSelectedItemId(R.id.nav_login);
                    }
                    break;
                case R.id.terms_condition_link:
                    AppUtils2.hideKeyboard(activity);
                    AuthTabsFragment authTabsFragment2 = AuthUtils.getParentNoLoginFragment(this);
                    if (authTabsFragment2 != null) {
                        authTabsFragment2.bottomNav.setSelectedItemId(R.id.nav_terms);
                    }
                    break;
                case R.id.signup_show_hide_password:
                    // Returns when any of these views is missing, as after an early exit from
                    // initViews.
                    if (showPasswordCheckBox == null || password1Field == null || password2Field == null) return;
                    ViewUtils.togglePasswordVisibility(new EditText[]{password1Field, password2Field}, showPasswordCheckBox);
                    // Puts the cursor back at the end of each field after the toggle, so typing
                    // continues after the existing text.
                    password1Field.setSelection(password1Field.getText().toString().length());
                    password2Field.setSelection(password2Field.getText().toString().length());
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Validates the form and, only if every check passes, starts the sign-up request. Validation
     * and the request sit in separate try blocks, so a validation failure returns before any
     * request is built.
     */
    @SuppressLint("DefaultLocale")
    private void attemptRegister(AppCompatActivity mActivity) {
        try {
            String strErrorMessage;
            String trimmedUsername, strEmail, strPassword;

            try {
                AppUtils2.hideKeyboard(mActivity);
                Resources r = mActivity.getResources();
                String err_empty_field = r.getString(R.string.empty_field);
                String err_invalid_email = r.getString(R.string.invalid_email);
                String err_invalid_username = r.getString(R.string.invalid_username);
                String err_diff_pass = r.getString(R.string.diff_pass);
                // The numbers appended to these two messages match the length limits checked
                // below.
                String err_small_pass = r.getString(R.string.small_pass) + " 5";
                String err_long_pass = r.getString(R.string.long_pass) + " 20";
                String err_no_check_terms = r.getString(R.string.no_check_terms);
                String err_tech_error = r.getString(R.string.tech_error);
                String strUsername, strPassword2;
                // Any unbound field means initViews did not finish; the user sees a tech error and
                // nothing is sent.
                if (usernameField == null || emailField == null || password1Field == null || password2Field == null || termsCheckBox == null) {
                    ViewUtils.showShakeError(mActivity, err_tech_error, R.id.sview_signup);
                    return;
                }
                // Username and email are lowercased, trimmed and stripped of every space, then
                // written back so the field shows what will be sent; " John Doe " becomes
                // "johndoe". Passwords are taken exactly as typed.
                trimmedUsername = usernameField.getText().toString().toLowerCase().trim().replace(" ", "");
                usernameField.setText(trimmedUsername);
                usernameField.setSelection(trimmedUsername.length());
                strUsername = trimmedUsername;
                strEmail = emailField.getText().toString().toLowerCase().trim().replace(" ", "");
                emailField.setText(strEmail);
                emailField.setSelection(strEmail.length());
                strPassword = password1Field.getText().toString();
                strPassword2 = password2Field.getText().toString();
                // Checks run in order and the first failure wins: empty fields, username pattern
                // (4 to 20 lowercase letters or digits), email pattern, password length 5 to 20,
                // matching confirmation, then the terms box. A username "ab" with a 3-character
                // password reports only the username error.
                if (strUsername.equals("") || strEmail.equals("") || strPassword.equals("") || strPassword2.equals("")) {
                    strErrorMessage = err_empty_field;
                } else if (!AppUtils2.matchesRegex(strUsername, "^[a-z0-9]{4,20}$")) {
                    strErrorMessage = err_invalid_username;
                } else if (!AppUtils2.matchesRegex(strEmail, "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b")) {
                    strErrorMessage = err_invalid_email;
                } else if (strPassword.length() < 5) {
                    strErrorMessage = err_small_pass;
                } else if (strPassword.length() > 20) {
                    strErrorMessage = err_long_pass;
                } else if (!strPassword2.equals(strPassword)) {
                    strErrorMessage = err_diff_pass;
                } else if (!termsCheckBox.isChecked()) {
                    strErrorMessage = err_no_check_terms;
                } else {
                    strErrorMessage = null;
                }
            } catch (Exception e) {
                AppLog.logException(e);
                // Returning here also keeps the request step from reading values this block may
                // not have assigned.
                return;
            }

            if (strErrorMessage != null) {
                ViewUtils.showShakeError(mActivity, strErrorMessage, R.id.sview_signup);
                return;
            }

            try {
                ServerCallTask callback = new ServerCallTask(false) {
                    @Override
                    public void onError(int errorCode) {
                        ViewUtils.dismissDialog();
                        Context context = mActivity;
                        AppUtils2.showToast(context, context.getString(R.string.tech_error));
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        AuthUtils.handleSignUpResponse(mActivity, response);
                    }
                };
                // The last argument is false here; the Google flow in AuthUtils passes true, with
                // the email as the login name and null in the email slot.
                Map<String, String> params = ParentApiHelper.buildLoginParams(mActivity, trimmedUsername, strPassword, strEmail, false);
                ViewUtils.showLoadingDialog(mActivity);
                new ServerRequest(mActivity, "/app_php/register.php", params, callback);
            } catch (Exception e) {
                AppLog.logException(e);
            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
