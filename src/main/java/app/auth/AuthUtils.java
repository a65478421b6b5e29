/*
 * Turns server replies from the login, sign-up and Google sign-in flows into a signed-in state,
 * and helps the auth screens find and switch their tabs. Both reply handlers follow one pattern.
 * An errorMessage starts null and each failure branch sets it. The finally block then dismisses
 * the dialog and shows the message as a shake error on the matching form, so a null message at the
 * end means success. On success both handlers write the user's name, email and id to the config
 * table and preferences, then run initServices; the Google path sends its own request and feeds
 * the reply into handleLoginResponse. The lookup helpers walk from the activity's pager to the
 * AuthTabsFragment and its child container, returning null whenever a link in that chain is
 * absent.
 */
package app.auth;

import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.AuthAnalytics;
import app.ui.JsonUtils;
import app.ui.ParentApiHelper;
import app.ui.ViewUtils;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.billing.PurchaseManager;
import app.core.AppLog;
import app.core.NavigationDrawer;
import app.core.StaleFragmentRemover;
import app.database.DatabaseHelper;
import app.notif.NotifRepository;
import app.page.ParentPagesController;
import app.fcm.FcmRegistrar;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import ui.main.TabsSetup;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

import org.json.JSONObject;

public class AuthUtils {

    /**
     * Handles a login reply. Only a null response type or "falselogin" fail up front; any other
     * type, including an empty string, falls to the default branch and is judged by the returned
     * user id.
     */
    public static void handleLoginResponse(AppCompatActivity mActivity, JSONObject jsonResponse) {
        String errorMessage = null;
        try {
            String strResponseType = JsonUtils.getString(jsonResponse, "respon_type");
            if (strResponseType == null) {
                errorMessage = mActivity.getString(R.string.tech_error) + "\n(Error 3004)";
            } else switch (strResponseType) {
                case "falselogin":
                    errorMessage = mActivity.getString(R.string.errlogin);
                    break;
                default:
                    String strUserId = JsonUtils.getString(jsonResponse, "user_id");
                    String strEmail = JsonUtils.getString(jsonResponse, "user_email");
                    String strUsername = JsonUtils.getString(jsonResponse, "user_name");
                    String strNoNeedOldPassword = JsonUtils.getString(jsonResponse, "no_need_old_pass");
                    String strPostType = JsonUtils.getString(jsonResponse, "post_type");
                    String strLoginMethod = JsonUtils.getString(jsonResponse, "login_method");
                    AppLog.logDebug("app11", "login_method = " + strLoginMethod);
                    // isInteger is checked before parseInt, so a non-numeric id such as "abc" ends
                    // here as a tech error instead of throwing.
                    if (strUserId == null || !AppUtils2.isInteger(strUserId)) {
                        errorMessage = mActivity.getString(R.string.tech_error) + "\n(Error 10072)";
                    } else {
                        int nUserId = Integer.parseInt(strUserId);
                        // A numeric but negative id such as "-1" is still rejected, so only ids of
                        // zero or above reach the saving steps.
                        if (nUserId < 0) {
                            errorMessage = mActivity.getString(R.string.tech_error) + "\n(Error 1008)";
                        } else {
                            // Stored only when the reply carries the key, so a reply without it
                            // leaves any earlier stored value untouched.
                            if (strNoNeedOldPassword != null)
                                DatabaseHelper.upsertConfig(mActivity, "no_need_old_pass", strNoNeedOldPassword);
                            // The analytics event needs both values; if either is absent the event
                            // is skipped and the login still proceeds.
                            if (strPostType != null && strLoginMethod != null) {
                                AuthAnalytics.logAuthEvent(mActivity, strPostType, strLoginMethod);
                            }
                            NotifRepository.saveFromResponse(mActivity, jsonResponse);
                            DatabaseHelper.upsertConfig(mActivity, "user_name", strUsername);
                            DatabaseHelper.upsertConfig(mActivity, "user_email", strEmail);
                            AppUtils2.setStringPreference(mActivity, "db_user_email", strEmail);
                            AppUtils2.setStringPreference(mActivity, "db_user_id", strUserId);
                            // Constructed only for what its constructor does; the instance is not
                            // kept.
                            new PurchaseManager(mActivity, 0) {};
                            // Token sync runs only when fcm_token_ok is exactly 1; initServices
                            // below calls registerToken in either case.
                            if (JsonUtils.getInt(jsonResponse, "fcm_token_ok") == 1)
                                FcmRegistrar.syncToken(mActivity);

                            initServices(mActivity);
                            // Left null so the finally block shows no error on success; this path
                            // does not dismiss the dialog itself.
                            errorMessage = null;
                        }
                    }
            }
        } catch (Exception e) {
            ViewUtils.dismissDialog();
            AppLog.logException(e);
            errorMessage = mActivity.getString(R.string.tech_error);
        } finally {
            if (errorMessage != null) {
                ViewUtils.dismissDialog();
                ViewUtils.showShakeError(mActivity, errorMessage, R.id.sview_login);
            }
        }
    }

    /**
     * Handles a sign-up reply. Only "regok" can succeed; null, the empty string, the three known
     * rejection types and any unknown type each map to their own message.
     */
    public static void handleSignUpResponse(AppCompatActivity mActivity, JSONObject jsonResponse) {
        String errorMessage = null;
        try {
            String strResponseType = JsonUtils.getString(jsonResponse, "respon_type");
            if (strResponseType == null) {
                errorMessage = mActivity.getString(R.string.tech_error) + "\n(Error 3001)";
            } else switch (strResponseType) {
                case "":
                    errorMessage = mActivity.getString(R.string.tech_error) + "\n(Error 3002)";
                    break;
                case "user_bussy":
                    errorMessage = mActivity.getString(R.string.username_bussy);
                    break;
                case "invalid_email":
                    errorMessage = mActivity.getString(R.string.invalid_email);
                    break;
                case "mail_bussy":
                    errorMessage = mActivity.getString(R.string.mail_bussy);
                    break;
                case "regok":

                    String strUserId = JsonUtils.getString(jsonResponse, "user_id");
                    String strEmail = JsonUtils.getString(jsonResponse, "user_email");
                    String strUsername = JsonUtils.getString(jsonResponse, "user_name");

                    // Besides a numeric id, sign-up also needs a non-empty email; a reply with id
                    // "12" and email "" ends as Error 10071.
                    if (strEmail == null || strUserId == null || !AppUtils2.isInteger(strUserId) || strEmail.equals("")) {
                        errorMessage = mActivity.getString(R.string.tech_error) + "\n(Error 10071)";
                    } else {

                        int nUserId = Integer.parseInt(strUserId);
                        if (nUserId < 0) {
                            errorMessage = mActivity.getString(R.string.tech_error) + "\n(Error 1008)";
                        } else {
                            // The analytics event uses fixed values here instead of ones read from
                            // the reply, as the login handler does.
                            AuthAnalytics.logAuthEvent(mActivity, "sign_up", "normal");
                            NotifRepository.saveFromResponse(mActivity, jsonResponse);
                            DatabaseHelper.upsertConfig(mActivity, "user_name", strUsername);
                            DatabaseHelper.upsertConfig(mActivity, "user_email", strEmail);
                            AppUtils2.setStringPreference(mActivity, "db_user_email", strEmail);
                            AppUtils2.setStringPreference(mActivity, "db_user_id", strUserId);
                            new PurchaseManager(mActivity, 0) {};
                            if (JsonUtils.getInt(jsonResponse, "fcm_token_ok") == 1)
                                FcmRegistrar.syncToken(mActivity);

                            initServices(mActivity);
                            errorMessage = null;
                        }

                    }
                    break;
                // Any response type not listed above is reported as a tech error with its own
                // number.
                default:
                    errorMessage = mActivity.getString(R.string.tech_error) + "\n(Error 3003)";
            }

        } catch (Exception e) {
            ViewUtils.dismissDialog();
            AppLog.logException(e);
            errorMessage = mActivity.getString(R.string.tech_error);
        } finally {
            if (errorMessage != null) {
                ViewUtils.dismissDialog();
                ViewUtils.showShakeError(mActivity, errorMessage, R.id.sview_signup);
            }
        }
    }

    /**
     * Moves the auth bottom bar one step back from the shown child: register or forgot-password go
     * to the login tab, terms goes to the register tab. Returns true only when it changed the tab,
     * so a caller can fall back to other handling; the login tab, an untagged child or a missing
     * container all return false.
     */
    public static boolean selectAuthTabForFragment(AppCompatActivity activity) {
        try {
            AuthTabsFragment authTabsFragment = getMainNoLoginFragment(activity);
            if (authTabsFragment == null) return false;
            Fragment currentFragment = authTabsFragment.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (currentFragment == null) return false;
            String tag = currentFragment.getTag();
            if (tag == null) return false;
            int itemId;
            switch (tag) {
                case "tag_register":
                case "tag_forgot_pass":
                    itemId = R.id.nav_login;
                    break;
                case "tag_terms":
                    itemId = R.id.nav_register;
                    break;
                default:
                    return false;
            }
            authTabsFragment.bottomNav.setSelectedItemId(itemId);
            return true;
        } catch (Exception e) {
            AppLog.logException(e);

        }
        return false;
    }

    /**
     * Turns a Google sign-in result into a server login. The account email and a fresh random
     * password are sent to register.php with the last flag set to true, and the reply goes through
     * handleLoginResponse.
     */
    public static void handleGoogleSignInResult(AppCompatActivity mActivity, Intent signInData) {
        String errorMessage = null;
        try {
            ViewUtils.dismissDialog();
            AppUtils2.hideKeyboard(mActivity);
            // Preset so any early return below, such as an account without an email or an email
            // lacking "@", still ends with the generic tech error shown by the finally block.
            errorMessage = mActivity.getString(R.string.tech_error);
            GoogleSignInResult mResult = Auth.GoogleSignInApi.getSignInResultFromIntent(signInData);
            AppLog.logDebug("app11", "mResult = " + mResult);
            if (mResult == null) {
                errorMessage = mActivity.getString(R.string.abc_no_google_connection);
                return;
            }
            AppLog.logInfo("app11", "mResult.isSuccess() = " + mResult.isSuccess());
            if (!mResult.isSuccess()) {
                errorMessage = mActivity.getString(R.string.abc_no_google_connection2);
                return;
            }
            GoogleSignInAccount acct = mResult.getSignInAccount();
            if (acct == null) return;
            String userEmail = acct.getEmail();
            if (userEmail == null || !userEmail.contains("@")) return;
            // An 8-character password from the generator; a null result returns here with the
            // preset tech error.
            String strRandomPass = AppUtils.generatePassword(8, true, true, true, true);
            if (strRandomPass == null) return;

            ServerCallTask callback = new ServerCallTask(false) {
                @Override
                public void onError(int errorCode) {
                    ViewUtils.dismissDialog();
                    ViewUtils.showShakeError(mActivity, mActivity.getString(R.string.tech_error), R.id.sview_login);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    handleLoginResponse(mActivity, response);
                }
            };
            Map<String, String> params = ParentApiHelper.buildLoginParams(mActivity, userEmail, strRandomPass, null, true);
            ViewUtils.showLoadingDialog(mActivity);
            new ServerRequest(mActivity, "/app_php/register.php", params, callback);
            // Cleared only after the request has started, so the finally block stays quiet while
            // the loading dialog waits for the reply.
            errorMessage = null;

        } catch (Exception e) {
            AppLog.logException(e);
            errorMessage = mActivity.getString(R.string.tech_error);
        } finally {
            if (errorMessage != null) ViewUtils.showShakeError(mActivity, errorMessage, R.id.sview_login);
        }
    }

    /**
     * Refreshes the app after a successful login or sign-up. All steps share one try, so if one
     * throws, the later ones are skipped and the exception is only logged, never reported to the
     * caller.
     */
    private static void initServices(AppCompatActivity mActivity) {
        try {
            new StaleFragmentRemover(mActivity);
            new NavigationDrawer(mActivity, false);
            new ParentPagesController(mActivity).reloadPages(false);
            FcmRegistrar.registerToken(mActivity);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Returns the child shown in the AuthTabsFragment's fragmentContainer, or null when the auth
     * tabs are not the current page.
     */
    public static Fragment getCurrentAuthFragment(AppCompatActivity activity) {
        try {
            AuthTabsFragment authTabsFragment = getMainNoLoginFragment(activity);
            if (authTabsFragment == null) return null;
            return authTabsFragment.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Finds the AuthTabsFragment only when mainNoLoginPager exists and shows page 0; any other
     * page returns null. An adapter that is not a TabsPagerAdapter throws on the cast, which is
     * caught, logged and also ends as null.
     */
    public static AuthTabsFragment getMainNoLoginFragment(AppCompatActivity activity) {
        try {
            AppViewPager viewPagerMain = activity.findViewById(R.id.mainNoLoginPager);
            if (viewPagerMain == null) return null;
            int currentPosition = viewPagerMain.getCurrentItem();
            if (currentPosition != 0) return null;
            TabsSetup.TabsPagerAdapter mainPagerAdapter = (TabsSetup.TabsPagerAdapter) viewPagerMain.getAdapter();
            if (mainPagerAdapter == null) return null;
            // The cached fragment must be an AuthTabsFragment; anything else, including null,
            // falls through to the final return null.
            Fragment currentFragmentRef = mainPagerAdapter.getCachedFragment(currentPosition);
            if (currentFragmentRef instanceof AuthTabsFragment) return (AuthTabsFragment) currentFragmentRef;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Returns the current auth child only when it is a ForgotPassFragment, and null otherwise.
     */
    public static ForgotPassFragment getMainLoggedInFragment(AppCompatActivity activity) {
        try {
            Fragment currentFragmentRef = getCurrentAuthFragment(activity);
            if (currentFragmentRef instanceof ForgotPassFragment) return (ForgotPassFragment) currentFragmentRef;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Used by the child screens to reach the bottom bar; returns null when the fragment's direct
     * parent is not an AuthTabsFragment.
     */
    public static AuthTabsFragment getParentNoLoginFragment(Fragment fragment) {
        try {
            Fragment parentFragment = fragment.getParentFragment();
            if (parentFragment instanceof AuthTabsFragment) return (AuthTabsFragment) parentFragment;

        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

}
