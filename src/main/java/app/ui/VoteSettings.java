package app.ui;

import android.content.Context;

import app.core.AppLog;
import app.database.DatabaseHelper;

import org.json.JSONObject;

/** Persists the "need to vote/share" flags returned in a JSON payload. */
public class VoteSettings {

    /**
     * Saves whether the parent device needs to vote and/or share on Facebook.
     *
     * @param context  context
     * @param respData JSON response containing {@code need_android_vote} and {@code need_android_fbshare}
     */
    public static void saveVoteSettings(Context context, JSONObject respData) {
        try {
            boolean needVote = JsonUtils.getBoolean(respData, "need_android_vote");
            // Both flags are stored as "1" or "0" strings; anything not read as true becomes "0".
            String needFbShare = !JsonUtils.getBoolean(respData, "need_android_fbshare") ? "0" : "1";
            DatabaseHelper.upsertConfig(context, "need_vote_from_this_parent_device", needVote ? "1" : "0");
            DatabaseHelper.upsertConfig(context, "need_fbshare_from_this_parent_device", needFbShare);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
