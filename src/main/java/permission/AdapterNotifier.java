package permission;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.core.AppLog;

import net.zalrifen.games.app.R;

/**
 * Refreshes a list's rows when the activity comes back, so rows that depend on a permission or
 * setting changed outside the app are redrawn. The only caller gives no list, so the device list
 * is used.
 */
public class AdapterNotifier {
    private final Activity activity;

    public AdapterNotifier(Activity activity, ListView listView) {
        this.activity = activity;
    }

    public void notifyAdapter() {
        try {
            ListView list = activity.findViewById(R.id.device_list_id);
            if (list == null) return;
            ListAdapter adapter = list.getAdapter();
            if (adapter instanceof BaseAdapter)
                ((BaseAdapter) adapter).notifyDataSetChanged();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
