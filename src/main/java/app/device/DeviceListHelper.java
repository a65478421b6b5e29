/*
 * Finds the device list view in an activity and reaches its adapter, either to return it or to
 * refresh its subscription state; both paths log and swallow any exception, so callers get null or
 * no effect instead of a crash.
 */
package app.device;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.DeviceListView;

public class DeviceListHelper {

    public static void refreshAdapter(AppCompatActivity activity) {
        try {
            DeviceListAdapter mda = getDeviceListAdapter(activity);
            if (mda != null) {
                mda.refreshSubscriptionState();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static DeviceListAdapter getDeviceListAdapter(Activity activity) {
        try {
            ListView lv = activity.findViewById(R.id.device_list_id);
            if (lv != null) {
                // The cast expects a DeviceListAdapter; any other adapter type throws, is logged,
                // and the method returns null.
                return (DeviceListAdapter)lv.getAdapter();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }
}
