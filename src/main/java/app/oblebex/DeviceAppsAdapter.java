/*
 * Shows each app row with its access list index (0 to 3) as an icon and label, and offers a popup
 * menu per row to rename the app or move it to another list. allItems is a copy taken at
 * construction, and displayedItems is the current filtered view. getCount, getItem and getView
 * read displayedItems, and the Filter from getFilter rebuilds it from allItems using the search
 * box text and the page's menu filter. A row click selects the row, while a long click or the
 * row's menu button opens the popup, whose choices go to DeviceAppsActions. Construction sets the
 * static instance field and installs this adapter as the list's click listeners.
 */
package app.oblebex;

import app.ui.AppUtils;
import app.ui.PayWarningDialog;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import app.core.AppLog;

import app.device.ExportDialog;

import app.menu.adapter.MenuItem2;

import app.dialog.IconPopupMenu;

import app.dialog2.ErrorDialogHelper;

import app.state.AppState;

import app.ui.dialog.NameChangeDialog;
import app.ui.dialog.NameDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.ObleBexListView;

@SuppressLint("NonConstantResourceId")
public class DeviceAppsAdapter extends ArrayAdapter<MenuItem2>
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Holds the most recently constructed adapter.
     */
    public static DeviceAppsAdapter instance;
    private final int layoutId;
    /**
     * When set, the default rule index is fixed at 3, and renames and list changes show error
     * dialog 28.
     */
    private final boolean limited;
    private final AppCompatActivity activity;
    /**
     * Current filtered view, replaced by publishResults and resetSearch.
     */
    private List<MenuItem2> displayedItems;
    /**
     * Copy of the list given at construction; every filter pass starts from it, so items added to
     * the original list later are not included.
     */
    private final List<MenuItem2> allItems;
    /**
     * The open popup, set to null in onMenuDismissed.
     */
    private IconPopupMenu popupMenu;
    private final ObleBexListView listView;
    /**
     * Icons and labels are indexed by an item's sortOrder from 0 to 3; any other value throws in
     * getView and is logged.
     */
    private final int[] iconResIds;
    private final String[] labels;
    private final String lastUsedLabel;
    /**
     * Package of the selected row, compared with item.subtitle so the highlight follows the app
     * when rows are recycled or refiltered.
     */
    private String selectedPackage;
    private int selectedPosition;
    /**
     * Index of the default list, shown in brackets on rows whose sortOrder is 0.
     */
    private int ruleIndex;
    private int ruleIcon;
    /**
     * When false, rows show noPayTitle and noFuncText instead of the app name and last-used time.
     */
    private boolean showNames;
    public final String noPayTitle, noFuncText;


    /**
     * The given list also backs the base adapter, but this class's counts and rows come from
     * displayedItems.
     */
    public DeviceAppsAdapter(AppCompatActivity activity, int layoutId, List<MenuItem2> items, boolean limited) {
        super(activity, layoutId, items);
        instance = this;
        this.limited = limited;
        this.layoutId = layoutId;
        this.activity = activity;
        this.allItems = new ArrayList<>(items);
        this.displayedItems = new ArrayList<>(items);
        this.listView = activity.findViewById(R.id.device_apps_list_id);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        this.iconResIds = new int[]{R.drawable.ic_fiber_new_blue_24dp, R.drawable.ic_done_green2_24dp,
                R.drawable.ic_do_not_disturb_darkred_24dp, R.drawable.ic_access_time_black_24dp};
        this.labels = new String[4];
        this.labels[0] = activity.getString(R.string.new_app_one);
        this.labels[1] = activity.getString(R.string.apps_white_list_title);
        this.labels[2] = activity.getString(R.string.apps_black_list_title);
        this.labels[3] = activity.getString(R.string.apps_time_zone_ruls_title);
        this.lastUsedLabel = activity.getString(R.string.last_used);
        // For example, a limited adapter always uses index 3 and its icon for the default rule.
        int idx = this.limited ? 3 : ViewUtils.getAppDefaultListValue(this.activity);
        this.ruleIndex = idx;
        this.ruleIcon = this.iconResIds[idx];
        this.noPayTitle = this.activity.getString(R.string.abc_title_nopay);
        this.noFuncText = this.activity.getString(R.string.abc_rules_no_func);
        this.loadAccessState();
    }

    /**
     * Closes any open popup and options menu, records the selection and opens the row's popup,
     * anchored on its menu button, with the current list checked. With one row the highlight is
     * set here and onMenuDismissed clears it.
     */
    private void showItemMenu(View v, AppViewHolder holder, MenuItem2 item, int position) {
        try {
            Menu menu;
            if (popupMenu != null) {
                popupMenu.dismiss();
            }
            if ((menu = AppState.optionsMenu) != null) {
                menu.close();
            }
            ViewUtils.focusSearchEdit(this.activity);
            this.selectedPosition = position;
            this.listView.setItemChecked(position, true);
            this.selectedPackage = item.subtitle;
            if (this.getCount() == 1)
                v.setBackgroundResource(R.color.menu_item_selected);
            this.popupMenu = new IconPopupMenu(this.activity, holder.menuButton);
            // Stored while the popup is open and cleared again in onMenuDismissed.
            ViewUtils.setTmpObject(this.activity, this.popupMenu);
            this.popupMenu.getMenuInflater().inflate(R.menu.apps_item_menu, this.popupMenu.getMenu());
            this.popupMenu.setOnDismissListener(ml -> this.onMenuDismissed(v, ml));
            this.popupMenu.setOnMenuItemClickListener(ml -> this.onMenuItemSelected(position, item, ml));
            this.checkMenuItem(item);
            this.popupMenu.show();
            this.notifyDataSetChanged();
        } catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1003", ex);
        }
    }

    /**
     * Maps sortOrder 1, 2 or 3 to its submenu item; sortOrder 0 checks nothing.
     */
    private void checkMenuItem(MenuItem2 item) {
        try {
            int submenuId = 0;
            switch (item.sortOrder) {
                case 1: {
                    submenuId = R.id.app_white_list_item_submenu_id;
                    break;
                }
                case 2: {
                    submenuId = R.id.app_black_list_item_submenu_id;
                    break;
                }
                case 3: {
                    submenuId = R.id.app_timezone_list_item_submenu_id;
                    break;
                }
            }
            if (submenuId > 0) {
                MenuItem target = this.popupMenu.getMenu()
                        .findItem(submenuId);
                target.setChecked(true);
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1004", ex);
        }
    }

    private AppViewHolder createHolder(View view) {
        try {
            AppViewHolder holder = new AppViewHolder();
            holder.icon = view.findViewById(R.id.appViewIcon);
            holder.nameView = view.findViewById(R.id.apps_item_name_id);
            holder.menuButton = view.findViewById(R.id.item_app_menu);
            holder.infoView = view.findViewById(R.id.access_list_info_id);
            holder.accessIcon = view.findViewById(R.id.access_list_image_id);
            holder.policyIcon = view.findViewById(R.id.def_policy_id);
            holder.pathView = view.findViewById(R.id.app_path_id);
            holder.lastUsedView = view.findViewById(R.id.app_last_used_id);
            return holder;
        } catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1009", ex);
            return null;
        }
    }

    /**
     * Rebuilds the visible list from allItems. The search box text and the menu filter id are read
     * on the UI thread through a FutureTask, and get blocks until they arrive. For example, with
     * the white list filter and query "ma", only items with sortOrder 1 whose title contains "ma"
     * in any case are kept. An unknown filter id gives an empty list; any exception gives null,
     * which makes the filter publish nothing.
     */
    private List<MenuItem2> filterItems() {
        try {
            List<MenuItem2> filtered = new ArrayList<>();
            FutureTask<Object[]> uiRead = new FutureTask<>(() -> {
                EditText searchBox = this.activity.findViewById(R.id.bar_search_edit_id);
                return new Object[]{searchBox.getText().toString().trim(),
                        ViewUtils.getPageFilterTag(this.activity, "page_device_apps")};
            });
            this.activity.runOnUiThread(uiRead);
            Object[] uiState = uiRead.get();
            String query = (String) uiState[0];
            int filterId = (Integer) uiState[1];
            for (int i = 0; i < this.allItems.size(); i++) {
                MenuItem2 item = this.allItems.get(i);
                int sortOrder = item.sortOrder;
                switch (filterId) {
                    case R.id.all_apps_menu_id: {
                        if (matchesQuery(item, query))
                            filtered.add(item);
                        break;
                    }
                    case R.id.new_apps_menu_id: {
                        if (sortOrder == 0 && matchesQuery(item, query))
                            filtered.add(item);
                        break;
                    }
                    case R.id.white_list_apps_menu_id: {
                        if (sortOrder == 1 && matchesQuery(item, query))
                            filtered.add(item);
                        break;
                    }
                    case R.id.black_list_apps_menu_id: {
                        if (sortOrder == 2 && matchesQuery(item, query))
                            filtered.add(item);
                        break;
                    }
                    case R.id.timezone_list_apps_menu_id: {
                        if (sortOrder == 3 && matchesQuery(item, query))
                            filtered.add(item);
                        break;
                    }
                }
            }
            return filtered;
        } catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1007", ex);
            return null;
        }
    }

    /**
     * Creates and stores a holder for a view that has no tag yet.
     */
    private AppViewHolder getHolder(View v) {
        try {
            AppViewHolder holder = (AppViewHolder) v.getTag();
            if (holder == null) {
                holder = this.createHolder(v);
                v.setTag(holder);
            }
            return holder;
        } catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1010", ex);
            return null;
        }
    }

    /**
     * Row names and times are shown only when the current device id passes isTestDevice.
     */
    private void loadAccessState() {
        try {
            String deviceId = ExportDialog.getPagerDeviceId(this.activity);
            this.showNames = AppUtils.isTestDevice(this.activity, deviceId);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Counts the filtered items, not the list passed to the base adapter.
     */
    @Override
    public int getCount() {
        return displayedItems.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * A null or empty query matches every item; otherwise the title must contain the query in any
     * case. An exception such as a null title counts as no match.
     */
    @SuppressLint("DefaultLocale")
  private boolean matchesQuery(MenuItem2 item, String query) {
        try {
            if (query == null || query.equals(""))
                return true;
            int pos = item.title.toLowerCase().indexOf(query.toLowerCase());
            if (pos > -1)
                return true;
        }
        catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1006", ex);
        }
        return false;
    }

    /**
     * Returns a new Filter on each call; its text argument is not used, since filterItems reads
     * the search box.
     */
    @Override
    public Filter getFilter() {
        AppLog.logWarning("app12", "getFilter ......");
        Filter filterObj = null;
        try {
            filterObj = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence sequence) {
                    List<MenuItem2> list = DeviceAppsAdapter.this.filterItems();
                    if (list != null) {
                        FilterResults results = new FilterResults();  // Holds the results of a filtering operation in values
                        results.count = list.size();
                        results.values = list;
                        return results;
                    }
                    return null;
                }

                @Override
                protected void publishResults(CharSequence sequence, FilterResults results) {
                    if (results == null)
                        return;
                    // set adapter to filtered items
                    DeviceAppsAdapter.this.displayedItems = (List<MenuItem2>) results.values;
                    // Keeps the loader's end-of-list check in step with the visible count rather
                    // than the loaded count.
                    AppsPageLoader.totalCount = DeviceAppsAdapter.this.displayedItems.size();
                    if (results.count == 0)
                        DeviceAppsAdapter.this.notifyDataSetInvalidated();
                    else
                        DeviceAppsAdapter.this.notifyDataSetChanged();
                }
            };  // end :: filterObj = new Filter()
        }
        catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1005", ex);
        }
        return filterObj;
    }

  /**
   * Handles popup choices. Rename depends on the device: with no device id a name dialog opens
   * with code 307; when limited, entering a name shows error 28; on a test device the name goes to
   * renameApp; otherwise a pay warning shows. Picking a submenu item sets listId to 1, 2 or 3.
   * Unknown items return false.
   */
  @SuppressLint("NonConstantResourceId")
  private boolean onMenuItemSelected(int position, MenuItem2 item, MenuItem menuItem) {
        boolean consumed = true;
        int listId = -1;
        this.selectedPosition = position;
        try {
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.edit_app_name_id: {
                    String deviceId = ExportDialog.getPagerDeviceId(this.activity);
                    if (deviceId == null) NameDialog.showNameDialog(this.activity, item.title, 307);
                    else if (this.limited)
                        new NameChangeDialog(this.activity, item.title) {
                            @Override
                            public void onNameEntered(EditText editText) {
                                ErrorDialogHelper.showDialog(DeviceAppsAdapter.this.activity, 28);
                            }
                        };
                    else if (AppUtils.isTestDevice(this.activity, deviceId))
                        new NameChangeDialog(this.activity, item.title) {
                            @Override
                            public void onNameEntered(EditText editText) {
                                DeviceAppsActions.renameApp(DeviceAppsAdapter.this.activity, editText);
                            }
                        };
                    else PayWarningDialog.showPayWarning(this.activity, -1);
                    break;
                }
                case R.id.restrict_rules_app_id: {
                    menuItem.getSubMenu().clearHeader();
                    break;
                }
                case R.id.app_white_list_item_submenu_id: {
                    listId = 1;
                    break;
                }
                case R.id.app_black_list_item_submenu_id: {
                    listId = 2;
                    break;
                }
                case R.id.app_timezone_list_item_submenu_id: {
                    listId = 3;
                    break;
                }
                default: {
                    consumed = false;
                    break;
                }
            }
        }
        catch (Exception ex) {
            AppLog.logException(ex);
            consumed = false;
        }
        // The chosen list is always recorded and checked, but a change is only sent when it
        // differs from the current one. For example, moving a white-list app (1) to the black list
        // calls changeBlockId with 2, while picking white again sends nothing.
        if (listId > -1) {
            item.size = listId;
            menuItem.setChecked(true);
            if (listId != item.sortOrder)  {
                if (this.limited)
                    ErrorDialogHelper.showDialog(this.activity, 28);
                else
                    DeviceAppsActions.changeBlockId(this.activity, this, item, listId);
            }
        }
        return consumed;
    }

    /**
     * Clears the stored popup and the highlight that showItemMenu sets on a single row.
     */
    private void onMenuDismissed(View root, PopupMenu ml) {
        this.popupMenu = null;
        ViewUtils.setTmpObject(this.activity, null);
        if (this.getCount() == 1)
            root.setBackgroundResource(0);
    }

    @SuppressLint("NonConstantResourceId")
    private void onMenuClick(View root, AppViewHolder holder, MenuItem2 item, int position, View v) {
      this.showItemMenu(root, holder, item, position);
    }

    /**
     * Records the selected package so updateSelection highlights this row the next time rows are
     * bound.
     */
    private void selectItem(View view, MenuItem2 item, int position) {
        try {
            this.notifyDataSetChanged();
            this.selectedPosition = position;
            this.selectedPackage = item.subtitle;
            if (this.getCount() == 1)
                view.setBackgroundResource(0);
            ViewUtils.focusSearchEdit(this.activity);
        }
        catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1008", ex);
        }
    }

    /**
     * Rebound on every getView, because a recycled view would otherwise keep the previous row's
     * item and position.
     */
    private void bindClickListener(View view, AppViewHolder holder, int position, MenuItem2 item) {
        try {
            View menu = holder.menuButton;
            menu.setOnClickListener(v -> this.onMenuClick(view, holder, item, position, v));
        }
        catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1001", ex);
        }
    }

    /**
     * Matches by package rather than position, so the highlight stays on the same app after
     * filtering moves it.
     */
    private void updateSelection(View root, MenuItem2 item, int position) {
        String pagePackage = item.subtitle;
        String selectedPackage = this.selectedPackage;
        if (selectedPackage != null && selectedPackage.equals(pagePackage)) {
            this.listView.setItemChecked(position, true);
            root.setBackgroundResource(R.color.menu_item_selected);
        }
        else {
            this.listView.setItemChecked(position, false);
            root.setBackgroundResource(0);
        }
    }

    /**
     * Recycled views get their background from the checked state when there is more than one row,
     * and reuse their tagged holder. A row with sortOrder 0 appends the default rule label; for
     * example, with ruleIndex 2 the info reads labels[0] followed by labels[2] in brackets, and
     * the policy icon is shown. If no holder can be made, null is returned.
     */
    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        View root = convert;
        try {
            AppViewHolder holder;
            if (root == null) {
                root = this.activity.getLayoutInflater().inflate(this.layoutId, parent, false);
                holder = this.createHolder(root);
                root.setTag(holder);
            }
            else {
                if (this.getCount() > 1) {
                    boolean checked = this.listView.isItemChecked(position);
                    if (checked)
                        root.setBackgroundResource(R.color.menu_item_selected);
                    else root.setBackgroundResource(0);
                }
                holder = this.getHolder(root);
            }
            if (holder == null)
                return null;
            MenuItem2 item = this.displayedItems.get(position);
            int listId = item.sortOrder;
            String title = showNames ? item.title : this.noPayTitle;
            String subtitle = showNames ? lastUsedLabel + ": " + item.description : this.noFuncText;
            holder.nameView.setText(title);
            holder.icon.setImageBitmap(item.icon);
            String info = this.labels[item.sortOrder];
            holder.accessIcon.setBackgroundResource(this.iconResIds[listId]);
            holder.pathView.setText(item.category);
            if (listId == 0) {
               info = info + " (" + this.labels[ruleIndex] + ")";
               holder.policyIcon.setBackgroundResource(this.ruleIcon);
               holder.policyIcon.setVisibility(View.VISIBLE);
            }
            else holder.policyIcon.setVisibility(View.GONE);
            holder.infoView.setText(info);
            holder.lastUsedView.setText(subtitle);
            this.bindClickListener(root, holder, position, item);
            this.updateSelection(root, item, position);
        }
        catch (Exception ex) {
            AppLog.saveErrorLog(this.activity, "apa-1000", ex);
        }
        return root;
    }

    /**
     * Empties the search box and shows every item from allItems again.
     */
    public void resetSearch() {
        try {
            EditText searchBox = this.activity.findViewById(R.id.bar_search_edit_id);
            searchBox.setText("");
            this.displayedItems = new ArrayList<>(allItems);
            this.notifyDataSetChanged();
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public MenuItem2 getItem(int position) {
        return displayedItems.get(position);
    }

    /**
     * index points into displayedItems; "name" sets the title, "new_name" sets path, and any other
     * column is ignored.
     */
    public void updateField(int index, String column, Object value) {
        switch (column) {
            case "name": {
                this.displayedItems.get(index).title = (String) value;
                this.notifyDataSetChanged();
                break;
            }
            case "new_name": {
                this.displayedItems.get(index).path = (String) value;
                this.notifyDataSetChanged();
                break;
            }
        }
    }
    
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Looks up the item in the filtered view, since positions refer to visible rows.
     */
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        MenuItem2 menuItem = this.displayedItems.get(position);
        this.selectItem(view, menuItem, position);
    }

    /**
     * Opens the popup and selects the row; returning true consumes the long press, so no click
     * follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parentView, View view, int position, long id) {
        AppViewHolder holder = this.getHolder(view);
        MenuItem2 item = this.displayedItems.get(position);
        this.showItemMenu(view, holder, item, position);
        this.listView.setItemChecked(position, true);
        this.selectItem(view, item, position);
        return true;
    }

    /**
     * Re-reads the default list value and redraws the rows, so rows with sortOrder 0 show the new
     * rule.
     */
    public void refreshRule() {
        int index = ViewUtils.getAppDefaultListValue(this.activity);
        this.ruleIndex = index;
        this.ruleIcon = this.iconResIds[index];
        this.notifyDataSetChanged();
    }

    /**
     * Views of one row, stored as its tag so they are looked up only once per inflated view.
     */
    public static class AppViewHolder {
        ImageView icon;
        ImageView accessIcon;
        ImageView policyIcon;
        View menuButton;
        TextView nameView;
        TextView infoView;
        TextView pathView;
        TextView lastUsedView;
    }
}
