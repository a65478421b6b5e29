/*
 * Keeps per-screen DialogConfig objects in one JSONObject stored as the tag of the activity's
 * save_data_id view, so stores created on the same activity share that object. The constructor
 * picks a key from a mode, then loadData reads that key's entry; callers change data and call
 * saveData to write it back into the shared object and onto the view.
 */
package app.core;

import android.app.Activity;
import android.view.View;

import net.zalrifen.games.app.R;

import org.json.JSONObject;

public class ViewDataStore {
    public DialogConfig data;
    private final View saveView;
    private final String dataKey;
    private JSONObject tagData;

    // this constructor determines which data key to use based on the mode parameter
    public ViewDataStore(Activity activity, Object... varArgs) {
        this.tagData = null;
        this.data = null;
        this.saveView = activity.findViewById(R.id.save_data_id);
        // The mode is the first vararg, 1 when none is given; it must be an Integer or the cast
        // throws. Modes outside 1 to 7 give a null key, after which loading and saving do nothing
        // and getData returns a new empty DialogConfig on each call.
        int modeValue = varArgs.length == 0 ? 1 : (Integer) varArgs[0];
        switch (modeValue) {
            case 1:
                this.dataKey = "allData";
                break;
            case 2:
                this.dataKey = "webHistoryKey";
                break;
            case 3:
                this.dataKey = "timezoneKey";
                break;
            case 4:
                this.dataKey = "appsKey";
                break;
            case 5:
                this.dataKey = "webblockKey";
                break;
            case 6:
                this.dataKey = "fragmentData";
                break;
            case 7:
                this.dataKey = "locationKey";
                break;

            default:
                this.dataKey = null;
                break;
        }

        loadData();
    }

    private void loadData() {
        try {
            if (this.dataKey == null) return;

            // 从 tag 里里取出 JSONObject 对象, 并设置为 this.tagData 成员, 然后取 this.dataKey 字段对应的值 ( 一个 DialogConfig ) 设置为 data ( 成员 )
            Object obj = this.saveView.getTag();
            if (obj == null) {
                // A missing tag gets a fresh object, which reaches the view only when saveData
                // runs.
                this.tagData = new JSONObject();
            } else {
                this.tagData = (JSONObject) obj;
            }

            this.data = readData(this.tagData, this.dataKey);
            if (this.data == null) {
                this.data = new DialogConfig();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    // 返回 json[key] 的值或 null
    private static DialogConfig readData(JSONObject json, String key) {
        DialogConfig result = null;
        if (json == null) {
            return null;
        } else {
            try {
                if (!json.has(key)) {
                    return null;
                }

                // A value that is not a DialogConfig fails the cast, is logged and yields null,
                // which loadData replaces with a new DialogConfig.
                result = (DialogConfig) json.get(key);
            } catch (Exception e) {

                AppLog.logException(e);
            }
        }

        return result;
    }

    public DialogConfig getData() {
        return this.data == null ? new DialogConfig() : this.data;
    }

    // 将 this.data 放到 JSONObject ( this.tagData ) 中, 同时也把这个 JSONObject 对象设置到 View 的 tag ( this.saveView.setTag(this.tagData); )
    public void saveData() {
        try {
            if (this.tagData != null && this.dataKey != null) {
                this.tagData.put(this.dataKey, this.data);
                this.saveView.setTag(this.tagData);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
