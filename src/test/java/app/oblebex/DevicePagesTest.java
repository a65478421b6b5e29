/*
 * Drives the per-device pages of MainActivity under Robolectric against a stub server that each
 * test starts fresh. One test covers the apps page: placeholder titles, search, list filters,
 * moving an app to another list and the paid rename gate. One covers the time zones page: add,
 * edit hours, resync after a delay, switch off and delete. One covers the demo data shown when no
 * user is signed in. Each test clicks real row views that the adapters build, then polls with
 * AppDriver.waitFor until the UI, the local database or the stub data reflects the change.
 */
package app.oblebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.adapter.MenuItem2;
import app.timezones.TimeZoneAdapter;
import app.ui.main.DeviceListAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testsupport.AppDriver;
import testsupport.TestServer;

/**
 * Apps page, time zones page and guest demo data, each from MainActivity's start
 * against the stub server (user anna, id 1, device kid-phone-1 with apps Chess/Video and zone 1).
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest {

    /**
     * Set by each test itself, because the signed-in tests and the guest test start the activity
     * in different ways.
     */
    private MainActivity activity;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh stub per test, so edits that one test makes to the server data do not reach the
        // next test.
        server = TestServer.start();
    }

    private void waitFor(String what, BooleanSupplier cond) throws Exception {
        AppDriver.waitFor(activity, what, cond);
    }

    /**
     * Reads a private field by reflection. getDeclaredField only looks at the object's own class,
     * so the field must be declared there and not in a superclass.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private Adapter listAdapter(int id) {
        ListView list = activity.findViewById(id);
        // Returns null while the list is not yet in the layout, so waitFor conditions can poll it
        // without throwing.
        return list == null ? null : list.getAdapter();
    }

    /** Row view of a list as its adapter builds it, so its click listeners are bound. */
    private View row(int listId, int pos) {
        ListView list = activity.findViewById(listId);
        // A null convertView builds a fresh row on every call, so each row view in a test is new
        // and carries listeners bound for that position.
        return list.getAdapter().getView(pos, null, list);
    }

    @Test
    public void appsPageShowsSearchesFiltersAndMovesApps() throws Exception {
        // The signed-in start with the stub's child device; the first row of the device list is
        // that device.
        activity = AppDriver.startWithDevice();
        row(R.id.device_list_id, 0).findViewById(R.id.apps_page_id).performClick();
        // Waits both for the two app rows in the local database and for the static
        // AppsPageLoader.adapter to hold them, since the adapter can appear before or after the
        // database write.
        waitFor("apps rows", () -> AppDriver.rows(activity, DataBaseProvider.APP_URI, "device_id='kid-phone-1'").length() == 2
                && AppsPageLoader.adapter != null && AppsPageLoader.adapter.getCount() == 2);
        DeviceAppsAdapter adapter = AppsPageLoader.adapter;
        // The paid gate: real names only for test devices, so the rows show the placeholder.
        View first = row(R.id.device_apps_list_id, 0);
        // Compares against the adapter's own noPayTitle field, so the check does not depend on the
        // placeholder's wording.
        assertEquals(adapter.noPayTitle,
                ((android.widget.TextView) first.findViewById(R.id.apps_item_name_id)).getText().toString());

        EditText search = activity.findViewById(R.id.bar_search_edit_id);
        // The query is lower case and the title is "Video", so the filter is expected to ignore
        // case.
        search.setText("vid");
        waitFor("search", () -> adapter.getCount() == 1 && adapter.getItem(0).title.equals("Video"));
        search.setText("");
        // Clearing the query must bring back both apps before the menu filters are tried.
        waitFor("search cleared", () -> adapter.getCount() == 2);

        shadowOf(activity).clickMenuItem(R.id.white_list_apps_menu_id);
        // Only Chess is on the white list, so this filter leaves exactly that row.
        waitFor("white list filter", () -> adapter.getCount() == 1 && adapter.getItem(0).title.equals("Chess"));
        shadowOf(activity).clickMenuItem(R.id.all_apps_menu_id);
        waitFor("all filter", () -> adapter.getCount() == 2);

        // Moves Chess (white list, 1) to the black list (2) through the row's menu.
        int pos = adapter.getItem(0).title.equals("Chess") ? 0 : 1;
        MenuItem2 chess = adapter.getItem(pos);
        row(R.id.device_apps_list_id, pos).findViewById(R.id.item_app_menu).performClick();
        // The row's click puts the PopupMenu it opens into the tag of the tmp_obj_id view, which
        // is how the test gets hold of it.
        PopupMenu popup = (PopupMenu) activity.findViewById(R.id.tmp_obj_id).getTag();
        MenuBuilder menu = (MenuBuilder) popup.getMenu();
        menu.performItemAction(menu.findItem(R.id.app_black_list_item_submenu_id), 0);
        // The item object is kept from before the move, so its sortOrder shows the in-memory
        // change while the database read below shows the stored one.
        waitFor("moved", () -> chess.sortOrder == 2);
        JSONObject stored = AppDriver.rows(activity, DataBaseProvider.APP_URI, "app_id='1'").getJSONObject(0);
        assertEquals(2, stored.getInt("block_list_id"));

        // Renaming is paid: this account is unpaid and not a test device, so the pay warning shows.
        app.state.AppState.currentDialog = null;
        row(R.id.device_apps_list_id, 0).findViewById(R.id.item_app_menu).performClick();
        menu = (MenuBuilder) ((PopupMenu) activity.findViewById(R.id.tmp_obj_id).getTag()).getMenu();
        menu.performItemAction(menu.findItem(R.id.edit_app_name_id), 0);
        assertEquals(activity.getString(R.string.no_pay_message2), app.state.AppState.currentDialog.data.title);
    }

    private TimeZoneAdapter zones() {
        return (TimeZoneAdapter) listAdapter(R.id.time_zones_edit_list_id);
    }

    /** Opens the zone's row menu and clicks its entry (0 on/off, 1 delete). */
    private void zoneMenu(int pos, int entry) throws Exception {
        // The row's menu button opens a PopupWindow that the adapter keeps in its private
        // popupWindow field; its list holds the entries.
        row(R.id.time_zones_edit_list_id, pos).findViewById(R.id.item_menu_id).performClick();
        PopupWindow popup = (PopupWindow) field(zones(), "popupWindow");
        ListView list = popup.getContentView().findViewById(R.id.item_listview_id);
        // The entry view is built from the popup's adapter with a throwaway parent and clicked
        // directly, without laying out the popup window.
        list.getAdapter().getView(entry, null, new FrameLayout(activity)).performClick();
    }

    private void confirmLatestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The app shows both AppCompat and framework AlertDialogs, so both kinds are handled;
        // either way the positive button is pressed.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void timeZonesPageAddsEditsSwitchesOffAndDeletes() throws Exception {
        activity = AppDriver.startWithDevice();
        // The child's policies change: every app under the time rules (3), zone policy 2.
        synchronized (server) {
            JsonObject dev = server.data().getAsJsonArray("devices").get(0).getAsJsonObject();
            dev.addProperty("app_default_list", 3);
            dev.addProperty("time_zone_policy_id", 2);
        }
        row(R.id.device_list_id, 0).findViewById(R.id.tz_page_id).performClick();
        // The device starts with one zone, so a count of one means the first sync has finished.
        waitFor("zone rows", () -> zones() != null && zones().getCount() == 1);
        assertEquals("21:00", ((android.widget.TextView) row(R.id.time_zones_edit_list_id, 0)
                .findViewById(R.id.time_start_id)).getText().toString());
        // The device's stored policy must be 2, the value set on the stub above, which shows the
        // sync copied the device row into the local database.
        assertEquals(2, AppDriver.rows(activity, DataBaseProvider.DEVICES, "device_id='kid-phone-1'").getJSONObject(0)
                .getInt("time_zone_policy_id"));

        // Add: the menu's confirm dialog, then update_single_timezone with new_zone=1.
        shadowOf(activity).clickMenuItem(R.id.add_time_zone_id);
        confirmLatestDialog();
        // Adding must give two zones both in the adapter and, below, in the local database; the
        // new zone has id 2.
        waitFor("added", () -> zones().getCount() == 2);
        int pos = zones().findPositionById(2);
        MenuItem2 zone = zones().getItem(pos);
        assertEquals(2, AppDriver.rows(activity, DataBaseProvider.TIME_ZONES, "device_id='kid-phone-1'").length());

        // Refused: a locked row opens no time picker.
        Dialog before = ShadowDialog.getLatestDialog();
        row(R.id.time_zones_edit_list_id, pos).findViewById(R.id.time_start_id).performClick();
        // The latest dialog must still be the same object, so tapping the start time of a locked
        // row opened nothing.
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // Edit the hours: unlock, pick 08:00, save.
        row(R.id.time_zones_edit_list_id, pos).findViewById(R.id.lock_img_id).performClick();
        row(R.id.time_zones_edit_list_id, pos).findViewById(R.id.time_start_id).performClick();
        // The time picker is shown through the main looper, so the looper is drained before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ready marks a picked but unsaved change; saving below must clear it again.
        assertTrue(zone.ready);
        row(R.id.time_zones_edit_list_id, pos).findViewById(R.id.save_time_zone_btn_id).performClick();
        // The stored start time carries seconds, so 08:00 is kept as "08:00:00".
        waitFor("saved", () -> !zone.ready && AppDriver.rows(activity, DataBaseProvider.TIME_ZONES, "zone_id='2'").optJSONObject(0)
                .optString("zone_time_start").equals("08:00:00"));

        // Back on the devices page; past five minutes the page syncs again and shows the saved hours.
        activity.getOnBackPressedDispatcher().onBackPressed();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        // Waits until the pager is back on page 0 and has stopped scrolling, so the next row click
        // reaches the devices page.
        waitFor("devices page", () -> pager.getCurrentItem() == 0 && pager.getScrollX() == 0);
        // Moves the main looper's clock six minutes ahead, past the five minutes after which the
        // page syncs again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // The old adapter is kept so that the wait below only passes once a new adapter from the
        // fresh sync is in place.
        TimeZoneAdapter stale = zones();
        row(R.id.device_list_id, 0).findViewById(R.id.tz_page_id).performClick();
        waitFor("synced again", () -> zones() != null && zones() != stale && zones().getCount() == 2);
        assertEquals("08:00", ((android.widget.TextView) row(R.id.time_zones_edit_list_id, zones().findPositionById(2))
                .findViewById(R.id.time_start_id)).getText().toString());

        // Switch it off.
        MenuItem2 synced = zones().getItem(zones().findPositionById(2));
        zoneMenu(zones().findPositionById(2), 0);
        waitFor("off", () -> synced.type == 0);
        // optInt falls back to -1, so a missing column fails the check rather than passing as 0.
        assertEquals(0, AppDriver.rows(activity, DataBaseProvider.TIME_ZONES, "zone_id='2'").optJSONObject(0).optInt("zone_active", -1));

        // Delete, after the confirm dialog.
        zoneMenu(zones().findPositionById(2), 1);
        confirmLatestDialog();
        waitFor("deleted", () -> zones().getCount() == 1);
        // A length of 0 shows the row is gone from the local database, not just from the adapter.
        assertEquals(0, AppDriver.rows(activity, DataBaseProvider.TIME_ZONES, "zone_id='2'").length());
    }

    @Test
    public void guestDemoTabShowsDemoDevicesAppsAndZones() throws Exception {
        // Started without startWithDevice, so no user is signed in and the guest screen with the
        // demo list is shown.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("demo list", () -> {
            RecyclerView list = activity.findViewById(R.id.demo_list_id);
            return list != null && list.getAdapter() != null;
        });
        RecyclerView list = activity.findViewById(R.id.demo_list_id);
        DeviceListAdapter devices = (DeviceListAdapter) list.getAdapter();
        // Two demo devices, the first one identified by its token.
        assertEquals(2, devices.getItemCount());
        assertEquals("android1234567890123456789012345", devices.getItemAt(0).token);

        // A holder is created and bound here for position 0, which gives buttons with listeners
        // without waiting for the RecyclerView's own layout.
        DeviceListAdapter.DeviceViewHolder holder = devices.onCreateViewHolder(list, 0);
        devices.onBindViewHolder(holder, 0);
        holder.appsButton.performClick();
        // The demo device has four apps, so a count of four means the demo apps page has loaded.
        waitFor("demo apps", () -> AppsPageLoader.adapter != null && AppsPageLoader.adapter.getCount() == 4);
        assertEquals("YouTube", AppsPageLoader.adapter.getItem(0).title);

        // Back to the demo list, then its time zones button.
        activity.getOnBackPressedDispatcher().onBackPressed();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        waitFor("demo list again", () -> pager.getCurrentItem() == 0 && pager.getScrollX() == 0);
        // The holder from before the back press is reused; its listeners still act for position 0.
        holder.timeZoneButton.performClick();
        waitFor("demo zones", () -> zones() != null && zones().getCount() == 3);
        // The demo zones page runs standalone, with its data held locally.
        assertTrue(zones().standalone);
        // Demo devices refuse edits: deleting a zone answers error 28 and keeps the row.
        app.state.AppState.currentDialog = null;
        // Entry 1 of the row menu is delete; it asks for confirmation first, and its answer is
        // shown through the main looper.
        zoneMenu(0, 1);
        confirmLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog in the shared slot shows the refusal reached the UI, while all three zones
        // stay.
        assertNotNull(app.state.AppState.currentDialog);
        assertEquals(3, zones().getCount());
        // The demo device's local rows under FREE_DAYS_URI are counted, and all three must remain.
        assertEquals(3, AppDriver.rows(activity, DataBaseProvider.FREE_DAYS_URI, "device_id='android1234567890123456789012345'").length());

        // The Windows demo: its row names the platform, and its websites page has no adult-websites tab.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor("demo list once more", () -> pager.getCurrentItem() == 0 && pager.getScrollX() == 0);
        DeviceListAdapter.DeviceViewHolder windows = devices.onCreateViewHolder(list, 0);
        // A second holder bound at position 1 shows the Windows demo device.
        devices.onBindViewHolder(windows, 1);
        assertEquals("windows", windows.osInfoText.getText().toString());
        windows.websiteBlockButton.performClick();
        // Waits until the main pager is on page 1 and the inner website pager is on its item 1.
        waitFor("windows websites", () -> pager.getCurrentItem() == 1
                && ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.tab_webblock_pager)).getCurrentItem() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout_webblock).getVisibility());
    }
}
