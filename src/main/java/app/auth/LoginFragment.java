/*
 * Login page for signed-out users: it takes an email or username plus a password, checks the form
 * locally and posts it to register.php. It also offers Google sign-in. Links switch the parent
 * AuthTabsFragment's bottom navigation to the register or forgot-password tab, and a checkbox
 * toggles password visibility. onViewCreated must resolve the activity before initViews, which
 * returns early without one.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.AppLog;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.ParentApiHelper;
import app.ui.ViewUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;

import java.util.Map;

import net.zalrifen.games.app.R;

import org.json.JSONObject;

public class LoginFragment extends Fragment {

    private EditText emailField, passwordField;
    private AppCompatActivity activity;
    private CheckBox showPassCheck;

    @SuppressLint("NonConstantResourceId")
    private void onClick(View view) {
        try {
            // A single listener serves the four clickable views and dispatches on view id.
            switch (view.getId()) {
                case R.id.createAccountLink:
                    AppUtils2.hideKeyboard(activity);
                    AuthTabsFragment parentNoLoginFragment = AuthUtils.getParentNoLoginFragment(LoginFragment.this);
                    if (parentNoLoginFragment != null) {
                        // Selecting the tab runs the parent's listener, which swaps in the
                        // register page; the forgot_password case below does the same for
                        // nav_forgot_pass.
                        parentNoLoginFragment.bottomNav.setSelectedItemId(R.id.nav_register);
                    }
                    break;
                case R.id.loginBtn:
                    submitLogin();
                    break;
                case R.id.forgot_password:
                    AppUtils2.hideKeyboard(activity);
                    AuthTabsFragment parentNoLoginFragment1 = AuthUtils.getParentNoLoginFragment(LoginFragment.this);
                    if (parentNoLoginFragment1 != null) {
                        parentNoLoginFragment1.bottomNav.setSelectedItemId(R.id.nav_forgot_pass);
                    }
                    break;
                case R.id.login_show_hide_pass:
                    // Returns quietly if the views were never bound.
                    if (showPassCheck == null || passwordField == null) return;
                    ViewUtils.togglePasswordVisibility(new EditText[]{passwordField}, showPassCheck);
                    // Puts the cursor back at the end of the password after toggling.
                    passwordField.setSelection(passwordField.getText().toString().length());
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Validates the form and sends the login. Every return inside try passes through finally, so a
     * set errorCode is shown as a shake error on sview_login. If no activity was bound, the
     * resulting exception is only logged.
     */
    @SuppressLint("DefaultLocale")
    private void submitLogin() {


        String errorCode = null;
        try {
            AppUtils2.hideKeyboard(activity);
            Resources resources = activity.getResources();
            String techError = resources.getString(R.string.tech_error);
            String enterData = resources.getString(R.string.enter_you_data);
            String invalidEmail = resources.getString(R.string.invalid_email);
            String invalidUsername = resources.getString(R.string.invalid_username);
            if (emailField == null || passwordField == null) {
                errorCode = techError;
                return;
            }

            // filter out problematic characters
            String email = emailField.getText().toString().toLowerCase().trim().replace(" ", "");
            // The cleaned text is written back with the cursor at its end; for example, " Bob 99 "
            // becomes "bob99".
            emailField.setText(email);
            emailField.setSelection(email.length());
            // The password is sent exactly as typed, with no trimming or lowercasing.
            String password = passwordField.getText().toString();

            // check if fields are empty
            if (email.equals("") || (password.equals("")))
                errorCode = enterData;

                // check if an email was entered
            else if (email.contains("@")) {
                // Input containing "@" is checked as an email. The top-level part after the last
                // dot must be at least 2 letters.
                if (!AppUtils2.matchesRegex(email, "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b"))
                    errorCode = invalidEmail;
            } else { // check if it's a username
                // A username must be 4 to 20 lowercase letters or digits. Because the input was
                // lowercased first, "Abc12" passes as "abc12", while "ab" and "john.doe" fail.
                if (!AppUtils2.matchesRegex(email, "^[a-z0-9]{4,20}$"))
                    errorCode = invalidUsername;
            }

            // Each failed check above set errorCode; returning here lets finally show it.
            if (errorCode != null) return;

            ServerCallTask httpsCall = new ServerCallTask(false) {
                @Override
                public void onError(int errorCode) {
                    ViewUtils.dismissDialog();
                    AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
                }

                @Override
                public void onSuccess(JSONObject object) {
                    // The reply JSON and the activity are handed on whole; this task does not
                    // inspect the reply itself.
                    AuthUtils.handleLoginResponse(activity, object);
                }
            };

            // Set Params for register.php
            Map<String, String> params = ParentApiHelper.buildLoginParams(activity, email, password, null, false);
            ViewUtils.showLoadingDialog(activity);
            new ServerRequest(activity, "/app_php/register.php", params, httpsCall);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (errorCode != null) {
                ViewUtils.showShakeError(activity, errorCode, R.id.sview_login);
            }
        }

    }

    /**
     * Caches the host activity, which is null when the fragment is not attached; initViews and
     * submitLogin both rely on this field.
     */
    private void initActivity() {
        try {
            activity = (AppCompatActivity) getActivity();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void initViews(View root) {
        try {
            // Without an activity, no field is bound and no click listener is set.
            if (activity == null) return;

            showPassCheck = root.findViewById(R.id.login_show_hide_pass);
            emailField = root.findViewById(R.id.login_emailid);
            passwordField = root.findViewById(R.id.login_password);

            // Set up icons
            Drawable emailIcon = AppUtils.loadDrawable(getContext(), R.drawable.ic_email);
            Drawable lockIcon = AppUtils.loadDrawable(getContext(), R.drawable.ic_lock);

            ViewUtils.setupClearableEditText(activity, emailField, R.color.aGray, emailIcon, false);
            ViewUtils.setupClearableEditText(activity, passwordField, R.color.aGray, lockIcon, false);

            View signin = root.findViewById(R.id.loginBtn);
            TextView createAccountLink = root.findViewById(R.id.createAccountLink);
            // OR-ing in the underline flag keeps whatever paint flags are already set.
            createAccountLink.setPaintFlags(createAccountLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            createAccountLink.setClickable(true);
            TextView forgotPasswordLink = root.findViewById(R.id.forgot_password);
            forgotPasswordLink.setPaintFlags(forgotPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            forgotPasswordLink.setClickable(true);
            View.OnClickListener listener = LoginFragment.this::onClick;
            signin.setOnClickListener(listener);
            createAccountLink.setOnClickListener(listener);
            forgotPasswordLink.setOnClickListener(listener);
            showPassCheck.setOnClickListener(listener);


            // The Google button is set up last, using the activity checked above.
            setupGoogleButton(activity, root);

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Shows the loading dialog, then launches the Google sign-in intent, asking for the account's
     * email. The intent is started on the activity with request code 5, so the result goes to the
     * activity's onActivityResult, not to this fragment.
     */
    private static void startGoogleSignIn(AppCompatActivity activity, View view) {
        try {
            ViewUtils.showLoadingDialog(activity);
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
            GoogleSignInClient myGoogleSignInClient = GoogleSignIn.getClient(activity, signInOptions);
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity);
            // A previously signed-in account is signed out before the intent launches, and its
            // email is logged.
            if (googleSignInAccount != null) {
                myGoogleSignInClient.signOut();
                AppLog.logDebug("app11", "email = " + googleSignInAccount.getEmail());
            }
            AppLog.logInfo("app11", "account = " + googleSignInAccount);
            activity.startActivityForResult(myGoogleSignInClient.getSignInIntent(), 5);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Walks the button's direct children and relabels the first TextView found, at 18sp. If there
     * is none, the button keeps its default text.
     */
    private void setGoogleButtonText(SignInButton signInButton, String buttonText) {
        try {
            // Find the TextView that is inside of the SignInButton and set its text
            for (int i = 0; i < signInButton.getChildCount(); i++) {
                View v = signInButton.getChildAt(i);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    tv.setText(buttonText);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    return;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void setupGoogleButton(AppCompatActivity activity, View root) {
        try {
            SignInButton button = root.findViewById(R.id.sign_in_google);
            button.setSize(SignInButton.SIZE_STANDARD);
            String abc_google_sign_in = activity.getString(R.string.abc_google_sign_in);
            setGoogleButtonText(button, abc_google_sign_in);
            // The lambda captures the activity passed in as a parameter, not the field.
            button.setOnClickListener(view -> startGoogleSignIn(activity, view));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle s) {
        super.onViewCreated(view, s);
        // The order matters: initViews reads the activity field that initActivity sets.
        initActivity();
        initViews(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        return inflater.inflate(R.layout.frament_login, container, false);
    }
}
