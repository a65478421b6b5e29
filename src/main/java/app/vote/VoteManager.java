/*
 * Keeps the state that decides whether the app asks the user for a Play Store rating or a Facebook
 * share. Two database config entries, key_google_vote and key_meta_share, mark an action as done
 * when they hold 1. parseVoteInfo writes these entries from a server response and replaces
 * AppState.settings. getVoteData combines the entries with AppState.settings, so an action marked
 * done is not offered again. updateVoteIcon uses that result to show or hide the toolbar badge and
 * to point its click at the matching page. getNeedDataParams and reportVoteFalse build server
 * requests from the same state.
 */
package app.vote;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.AppLog;
import app.core.AppState;
import app.database.DatabaseHelper;
import app.device.DeviceListAdapter;
import app.menu.adapter.MenuItem2;
import vote.VoteData;
import app.navigation.FragmentRequest;
import app.pages.BottomSheetPageFragment;
import app.pages.PageFragment2;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.DeviceListView;

import org.json.JSONObject;

public class VoteManager {

    /**
     * A stored value of 1 marks the action as done and overrides the server flag; any other value,
     * including the -1 written by a debug reset, defers to AppState.settings. Example:
     * key_google_vote 1 with needGoogleVote true gives false, while key_google_vote -1 gives true.
     * Bonus days and the minimum store time are copied from settings unchanged. If
     * AppState.settings is null, the field access throws and null is returned, as with any other
     * exception.
     */
    public static VoteData getVoteData(Context ctx) {
        try {
            int googleVote = DatabaseHelper.getConfigInt(ctx, "key_google_vote");
            int metaShare = DatabaseHelper.getConfigInt(ctx, "key_meta_share");

            boolean possibleGoogleVote;
            if (googleVote == 1)
                possibleGoogleVote = false;
            else
                possibleGoogleVote = AppState.settings.needGoogleVote;

            boolean possibleMetaShare;
            if (metaShare == 1)
                possibleMetaShare = false;
            else
                possibleMetaShare = AppState.settings.needMetaShare;

            int bonusVote = AppState.settings.bonusVoteDays;
            int bonusShare = AppState.settings.bonusShareDays;
            int minimum = AppState.settings.minTimeStore;

            AppLog.logError("app25", "getVoteData -> possibleGoogleVote = " + possibleGoogleVote + " | possibleMetaShare = " + possibleMetaShare);
            return new VoteData(possibleGoogleVote, possibleMetaShare, bonusVote, bonusShare, minimum);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Any bottom sheet already open under the tag is dismissed before the page is opened again.
     */
    private static void showVoteFragment(AppCompatActivity activity, String tag, View view) {
        VoteManager.refreshFragment(activity, tag);
        FragmentRequest request = new FragmentRequest(tag, "page_devices", null);
        new PageFragment2().openPage(activity, request);
    }

    /**
     * Example: key_google_vote 1 and key_meta_share 0 yield {"need_data_meta_share":"1"}. When
     * both are 1 the object stays empty and null is returned, the same result as an exception.
     */
    public static String getNeedDataParams(Context ctx) {
        try {
            int googleVote = DatabaseHelper.getConfigInt(ctx, "key_google_vote");
            int metaShare = DatabaseHelper.getConfigInt(ctx, "key_meta_share");

            JSONObject json = new JSONObject();

            if (googleVote != 1)
                json.put("need_data_google_vote", "1");

            if (metaShare != 1)
                json.put("need_data_meta_share", "1");

            if (json.length() > 0)
                return json.toString();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Only a BottomSheetPageFragment under the tag is dismissed; a missing fragment or one of
     * another type is left as it is.
     */
    public static void refreshFragment(AppCompatActivity activity, String fragmentTag) {
        try {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment instanceof BottomSheetPageFragment) {
                ((BottomSheetPageFragment) fragment).dismissSafely();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Only the number of forceOff arguments matters: exactly one, true or false, hides the icon,
     * and none runs the normal checks. Every early exit both hides the item and clears its checked
     * state.
     */
    public static void updateVoteIcon(AppCompatActivity activity, boolean... forceOff) {

        try {
            AppLog.logInfo("app25", "showVoteIcon(1)");

            MenuItem menuItem = ViewUtils.findMenuItem(R.id.action_notification);
            if (menuItem == null)
                return;

            if (forceOff.length == 1) {
                menuItem.setVisible(false);
                ViewUtils.setMenuItemChecked(menuItem, false);
                return;
            }

            View actionView = menuItem.getActionView();

            if (actionView == null) {
                menuItem.setVisible(false);
                ViewUtils.setMenuItemChecked(menuItem, false);
                return;
            }

            VoteData data = VoteManager.getVoteData(activity);

            if (data == null) {
                menuItem.setVisible(false);
                ViewUtils.setMenuItemChecked(menuItem, false);
                return;
            }

            if (!data.needGoogleVote && !data.needMetaShare) {
                menuItem.setVisible(false);
                ViewUtils.setMenuItemChecked(menuItem, false);
                return;
            }

            // When both actions are pending, the rating page takes precedence over the share page.
            String fragmentTag = data.needGoogleVote ? "fragment_vote" : "fragment_fb_share";
            actionView.setOnClickListener(view -> showVoteFragment(activity, fragmentTag, view));

            menuItem.setVisible(true);
            ViewUtils.setMenuItemChecked(menuItem, true);

            TextView count = actionView.findViewById(R.id.badge_text_id);
            // The badge always shows 1, whichever action is pending.
            count.setText("1");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void refreshDeviceItem(AppCompatActivity activity) {

        try {
            DeviceListView listView = activity.findViewById(R.id.device_list_id);
            if (listView == null)
                return;

            DeviceListAdapter adapter = (DeviceListAdapter) listView.getAdapter();

            if (adapter == null)
                return;

            // A position of -1 means no selection. That case and a null item both pass an empty
            // string; otherwise the selected item's note is used.
            int itemPos = adapter.getSelectedPosition();
            if (itemPos > -1) {
                MenuItem2 device = adapter.getItem(itemPos);
                if (device != null) {
                    adapter.updateMenuForOs(device.note);
                } else
                    adapter.updateMenuForOs("");
            } else
                adapter.updateMenuForOs("");

            AppLog.logInfo("app25", "itemPos = " + itemPos);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void reportVoteFalse(AppCompatActivity activity, String fromFragment) {
        try {
            VoteData data = VoteManager.getVoteData(activity);
            if (data == null)
                return;

            // Sent only while a Google vote is still pending; the response is just logged and
            // errors are ignored.
            if (data.needGoogleVote) {
                ServerCallTask taskCallback = new ServerCallTask(true) {

                    public void onSuccess(JSONObject response) {
                        AppLog.logInfo("app12", "response = " + response);
                    }

                    public void onError(int errStatus) {

                    }
                };

                Map<String, String> params = new HashMap<>();
                params.put("type", "export_vote_false");
                params.put("from_fragment", fromFragment);
                new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, taskCallback);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void parseVoteInfo(Context ctx, JSONObject response) {
        try {
            JSONObject voteInfo = JsonUtils.getJsonObject(response, "vote_info_data");
            AppLog.logDebug("app25", "Vote Data From Server = " + voteInfo);
            if (voteInfo == null)
                return;

            int isNeedUpdateDBDebug = JsonUtils.getIntOr(voteInfo, "delete_db", -1);
            // The debug reset runs before the vote_data_ok check, so it takes effect even when the
            // rest of the data is rejected. A value of -1 makes getVoteData defer to the server
            // flags again.
            if (isNeedUpdateDBDebug == 1) {
                DatabaseHelper.upsertConfig(ctx, "key_google_vote", "-1");
                DatabaseHelper.upsertConfig(ctx, "key_meta_share", "-1");
            }

            if (!JsonUtils.getBoolean(voteInfo, "vote_data_ok"))
                return;

            int googleVoteData = JsonUtils.getIntOr(voteInfo, "google_vote", -1);
            int metaShareData = JsonUtils.getIntOr(voteInfo, "meta_share", -1);
            int bonusVote = JsonUtils.getIntOr(voteInfo, "bonus_vote", 7);
            int bonusShare = JsonUtils.getIntOr(voteInfo, "bonus_share", 7);
            int minimum = JsonUtils.getIntOr(voteInfo, "min_time_store", -1);

            // Only a value of 1 is stored; a 0 or a missing value never clears a stored completion
            // here.
            if (googleVoteData == 1) {
                AppLog.logDebug("app25", "update db CONFIG_KEY_GOOGLE_VOTE(1) = 1");
                DatabaseHelper.upsertConfig(ctx, "key_google_vote", "1");
            }

            if (metaShareData == 1) {
                DatabaseHelper.upsertConfig(ctx, "key_meta_share", "1");
            }

            // Example: a missing min_time_store (-1) or 500 becomes 3000, while 1500 is kept.
            if (minimum < 1000)
                minimum = 3000;

            // Only an exact 0 marks an action as needed; 1, a missing value (-1) or any other
            // number means it is not offered.
            boolean needGoogleVote = googleVoteData == 0;
            boolean needMetaShare = metaShareData == 0;

            AppLog.logDebug("app25", "needGoogleVote = " + needGoogleVote);
            AppLog.logDebug("app25", "needMetaShare = " + needMetaShare);

            // Replaces the whole settings object, so the bonus days and the minimum time come from
            // this response, with 7 as the default bonus.
            AppState.settings = new VoteData(needGoogleVote, needMetaShare, bonusVote, bonusShare, minimum);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
