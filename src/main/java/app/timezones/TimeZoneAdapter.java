/*
 * Backs the time-zone editing list, where each row shows a zone's start and end time, seven day
 * toggles plus an "everyday" toggle, an active or inactive label and a lock icon. At construction
 * every zone is snapshotted into zonesJson as an MD5 plus a serialized copy. Each later edit to a
 * MenuItem2 recomputes the hash and sets ready when it differs from the snapshot, and ready
 * switches the row from the lock icon to a Save/Cancel bar. Cancel restores the zone from the
 * snapshot, while Save either caches it through TimeZoneManager (standalone) or sends it as a
 * single-zone update. Times and days can be edited only while the row's expanded flag is true;
 * otherwise a help popup offers to unlock it first.
 */
package app.timezones;

import app.core.AppLog;
import app.dialog.MinuteStepTimePickerDialog;
import app.menu.adapter.MenuItem2;
import app.state.AppState;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.popup.PopupPosition;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.zalrifen.games.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the list's adapter and as its item-click listener, because the constructor
 * registers itself on the ListView it finds in the activity.
 */
public class TimeZoneAdapter extends ArrayAdapter<MenuItem2> implements AdapterView.OnItemClickListener{

    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups that createHolder performs.
     */
    public static class ViewHolder{
        TextView     timeStart;
        TextView     timeStop;
        TextView     zoneName;
        CheckedTextView  monday;
        CheckedTextView  tuesday;
        CheckedTextView  wednesday;
        CheckedTextView  thursday;
        CheckedTextView  friday;
        CheckedTextView  saturday;
        CheckedTextView  sunday;
        CheckedTextView  everyday;
        View         menuButton;
        View         saveView;
        Button       saveButton;
        Button       cancelButton;
        View         menuImage;
        ImageView    lockImage;
        View         infoBox;
        View         infoOkView;
        View         infoNoView;
        TextView     infoOkStart;
        TextView     infoOkEnd;
        TextView     infoNoStart;
        TextView     infoNoEnd;

    }

    /**
     * The same list handed to ArrayAdapter; getCount and getItem read it directly, so
     * super.add/remove and this field always see the same items.
     */
    private final List<MenuItem2> zones;
    private final AppCompatActivity activity;
    private final ListView listView;
    /**
     * Kept separately from zones.size(): add increments it, remove decrements it, and it drives
     * both the title counter and whether row highlighting is used.
     */
    private int         count;
    /**
     * Left padding applied to each day toggle after Monday and to "everyday"; it stays 0 until
     * computeDayWidth gets a usable width, after which that value is reused for every row.
     */
    private int         columnWidth;
    private final String  zoneLabel;
    /**
     * Item menu popup currently shown; showItemMenu dismisses it before opening a new one, so at
     * most one is open through this field.
     */
    private PopupWindow popupWindow;
    private final int   rowLayout;
    private String      title;
    private String      helpText;
    private Drawable    lockIcon;
    private Drawable    unlockIcon;
    /**
     * Snapshot keyed by the zone's rowId as a string, each value {"md5": hash, "data": zoneToJson
     * string}; parseZone and getStoredMd5 read it and rebuildZoneJson/storeZone write it.
     */
    public JSONObject zonesJson;
    /**
     * When 2, bindTimeInfo swaps start and end before filling the info box; standalone mode forces
     * 1.
     */
    public int timeFormat;
    public final boolean standalone;
    /**
     * Largest rowId seen by rebuildZoneJson; it only ever grows here, because smaller ids never
     * lower it.
     */
    public  int maxZoneId = 0;
    public int selectedPosition;
    private final int selectedColor = R.color.menu_item_selected;

    /**
     * Points to the most recently constructed adapter; saveZone and sortZones act through it
     * rather than through this.
     */
    @SuppressLint("StaticFieldLeak")
    public static TimeZoneAdapter instance;

    // constructor
    public TimeZoneAdapter (AppCompatActivity activity, int rowXml, List<MenuItem2> zones, boolean standalone){
        // ArrayAdapter stores the same list reference, so its sort/add/remove act on zones.
        super(activity, rowXml, zones);
        this.rowLayout = rowXml;
        this.activity = activity;
        this.standalone = standalone;
        this.zones      = zones;
        this.listView = activity.findViewById(R.id.time_zones_edit_list_id);
        this.listView.setOnItemClickListener(this);
        this.zoneLabel = activity.getString(R.string.time_zone_title);
        // getCount is overridden to read this.zones, so this must run after zones is assigned
        // above.
        this.count = this.getCount();
        instance = this;
        // Runs last because it needs activity, zones and standalone already set (snapshot, title,
        // time format).
        initialize();
    }

    /**
     * Fills the info box. If the zone is disabled the box is hidden. If start equals end, no
     * excluded band is shown and the allowed band reads 00:00–00:00. Otherwise the allowed band is
     * start→end and the excluded band end→start. For example 08:00/18:00 shows allowed 08:00–18:00
     * and excluded 18:00–08:00, or the reverse when timeFormat is 2.
     */
    @SuppressLint("SetTextI18n")
    private void bindTimeInfo(TimeZoneAdapter.ViewHolder h,
                             MenuItem2 zone,
                             boolean enabled){
        try {
            if (!enabled){
                h.infoBox.setVisibility(View.INVISIBLE);
                return;
            }
            h.infoBox.setVisibility(View.VISIBLE);
            int timeFormat = this.timeFormat;
            // deviceName carries the start time and deviceType the end time, matching the
            // time_start/time_end mapping in parseZone and zoneToJson.
            String start = zone.deviceName;
            String stop = zone.deviceType;
            // tiene fascia esclusa?
            if (start.equals(stop)){
                // no
                h.infoNoView.setVisibility(View.INVISIBLE);
                h.infoOkStart.setText("00:00");
                h.infoOkEnd.setText  ("00:00");
                return;
            }
            // si
            h.infoNoView.setVisibility(View.VISIBLE);
            // Format 2 swaps the two strings, so the allowed and excluded bands trade places.
            if (timeFormat == 2){
                String s = start;
                start = stop;
                stop = s;
            }
            h.infoOkStart.setText(start);
            h.infoOkEnd.setText(stop);
            h.infoNoStart.setText(stop);
            h.infoNoEnd.setText(start);
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Returns null when there is no snapshot, no entry for the id, or an error; callers then
     * compute ready as false.
     */
    private String getStoredMd5(String zoneId){
        try {
            if (this.zonesJson == null) {
                return null;
            }
            JSONObject entry = JsonUtils.getJsonObject(this.zonesJson, zoneId);
            if (entry == null) {
                return null;
            }
            return JsonUtils.getString(entry, "md5");
        }
        catch (Exception e){
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Rebuilds a zone from its snapshot entry by parsing the stored "data" string. It returns null
     * if the snapshot, the entry or the parsed object is missing, if any of the three ints is
     * negative, or if a time string or DayOfWeek is absent.
     */
    private MenuItem2 parseZone(String key){
        try {
            if (zonesJson == null) {
                return null;
            }
            JSONObject entry = JsonUtils.getJsonObject(zonesJson, key);
            if (entry == null) {
                return null;
            }
            String raw = JsonUtils.getString(entry, "data");
            JSONObject data = JsonUtils.parseObject(raw);
            if (data == null) {
                return null;
            }
            int    zoneId        = JsonUtils.getInt(data, "zone_id");
            int    zoneActive    = JsonUtils.getInt(data, "zone_active");
            int    everyday      = JsonUtils.getInt(data, "everyday");
            String active        = JsonUtils.getString(data, "time_start");
            String inactive      = JsonUtils.getString(data, "time_end");
            JSONObject dayOfWeek = JsonUtils.getJsonObject(data, "DayOfWeek");
            if (zoneId < 0 || zoneActive < 0 || everyday < 0 || active == null || inactive == null || dayOfWeek == null){
                return null;
            }
            MenuItem2 zone = new MenuItem2();
            // Field mapping: zone_id→rowId, zone_active→type, everyday→status,
            // time_start→deviceName, time_end→deviceType, DayOfWeek→json; zoneToJson writes the
            // same keys back.
            zone.rowId = zoneId;
            zone.type  = zoneActive;
            zone.status     = everyday;
            zone.deviceName  = active;
            zone.deviceType = inactive;
            // The DayOfWeek object comes from the object parsed from the stored string on this
            // call, so edits made after a cancel do not write into the snapshot's text.
            zone.json = dayOfWeek;
            return zone;
        }
        catch (Exception e){
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Reuses the holder tagged on a recycled row, or builds and attaches one when the tag is
     * empty.
     */
    private TimeZoneAdapter.ViewHolder getHolder(View row){
        try {
            TimeZoneAdapter.ViewHolder h = (TimeZoneAdapter.ViewHolder) row.getTag();
            if (h == null) {
                h = createHolder(row);
                row.setTag(h);
            }
            return h;
        }
        catch (Exception e){
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Inflates a throwaway row only to measure the three-dots menu, then returns the screen width
     * minus that menu and a 20dp right margin. For example, a 1080px screen with a 96px menu and
     * 20dp equal to 60px gives 924. It returns 0 on failure, which computeDayWidth treats as
     * "unknown".
     */
    @SuppressLint("InflateParams")
    private int  computeRowWidth(){
        try {
            // inflate della row
            LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.list_view_row_time_zones, null);
            // larghezza menù three dots
            View menuView = row.findViewById(R.id.right_menu_id);
            int threeDotsWidth = ViewUtils.measureWidth(menuView);
            // padding destro
            int safeRight = AppUtils.dipToPx(20);
            // larghezza row
            int rowWidth = ViewUtils.getScreenWidth(this.activity) - (threeDotsWidth + safeRight);
            return rowWidth;
        }
        catch (Exception e){
            AppLog.logException(e);
            return 0;
        }
    }

    /**
     * Tapping the lock icon only flips the row's lock state; the clicked view is not used.
     */
    private void onEnableClick(MenuItem2 zone, int position, View view) {
        toggleEnabled(zone, position);
    }

    /**
     * Undoes unsaved edits by copying days and times back from the snapshot, then collapses
     * (locks) the row and rebinds. Nothing is restored when the snapshot has no valid entry for
     * this rowId.
     */
    private void cancelEdit(MenuItem2 cView, View v){
        try {
            String zoneId = String.valueOf(cView.rowId);
            // get zone originale
            MenuItem2 zone = this.parseZone(zoneId);
            if (zone == null){
                return;
            }
            // ripristina i valori originali nel modello
            cView.json = zone.json;
            // status is derived from the restored days rather than copied: exactly 7 day keys
            // means everyday = 1.
            cView.status    = cView.json.length() == 7 ? 1 : 0;
            cView.deviceName  = zone.deviceName;
            cView.deviceType = zone.deviceType;

            // confronta MD5 (stored VS current)
            String md5Stored  = this.getStoredMd5(zoneId);
            // ready is recomputed, not cleared, so it stays true only if the zone still differs
            // from the snapshot in a field not restored here, such as type or a status that
            // differs from the stored everyday value.
            String md5Current = this.computeHash(cView);

            // Calcolo ready
            cView.ready = md5Stored != null && md5Current != null && !md5Stored.equals(md5Current);

            // aggiorna view
            cView.expanded = false;
            this.notifyDataSetChanged();
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * In standalone mode the zone is cached through TimeZoneManager, total is set to -1, the row
     * is locked and the list is refreshed through the static instance. Otherwise the zone goes to
     * TimeZoneManager.updateSingleZone together with the device id read from the stored
     * page_timezones_data.
     */
    private void saveZone(MenuItem2 zone, View view){
        try {
            String deviceId = JsonUtils.getStoredString(activity, "page_timezones_data", "device_id");
            if (this.standalone) {
                TimeZoneManager.cacheZone(TimeZoneAdapter.instance, zone);
                zone.total     = -1;
                zone.expanded = false;
                TimeZoneAdapter.instance.notifyDataSetChanged();
            } else {
                TimeZoneManager.updateSingleZone(activity, zone, deviceId, false);
            }
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Close icon of the help popup: dismisses it without unlocking.
     */
    private static void closePopup(PopupWindow popup, View v){
        popup.dismiss();
    }

    /**
     * OK button of the help popup: flips the lock (unlocking a locked row), selects the row, then
     * dismisses the popup.
     */
    private void enableAndClose(MenuItem2 zone, int position, PopupWindow popup, View v){
        toggleEnabled(zone, position);
        popup.dismiss();
    }

    /**
     * Cancel button of the help popup: dismisses it without unlocking.
     */
    private static void cancelPopup(PopupWindow popup, View v){
        popup.dismiss();
    }

    /**
     * Opens the start-time picker only on an unlocked row; the row is highlighted directly here
     * because no rebind happens until a time is picked.
     */
    private void onStartTimeClick(MenuItem2 view, TimeZoneAdapter.ViewHolder holder, int position, View row, View v){
        if (!checkUnlocked(view, holder, position)) {
            return;
        }
        showTimePicker(view, true);  // start time
        selectPosition(position, true);
        row.setBackgroundResource(selectedColor);
    }

    /**
     * Same as the start-time click, but the picked time goes to deviceType, the end time.
     */
    private void onEndTimeClick(MenuItem2 view, TimeZoneAdapter.ViewHolder holder, int position, View row, View v){
        if (!checkUnlocked(view, holder, position)) {
            return;
        }
        showTimePicker(view, false);  // end time
        selectPosition(position, true);
        row.setBackgroundResource(selectedColor);
    }

    /**
     * Selects the row before opening its menu, anchoring the popup on menuImage rather than on the
     * clicked button.
     */
    private void onMenuClick(int position, ViewHolder holder, MenuItem2 cView, View v) {
        selectPosition(position, true);
        showItemMenu(this.activity, holder.menuImage, cView);
    }

    /**
     * Toggles days in the zone's DayOfWeek object, where key "1".."7" present means the day is on
     * and dayKey "8" is the everyday toggle. Everyday flips its own state and forces all seven
     * keys to match. A single day flips only its key, and status becomes 1 when 7 keys remain. For
     * example, with keys 1–6 set, tapping Sunday adds "7", giving length 7 and status 1.
     */
    private void onDayClick(MenuItem2 item, ViewHolder holder, int position, String dayKey,
                                   CheckedTextView day, CheckedTextView[] days, View v) {
        try {
            // se la view è bloccata, l'utente deve sbloccarla prima di modificare
            if (!checkUnlocked(item, holder, position)) {
                return;
            }

            JSONObject json = item.json;

            boolean isEveryday = dayKey.equals("8");
            boolean checked;
            boolean toggle;
            int status;

            // The everyday path ignores the individual days' current states: turning it on sets
            // all seven, and turning it off removes all seven.
            if (isEveryday) {
                // l'utente ha cliccato su "Everyday":
                // inverte solo il suo stato e propaga
                // lo stesso stato a tutti i 7 giorni.
                checked = !day.isChecked();   // nuovo stato : ON ↔ OFF
                toggle  = checked;            // tutti i giorni seguono "everyday"
                // tutti i 7 giorni ricevono lo stesso stato
                status  = checked ? 1 : 0 ;
                // days holds only Monday..Sunday, so i+1 yields keys "1".."7" in the same order
                // bindDays uses.
                for (int i = 0; i < days.length; i++) {
                    String day2 = String.valueOf(i + 1);
                    days[i].setChecked(toggle); // syncro grafico nella View UI
                    if (toggle) {
                        json.put(day2, "1");    // syncro nel modello dati
                    }
                    else if (json.has(day2)) {
                        json.remove(day2);
                    }
                }
            }
            else {
                // l'utente ha cliccato su un singolo giorno (da 1 a 7):
                // inverte lo stato del singolo giorno sia nel JSON
                // sia nella View, senza toccare gli altri giorni.
                if (day.isChecked()) {
                    // giorno attualmente ON: rimuove l'entry per spegnerlo
                    if (json.has(dayKey)) {
                        json.remove(dayKey);
                    }
                    toggle = false;
                } else {
                    // giorno attualmente OFF: aggiunge l'entry per accenderlo
                    json.put(dayKey, "1");
                    toggle = true;
                }
                // recalcola lo stato complessivo: tutti acceso ?
                status = (json.length() == 7) ? 1 : 0;
            }

            // Updates the clicked toggle at once; the rebind below then recomputes every toggle,
            // including everyday, from the JSON.
            day.setChecked(toggle);

            // salva il nuovo stato
            item.json = json;
            item.status    = status;

            // confronta MD5 (stored VS current)
            String md5Stored  = this.getStoredMd5(String.valueOf(item.rowId));
            String md5Current = this.computeHash(item);
            // Calcolo ready
            item.ready = md5Stored != null && md5Current != null && !md5Stored.equals(md5Current);
            // seleziona la riga
            selectPosition(position, true);

            // Reset init view
            this.notifyDataSetChanged();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Stores the picked time as the start or end string, then re-evaluates ready against the
     * snapshot and rebinds so the new time and the Save/Cancel bar appear.
     */
    private void onTimePicked(boolean isStart, MenuItem2 cView, TimePicker picker, int hour, int minute){
        String time = AppUtils.formatTime(hour, minute);
        if (isStart) {
            cView.deviceName = time;
        } else {
            cView.deviceType = time;
        }
        // MD5
        String md5stored  = this.getStoredMd5(String.valueOf(cView.rowId));
        String md5Current = this.computeHash(cView);
        // calcola ready in base agli MD5
        cView.ready = md5stored != null && md5Current != null && !md5stored.equals(md5Current);
        this.notifyDataSetChanged();
    }

        // Metodo statico per ordinare la lista
    private static int compareZones(MenuItem2 a, MenuItem2 b){
        // ── Prima condizione: zone_active
        int res1 = b.type - a.type;  // discendente
        if (res1 != 0){
            // le due zone hanno valore diverso per la condizione
            // zone_active quindi restituisce subito il risultato
            return res1;
        }
        // ── Zone_active uguale, rowId ascendente
        return a.rowId - b.rowId;
    }

    /**
     * Binds the eight toggles. They are enabled only for active zones (type 1), each day is
     * checked from its JSON key, and everyday is checked only if all seven keys exist. Click
     * listeners are rebound on every bind because a recycled row may now show another zone.
     */
    private void bindDays(TimeZoneAdapter.ViewHolder holder, MenuItem2 cView, int position){
        try {
            // i giorni sono abilitati solo se la zona è attiva
            boolean enabled = cView.type == 1;
            CheckedTextView[] days = new CheckedTextView[]{
                    holder.monday,
                    holder.tuesday,
                    holder.wednesday,
                    holder.thursday,
                    holder.friday,
                    holder.saturday,
                    holder.sunday
            };
            JSONObject   json       = cView.json;
            int          padding    = this.columnWidth;
            boolean      isEveryday = true;
            for (int loop=0; loop< 7; loop++){
                CheckedTextView day = days[loop];
                day.setEnabled(enabled);
                String dayKey = String.valueOf(loop +1);
                boolean isChecked = json.has(dayKey);
                if (isChecked){
                    day.setChecked(true);
                }
                else{
                    day.setChecked(false);
                    isEveryday = false;
                }
                // Monday gets no left padding; the other six days and everyday are spaced by
                // columnWidth, making seven gaps in total, the same seven that computeDayWidth
                // divides by.
                if (loop > 0) {
                    day.setPadding(padding, 0, 0, 0);
                }
                bindDayClick(day, dayKey, cView, position, days, holder);
            }
            // Everyday?
            holder.everyday.setChecked(isEveryday);
            holder.everyday.setPadding(padding,0,0,0);
            holder.everyday.setEnabled(enabled);
            // Binding everyday
            bindDayClick(holder.everyday, "8", cView, position, days, holder);
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Listener is reattached on each bind so it captures the current position and zone of a
     * recycled row.
     */
    private void bindMenuClick(final MenuItem2 cView, final TimeZoneAdapter.ViewHolder holder, int position){
        // Popup menù timezone
        holder.menuButton.setOnClickListener(v -> onMenuClick(position, holder, cView, v)
        );
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Verifica se la riga è sbloccata; se NON lo è, mostra il popup di aiuto.
    // Restituisce true se l'utente può procedere (item.expanded == true),
    // false se l'utente deve ancora sbloccare la riga.
    // Centralizza il controllo per non ripeterlo in ogni listener.
    // ═══════════════════════════════════════════════════════════════════════════
    private boolean checkUnlocked(MenuItem2 item, TimeZoneAdapter.ViewHolder holder, int position) {
        if (!item.expanded) {
            showUnlockHelp(item, holder, position);
            return false;
        }
        return true;
    }

    /**
     * Replaces the whole snapshot with one entry per zone, hashing each zone with computeHash and
     * serializing it with zoneToJson, the format parseZone reads back. A later zone with a
     * duplicate rowId overwrites the earlier entry. The new object is installed before the loop,
     * so a failure midway leaves a partial snapshot.
     */
    private void rebuildZoneJson(List<MenuItem2> zones2){
        try {
            this.zonesJson = new JSONObject();
            for (int loop = 0; loop < zones2.size(); loop++){
                MenuItem2 zone = zones2.get(loop);
                String                 zoneId = String.valueOf(zone.rowId);
                if (zone.rowId > this.maxZoneId) {
                    this.maxZoneId = zone.rowId;
                }
                JSONObject             entry   = new JSONObject();
                entry.put("md5", this.computeHash(zone));
                entry.put("data", this.zoneToJson(zone));
                this.zonesJson.put(zoneId, entry);
            }
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Rows are highlighted only when there is more than one zone and the ListView reports the
     * position as checked; a lone zone is never highlighted.
     */
    private void updateRowBackground(View row, int position){
        if (this.count > 1) {
            if (listView.isItemChecked(position)) {
                row.setBackgroundResource(selectedColor);
            } else {
                row.setBackgroundResource(0);
            }
        }
        else {
            row.setBackgroundResource(0);
        }
    }

    /**
     * Sizes the popup to its widest menu row: each row is built into a scratch FrameLayout,
     * reusing the previous view, then measured and padded by 24dp. An empty adapter sets the width
     * to 0.
     */
    private void measurePopupWidth(PopupWindow popup, ListAdapter adapter) {
        View item = null;
        try {
            FrameLayout parent = new FrameLayout(activity);
            int        adaptCount = adapter.getCount();
            int        maxWidth   = 0;
            for (int i = 0; i < adaptCount; i++) {
                item = adapter.getView(i, item, parent);
                int w = ViewUtils.measureWidth(item);
                // aggiunge padding laterale alla view
                w += AppUtils.dipToPx(24);
                // tiene la larghezza massima
                if (w > maxWidth){
                    maxWidth = w;
                }
            }
            popup.setWidth(maxWidth);
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Order: icons and help text, the MD5 snapshot of the initial zones, the toolbar title with
     * its count, then the time format. Outside standalone mode the format comes from the stored
     * time-zone policy and is set without a refresh because no rows are bound yet.
     */
    private void initialize(){
        try {
            this.lockIcon   = AppUtils.loadDrawable(this.activity, R.drawable.ic_lock_outline_black_24dp);
            this.unlockIcon = AppUtils.loadDrawable(this.activity, R.drawable.ic_lock_open_green2_24dp);
            this.helpText   = this.activity.getString(R.string.help_use_unlock_item);
            this.rebuildZoneJson(this.zones);
            // Imposta titolo
            this.title      = this.activity.getString(R.string.apps_time_zones);
            this.updateTitle();

            if (this.standalone) {
                // In standalone il formato è sempre 1, non dipende da timeZonePolicy
                this.timeFormat = 1;
            } else {
                int timeFormat = ViewUtils.getTimeZonePolicy(this.activity);
                this.setTimeFormat(timeFormat, false);
            }
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Mostra il menu popup dell'item (abilita zona / elimina zona),
    // posizionato accanto all'icona del menu della riga.
    // ═══════════════════════════════════════════════════════════════════════════
    @SuppressLint("InflateParams")
    private void showItemMenu(AppCompatActivity activity, View gear, MenuItem2 item) {
        try {
            if (this.popupWindow != null) {
                this.popupWindow.dismiss();
            }
            if (AppState.optionsMenu != null){
                AppState.optionsMenu.close();
            }
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View root = inflater.inflate(R.layout.menu_item_timezone, null);

            this.popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setOutsideTouchable(true);
            this.popupWindow.setFocusable(true);
            ViewUtils.applyPopupElevation(this.popupWindow, root);
            ViewUtils.setupTouchDismiss(this.popupWindow, root);
            this.popupWindow.getContentView().setFocusableInTouchMode(true);
            // The menu list is attached and its width measured before positioning, so
            // computePopupPosition works with the final width.
            setupItemMenu(activity, this.popupWindow, root, item);

            PopupPosition pos = ViewUtils.computePopupPosition(activity, this.popupWindow, gear);
            // Falls back to a plain drop-down under the anchor when no explicit position was
            // computed.
            if (pos != null && pos.positioned) {
                this.popupWindow.showAtLocation(gear, Gravity.NO_GRAVITY, pos.x, pos.y);
            } else {
                this.popupWindow.showAsDropDown(gear);
            }
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Seeds the picker from the current "HH:MM" string. For example "07:30" gives hour 7 and
     * minute 30, and any string without exactly one colon falls back to "00","00". The result is
     * delivered to onTimePicked with the same start flag.
     */
    private void showTimePicker(MenuItem2 cView, boolean start) {
        try {
            String timeStr = start ? cView.deviceName : cView.deviceType;
            String[] parts = timeStr.split(":");
            if (parts.length != 2) {
                parts = new String[]{"00", "00"};
            }
            int hour   = AppUtils2.parseIntOrDefault(parts[0]);
            int minute = AppUtils2.parseIntOrDefault(parts[1]);

            Dialog pickerDialog;
            pickerDialog = new MinuteStepTimePickerDialog(
                    this.activity,
                    (picker, hourOfDay, minute1) -> onTimePicked(start, cView, picker, hourOfDay, minute1),
                    hour, minute, true
            );
            pickerDialog.setTitle(this.activity.getString(R.string.choice_start_time));
            pickerDialog.show();
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Listener per il pulsante lock/unlock.
    // Click → togla item.expanded e notifica l'adapter                       .
    // Permette all'utente di bloccare/sbloccare la riga a piacere            .
    // ═══════════════════════════════════════════════════════════════════════════
    private void bindLockClick(final MenuItem2 cView, TimeZoneAdapter.ViewHolder holder, int position) {
        holder.lockImage.setOnClickListener(v -> onEnableClick(cView, position, v)
        );
    }

    /**
     * Rebinds Save and Cancel on each bind to the zone now shown in this recycled row.
     */
    private void bindSaveCancel(final MenuItem2 cView, TimeZoneAdapter.ViewHolder holder) {
        try {
            holder.cancelButton.setOnClickListener(v -> cancelEdit(cView, v)
            );
            // Save button
            holder.saveButton.setOnClickListener(v -> saveZone(cView, v)
            );
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Mostra il popup di aiuto che spiega come sbloccare la riga.
    // Permette anche di sbloccare direttamente dal popup (pulsante OK).
    // ═══════════════════════════════════════════════════════════════════════════
    @SuppressLint("InflateParams")
    private void showUnlockHelp(MenuItem2 item, TimeZoneAdapter.ViewHolder holder, int position) {
        try {
            ImageView anchor = holder.lockImage;
            int popupWidth = ViewUtils.getPopupWidth(this.activity);
            // se la larghezza è minore di zero la popup view verrà impostata in base al contenuto del testo
            popupWidth = popupWidth < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : popupWidth;
            // inflates the help view
            View helpView = this.activity.getLayoutInflater().inflate(R.layout.popup_help_button, null);
            Button okButton     = helpView.findViewById(R.id.popup_btn_ok);
            Button cancelButton = helpView.findViewById(R.id.popup_btn_cancel);
            View   closeButton  = helpView.findViewById(R.id.popup_help_close_btn_id);
            TextView helpText   = helpView.findViewById(R.id.popup_help_text_id);
            helpText.setText(AppUtils.htmlToSpannedCompat(this.activity, this.helpText));
            // creates the popup object
            PopupWindow popupWindow = new PopupWindow(helpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // set popup content view
            popupWindow.setContentView(helpView);
            // Set background drawable
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setWidth(popupWidth);
            // Dismiss on touches outside the popup
            popupWindow.setOutsideTouchable(true);
            // Popup must be focusable to capture touches
            popupWindow.setFocusable(true);
            // Shifts the popup left so its right edge lands about 20px past the anchor's left
            // edge. For example, a width of 600 gives an offset of -580. With WRAP_CONTENT (-2)
            // the offset becomes +22.
            int offsetX = -(popupWidth - 20);
            popupWindow.showAsDropDown(anchor, offsetX, 0);
            // dims the background
            ViewUtils.dimBackground(popupWindow, 0.5f);
            // listener of the cancel button
            cancelButton.setOnClickListener(v -> cancelPopup(popupWindow, v)
            );
            // listener of the close button icon
            closeButton.setOnClickListener(v -> closePopup(popupWindow, v)
            );
            // listener del pulsante OK del popup
            okButton.setOnClickListener(v -> enableAndClose(item, position, popupWindow, v)
            );
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Binds both time fields on every bind, capturing the row so the click handlers can highlight
     * it directly.
     */
    @SuppressLint("InlinedApi")
    private void bindTimeClicks(final TimeZoneAdapter.ViewHolder holder, View row, final MenuItem2 cView, int position) {
        holder.timeStart.setOnClickListener(v -> onStartTimeClick(cView, holder, position, row, v)
        );
        // end time
        holder.timeStop.setOnClickListener(v -> onEndTimeClick(cView, holder, position, row, v)
        );
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Sblocca o blocca la riga (item.expanded): sbloccata = orari e giorni
    // modificabili; bloccata = il click mostra il popup di aiuto.
    // Chiamato dal pulsante lock e dal pulsante OK del popup di aiuto.
    // ═══════════════════════════════════════════════════════════════════════════
    private void toggleEnabled(MenuItem2 item, int position) {
        try {
            // togla stato expandend
            item.expanded = !item.expanded;
            // seleziona la riga
            this.selectPosition(position,true);
            // aggiorna la listview
            this.notifyDataSetChanged();
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Looks up every child view once per inflated row; a failure returns null, which makes getView
     * return the row unbound.
     */
    private TimeZoneAdapter.ViewHolder createHolder(View row){
        try {
            TimeZoneAdapter.ViewHolder holder = new TimeZoneAdapter.ViewHolder();
            holder.timeStart   = row.findViewById(R.id.time_start_id);
            holder.timeStop    = row.findViewById(R.id.time_stop_id);
            holder.menuButton  = row.findViewById(R.id.item_menu_id);
            holder.zoneName    = row.findViewById(R.id.time_zone_name);
            holder.monday      = row.findViewById(R.id.monday_id);
            holder.tuesday     = row.findViewById(R.id.tuesday_id);
            holder.wednesday   = row.findViewById(R.id.wednesday_id);
            holder.thursday    = row.findViewById(R.id.thursday_id);
            holder.friday      = row.findViewById(R.id.friday_id);
            holder.saturday    = row.findViewById(R.id.saturday_id);
            holder.sunday      = row.findViewById(R.id.sunday_id);
            holder.everyday    = row.findViewById(R.id.everyday_id);
            holder.saveView    = row.findViewById(R.id.save_view_id);
            holder.saveButton  = row.findViewById(R.id.save_time_zone_btn_id);
            holder.cancelButton= row.findViewById(R.id.cancel_time_zone_btn_id);
            holder.menuImage   = row.findViewById(R.id.item_app_menu_image);
            holder.lockImage   = row.findViewById(R.id.lock_img_id);

            holder.infoBox        = row.findViewById(R.id.time_info_box_id);
            holder.infoOkView     = row.findViewById(R.id.time_info_ok_id);
            holder.infoNoView     = row.findViewById(R.id.time_info_no_id);
            holder.infoOkStart    = row.findViewById(R.id.time_info_ok_start_id);
            holder.infoOkEnd      = row.findViewById(R.id.time_info_ok_end_id);
            holder.infoNoStart    = row.findViewById(R.id.time_info_no_start_id);
            holder.infoNoEnd      = row.findViewById(R.id.time_info_no_end_id);

            return holder;
        }
        catch (Exception e){
            AppLog.logException(e);
            return null;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Crea la listview
    // ═════════════════════════════════════════════════════════════════════════
    @SuppressLint("ClickableViewAccessibility")
    private void setupItemMenu(AppCompatActivity activity, PopupWindow popupWindow, View root, MenuItem2 cView){
        try {
            List<MenuItem2> items = new ArrayList<>();
            items.add(new MenuItem2(0, activity.getString(R.string.enable_zone), 0));
            items.add(new MenuItem2(R.drawable.ic_delete_black_24dp, activity.getString(R.string.delete_zone), 1));
            TimeZoneListAdapter menu = new TimeZoneListAdapter(
                    activity, this, popupWindow, R.layout.time_zones_item_menu_row, items, cView);
            menu.setAllZones(this.standalone);
            ListView popupList = root.findViewById(R.id.item_listview_id);
            popupList.setAdapter(menu);
            this.measurePopupWidth(popupWindow, menu);
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Binds one row. A pending edit (ready) shows Save/Cancel and hides the lock. Otherwise only
     * active zones show the lock, open or closed per expanded. Inactive zones get grey text and
     * disabled time fields.
     */
    private void     bindRow(final TimeZoneAdapter.ViewHolder holder, MenuItem2 cView, int position){
        try {
            if (cView.ready) {
                holder.saveView.setVisibility(View.VISIBLE);
                holder.lockImage.setVisibility(View.GONE);
            }
            else {
                holder.saveView.setVisibility(View.GONE);
                if (cView.type == 1){
                    Drawable icon = cView.expanded ? this.unlockIcon : this.lockIcon;
                    holder.lockImage.setImageDrawable(icon);
                    holder.lockImage.setVisibility(View.VISIBLE);
                }
                else {
                    holder.lockImage.setVisibility(View.GONE);
                }
            }
            this.bindDays(holder, cView, position);
            String textColor;
            String color;
            String statusLabel;
            boolean testo;
            if (cView.type == 1){
                statusLabel = this.activity.getString(R.string.zone_active);
                textColor = "#000000";
                color     = "#009933";
                testo     = true;
            }
            else {
                statusLabel = this.activity.getString(R.string.zone_inactive);
                textColor = "#939393";
                color     = "#939393";
                testo     = false;
            }
            holder.timeStart.setEnabled(testo);
            holder.timeStop.setEnabled(testo);
            // Status suffix as HTML: a middle dot followed by the colored active or inactive label
            // in small text.
            String status = " <small>&#183; " + "<font color=" + color + ">" + statusLabel + "</font></small>";
            holder.timeStart.setText(cView.deviceName);
            holder.timeStop.setText(cView.deviceType);
            // The label numbers zones by list position (position + 1), so numbers follow the
            // current sort order, not rowId.
            String label = "<font color=" + textColor + ">" + zoneLabel + " " + (position + 1) + "</font>" + status;
            holder.zoneName.setText(AppUtils.htmlToSpannedNoContext(label));
            this.bindTimeInfo(holder, cView, testo);
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Returns the cached columnWidth when already positive. Otherwise it subtracts the measured
     * widths of all eight toggles from the usable row width and splits the rest into seven gaps.
     * For example, 924 - 8×80 = 284 gives 40 per gap. A leftover under 7, including a negative
     * one, yields 0, and 0 is recomputed on the next inflate.
     */
    public int  computeDayWidth(ViewHolder holder){
        try {
            if (this.columnWidth > 0){
                return this.columnWidth;
            }
            int rowWidth = this.computeRowWidth();
            if (rowWidth == 0){
                return 0;
            }
            View[]     widths  = new View[]{
                    holder.monday,
                    holder.tuesday,
                    holder.wednesday,
                    holder.thursday,
                    holder.friday,
                    holder.saturday,
                    holder.sunday,
                    holder.everyday    // calcolo incluso nella dimensione giorni tanto solo padding
            };
            int totWidth = 0;
            for (int loop=0; loop< widths.length;loop++){
                View width = widths[loop];
                int w = ViewUtils.measureWidth(width);
                totWidth += w;
            }
            int daysWidth = rowWidth - totWidth;
            // calcolo dell'area minima dei giorni
            int minimum = 7;
            int dayWidth = 0;
            if (daysWidth >= minimum) {
                dayWidth = daysWidth / 7;
            }
            return dayWidth;
        }
        catch (Exception e){
            AppLog.logException(e);
            return 0;
        }
    }

    @Override
    public MenuItem2 getItem(int position) {
        return zones.get(position);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Cerca la posizione (indice) di un item nell'adapter dato il suo rowId DB.
    // ═══════════════════════════════════════════════════════════════════════════
    public int findPositionById(int rowId) {
        try {
            for (int i = 0; i < this.getCount(); i++) {
                MenuItem2 cView = this.getItem(i);
                if (rowId == cView.rowId){
                    return i;
                }
            }
            return -1;
        }
        catch (Exception e){
            AppLog.logException(e);
            return -1;
        }
    }

    /**
     * Serializes the zone with the same keys parseZone expects, embedding DayOfWeek as a nested
     * object; returns null on error.
     */
    public   String        zoneToJson(MenuItem2 zone){
        try {
            JSONObject json      = new JSONObject();
            json.put("zone_id", zone.rowId);
            json.put("zone_active", zone.type);
            json.put("time_start", zone.deviceName);
            json.put("time_end", zone.deviceType);
            json.put("everyday", zone.status);
            json.put("DayOfWeek", zone.json);
            return json.toString();
        }
        catch (Exception e){
            AppLog.logException(e);
            return null;
        }
    }

    @Override
    public void    remove(MenuItem2 object) {
        super.remove(object);
        this.count--;
        this.updateTitle();
        this.listView.clearChoices();
    }

    /**
     * Each toggle's listener captures the whole days array so the everyday toggle can update all
     * seven views.
     */
    public     void          bindDayClick(CheckedTextView day, String dayKey, MenuItem2 cView, int position, CheckedTextView[] days, TimeZoneAdapter.ViewHolder holder){
        day.setOnClickListener(v -> onDayClick(cView, holder, position, dayKey, day, days, v)
        );
    }

    // metodo per ordinare la lista degli items
    public void             sortZones(int sort){
        if (sort == 0) {
            try {
                Comparator<MenuItem2> mc = TimeZoneAdapter::compareZones;
                instance.sort(mc);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public int          getCount() {
        return this.zones.size();
    }

    @Override
    public long         getItemId(int position) {
        return super.getItemId(position);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // getView() - Costruisce la riga della ListView per la posizione richiesta.
    //
    // Ogni riga ha due stati distinti (controllati da item.expanded):
    //   LOCKED   → orari e giorni non modificabili; il click mostra
    //              il popup di aiuto per sbloccare la riga.
    //   UNLOCKED → orari e giorni modificabili.
    //
    // Il pulsante lock/unlock (lockImage) permette all'utente di bloccare
    // o sbloccare la riga a piacere.
    // ═══════════════════════════════════════════════════════════════════════════
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        try {
            TimeZoneAdapter.ViewHolder holder;
            if (row == null) {
                row    = this.activity.getLayoutInflater().inflate(this.rowLayout, parent, false);
                holder = createHolder(row);
                this.columnWidth = computeDayWidth(holder);
                row.setTag(holder);
            } else {
                // recupera il cache
                holder = getHolder(row);
            }
            // Without a holder the row is returned unbound instead of failing later on null views.
            if (holder == null){
                return row;
            }
            // recupera elemento
            MenuItem2 cView = getItem(position);
            // setttaggio valori item nella view
            bindRow(holder, cView, position);
            // binding per i pulsanti Save/Cancel
            bindSaveCancel(cView, holder);
            // binding per il pulsante lock/unlock
            bindLockClick(cView, holder, position);
            // binding per il menu dell'item
            bindMenuClick(cView, holder, position);
            // binding time picker
            bindTimeClicks(holder, row, cView, position);
            // background item selezione
            updateRowBackground(row, position);
        }
        catch (Exception e){
            AppLog.logException(e);
        }
        return row;
    }

    /**
     * Checks the position in the ListView and records it; updateRowBackground reads the checked
     * state on the next bind.
     */
    public void selectPosition(int position, boolean value){
        this.listView.setItemChecked(position, value);
        this.selectedPosition = position;
    }

    @Override
    public void    notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.notifyDataSetChanged();
        this.selectedPosition = position;

    }

    @Override
    public void    add(MenuItem2 object) {
        super.add(object);
        this.count++;
        this.updateTitle();
    }

    /**
     * Overwrites one snapshot entry with the zone's current hash and data, so a later hash
     * comparison for that zone yields ready = false until it changes again. It returns false when
     * zonesJson is null or the write throws.
     */
    public     boolean           storeZone(String zoneId, MenuItem2 zone){
        try {
            JSONObject entry = new JSONObject();
            entry.put("md5", this.computeHash(zone));
            entry.put("data", this.zoneToJson(zone));
            zonesJson.put(zoneId, entry);
            return true;
        }
        catch (Exception e){
            AppLog.logException(e);
            return false;
        }
    }

    /**
     * Shows the title as "title (count)" at size 18. Before initialize sets the title, this
     * returns without effect.
     */
    public      void updateTitle(){
        try {
            if (this.title == null){
                return;
            }
            String TitleText = this.title + " ("+ this.count +")";
            ViewUtils.setToolbarTitle(this.activity, TitleText,18, false);
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // computeHash() - Calcola un hash MD5 deterministico per una zona.
    //
    // Serve per tracciare le modifiche nelle TIMEZONES.
    // ═══════════════════════════════════════════════════════════════════════════
    public String          computeHash(MenuItem2 zone){
        try {
            String zoneId   = String.valueOf(zone.rowId);
            String active   = String.valueOf(zone.type);
            String start    = zone.deviceName;
            String end      = zone.deviceType;
            String everyday = String.valueOf(zone.status);
            JSONObject JD   = zone.json;
            if (JD == null){
                JD = new JSONObject();
            }
            JSONArray array = new JSONArray();
            for (int loop=1; loop< 8; loop++){
                boolean has = JD.has(String.valueOf(loop));
                array.put(has ? 1 : 0);
            }
            String data = zoneId + active + start + end + everyday + array;
            return AppUtils2.md5Hex(data);
        }
        catch (Exception e){
            AppLog.logException(e);
            return "";
        }
    }

    /**
     * Changes the info-box format; passing refresh = true rebinds visible rows so the swap takes
     * effect immediately.
     */
    public void setTimeFormat(int format, boolean refresh){
        this.timeFormat = format;
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

}
