/*
 * Drives the account screens. It validates the login and forgot-password forms, posts them through
 * ServerRequest with ServerCallTask callbacks, and turns each JSON reply into either saved login
 * state and a page switch or a shaking error message. A Google sign-in result goes to the same
 * register endpoint as a manual login, using a generated password, and its reply is handled here
 * by handleLoginResponse. A manual login reply goes to AuthUtils.handleLoginResponse instead. A
 * loading dialog is shown before each request, and forgot-password sends can be throttled through
 * counters kept in AppState.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.AuthUtils;
import app.core.AppLog;
import app.core.PagePagerAdapter;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import app.database.DatabaseHelper;
import app.fcm.FcmRegistrar;
import app.notif.NotifRepository;
import app.state.AppState;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

import app.billing.PurchaseManager;

import org.json.JSONObject;

import app.sync.ServerCallTask;
import app.sync.ServerRequest;

public class AccountFlow {
    // Throttles forgot-password requests: after 5 sends within the time window further sends are refused.
    public static boolean isSendLimited() {
        try {
            // Seconds since boot come from uptimeMillis, which stops during deep sleep, so the
            // 60-second window measures awake time only.
            long secs = SystemClock.uptimeMillis() / 1000;
            // dif is positive only once more than 60 seconds have passed since the last accepted
            // send. lastToastTime moves on every allowed send, not just the first one of a burst.
            long dif = secs - (AppState.lastToastTime + 60);
            AppLog.logVerbose("app1", "diff = " + dif);
            AppLog.logVerbose("app1", "globals.COUNT_SEND_FORGOT_PASS = " + AppState.count);
            if (AppState.count < 5) {
                // A quiet gap of over 60 seconds resets count to 0 rather than 1, so the send that
                // triggers the reset is not itself counted.
                if (AppState.count > 0 && dif > 0) {
                    AppState.lastToastTime = secs;
                    AppState.count = 0;
                    return false;
                } else {
                    AppState.lastToastTime = secs;
                    AppState.count++;
                    return false;
                }
            } else {
                // For example, sends at 100, 110, 120, 130 and 140 seconds raise count to 5 with
                // lastToastTime 140. A sixth at 150 gives dif -50 and is refused without moving
                // the time. One at 200 gives dif 0, which resets the count and is allowed.
                if (dif < 0) {
                    return true;
                } else {
                    AppState.lastToastTime = secs;
                    AppState.count = 0;
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the send is allowed.
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * Replaces the page set with the devices page after a successful login. layoutId names the
     * view that shakes with an error if the pager is not in the expected state.
     */
    private static void switchToDevicesPage(final AppCompatActivity activity, int layoutId) {
        String text = null;
        try {
            Resources res = activity.getResources();
            AppViewPager vPager = activity.findViewById(R.id.pager);
            if (vPager != null) {
                // Swiping is switched off before the pages are changed and is not switched back on
                // here.
                vPager.setAllowedSwipeDirection(AppViewPager.SwipeDirection.none);
                PagePagerAdapter adapter = (PagePagerAdapter) vPager.getAdapter();
                if (adapter != null) {
                    // The change only runs when the adapter holds exactly two pages: the page that
                    // is not current is removed, page_devices is added at index 1 and shown. Any
                    // other count gives Error 3003, a missing adapter gives 3002 and a missing
                    // pager gives 3006.
                    if (adapter.getCount() == 2) {
                        int pos = vPager.getCurrentItem();
                        if (pos == 0) {
                            adapter.removePage(1);
                        } else if (pos == 1) {
                            adapter.removePage(0);
                        }
                        AppState.appContext.setSelected(0);
                        adapter.addPage(1, "page_devices");
                        vPager.setCurrentItem(1);
                    } else {
                        text = res.getString(R.string.tech_error) + "\n(Error 3003)";
                    }
                } else {
                    text = res.getString(R.string.tech_error) + "\n(Error 3002)";
                }
            } else {
                text = res.getString(R.string.tech_error) + "\n(Error 3006)";
            }
        } catch (Exception e) {
            // An exception is saved to the error log under ppg-1005 and shows nothing, because
            // text is only assigned in branches that finish without calling further.
            AppLog.saveErrorLog(activity, "ppg-1005", e);
        } finally {
            if (text != null) {
                ViewUtils.showShakeError(activity, text, layoutId);
            }
        }
    }

    /**
     * Maps the server's respon_type for a forgot-password request to feedback shaken on
     * sview_forgot_pass. send_data_to_mail opens a yes/no dialog with the id 301 instead of an
     * error. A missing type becomes tech_error with Error 3005, and an unknown one becomes Error
     * 1009.
     */
    public static void handleForgotPassResponse(final AppCompatActivity activity, JSONObject received) {
        String text = null;
        try {
            String respon_type = JsonUtils.getString(received, "respon_type");
            if (respon_type == null) {
                text = activity.getString(R.string.tech_error) + "\n(Error 3005)";
            } else {
                switch (respon_type) {
                    case "invalid_mail":
                        text = activity.getString(R.string.invalid_email);
                        break;
                    case "mail_missing":
                        text = activity.getString(R.string.mail_missing);
                        break;
                    case "send_data_to_mail":
                        ViewUtils.showYesNoDialog(activity, activity.getString(R.string.send_pass_to_mail), null, 301);
                        break;
                    default:
                        text = activity.getString(R.string.tech_error) + "\n(Error 1009)";
                        break;
                }
            }
        } catch (Exception e) {
            // An exception is only logged and shows nothing to the user.
            AppLog.logException(e);
        } finally {
            if (text != null) {
                ViewUtils.showShakeError(activity, text, R.id.sview_forgot_pass);
            }
        }
    }

    /**
     * Handles the login reply for Google sign-in. A reply with a non-negative integer user_id
     * saves the session locally, switches to the devices page and returns true. Every other
     * outcome dismisses the loading dialog, shakes sview_login with a message and returns false.
     */
    private static boolean handleLoginResponse(final AppCompatActivity activity, JSONObject jobject) {
        String text = null;
        try {
            String respon_type = JsonUtils.getString(jobject, "respon_type");
            if (respon_type == null) {
                text = activity.getString(R.string.tech_error) + "\n(Error 3004)";
            } else if (respon_type.equals("falselogin")) {
                text = activity.getString(R.string.errlogin);
            } else {
                String user_id = JsonUtils.getString(jobject, "user_id");
                String user_email = JsonUtils.getString(jobject, "user_email");
                String user_name = JsonUtils.getString(jobject, "user_name");
                String no_need_old_pass = JsonUtils.getString(jobject, "no_need_old_pass");
                String post_type = JsonUtils.getString(jobject, "post_type");
                String login_method = JsonUtils.getString(jobject, "login_method");

                AppLog.logDebug("app11", "login_method = " + login_method);

                // user_id must be present and pass AppUtils2.isInteger before it is parsed. A null
                // or non-integer value gives Error 10072, and a parsed value below 0 gives Error
                // 1008. For example "42" proceeds while "abc" gives 10072.
                if (user_id != null && AppUtils2.isInteger(user_id)) {
                    if (Integer.parseInt(user_id) >= 0) {
                        // The login is stored three ways: NotifRepository gets the whole reply,
                        // the config table gets name, email and the optional no_need_old_pass
                        // flag, and preferences get email and id under db_ keys.
                        NotifRepository.saveLoginData(activity, jobject);
                        DatabaseHelper.upsertConfig(activity, "user_name", user_name);
                        DatabaseHelper.upsertConfig(activity, "user_email", user_email);
                        if (no_need_old_pass != null) {
                            DatabaseHelper.upsertConfig(activity, "no_need_old_pass", no_need_old_pass);
                        }
                        AppUtils2.setStringPreference(activity, "db_user_email", user_email);
                        AppUtils2.setStringPreference(activity, "db_user_id", user_id);

                        new PurchaseManager(activity, 0) {};
                        // FCM registration only runs when the server reports fcm_token_ok as 1.
                        int fcm_token_ok = JsonUtils.getInt(jobject, "fcm_token_ok");
                        if (fcm_token_ok == 1) {
                            FcmRegistrar.register(activity);
                        }
                        AppLog.logWarning("app11", "post_type = " + post_type);

                        AppLog.logWarning("app11", "login_method = " + login_method);
                        // Analytics are logged only when the reply names both the post type and
                        // the login method.
                        if (post_type != null && login_method != null) {
                            AuthAnalytics.logAuthEvent(activity, post_type, login_method);
                        }

                        // text stays null on this path, so the finally block shows no error after
                        // the page switch.
                        ViewUtils.dismissDialog();
                        switchToDevicesPage(activity, R.id.sview_login);
                        return true;
                    } else
                        text = activity.getString(R.string.tech_error) + "\n(Error 1008)";
                } else
                    text = activity.getString(R.string.tech_error) + "\n(Error 10072)";
            }
        } catch (Exception e) {
            // An exception dismisses the dialog, is logged and shows tech_error.
            ViewUtils.dismissDialog();
            AppLog.logException(e);
            text = activity.getString(R.string.tech_error);
        } finally {
            if (text != null) {
                ViewUtils.dismissDialog();
                ViewUtils.showShakeError(activity, text, R.id.sview_login);
            }
        }

        return false;
    }

    /**
     * Validates the forgot-password email and posts a forgot_pass request to update.php. When
     * is_auto is set, the send is subject to isSendLimited, and a refused send shows the custom
     * dialog instead of calling the server. DefaultLocale is suppressed because the address is
     * lowercased with the device locale.
     */
    @SuppressLint("DefaultLocale")
    public static void submitForgotPassword(final AppCompatActivity activity, final boolean is_auto) {
        String err = null;
        try {
            AppUtils2.hideKeyboard(activity);
            Resources res = activity.getResources();
            String empty_field = res.getString(R.string.empty_field);
            String invalid_email = res.getString(R.string.invalid_email);
            String tech_error = res.getString(R.string.tech_error);

            EditText memailView = activity.findViewById(R.id.registered_emailid);
            if (memailView != null) {
                String memail = memailView.getText().toString().toLowerCase().trim();
                memail = memail.replace(" ", "");
                memailView.setText(memail);
                memailView.setSelection(memail.length());

                if (memail.equals("")) {
                    err = empty_field;
                } else if (!AppUtils2.matchesRegex(memail, "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b")) {
                    err = invalid_email;
                }

                if (err == null) {
                    // isSendLimited is only called for automatic sends, so manual sends neither
                    // check nor advance the throttle count.
                    if (is_auto && isSendLimited()) {
                        ViewUtils.showCustomDialog(activity);
                        return;
                    }

                    ServerCallTask cb = new ServerCallTask(false) {
                        @Override
                        public void onSuccess(JSONObject jobject) {
                            ViewUtils.dismissDialog();
                            handleForgotPassResponse(activity, jobject);
                        }

                        @Override
                        public void onError(int errorCode) {
                            ViewUtils.dismissDialog();
                            AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
                        }
                    };

                    Map<String, String> post_data = new HashMap<>();
                    // device_id is always the literal parrent_device for this request.
                    post_data.put("device_id", "parrent_device");
                    post_data.put("register_os", "android");
                    post_data.put("type", "forgot_pass");
                    post_data.put("email", memail);

                    // The loading dialog is shown before the request and both callbacks dismiss
                    // it. A failed request shows a toast rather than a shake.
                    ViewUtils.showLoadingDialog(activity);
                    new ServerRequest(activity, "/app_php/update.php", post_data, cb);
                }
            } else {
                // A missing email field shakes tech_error and returns. err stays null, so finally
                // adds nothing.
                if (tech_error != null) {
                    ViewUtils.showShakeError(activity, tech_error, R.id.sview_forgot_pass);
                    return;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (err != null) {
                ViewUtils.showShakeError(activity, err, R.id.sview_forgot_pass);
            }
        }
    }

    /**
     * Completes a Google sign-in. On success with an account whose email contains @, it logs in to
     * register.php with that email and a generated password, passing true as the last
     * buildLoginParams argument, and routes the reply to handleLoginResponse above. A null result
     * and an unsuccessful result show two separate no-connection strings. A missing account, an
     * email without @ or a null password shows tech_error.
     */
    public static void handleGoogleSignInResult(final AppCompatActivity activity, Intent data) {
        String text = null;
        try {
            // Any open dialog is dismissed first; a loading dialog is shown again only when a
            // request is actually sent.
            ViewUtils.dismissDialog();
            AppUtils2.hideKeyboard(activity);
            String tech_error = activity.getString(R.string.tech_error);

            GoogleSignInResult mResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            AppLog.logDebug("app11", "mResult = " + mResult);
            if (mResult != null) {
                boolean success = mResult.isSuccess();
                AppLog.logInfo("app11", "mResult.isSuccess() = " + success);
                if (success) {
                    GoogleSignInAccount Account = mResult.getSignInAccount();
                    if (Account != null) {
                        final String email = Account.getEmail();
                        if (email != null && email.contains("@")) {
                            // The password comes from AppUtils.generatePassword called with 8 and
                            // four true flags. If it returns null, no request is sent and
                            // tech_error is shown.
                            String password = AppUtils.generatePassword(8, true, true, true, true);
                            if (password != null) {
                                ServerCallTask cb = new ServerCallTask(false) {
                                    @Override
                                    public void onSuccess(JSONObject jobject) {
                                        handleLoginResponse(activity, jobject);
                                    }

                                    // A failed request closes the dialog and shakes tech_error,
                                    // where the manual login shows a toast instead.
                                    @Override
                                    public void onError(int errorCode) {
                                        ViewUtils.dismissDialog();
                                        ViewUtils.showShakeError(activity, activity.getString(R.string.tech_error), R.id.sview_login);
                                    }
                                };
                                Map<String, String> post_data = ParentApiHelper.buildLoginParams(activity, email, password, null, true);
                                ViewUtils.showLoadingDialog(activity);
                                new ServerRequest(activity, "/app_php/register.php", post_data, cb);
                            } else {
                                if (tech_error != null)
                                    text = tech_error;
                            }
                        } else {
                            if (tech_error != null)
                                text = tech_error;
                        }
                    } else {
                        if (tech_error != null)
                            text = tech_error;
                    }
                } else {
                    String abc_no_google_connection2 = activity.getString(R.string.abc_no_google_connection2);
                    ViewUtils.showShakeError(activity, abc_no_google_connection2, R.id.sview_login);
                }
            } else {
                String abc_no_google_connection = activity.getString(R.string.abc_no_google_connection);
                ViewUtils.showShakeError(activity, abc_no_google_connection, R.id.sview_login);
            }
        } catch (Exception e) {
            AppLog.logException(e);
            text = activity.getString(R.string.tech_error);
        } finally {
            if (text != null) {
                ViewUtils.showShakeError(activity, text, R.id.sview_login);
            }
        }
    }

    /**
     * Validates the login form and posts it to register.php with false as the last
     * buildLoginParams argument. The reply goes to AuthUtils.handleLoginResponse, not to the
     * private handler in this class.
     */
    @SuppressLint("DefaultLocale")
    public static void submitLogin(final AppCompatActivity activity) {
        String text = null;
        try {
            AppUtils2.hideKeyboard(activity);
            Resources res = activity.getResources();
            String tech_error = res.getString(R.string.tech_error);
            String enter_you_data = res.getString(R.string.enter_you_data);
            String invalid_email = res.getString(R.string.invalid_email);
            String invalid_username = res.getString(R.string.invalid_username);

            EditText emailidView = activity.findViewById(R.id.login_emailid);
            EditText passwordView = activity.findViewById(R.id.login_password);
            if (emailidView != null && passwordView != null) {
                // Only the identifier is normalised, the same way as in submitForgotPassword. The
                // password is sent exactly as typed, spaces included.
                String emailid = emailidView.getText().toString().toLowerCase().trim();
                emailid = emailid.replace(" ", "");
                emailidView.setText(emailid);
                emailidView.setSelection(emailid.length());
                final String password = passwordView.getText().toString();

                // An empty identifier or password gives enter_you_data. Otherwise an identifier
                // containing @ is checked as an email and any other identifier as a username.
                if (emailid.equals("") || password.equals("")) {
                    text = enter_you_data;
                } else if (emailid.contains("@")) {
                    if (!AppUtils2.matchesRegex(emailid, "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b")) {
                        text = invalid_email;
                    }
                } else {
                    // Usernames must be 4 to 20 lowercase letters or digits. Since the input was
                    // already lowercased, "Player7" passes as player7, while "bob_1" fails on the
                    // underscore and "abc" fails on length.
                    if (!AppUtils2.matchesRegex(emailid, "^[a-z0-9]{4,20}$")) {
                        text = invalid_username;
                    }
                }

                if (text == null) {
                    final String email = emailid;
                    ServerCallTask cb = new ServerCallTask(false) {
                        @Override
                        public void onSuccess(JSONObject jobject) {
                            AuthUtils.handleLoginResponse(activity, jobject);
                        }

                        @Override
                        public void onError(int errorCode) {
                            ViewUtils.dismissDialog();
                            AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
                        }
                    };
                    Map<String, String> post_data = ParentApiHelper.buildLoginParams(activity, email, password, null, false);
                    ViewUtils.showLoadingDialog(activity);
                    new ServerRequest(activity, "/app_php/register.php", post_data, cb);
                }
            } else {
                // Missing form fields fall back to tech_error on sview_login.
                if (tech_error != null) {
                    text = tech_error;
                }
            }
        } catch (Exception e) {
            // An exception is logged, and any message set before it is still shaken in finally.
            AppLog.logException(e);
        } finally {
            if (text != null) {
                ViewUtils.showShakeError(activity, text, R.id.sview_login);
            }
        }
    }
}
