/*
 * Loads the current device's installed-app rows from a content provider in pages and shows them in
 * a list with a search box. A loader with isSearch false resets the shared counters, queries the
 * row count and opens the cursor, then reads the first page. When the user stops scrolling at the
 * last row, onScrollStateChanged starts a loader with isSearch true, which reads on from
 * loadedCount. The cursor, item list, counters and adapter are static, so all loaders share them.
 * onPostExecute builds the adapter on a first load or refreshes it on later pages, then reapplies
 * the filter and attaches the search watcher.
 */
package app.oblebex;

import app.ui.AppUtils2;
import app.ui.TimerHelper;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.widget.AsyncLoader;

import app.core.AppLog;

import app.device.ExportDialog;

import app.menu.adapter.MenuItem2;

import app.page.SubpageInfoPanel;

import net.zalrifen.games.app.R;
import net.zalrifen.games.custom_class.CustomEditText;
import net.zalrifen.games.customview.ObleBexListView;
import net.zalrifen.games.db.DataBaseProvider;

import app.database.DatabaseHelper;

import app.state.AppState;

import java.util.ArrayList;
import java.util.List;

public class AppsPageLoader extends AsyncLoader<List<MenuItem2>>
implements AbsListView.OnScrollListener {

    /**
     * Set by onScroll once the list holds more rows than fit on screen; until then
     * onScrollStateChanged does nothing, so a short list never asks for another page.
     */
    private boolean hasScrolled = false;
    /**
     * True only while loadPage runs; this instance's onScrollStateChanged will not start another
     * loader while it is set.
     */
    private boolean loading = false;
    /**
     * Set when pageSize is negative; doInBackground then returns null with totalCount zero.
     */
    private boolean skipLoad = false;
    private boolean restricted = false;
    private final AppCompatActivity activity;
    /**
     * Rows read per page; zero or less means loadPage reads until totalCount or the end of the
     * cursor.
     */
    private final int pageSize;
    private final boolean isSearch;
    private final boolean isRefresh;
    private final CustomEditText searchBox;
    private final ObleBexListView listView;
    /**
     * Shared with the search watcher; it stays null between a first-load constructor and its
     * onPostExecute.
     */
    public static DeviceAppsAdapter adapter;
    private TextWatcher searchWatcher;
    /**
     * Opened by queryCount on a first load and kept open so later pages can resume reading by
     * position; a first-load constructor closes the previous one.
     */
    private static Cursor cursor;
    /**
     * Items from every page read so far, in cursor order; onPreExecute clears it before a first
     * load.
     */
    private static List<MenuItem2> loadedItems;
    /**
     * Row count from the first-load query; DeviceAppsAdapter's publishResults overwrites it with
     * the filtered count, and loadPage stops adding once the list reaches it.
     */
    public static int totalCount;
    /**
     * Rows read so far, used as the start position of the next page.
     */
    private static int loadedCount;


    /**
     * A loader with isSearch false resets the counters and closes the old cursor so the new query
     * is read from row zero.
     */
    public AppsPageLoader(AppCompatActivity activity, boolean isRefresh, boolean isSearch, int pageSize) {
        AppLog.logWarning("app11", "LoadAppsPage !");
        if (pageSize < 0)
            this.skipLoad = true;
        this.activity = activity;
        this.pageSize = pageSize;
        this.isSearch = isSearch;
        this.isRefresh = isRefresh;
        if (!this.isSearch) {
            totalCount = 0;
            loadedCount = 0;
            this.closeCursor();
        }
        this.listView = activity.findViewById(R.id.device_apps_list_id);
        this.searchBox = activity.findViewById(R.id.bar_search_edit_id);
        ViewUtils.setupClearableEditText(this.activity, this.searchBox, R.color.sboxClear, null, true);
        // The list stays disabled, and on a first load the adapter unset, until onPostExecute.
        if (!this.isSearch) AppsPageLoader.adapter = null;
        this.listView.setEnabled(false);
        ViewUtils.applyMenuFilter(this.activity, R.id.all_apps_menu_id, "page_device_apps");
        AppLog.logInfo("app12", "set all filter ...");
        // Registering this instance lets reaching the end of the list start the next page.
        ViewUtils.setScrollListener(this.activity, R.id.device_apps_list_id, this);
    }

    /**
     * Dialog type depends on the mode; a first load clears the shared items so new rows don't
     * append to the previous device's list.
     */
    @Override
    protected void onPreExecute() {
        if (this.isSearch) {
            ViewUtils.showLoadingDialog(this.activity,true, true);
        }
        else {
            if (this.isRefresh)
                ViewUtils.showLoadingDialog(this.activity,true, false);
            List<MenuItem2> list = AppsPageLoader.loadedItems;
            if (list != null) list.clear();
        }
    }

    /**
     * Opens the shared cursor over the device's apps that are not uninstalled and returns its row
     * count; the cursor stays open for loadPage. A null id, a null cursor or any exception gives
     * 0.
     */
    private int queryCount(Uri uri, String deviceId) {
        if (deviceId == null) return 0;
        try {
            // the device id is embedded as a quoted SQL literal
            String wh = "device_id='" + deviceId.replace("'", "''") + "' and app_uninstall=0";
            // Ties are broken by name and id so the order is fixed and page positions stay valid
            // between loaders.
            String sortOrder = "last_used_time desc, app_name, app_id";
            cursor = DatabaseHelper.query2(this.activity, uri, wh, sortOrder);
            return cursor == null ? 0 : cursor.getCount();
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * numVisible below numItems means the rows overflow the screen.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisible, int numVisible, int numItems) {
        if (numVisible > 0 && numVisible < numItems) {
            this.hasScrolled = true;
        }
    }

    /**
     * Starts the next page when scrolling stops with the last row visible. For example, with cnt
     * 20, lastPos 19, idle and not loading, a loader with isSearch true reads from loadedCount 20.
     * Nothing loads once totalCount equals the row count.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            if (!this.hasScrolled) return;
            int cnt = view.getCount();
            if (totalCount == cnt && cnt > 0) {
                if (this.loading)
                    Log.e("app5", "Logical error !, cnt = " + cnt);
                return;
            }
            int lastPos = view.getLastVisiblePosition();
            if (lastPos + 1 == cnt && scrollState == SCROLL_STATE_IDLE && !this.loading) {
                AppLog.logDebug("app7", "Load more ...");
                new AppsPageLoader(this.activity, false, true, this.pageSize)
                        .execute();
            }
            AppLog.logDebug("app5", "lastPos = " + lastPos + " | cnt = " + cnt);
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Only takes effect if called before onPostExecute, since the flag is passed to the adapter
     * when it is built.
     */
    public void markRestricted() {
        this.restricted = true;
    }

    /**
     * Reads rows from cursor position pos into the shared list and returns that list. With pos 20
     * and pageSize 20, rows 20 to 39 are added. Returns null with no cursor or no rows, which
     * sends onPostExecute to its empty branch. The finally block clears the loading flag.
     */
    @SuppressLint("Range")
    private List<MenuItem2> loadPage(int pos) {
        try {
            AppLog.logDebug("app9", "limitStart = " + pos);
            List<MenuItem2> list;
            this.loading = true;
            if (AppsPageLoader.loadedItems == null)
                AppsPageLoader.loadedItems = list = new ArrayList<>();
            else list = AppsPageLoader.loadedItems;
            if (cursor == null) return null;
            int count = cursor.getCount();
            Log.i("app9", "count = " + count);
            if (count == 0) return null;
            if (cursor.moveToFirst()) {
                // move is relative to row 0, so this lands on row pos.
                cursor.move(pos);
                Log.i("app4", "move to position = " + pos);
                int add = 0;
                do {
                    // The list holds items from all pages, so this stops it from growing beyond
                    // the known total.
                    if (list.size() == totalCount) return list;
                    String packageId = cursor.getString(cursor.getColumnIndex("app_id"));
                    String mainTxt = cursor.getString(cursor.getColumnIndex("app_name"));
                    String image = cursor.getString(cursor.getColumnIndex("app_icon"));
                    String category = cursor.getString(cursor.getColumnIndex("app_path"));
                    int listId = cursor.getInt(cursor.getColumnIndex("block_list_id"));
                    long lastUsed = cursor.getLong(cursor.getColumnIndex("last_used_time"));
                    String subTxt = AppUtils2.formatUnixTime(lastUsed);
                    // The icon column holds a base64 image; an absent value leaves the row without
                    // an icon.
                    Bitmap icon = image != null ? ViewUtils.decodeBase64Image(image) : null;
                    if (icon == null) icon = null;
                    MenuItem2 item = new MenuItem2(icon, mainTxt, listId, packageId, category, subTxt);
                    list.add(item);
                    // Counted per row so the next loader starts right after the last row read.
                    ++loadedCount;
                    if (this.pageSize > 0 && ++add >= this.pageSize) return list;
                } while (cursor.moveToNext());
            }
            return list;
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
        finally {
            this.loading = false;
        }
        return loadedItems;
    }

    /**
     * Returns early if this instance already has a watcher; the Enter key only hides the keyboard.
     */
    private void setupSearch() {
        if (searchWatcher != null) return;  // already set
        try {
            this.createSearchWatcher();
            this.searchBox.addListener(this.searchWatcher,"page_device_apps");
            this.searchBox.setOnKeyListener(this::onSearchKey);
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * If close throws, the field is left as it is and the error is ignored.
     */
    private void closeCursor() {
        if (cursor == null) return;
        try {
            cursor.close();
            cursor = null;
        }
        catch (Exception ignore) {
        }
    }

    /**
     * The one-shot listener removes itself after the next layout of the list and dismisses the
     * loading dialog, so the dialog stays until the new rows are laid out.
     */
    private void attachLayoutListener() {
        this.listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int t, int right, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                AppsPageLoader.this.listView.removeOnLayoutChangeListener(this);
                ViewUtils.dismissDialog();
                AppState.autoDismiss = false;
            }
        });
        AppsPageLoader.adapter.notifyDataSetChanged();
    }

    /**
     * The typed text only triggers a filter pass; DeviceAppsAdapter's filter reads the search box
     * itself.
     */
    private void createSearchWatcher() {
        try {
            this.searchWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence arg0, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence source, int start, int before, int count) {
                    CharSequence query = AppUtils2.trimWhitespace(source);
                    if (AppsPageLoader.adapter != null)
                        AppsPageLoader.adapter.getFilter().filter(query);
                }

                @Override
                public void afterTextChanged(Editable value) {
                }
            };
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Enter is consumed to hide the keyboard; every other key is passed on.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER: {
                AppUtils2.hideKeyboardFor(this.activity, this.searchBox);
                return true;
            }
            default: return false;
        }
    }

    /**
     * Scrolls to the row after the last visible one, leaving it half a row above the bottom, over
     * 3000 ms; with no visible child the call throws and is logged.
     */
    private static void scrollToLast(ListView view) {
        try {
            View child = view.getChildAt(0);
            view.smoothScrollToPositionFromTop(view.getLastVisiblePosition() + 1,
                    view.getHeight() - child.getHeight() / 2,3000);
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void scheduleScroll(ListView view) {
        AppLog.logDebug("app14", "moveScroll ...");
        // Posting defers the scroll until after the current callback has finished.
        new Handler().postDelayed(() -> scrollToLast(view),0);
    }

    /**
     * A first load picks the provider URI by device id and counts rows before reading page 0; a
     * later loader reads from loadedCount.
     */
    @Override
    public List<MenuItem2> doInBackground() {
        try {
            List<MenuItem2> pageItems;
            if (this.skipLoad) {
                totalCount = 0;
                return null;
            }
            if (!this.isSearch) {    // first load
                String deviceId = ExportDialog.getPagerDeviceId(this.activity);
                if (deviceId == null)
                    totalCount = 0;
                else {
                  Uri value;
                  switch (deviceId) {
                    // These two fixed device ids read from the demo URI instead of the normal one.
                    case "android1234567890123456789012345":
                    case "windows1234567890123456789012345":
                      value = DataBaseProvider.DEMO_APP_URI;
                      break;
                    default:
                      value = DataBaseProvider.APP_URI;
                  }
                  totalCount = this.queryCount(value, deviceId);
                  AppLog.logDebug("app22", "AllResultCount = " + totalCount);
                }
                pageItems = this.loadPage(0);
            }
            else {
                pageItems = this.loadPage(loadedCount);
            }
            return pageItems;
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
        return null;
    }

    /**
     * Handles three cases: no items (an adapter is built only from already-loaded items), a first
     * load (new adapter, visible page, dialog dismissed after layout) and a later page (refresh
     * and scroll on).
     */
    @Override
    public void onPostExecute(List<MenuItem2> items) {
        TimerHelper.clearDialog(this.activity, "page_device_apps");
        try {
            this.listView.setEnabled(true);
            if (items == null) {
                List<MenuItem2> list = AppsPageLoader.loadedItems;
                if (list != null && !list.isEmpty()) {
                    AppsPageLoader.adapter =
                            new DeviceAppsAdapter(this.activity, R.layout.list_view_row_apps_page,
                                    AppsPageLoader.loadedItems, this.restricted);
                    this.listView.setAdapter(adapter);
                }
                ViewUtils.dismissDialog();
                new SubpageInfoPanel(this.activity,300).refresh();
                return;
            }
            if (!this.isSearch) {
                AppsPageLoader.adapter =
                        new DeviceAppsAdapter(this.activity, R.layout.list_view_row_apps_page,
                                AppsPageLoader.loadedItems, this.restricted);
                this.listView.setAdapter(adapter);
                ViewUtils.setViewVisible(this.activity, R.id.apps_root_page, true);
                this.attachLayoutListener();
                new SubpageInfoPanel(this.activity,300).refresh();
            }
            else {
                ViewUtils.dismissDialog();
                AppState.autoDismiss = false;
                if (adapter != null) adapter.notifyDataSetChanged();
                this.scheduleScroll(this.listView);
            }
            // Reapplies the current menu filter and search text to the refreshed items; this also
            // resets totalCount to the visible count.
            adapter.getFilter().filter("");
            this.setupSearch();
        }
        catch (Exception ex) {
          AppLog.logException(ex);
          ViewUtils.dismissDialog();
        }
    }
}
