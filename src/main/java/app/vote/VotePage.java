/*
 * Drives a vote page shown under one of two tags, fragment_vote for a Play Store rating and
 * fragment_fb_share for a Facebook share, and fills its text and its one button from the tag and
 * VoteData. A tap first asks the server with check_need_vote. onVoteCheck then either reports that
 * the action is already done, or opens the store or starts a FacebookShare. A return from the
 * store is timed: one faster than the server's min_time_store sends the elapsed time as
 * vote_cheat, while a slower one, or a successful share, goes to sendVoteRequest. onVoteUpdate
 * then stores the matching config key as 1 and shows the reward dialog. Every failure goes through
 * showMessage with a message id and a flag.
 */
package app.vote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.billing.PaymentViewController;
import app.core.AppLog;
import app.core.AppState;
import app.database.DatabaseHelper;
import app.device.DeviceListAdapter;
import app.dialog.ConfirmDialog;
import app.dialog2.ErrorDialogHelper;
import app.content.DialogContent;
import vote.VoteData;
import app.pages.BottomSheetPageFragment;
import app.pages.PageFragment2;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.DeviceListView;

import org.json.JSONObject;

public class VotePage {

    private final AppCompatActivity activity;
    private final View rootView;
    /**
     * Selects which action the page offers; any value other than the two known tags ends in an
     * error message.
     */
    private final String tag;
    /**
     * fromBottom and source are used only to build the open_type parameter in sendVoteRequest.
     */
    private final boolean fromBottom;
    private final String source;

    private TextView voteText, footerText;

    private View voteButton, fbShareButton;

    public VotePage(AppCompatActivity activity, View rootView, String tag, boolean fromBottom, String source) {
        this.activity = activity;
        this.rootView = rootView;
        this.tag = tag;
        this.fromBottom = fromBottom;
        this.source = source;
        // bindViews must come first because setupView writes into the bound views.
        bindViews();
        setupView();
    }

    /**
     * Sends the time spent in the store under bonus_type vote_cheat; both callbacks are empty, so
     * the result is not checked.
     */
    private void sendCheatTime(long millis) {
        try {
            ServerCallTask taskCallback = new ServerCallTask(true) {

                public void onError(int errStatus) {

                }

                public void onSuccess(JSONObject response) {

                }
            };

            Map<String, String> params = new HashMap<>();
            params.put("type", "export_rate");
            params.put("bonus_type", "vote_cheat");
            params.put("cheat_time", String.valueOf(millis));

            new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, taskCallback);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Example: fragment_fb_share with bonusShareDays 3 gives 3, while a value of 0 or an unknown
     * tag gives the default of 7.
     */
    private int getBonusDays(VoteData data) {
        int numDays = 0;
        switch (tag) {
            case "fragment_vote":
                numDays = data.bonusVoteDays;
                break;
            case "fragment_fb_share":
                numDays = data.bonusShareDays;
                break;
        }
        if (numDays == 0)
            numDays = 7;
        return numDays;
    }

    private void bindViews() {
        voteText = rootView.findViewById(R.id.votepage_text_id);
        footerText = rootView.findViewById(R.id.votepage_text_footer_id);
        voteButton = rootView.findViewById(R.id.vote_btn_id);
        fbShareButton = rootView.findViewById(R.id.fbshare_btn_id);
    }

    /**
     * Counts as shown only when a fragment exists under the tag and its arguments hold the same
     * value under "tag"; a missing fragment or argument bundle gives false.
     */
    private boolean isFragmentShown(String fragmentTag) {
        boolean shown = false;
        try {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment == null)
                return false;

            Bundle bundle = fragment.getArguments();
            if (bundle == null)
                return false;

            String tag = bundle.getString("tag");
            return tag != null && tag.equals(fragmentTag);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return shown;
    }

    /**
     * Called through the requestBanner callback when control returns from the store; any result
     * code other than 4, the value passed to requestBanner, is a failure.
     */
    private void onStoreVoteResult(long providedTime, int providedTimeGiven, int resultCode) {

        if (resultCode != 4) {
            showMessage(1, 1008);
            return;
        }

        // Example: with a minimum of 3000 ms, a return after 1200 ms sends 1200 and shows message
        // 14, while a return after 4500 ms goes on to report the vote.
        long expiredTime = AppUtils2.getElapsedMillis() - providedTime;

        // Returning from the store too quickly is reported as a cheat attempt
        if (expiredTime < providedTimeGiven) {
            sendCheatTime(expiredTime);
            showMessage(14, 1009);
            return;
        }

        sendVoteRequest("google_vote");
    }

    /**
     * The start time is taken and the result callback registered before the store opens, so the
     * measured time covers the whole visit. The activity must be a MainActivity; otherwise the
     * cast throws and failure 1010 is shown.
     */
    private void openStore(int providedTimeGiven) {
        try {
            long providedTime = AppUtils2.getElapsedMillis();

            Intent intent = AppUtils2.getMarketIntent(activity);

            WeakReference<MainActivity> mainRef = new WeakReference<>((MainActivity) activity);

            mainRef.get().requestBanner(mainRef, 4, resultCode -> onStoreVoteResult(providedTime, providedTimeGiven, resultCode));

            activity.startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
            showMessage(1, 1010);
        }
    }

    private void setupView() {
        try {
            VoteData data = VoteManager.getVoteData(activity);
            // Without vote data the page cannot be filled, so it is closed and an error is shown.
            if (data == null) {
                new PageFragment2().dismissPage(activity, tag);
                showMessage(1, 1000);
                return;
            }
            int payResId;

            // The paid wording is used only when payments are enabled and the user has paid.
            if (AppState.cacheStore.paymentsEnabled && AppState.cacheStore.paid)
                payResId = R.string.abc_add_bonus_day_pay;
            else
                payResId = R.string.abc_add_bonus_day_nopay;

            int numDays = getBonusDays(data);

            String payingText = activity.getString(payResId);
            // The bonus text gets the day count first, then goes into the page text through
            // %bonus_day_info%.
            payingText = payingText.replace("%numDays%", String.valueOf(numDays));

            View button;
            String voteStr, footer;

            switch (tag) {
                case "fragment_vote" -> {
                    voteButton.setVisibility(View.VISIBLE);
                    fbShareButton.setVisibility(View.GONE);
                    button = voteButton;
                    voteStr = activity.getString(R.string.abc_votepage_text);
                    voteStr = voteStr.replace("%bonus_day_info%", payingText);
                    footer = activity.getString(R.string.abc_vote_text_footer);
                }
                case "fragment_fb_share" -> {
                    voteButton.setVisibility(View.GONE);
                    fbShareButton.setVisibility(View.VISIBLE);
                    button = fbShareButton;
                    voteStr = activity.getString(R.string.abc_metapage_text);
                    voteStr = voteStr.replace("%bonus_day_info%", payingText);
                    footer = activity.getString(R.string.abc_tanks);
                }
                // An unknown tag leaves the views unfilled and sets no click listener.
                default -> {
                    showMessage(15, 902);
                    return;
                }
            }
            voteText.setText(AppUtils.htmlToSpannedNoContext(voteStr));
            footerText.setText(AppUtils.htmlToSpannedNoContext(footer));
            // Only the button that matches the tag is visible, and only it gets the click handler.
            button.setOnClickListener(this::onVoteClick);
        } catch (Exception e) {
            AppLog.logException(e);
            showMessage(15, 1001);
        }
    }

    /**
     * Creating the FacebookShare instance starts the share. A success reports meta_share to the
     * server; a failure shows the message the share supplies.
     */
    private void startFbShare() {
        try {
            new FacebookShare(activity) {

                public void onFailure(int msgId, int msgFlag) {
                    showMessage(msgId, msgFlag);
                }

                public void onShareDone() {
                    sendVoteRequest("meta_share");
                }
            };
        } catch (Exception e) {
            AppLog.logException(e);
            ViewUtils.dismissDialog();
        }
    }

    /**
     * A bottom sheet dismisses itself; any other page under the tag is closed through
     * PageFragment2.
     */
    private void refreshVoteFragment() {
        try {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof BottomSheetPageFragment) {
                ((BottomSheetPageFragment) fragment).dismissSafely();
            } else {
                new PageFragment2().dismissPage(activity, tag);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Handles the check_need_vote reply. The tag picks the server key to read and the message id
     * shown when the action is already done: google_vote with 12, meta_share with 19.
     */
    private void onVoteCheck(JSONObject particlesInfo) {
        try {
            boolean updateOk = JsonUtils.getBoolean(particlesInfo, "update_ok");
            if (!updateOk) {
                showMessage(1, 1003);
                return;
            }

            int msgId = 0;
            int msgFlag;
            String releaseFlag;

            switch (tag) {
                case "fragment_vote" -> {
                    releaseFlag = "google_vote";
                    msgFlag = 12;
                }
                case "fragment_fb_share" -> {
                    releaseFlag = "meta_share";
                    msgFlag = 19;
                }
                default -> {
                    showMessage(15, 903);
                    return;
                }
            }

            JSONObject voteInfo = JsonUtils.getJsonObject(particlesInfo, "vote_info_data");
            if (voteInfo == null) {
                showMessage(15, 1004);
                return;
            }
            // A value of 1 means already done and only a message is shown; -1 means the key is
            // missing; any other value starts the action itself.
            int allowToAndroid = JsonUtils.getIntOr(voteInfo, releaseFlag, -1);
            if (allowToAndroid == -1) {
                showMessage(15, 1005);
                return;
            }

            if (allowToAndroid == 1) {
                // msgFlag is passed as the message id here; 12 and 19 are among the ids whose
                // confirmation closes the page in showMessage.
                if (msgFlag > 0)
                    showMessage(msgFlag, 1006);
            } else {
                // The loading dialog opened by onVoteClick is closed before the store or the share
                // dialog takes over.
                ViewUtils.dismissDialog();

                int errorFlag = 0;
                switch (tag) {
                    case "fragment_vote" -> {
                        // The server's minimum store time becomes the threshold that
                        // onStoreVoteResult compares against.
                        int providedTimeGiven = JsonUtils.getIntOr(voteInfo, "min_time_store", -1);
                        openStore(providedTimeGiven);
                    }
                    case "fragment_fb_share" -> startFbShare();
                    default -> {
                        msgId = 15;
                        errorFlag = 904;
                    }
                }

                if (msgId > 0)
                    showMessage(msgId, errorFlag);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void onVoteUpdate(JSONObject response) {
        try {
            // Closes the loading dialog that sendVoteRequest opened, before any result is handled.
            ViewUtils.dismissDialog();
            if (response == null) {
                showMessage(1, 1013);
                return;
            }

            boolean updateOk = JsonUtils.getBoolean(response, "update_ok");
            if (!updateOk) {
                showMessage(1, 1014);
                return;
            }

            // Storing 1 makes getVoteData stop offering this action. An unknown tag stores nothing
            // but still reaches the reward dialog.
            switch (tag) {
                case "fragment_vote" ->
                        DatabaseHelper.upsertConfig(activity, "key_google_vote", "1");
                case "fragment_fb_share" ->
                        DatabaseHelper.upsertConfig(activity, "key_meta_share", "1");
            }

            showRewardDialog();
        } catch (Exception e) {
            AppLog.logException(e);
            showMessage(1, 1015);
        }
    }

    /**
     * ErrorDialogHelper builds the title, text and icon from msgId alone; msgFlag is only logged.
     * The dialog is kept in app.state.AppState.currentDialog.
     */
    private void showMessage(int msgId, int msgFlag) {
        try {
            AppLog.logDebug("app25", "VotePageSetup showMessage, msgId = " + msgId + " | msgFlag = " + msgFlag);
            DialogContent content = new ErrorDialogHelper(activity).buildMessage(msgId);

            app.state.AppState.currentDialog = new ConfirmDialog(activity, content.message, content.title, content.iconRes) {

                public void onPositiveClick() {
                    switch (msgId) {
                        // Ids 12, 15 and 19 close the page on confirmation if it is still shown;
                        // every other id leaves it open.
                        case 12, 15, 19 -> {
                            if (isFragmentShown(tag))
                                new PageFragment2().dismissPage(activity, tag);
                        }
                    }
                }
            }.showDialog();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void sendVoteRequest(String releaseFlag) {
        try {
            ServerCallTask taskCallback = new ServerCallTask(false) {

                public void onError(int errStatus) {
                    showMessage(1, 1011);
                }

                public void onSuccess(JSONObject response) {
                    onVoteUpdate(response);
                }
            };

            // variables
            String openType;

            // Example: fromBottom with source "menu" gives fragment_bottom_menu, fromBottom with a
            // null or empty source gives fragment_bottom, and otherwise the value is
            // fragment_normal.
            if (fromBottom) {
                if (source != null && !source.isEmpty()) {
                    openType = "fragment_bottom";
                    openType = openType + "_" + source;
                } else {
                    openType = "fragment_bottom";
                }
            } else
                openType = "fragment_normal";

            String country = AppUtils2.getCountryCode(activity);
            // A null country code is sent as "other".
            if (country == null)
                country = "other";

            // params
            Map<String, String> params = new HashMap<>();
            params.put("type", "export_rate");
            params.put("bonus_type", releaseFlag);
            params.put("country", country);
            params.put("open_type", openType);

            // On success, onVoteUpdate closes the loading dialog shown here.
            ViewUtils.showLoadingDialog(activity);
            new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, taskCallback);
        } catch (Exception e) {
            AppLog.logException(e);
            showMessage(1, 1012);
        }
    }

    private void onVoteClick(View view) {
        try {
            // Disabling the button blocks repeated taps while the check is pending; both callbacks
            // enable it again.
            view.setEnabled(false);

            ServerCallTask taskCallback = new ServerCallTask(false) {

                public void onError(int errStatus) {
                    view.setEnabled(true);
                    ViewUtils.dismissDialog();
                    // The error status is used directly as the message id, with flag 900.
                    showMessage(errStatus, 900);
                }

                public void onSuccess(JSONObject response) {
                    view.setEnabled(true);
                    onVoteCheck(response);
                }
            };

            // The user id comes from the stored db_user_id preference.
            String uid = AppUtils2.getStringPreference(activity, "db_user_id");

            // params
            Map<String, String> params = new HashMap<>();
            params.put("type", "check_need_vote");
            params.put("user_id", uid);

            ViewUtils.showLoadingDialog(activity);
            new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, taskCallback);
        } catch (Exception e) {
            AppLog.logException(e);
            showMessage(1, 1002);
        }
    }

    /**
     * Shows message 16. Confirming refreshes the device list and closes the page only when
     * AppState.cacheStore.paid is set; otherwise message 901 is shown and the page stays open.
     */
    private void showRewardDialog() {
        try {
            DialogContent content = new ErrorDialogHelper(activity).buildMessage(16);

            app.state.AppState.currentDialog = new ConfirmDialog(activity, content) {

                public void onPositiveClick() {
                    if (AppState.cacheStore.paid) {
                        refreshDeviceList(false);
                        refreshVoteFragment();
                    } else {
                        showMessage(1, 901);
                    }
                }
            }.showDialog();
        } catch (Exception e) {
            AppLog.logException(e);
            showMessage(1, 1016);
        }
    }

    /**
     * The payment view is always updated; the list refresh stops early when the list view or its
     * adapter is absent. Subscription state is reloaded before notifyDataSetChanged so the redraw
     * uses the new state.
     */
    public void refreshDeviceList(boolean fresh) {
        try {
            new PaymentViewController(activity, 0L).update(fresh);

            DeviceListView listView = activity.findViewById(R.id.device_list_id);
            if (listView == null)
                return;

            DeviceListAdapter adapter = (DeviceListAdapter) listView.getAdapter();
            if (adapter == null)
                return;

            adapter.loadSubscriptionState();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
