/*
 * Backs the notification settings list: each row shows a title, a description and a switch, and
 * edits stay in memory until saved. Two lists are kept: items, which the rows show and the
 * switches change, and displayItems, a copy of the last saved state whose hash (baselineHash)
 * decides whether the save box is shown. Saving builds a JSON array from the stored settings and
 * passes it on with NotifRepository.submitSettings; saveSettings writes it and resets the
 * snapshot, while cancel copies the snapshot back. A separate highlight marks one row as checked
 * and clears the previous one through a PeriodicTask.
 */
package app.notif;

import app.ui.ViewUtils;
import app.ui.JsonUtils;
import app.ui.AppUtils;
import app.ui.AppUtils2;

import android.annotation.SuppressLint;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.adapter.MenuItem2;

import app.core.AppLog;
import app.core.NavItem;

import app.database.DatabaseHelper;

import app.widget.PeriodicTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalrifen.games.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifSettingsAdapter extends RecyclerView.Adapter<NotifSettingsAdapter.NotifViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private final AppCompatActivity activity;
    private final NotifSettingsAdapter self;

    private final Button cancelButton;
    private final TextView permTitle;
    private final TextView permDescr;

    public final View listView;
    public final Button saveButton;
    public final View saveBox;

    /**
     * Rows as shown and edited; the switches flip locked on these objects.
     */
    public List<MenuItem2> items;
    /**
     * Snapshot of the last saved state; its entries are separate objects, so edits to items do not
     * reach it.
     */
    public List<MenuItem2> displayItems;

    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    /**
     * True when notification permission was granted; when false every switch shows off and a tap
     * opens a warning dialog instead.
     */
    public boolean editable;
    /**
     * JSON built by onSaveClick and read by saveSettings, which clears it whether or not the write
     * succeeds.
     */
    public String pendingJson;

    /**
     * createdTime of the highlighted row, or -1 when no row is highlighted.
     */
    private long selectedId = -1;
    private String baselineHash;

    /**
     * Ids of rows whose highlight still has to be cleared; synchronized because selectItem adds to
     * it and the PeriodicTask's onTick removes from it.
     */
    private final Set<Long> uncheckedIds = Collections.synchronizedSet(new HashSet<>());

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, NotifViewHolder holder, int position);
    }

    public class NotifViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final TextView descr;
        public final View switchRoot;
        public final SwitchCompat toggleSwitch;

        public NotifViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.notif_title_id);
            descr = itemView.findViewById(R.id.notif_descr_id);
            switchRoot = itemView.findViewById(R.id.notif_switch_root_id);
            toggleSwitch = itemView.findViewById(R.id.notif_switch_id);

            itemView.setOnClickListener(NotifSettingsAdapter.this);
            itemView.setOnLongClickListener(NotifSettingsAdapter.this);
        }

        private void onRowClick(MenuItem2 item, int position, View v) {

            toggleItem(item, position);
        }


        private void toggleItem(MenuItem2 item, int position) {
            try {

                if(editable) {

                    // item.priority holds the adapter position stored by bindItem, so this
                    // highlights the tapped row.
                    self.selectItem(item.getPriority());
                    // locked is this row's switch state; flipping it changes only memory until
                    // Save.
                    item.locked = !item.locked;

                    toggleSwitch.setChecked(item.locked);
                    NotifSettingsAdapter.this.notifyItemChanged(position);

                    // Show the save box only while the switches differ from the saved state
                    String hash = computeHash(items);
                    // Example: ids 10 on and 20 off give "10true20false"; tapping row 20 gives
                    // "10true20true", so the box opens, and tapping it again restores the baseline
                    // hash and closes it.
                    int visibility = hash.equals(baselineHash) ? View.GONE : View.VISIBLE;

                    ViewUtils.animateExpand(saveBox, listView, View.VISIBLE, visibility);

                } else {

                    // Without permission the tap changes nothing and a warning dialog says
                    // notification permission is needed.
                    String message = activity.getString(R.string.need_notification_permission);
                    NavItem navItem = new NavItem(activity, message, 421);
                    navItem.loading = false;
                    navItem.retries = 1;
                    navItem.visible = false;
                    navItem.adapter = self;
                    ViewUtils.showMessageDialog(activity, navItem, R.drawable.ic_baseline_warning_yellow_24);
                }

            } catch(Exception e) {
                AppLog.logException(e);
            }
        }

        public void bindItem(MenuItem2 item) {
            try {

                int position = getAdapterPosition();
                // Stored even when it is -1, so toggleItem can pass it to selectItem later.
                item.priority = position;

                if(position == -1) return;

                // A highlight is drawn only when the list has more than one row.
                if(getItemCount() > 1) {

                    if (item.isChecked()) {
                        itemView.setBackgroundResource(R.color.menu_item_selected);
                    } else {
                        itemView.setBackgroundResource(0);
                    }

                } else {
                    itemView.setBackgroundResource(0);
                }

                title.setText(item.title);
                descr.setText(item.extra);

                // Without permission each switch renders off, whatever the stored state.
                if(editable) {
                    toggleSwitch.setChecked(item.locked);
                } else {
                    toggleSwitch.setChecked(false);
                }

                // The listener captures this bind's position; rebinding the row replaces it.
                switchRoot.setOnClickListener(v -> onRowClick(item, position, v));

            } catch(Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public NotifSettingsAdapter(AppCompatActivity activity, List<MenuItem2> items, View rootView, boolean editable) {
        this.activity = activity;
        this.self = this;
        // A null rootView selects the menu layout's view ids, and otherwise the page layout's ids
        // are used. The list, buttons and save box come from the activity in both cases; only the
        // permission texts are looked up in rootView.
        if(rootView == null) {
            this.listView = activity.findViewById(R.id.msg_settings_list_menu_id);
            this.saveButton = activity.findViewById(R.id.save_msg_settings_menu_id);
            this.cancelButton = activity.findViewById(R.id.cancel_msg_settings_menu_id);
            this.saveBox = activity.findViewById(R.id.msg_settings_savebox_menu_id);
            permTitle = activity.findViewById(R.id.notif_perms_title_id);
            permDescr = activity.findViewById(R.id.notif_perms_descr_id);
        } else {
            this.listView = activity.findViewById(R.id.msg_settings_list_id);
            this.saveButton = activity.findViewById(R.id.save_msg_settings_id);
            this.cancelButton = activity.findViewById(R.id.cancel_msg_settings_id);
            this.saveBox = activity.findViewById(R.id.msg_settings_savebox_id);
            permTitle = rootView.findViewById(R.id.notif_perms_title_id);
            permDescr = rootView.findViewById(R.id.notif_perms_descr_id);
        }

        // Stable ids come from getItemId, which returns each row's createdTime, so those times
        // must differ between rows.
        setHasStableIds(true);
        // A new list holding the same item objects as the caller's list, while displayItems gets
        // new copies.
        this.items = new ArrayList<>(items);
        this.displayItems = copyItems(items);
        this.editable = editable;

        bindViews();
    }

    /**
     * Copies only createdTime, title, extra and locked into new MenuItem2 objects, which is all
     * the hash and cancel rely on.
     */
    private List<MenuItem2> copyItems(List<MenuItem2> original) {
        List<MenuItem2> copy = new ArrayList<>();

        for (int i = 0; i < original.size(); i++) {
            MenuItem2 item = original.get(i);
            MenuItem2 newItem = new MenuItem2(item.createdTime, item.title, item.extra, item.locked);
            copy.add(newItem);
        }
        return copy;
    }

    /**
     * Linear search of items by createdTime; returns null when no row matches.
     */
    private MenuItem2 findItem(long createdTime) {
        try {
            for (int i = 0; i < items.size(); i++) {
                MenuItem2 item = items.get(i);
                if (item.createdTime == createdTime) {
                    return item;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    // Fingerprint of the ids and switch states, used to detect unsaved changes
    private String computeHash(List<MenuItem2> items) {

        // Joins each row's createdTime and locked in list order, so a change in order also counts
        // as a difference; returns an empty string if hashing fails.
        try {

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < items.size(); i++) {
                MenuItem2 item = items.get(i);

                builder.append(item.createdTime);
                builder.append(item.locked);
            }

            return AppUtils2.md5Hex(builder.toString());

        } catch (Exception e) {
            AppLog.logException(e);
        }

        return "";
    }

    /**
     * Starts from the stored settings array: a stored entry whose id matches a row gets its on
     * value replaced by that row's locked as 1 or 0, and an entry with no matching row is kept as
     * stored. Rows with no stored entry are not added. Returns null when nothing is stored, when
     * the array is empty, or when any entry is unreadable or lacks id or on.
     */
    private String buildChangesJson() {

        try {

            JSONArray storedSettings = NotifRepository.getSettingsJson(activity);
            if (storedSettings == null) return null;

            JSONArray droppedOldSettings = new JSONArray();

            for (int i = 0; i < storedSettings.length(); i++) {

                JSONObject storedSetting = JsonUtils.getObjectAt(storedSettings, i);

                if(storedSetting == null) {
                    return null;
                }

                long notifId = JsonUtils.getLongOr(storedSetting, "id", -1L);
                int enabled = JsonUtils.getIntOr(storedSetting, "on", -1);

                if(notifId == -1 || enabled == -1) {
                    return null;
                }

                // Example: stored [{id 10, on 0}, {id 30, on 1}] with row 10 switched on gives
                // [{id 10, on 1}, {id 30, on 1}]; no row has id 30, so that entry passes through
                // unchanged.
                MenuItem2 item = findItem(notifId);

                if(item == null) {
                    droppedOldSettings.put(storedSetting);

                } else {

                    int intLocked = item.locked ? 1 : 0;

                    JSONObject newSetting = new JSONObject();
                    newSetting.put("id", notifId);
                    newSetting.put("on", intLocked);
                    droppedOldSettings.put(newSetting);
                }
            }

            if(droppedOldSettings.length() > 0) {
                return droppedOldSettings.toString();
            }

        } catch (Exception e) {
            AppLog.logException(e);
        }

        return null;
    }

    private void bindViews() {
        try {

            registerClickHandler();
            registerLongClickHandler();

            saveButton.setEnabled(true);
            cancelButton.setEnabled(true);

            cancelButton.setOnClickListener(this::onCancelClick);
            saveButton.setOnClickListener(this::onSaveClick);

            // Taken from displayItems, which holds the same values as items at this point, so an
            // unedited list matches it.
            baselineHash = computeHash(displayItems);

            String title = activity.getString(R.string.perms_notif_title);
            String descr = activity.getString(R.string.perms_notif_descr);

            // The permission title is shown bold and the description in orange through HTML.
            String sTitle = "<b>" + title + "</b>";
            String sDescr = "<font color=#ff8a00>" + descr + "</font>";

            permTitle.setText(AppUtils.htmlToSpannedNoContext(sTitle));
            permDescr.setText(AppUtils.htmlToSpannedNoContext(sDescr));

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void onCancelClick(View v) {
        cancelChanges();
    }

    /**
     * Row taps reach here through onClick, and selectItem moves the highlight; switch toggles are
     * wired separately in bindItem.
     */
    private void onItemClick(View view, int position) {
        if(clickListener == null) return;
        selectItem(position);
    }

    private void onItemLongClick(View view, NotifViewHolder holder, int position) {
        if(longClickListener == null) return;
        selectItem(position);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void cancelChanges() {
        try {

            // Replaces items with fresh copies of the snapshot, discarding unsaved switch changes,
            // then rebinds every row and hides the save box.
            items = copyItems(displayItems);
            notifyDataSetChanged();

            ViewUtils.animateExpand(saveBox, listView, View.VISIBLE, View.GONE);

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void onSaveClick(View v) {

        try {

            // Disabled so it cannot be pressed twice; this method enables it again only when
            // nothing is submitted or an error occurs.
            v.setEnabled(false);

            pendingJson = buildChangesJson();

            if(pendingJson != null) {
                // Passes this adapter, whose pendingJson now holds the JSON to save.
                NotifRepository.submitSettings(activity, this, 0);
            } else {
                NotifRepository.setLoadState(activity, 1);
                v.setEnabled(true);
            }

        } catch (Exception e) {
            AppLog.logException(e);
            NotifRepository.setLoadState(activity, 1);
            v.setEnabled(true);
        }
    }

    private void registerClickHandler() {
        setOnItemClickListener(this::onItemClick);
    }

    private void registerLongClickHandler() {
        setOnItemLongClickListener(this::onItemLongClick);
    }

    /**
     * Un-highlights queued rows on a PeriodicTask: each tick walks items, removes any matching id
     * from uncheckedIds and posts that row's refresh to the UI thread, stopping early once the set
     * is empty.
     */
    private void clearUncheckedItems() {
        try {

            AppLog.logWarning("app16", "needUncheckedItem.size() = " + uncheckedIds.size());

            if (uncheckedIds.size() == 0) return;

            new PeriodicTask() {

                private void refreshItem(MenuItem2 item, int position) {
                    item.setChecked(false);
                    NotifSettingsAdapter.this.notifyItemChanged(position);
                }

                @Override
                public void onTick() {
                    try {
                        final List<MenuItem2> current = items;
                        for (int i = 0; i < current.size(); i++) {

                            MenuItem2 item = current.get(i);

                            if (uncheckedIds.remove(item.getCreatedTime())) {

                                final int position = i;
                                activity.runOnUiThread(() -> this.refreshItem(item, position));
                                if (uncheckedIds.size() == 0) return;
                            }
                        }

                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }.start2();

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Moves the highlight to position. Tapping the row that is already highlighted does nothing;
     * otherwise the previous id is queued for clearing before the new row is marked, so the old
     * row loses its highlight once the queue is processed.
     */
    public void selectItem(final int position) {

        // -1 is the position RecyclerView reports for a row that is no longer in the adapter.
        if(position == -1) return;

        try {

            MenuItem2 clickedItem = items.get(position);

            if(selectedId == clickedItem.getCreatedTime()) return;

            if(selectedId != -1) {
                uncheckedIds.add(selectedId);
            }

            clearUncheckedItems();
            selectedId = clickedItem.getCreatedTime();

            clickedItem.setChecked(true);
            notifyItemChanged(position);

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onBindViewHolder(final NotifViewHolder holder, final int position) {
        MenuItem2 item = items.get(position);
        holder.bindItem(item);
    }

    @Override
    public NotifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_view_row_notif_settings_page, parent, false);
        return new NotifViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Re-reads the stored settings and copies each stored enabled flag into the row with the same
     * createdTime, rebinding only rows that change. When anything changed, the snapshot and
     * baseline are rebuilt, so those values count as saved. Rows without a stored entry keep their
     * state, and a null parse result leaves every row as it is.
     */
    public void reloadSettings() {
        try {

            List<NotifSetting> settings = NotifRepository.parseSettings(NotifRepository.getSettingsJson(activity));
            if (settings == null) return;

            boolean changed = false;

            ArrayMap<Long, Boolean> settingsMap = new ArrayMap<>();

            for (int i = 0; i < settings.size(); i++) {
                long id = settings.get(i).notifId;
                boolean enabled = settings.get(i).enabled;

                settingsMap.put(id, enabled);
            }

            for (int i = 0; i < items.size(); i++) {

                MenuItem2 item = items.get(i);
                boolean locked = item.locked;

                // Each row's id is its own createdTime, and its position is the list index.
                long itemId = item.getCreatedTime();

                if (settingsMap.containsKey(itemId)) {
                    Boolean stored = settingsMap.get(itemId);

                    if (locked != stored) {
                        item.locked = stored;
                        notifyItemChanged(i);
                        changed = true;
                    }
                }
            }

            if (changed) {
                displayItems = copyItems(items);
                baselineHash = computeHash(displayItems);
            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Writes pendingJson under the notif_db_settings config key, hides the save box and takes a
     * new snapshot so the current switches become the baseline.
     */
    public void saveSettings() {
        try {

            if(pendingJson != null) {

                DatabaseHelper.upsertConfig(activity, "notif_db_settings", pendingJson);
                ViewUtils.animateExpand(saveBox, listView, View.VISIBLE, View.GONE);
                displayItems = copyItems(items);
                baselineHash = computeHash(displayItems);

            } else {
                NotifRepository.setLoadState(activity, 1);
            }

        } catch (Exception e) {
            AppLog.logException(e);

        } finally {
            pendingJson = null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getCreatedTime();
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // Rows are attached directly to the RecyclerView, so the parent is the list itself;
            // the position can be -1, which selectItem ignores.
            RecyclerView rv = (RecyclerView) v.getParent();
            RecyclerView.ViewHolder viewHolder = rv.getChildViewHolder(v);
            clickListener.onItemClick(v, viewHolder.getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {

        if (longClickListener != null) {
            RecyclerView rv = (RecyclerView) v.getParent();
            RecyclerView.ViewHolder viewHolder = rv.getChildViewHolder(v);
            // The long press is consumed only when a listener is set.
            longClickListener.onItemLongClick(v, (NotifViewHolder) viewHolder, viewHolder.getAdapterPosition());
            return true;
        }

        return false;
    }
}
