/*
 * Robolectric tests that drive MainActivity's device pages against a stub server and check both
 * the screens and the stub's JSON data. setUp starts a fresh stub for each test. Each test then
 * calls openDevicePage to get a logged-in activity and open one page or button of the first
 * device. Every wait goes through AppDriver.waitFor with that activity, so openDevicePage must run
 * before any wait. The stub's data object is shared between app and test: tests read back what the
 * app saved (sites, messages), and one test sets the account to paid before the app starts.
 * pickDay and dayCells find and tap a calendar day through the month view's accessibility node
 * provider.
 */
package app.webblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseHelper;
import app.dialog.DatePickerDialog;
import app.history.HistoryAdapter;
import app.menu.adapter.MenuItem2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import map.LocationMap;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.ComboDateView;
import net.zalrifen.games.customview.CustomSwipeRefreshLayout;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testsupport.AppDriver;
import testsupport.TestServer;

/**
 * Web blocking, history, location map and signal, each
 * from MainActivity's logged-in start against the stub (user anna, id 1, device kid-phone-1).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

    private MainActivity activity;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // Only the stub is started here; activity stays null until openDevicePage assigns it.
        stub = TestServer.start();
    }

    private void waitFor(String what, BooleanSupplier cond) throws Exception {
        // Polls cond against the current activity, so it must not be called before openDevicePage.
        AppDriver.waitFor(activity, what, cond);
    }

    private ListView deviceList() {
        return activity.findViewById(R.id.device_list_id);
    }

    /** Logged-in start; waits for the stub's device row, selects it and presses a button (0: none). */
    private void openDevicePage(int buttonId) throws Exception {
        activity = AppDriver.startWithDevice();
        // getView with a null convertView inflates a fresh row for position 0 (the stub's first
        // device), so the click reaches whatever listeners the adapter binds, without the list
        // being laid out.
        View row = deviceList().getAdapter().getView(0, null, deviceList());
        if (buttonId != 0) row.findViewById(buttonId).performClick();
        else row.performClick();
    }

    private JsonObject stubDevice() {
        // Looked up anew on each call, so a wait that polls through it sees data the app sends
        // later.
        return stub.data().getAsJsonArray("devices").get(0).getAsJsonObject();
    }

    private JsonObject stubSite(String domain) {
        for (JsonElement e : stubDevice().getAsJsonArray("sites")) {
            // Linear match on domain_name; null when no site has the domain, which the save wait
            // polls on until the app's upload arrives.
            if (domain.equals(e.getAsJsonObject().get("domain_name").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    private static EditText input(Context ctx, String text) {
        // Stands in for the user's typed text, since addFromInput takes the EditText rather than a
        // string.
        EditText edit = new EditText(ctx);
        edit.setText(text);
        return edit;
    }

    @Test
    public void webBlockListSyncsAddsTogglesAndSaves() throws Exception {
        openDevicePage(R.id.website_block_id);
        // Three rows are expected; the assertions below index into them, so the wait must see the
        // full listing first.
        waitFor("website rows", () -> WebsiteListTask.adapter != null && WebsiteListTask.adapter.getCount() == 3);
        WebsitesAdapter adapter = WebsiteListTask.adapter;
        // Social rows first (blocked from block_domain_data), then the custom blocked site.
        assertEquals("social.example", adapter.getItem(0).secondary);
        assertTrue(adapter.getItem(0).enabled);
        assertFalse(adapter.getItem(1).enabled);
        assertEquals("games.example", adapter.getItem(2).secondary);

        // Opened on "Adult websites" (no pull-to-refresh there); on "My websites" a pull is taken.
        CustomSwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_id);
        ((TabLayout) activity.findViewById(R.id.tab_layout_webblock)).getTabAt(1).view.performClick();
        // The swipe is only dispatched once the layout is enabled; before that the gesture would
        // not start a refresh.
        waitFor("refresh set up", swipe::isEnabled);
        // A drag from y=100 down to y=900 in 50 px steps (150, 200, … 900), each move timed y ms
        // after the down, then an up at 1000 ms; the 800 px pull is meant to carry past the
        // refresh trigger.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 900; y += 50)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(swipe.isRefreshing());

        // "not a site" is rejected, so editedItems stays at 3; the valid domain then brings it to
        // 4.
        adapter.addFromInput(input(activity, "not a site"));
        assertEquals(3, adapter.editedItems.size());
        adapter.addFromInput(input(activity, "news.example"));
        assertEquals(4, adapter.editedItems.size());

        // The row is found by its domain after the add instead of assuming index 2; if it were
        // missing, games stays -1 and getItem fails.
        int games = -1;
        for (int i = 0; i < adapter.getCount(); i++)
            if ("games.example".equals(adapter.getItem(i).secondary)) games = i;
        MenuItem2 gamesItem = adapter.getItem(games);
        // Clicks the switch's root on a freshly built row, then waits until the item's enabled
        // flag turns false.
        adapter.getView(games, null, adapter.listView).findViewById(R.id.website_switch_root_id).performClick();
        waitFor("unblocked", () -> !gamesItem.enabled);

        activity.findViewById(R.id.save_changes_id).performClick();
        // Polls the stub until the added site shows up; both the new site and the unblocked one
        // must then carry domain_block 0.
        waitFor("saved on the stub", () -> stubSite("news.example") != null);
        assertEquals(0, stubSite("news.example").get("domain_block").getAsInt());
        assertEquals(0, stubSite("games.example").get("domain_block").getAsInt());
    }

    /**
     * Taps the date field, turns its calendar to the month and taps the day's cell where the
     * calendar draws it; fails when the dialog closes itself or shows no day to tap.
     */
    private void pickDay(ComboDateView field, int year, int month, int day) throws Exception {
        // Frames come as the clock steps, so a calendar that scrolls on and on fails the wait.
        ShadowChoreographer.setPaused(true);
        // The click opens the date dialog, taken as the latest dialog Robolectric has seen.
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        waitFor("date dialog", dialog::isShowing);
        CalendarView calendar = dialog.findViewById(R.id.calendar_view_id);
        Calendar date = Calendar.getInstance();
        // Calendar months count from 0, so (2026, 12, 15) becomes set(2026, 11, 15).
        date.set(year, month - 1, day);
        calendar.setDate(date.getTimeInMillis());
        // The text a day cell should carry as its description, e.g. "15 December 2026" under an
        // English locale.
        String shown = DateFormat.format("dd MMMM yyyy", date).toString();
        // One-slot array so the lambda can hand the found month view out of the wait.
        View[] monthView = new View[1];
        waitFor("open dialog showing " + shown,
                () -> dialog.isShowing() && (monthView[0] = dayCells(calendar, day, shown)) != null);
        Rect bounds = new Rect();
        // The day number is used as the virtual view id, and its bounds are relative to the month
        // view, matching where its touch events are read.
        monthView[0].getAccessibilityNodeProvider().createAccessibilityNodeInfo(day).getBoundsInParent(bounds);
        assertFalse("day " + day + " laid out", bounds.isEmpty());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a single tap at the cell's centre.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            monthView[0].dispatchTouchEvent(MotionEvent.obtain(t, t, action, bounds.exactCenterX(), bounds.exactCenterY(), 0));
    }

    /** The calendar's month view whose cell for the day reads as the given date. */
    private static View dayCells(View view, int day, String shown) {
        // Depth-first search: a view matches when it has a node provider, has been laid out
        // (height above zero), and its node for the day carries the shown date; otherwise children
        // are searched in order, and null comes back when none matches.
        AccessibilityNodeProvider cells = view.getAccessibilityNodeProvider();
        if (cells != null && view.getHeight() > 0) {
            CharSequence cell = cells.createAccessibilityNodeInfo(day).getContentDescription();
            if (cell != null && shown.contentEquals(cell)) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = dayCells(((ViewGroup) view).getChildAt(i), day, shown);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void historyOfThePickedDayIsMaskedUnderEachFilterForAnUnpaidAccount() throws Exception {
        openDevicePage(R.id.web_history_button);
        RecyclerView list = activity.findViewById(R.id.web_history_list_id);
        ComboDateView date = activity.findViewById(R.id.date_picker_id);
        // Waits for the first listing, of the current day, before the date is changed.
        waitFor("today's history", () -> list.getAdapter() != null);
        // The stub's rows are of 2026-12-15: an app start, a location and a web visit.
        pickDay(date, 2026, 12, 15);
        // The field shows the picked date as year-month-day.
        assertEquals("2026-12-15", date.getText().toString());
        // Each filter's count differs from the one before, so the wait sees the new listing.
        int[][] filters = {{R.id.all_history_loc_id, 3}, {R.id.filter_location_id, 1},
                {R.id.all_history_id, 2}, {R.id.web_history_id, 1}};
        for (int[] filter : filters) {
            // Selects the options-menu filter as a user would, then waits for that filter's row
            // count.
            shadowOf(activity).clickMenuItem(filter[0]);
            waitFor("rows of filter " + filter[0], () -> list.getAdapter().getItemCount() == filter[1]);
            HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
            for (int i = 0; i < filter[1]; i++) {
                // Each row is bound into a new holder rather than read from laid-out children, so
                // every row up to the count is checked, even ones off screen.
                HistoryAdapter.HistoryViewHolder holder = adapter.onCreateViewHolder(list, 0);
                adapter.onBindViewHolder(holder, i);
                // Every title must equal the adapter's payTitle, the masked text an unpaid account
                // gets.
                assertEquals("masked", adapter.payTitle, holder.titleText.getText().toString());
                // Only the web filter's single row is checked for its time.
                if (filter[0] == R.id.web_history_id)
                    assertEquals("the web visit", "2026-12-15 18:10:00", holder.dateText.getText().toString());
            }
        }
        pickDay(date, 2026, 12, 14);
        // The stub has no rows for the 14th, so the listing drops to zero.
        waitFor("no rows of another day", () -> list.getAdapter().getItemCount() == 0);
        assertEquals("2026-12-14", date.getText().toString());
    }

    @Test
    public void locationMapShowsTheLookedUpAddress() throws Exception {
        openDevicePage(R.id.location_btn_id);
        String address = "Berlin, Unter den Linden, 10117, Germany";
        // Polls the local provider until an address row is stored; the query returns null before
        // that.
        waitFor("address stored", () -> DatabaseHelper.queryJson(activity, DataBaseProvider.locAddrUri,
                null, null, null) != null);
        JSONObject stored = DatabaseHelper.queryJson(activity, DataBaseProvider.locAddrUri, null, null, null)
                .getJSONObject(0);
        assertEquals(address, stored.getString("full_loc_address"));
        assertNotNull(LocationMap.instance);
        // Latitude must match 52.52 to within 1e-6.
        assertEquals(52.52, LocationMap.instance.lat, 1e-6);
        MapView map = activity.findViewById(R.id.page_location_id).findViewById(R.id.mapView);
        Marker marker = null;
        // Keeps the last Marker among the map's overlays, whose title must be the stored address.
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof Marker) marker = (Marker) overlay;
        assertEquals(address, marker.getTitle());
    }

    @Test
    public void signalIsRefusedForAnUnpaidAccount() throws Exception {
        // 0 clicks the whole device row instead of one of its buttons.
        openDevicePage(0);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav_id);
        nav.setSelectedItemId(R.id.navigation_signal);
        // The signal page is inflated on demand, so the wait lasts until its button can be found.
        waitFor("signal page", () -> activity.findViewById(R.id.signal_btn_id) != null);
        TextView title = activity.findViewById(R.id.signal_title_id);
        assertTrue(title.getText().toString().length() > 0);
        activity.findViewById(R.id.signal_btn_id).performClick();
        // The click is refused with the subscription notice as a toast.
        assertEquals("an unpaid account is refused with a notice", activity.getString(R.string.abc_need_subscribe),
                AppDriver.toastText());
        // No message of kind "signal" may have reached the stub.
        for (JsonElement m : stub.data().getAsJsonArray("messages"))
            assertFalse("signal".equals(m.getAsJsonObject().get("kind").getAsString()));
    }

    @Test
    public void signalReachesTheKidAndItsReactionShows() throws Exception {
        // The first stub user is set to paid before the app starts, so the app starts from a paid
        // account.
        stub.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("paid", 1);
        openDevicePage(0);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav_id);
        nav.setSelectedItemId(R.id.navigation_signal);
        waitFor("signal page", () -> activity.findViewById(R.id.signal_btn_id) != null);
        activity.findViewById(R.id.signal_btn_id).performClick();
        String[] session = new String[1];
        // Scans the stub's messages for the signal and takes the second space-separated word of
        // its text as the session id, e.g. text "signal 42" gives "42"; the wait ends once an id
        // is found.
        waitFor("signal on the stub", () -> {
            for (JsonElement m : stub.data().getAsJsonArray("messages"))
                if ("signal".equals(m.getAsJsonObject().get("kind").getAsString()))
                    session[0] = m.getAsJsonObject().get("text").getAsString().split(" ")[1];
            return session[0] != null;
        });
        // The kid's device answers through two pushes: signal delivered (8), kid reacted (9).
        FirebaseMessagingService service = AppDriver.pushService(activity);
        TextView status = activity.findViewById(R.id.signal_connect_id);
        // Actions 8 and 9 go in order, each as a push whose "jsondata" carries the action and the
        // session id.
        for (int action = 8; action <= 9; action++) {
            String data = new JSONObject().put("action", action).put("signal_session_id", session[0]).toString();
            service.onMessageReceived(new RemoteMessage.Builder("parent@fcm.googleapis.com").addData("jsondata", data).build());
            // Idling the main looper runs the UI work each push posts before the next push
            // arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After both pushes the status line must contain the kid's reaction text.
        assertTrue(status.getText().toString().contains(activity.getString(R.string.abc_signal_kid_reaction)));
    }
}
