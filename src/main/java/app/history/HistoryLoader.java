package app.history;

import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.core.AppLog;
import app.menu.adapter.MenuItem2;
import app.page.SubpageInfoPanel;
import app.ui.AppUtils2;
import app.ui.HistoryMenuHelper;
import app.ui.ViewUtils;
import app.widget.AsyncLoader;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.custom_class.CustomEditText;
import net.zalrifen.games.customview.WebHistoryListView;
import net.zalrifen.games.db.DataBaseProvider;

/**
 * Reads a device's history rows (newest first, of one day when a date is given) under the filter
 * chosen in the history menu and shows them in the history list. Rows the server marked as paid
 * (pay_service 1) are shown, the others are masked.
 */
public class HistoryLoader extends AsyncLoader<List<MenuItem2>> {

    protected final AppCompatActivity activity;
    private final String date;
    private final String deviceId;
    private final boolean showLoading;
    private boolean demo;
    private int menuId;

    public HistoryLoader(AppCompatActivity activity, String date, String deviceId, boolean showLoading) {
        this.activity = activity;
        this.date = date;
        this.deviceId = deviceId;
        this.showLoading = showLoading;
    }

    /**
     * Reads the demo history table instead of the synced one.
     */
    public void markLoaded() {
        demo = true;
    }

    @Override
    protected void onPreExecute() {
        if (showLoading) ViewUtils.showLoadingDialog(activity, true, false);
        menuId = HistoryMenuHelper.resolveMenuId(activity, "page_history", R.id.all_history_loc_id);
    }

    @Override
    public List<MenuItem2> doInBackground() {
        List<MenuItem2> result = new ArrayList<>();
        Uri uri = demo ? DataBaseProvider.demoHistoryUri : DataBaseProvider.historyUri;
        String where = "device_id=?";
        String[] args = new String[]{deviceId};
        if (date != null) {
            where += " and track_date=?";
            args = new String[]{deviceId, date};
        }
        try (Cursor c = activity.getContentResolver().query(uri, null, where, args, "dev_timestamp DESC")) {
            if (c == null) return result;
            while (c.moveToNext()) {
                String action = text(c, "track_action");
                boolean location = "location".equals(action);
                int rating = number(text(c, "dev_data9"));
                if (menuId == R.id.filter_location_id && !location) continue;
                if (menuId == R.id.all_history_id && location) continue;
                if (menuId == R.id.web_history_id && !"web".equals(action)) continue;
                if (menuId == R.id.web_history_18_plus_id && (location || rating != 2)) continue;
                int index = "1".equals(text(c, "pay_service")) ? 1 : 0;
                MenuItem2 item = new MenuItem2(action, text(c, "dev_timezone"), index,
                        number(text(c, "dev_battery")), text(c, "dev_data1"),
                        empty(text(c, "dev_data2")), text(c, "dev_data3"), empty(text(c, "dev_data4")),
                        number(text(c, "dev_data8")), rating,
                        text(c, "loc_display_address"), AppUtils2.parseLongOrDefault(text(c, "dev_timestamp")),
                        (int) Math.max(0, coordinate(text(c, "loc_accuration"))),
                        coordinate(text(c, "track_latitude")), coordinate(text(c, "track_longitude")),
                        null, text(c, "hash_id"), deviceId);
                item.title = location ? item.alias : item.region;
                item.dateTime = text(c, "track_datetime");
                result.add(item);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return result;
    }

    private static String text(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    private static int number(String value) {
        int n = AppUtils2.parseIntOrDefault(value);
        return n == -99999 ? 0 : n;
    }

    private static String empty(String value) {
        return value == null || value.equals("") ? null : value;
    }

    private static double coordinate(String value) {
        try {
            if (value != null && !value.equals("")) return Double.parseDouble(value);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return -99999;
    }

    @Override
    public void onPostExecute(List<MenuItem2> result) {
        try {
            WebHistoryListView listView = activity.findViewById(R.id.web_history_list_id);
            HistoryAdapter adapter = new HistoryAdapter(activity, result, !demo);
            if (listView.getLayoutManager() == null)
                listView.setLayoutManager(new LinearLayoutManager(activity));
            listView.setAdapter(adapter);
            View empty = activity.findViewById(R.id.no_history_id);
            if (empty != null) empty.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
            ViewUtils.setViewVisible(activity, R.id.web_history_root_page, true);
            CustomEditText searchEdit = activity.findViewById(R.id.bar_search_edit_id);
            if (searchEdit != null) {
                searchEdit.addListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The first watcher stays registered for the page, so it filters whichever
                        // adapter the list holds now.
                        WebHistoryListView current = activity.findViewById(R.id.web_history_list_id);
                        if (current != null && current.getAdapter() instanceof HistoryAdapter)
                            ((HistoryAdapter) current.getAdapter()).filter(AppUtils2.trimWhitespace(s));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                }, "page_history");
            }
            new SubpageInfoPanel(activity, 300L).refresh();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            ViewUtils.dismissDialog();
        }
    }
}
