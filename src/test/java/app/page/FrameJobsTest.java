/*
 * Starts MainActivity as a signed-in user against a fresh stub server and drives the logged-in
 * frame through its jobs: the device list, sync with last-connect times, drawer navigation, back
 * presses, row menu actions, policy popups, the kid code, the contact form, logging out and
 * deleting the account. setUp makes the stub hold two devices for the user, stores the user's id
 * and email in preferences so the activity starts signed in, and waits until both devices are
 * listed. Each test acts through real views, popups and dialogs, drains the main looper, and then
 * checks the adapter, a toast, the preferences or the stub's JSON data.
 */
package app.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.PagePagerAdapter;
import app.device.DeviceListAdapter;
import app.ui.AppState;
import app.ui.AppUtils2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.function.BooleanSupplier;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.StubServer;
import testsupport.AppDriver;
import testsupport.TestServer;

/**
 * The logged-in frame from MainActivity's start: user 1 of the stub, who holds two child devices
 * (the second one joins through a kid code of user 1 set here).
 */
@RunWith(RobolectricTestRunner.class)
public class FrameJobsTest {

    private StubServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        JsonObject data = server.data();
        // Kid code 555555 is mapped to user 1 and given to kid-tablet-2, so that device also
        // belongs to the user.
        data.getAsJsonObject("kid_codes").addProperty("555555", 1);
        device("kid-tablet-2").addProperty("kid_code", "555555");
        Context context = RuntimeEnvironment.getApplication();
        // With these preferences already stored, the activity starts on the signed-in frame
        // instead of the guest screen.
        AppUtils2.setStringPreference(context, "db_user_id", "1");
        AppUtils2.setStringPreference(context, "db_user_email", "anna@example.com");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test begins only after both devices are listed.
        waitFor(() -> devices() != null && devices().getCount() == 2);
    }

    // ---- helpers

    private JsonObject device(String id) {
        // Scans the stub's device array for a matching device_id and returns the live JSON object,
        // so tests read the server's current state; returns null when no device matches.
        for (JsonElement d : server.data().getAsJsonArray("devices"))
            if (id.equals(d.getAsJsonObject().get("device_id").getAsString())) return d.getAsJsonObject();
        return null;
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        AppDriver.waitFor(activity, "condition", done);
    }

    private DeviceListAdapter devices() {
        ListView list = activity.findViewById(R.id.device_list_id);
        // Null until the list is in the layout, so waitFor conditions can poll it.
        return list == null ? null : (DeviceListAdapter) list.getAdapter();
    }

    private AppViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    private int pageIndex(String name) {
        // Page positions come from the pager adapter by page name, so the checks do not depend on
        // the page order.
        return ((PagePagerAdapter) pager().getAdapter()).indexOfPage(name);
    }

    private void clickDrawer(int row) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, row, row);
        // The drawer click switches pages through the main looper, so it is drained before the
        // current page is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a device row's menu button and then the item with the given id in the popup it opens. */
    private void pickRowMenu(int row, int itemId) {
        ListView list = activity.findViewById(R.id.device_list_id);
        View rowView = devices().getView(row, null, list);
        rowView.findViewById(R.id.popup_anchor_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's popup is shown in its own window, so it is looked for among the window
        // manager's views and not in the activity's view tree.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        ListView menuList = null;
        for (View v : wm.getViews()) {
            ListView found = findList(v);
            // The loop does not stop at the first match; the last window in the window manager's
            // list that holds a menu list wins.
            if (found != null) menuList = found;
        }
        assertNotNull("row menu", menuList);
        ListAdapter adapter = menuList.getAdapter();
        // The item is found by its menu id, not its position, so the order of the menu entries
        // does not matter.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((android.view.MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                menuList.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View v) {
        // A menu list is a ListView with a non-empty adapter whose first item is a MenuItem; this
        // skips other lists, such as the device list.
        if (v instanceof ListView && ((ListView) v).getAdapter() != null
                && ((ListView) v).getAdapter().getCount() > 0
                && ((ListView) v).getAdapter().getItem(0) instanceof android.view.MenuItem)
            return (ListView) v;
        // Depth-first search through the children; the first match in tree order is returned.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Types into the latest dialog's field and presses OK. */
    private void answerDialog(int fieldId, String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A fieldId of 0 means only OK is pressed, for dialogs without a text field.
        if (fieldId != 0) ((EditText) dialog.findViewById(fieldId)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs

    @Test
    public void devicesPageShowsTheSyncedDevices() {
        DeviceListAdapter adapter = devices();
        assertEquals("Tom's phone", adapter.getItem(0).title);
        assertEquals("Mia's tablet", adapter.getItem(1).title);
        View row = adapter.getView(0, null, activity.findViewById(R.id.device_list_id));
        // The first device's battery text is shown as a whole percentage.
        assertEquals("76%", ((TextView) row.findViewById(R.id.battery_text_id)).getText().toString());
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void syncShowsHowLongAgoADeviceLastConnected() throws Exception {
        // The span from now to end, k months less an hour, borrows its days from the month before
        // end's month. k is the first whose borrowed month differs in length from next month and,
        // like end's month, holds today's day, so the old borrow from next month gives other days.
        ZonedDateTime now = ZonedDateTime.now();
        YearMonth month = YearMonth.from(now);
        int k = 1;
        // The loop skips ahead while month k-1 has the same length as next month, or while today's
        // day does not fit in both month k-1 and month k. Example: on 10 July, k=1 and k=2 give
        // 31-day months equal to August, and k=3 gives September (30 days) with the 10th fitting
        // in September and October, so k=3.
        while (k < 12 && (month.plusMonths(k - 1).lengthOfMonth() == month.plusMonths(1).lengthOfMonth()
                || now.getDayOfMonth() > Math.min(month.plusMonths(k - 1).lengthOfMonth(), month.plusMonths(k).lengthOfMonth())))
            k++;
        // With k=3 on 10 July, end is 10 October minus an hour.
        ZonedDateTime end = now.plusMonths(k).minusHours(1);
        // The last connect is set as far before now as end lies after it (now minus the span);
        // epoch seconds are far too small for the doubling to overflow a long.
        device("kid-phone-1").addProperty("device_lastconnect_time", 2 * now.toEpochSecond() - end.toEpochSecond());
        shadowOf(activity).clickMenuItem(R.id.sync_devices);
        // The whole days from 10 September to 09 October 23:00 are 29, so the row must show " 29"
        // followed by the day abbreviation.
        long borrowed = ChronoUnit.DAYS.between(now.plusMonths(k - 1).toLocalDateTime(), end.toLocalDateTime());
        String days = " " + borrowed + activity.getString(R.string.abc_abbr_day);
        waitFor(() -> {
            View row = devices().getView(0, null, activity.findViewById(R.id.device_list_id));
            return ((TextView) row.findViewById(R.id.last_connect_id)).getText().toString().contains(days);
        });
    }

    @Test
    public void drawerMovesBetweenPages() {
        // Drawer rows 8, 1 and 0 lead to the contact page, the new-devices page and the first
        // page.
        clickDrawer(8);
        assertEquals(pageIndex("page_contact"), pager().getCurrentItem());
        clickDrawer(1);
        assertEquals(pageIndex("page_new_devices"), pager().getCurrentItem());
        clickDrawer(0);
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void backPressedTwiceClosesTheApp() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The first back press does not finish the activity; only the second does.
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameDevice() throws Exception {
        pickRowMenu(0, R.id.device_rename_id);
        // Entry 5 of AppState.viewIds is the field the rename dialog reads the new name from.
        answerDialog(AppState.viewIds[5], "Tom's new phone");
        waitFor(() -> "Tom's new phone".equals(devices().getItem(0).title));
        // The new name must also reach the stub, as its device_nickname.
        assertEquals("Tom's new phone", device("kid-phone-1").get("device_nickname").getAsString());
    }

    @Test
    public void changeDeviceIcon() throws Exception {
        pickRowMenu(0, R.id.device_icon_id);
        // Choosing an icon starts an activity for a result; the test answers that request with an
        // 8×8 bitmap under the "data" extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        waitFor(() -> devices().getItem(0).icon != null);
        // The stub must have stored a non-empty device_icon_image for the device.
        assertFalse(device("kid-phone-1").get("device_icon_image").getAsString().isEmpty());
    }

    @Test
    public void deleteDeviceRefusesAWrongPassword() throws Exception {
        String wrongPass = activity.getString(R.string.wrong_pass);
        pickRowMenu(1, R.id.device_delete_id);
        // Entry 6 of AppState.viewIds is the password field; a wrong password shows the wrong_pass
        // toast and leaves the device with its user.
        answerDialog(AppState.viewIds[6], "wrong-pass");
        waitFor(() -> wrongPass.equals(AppDriver.toastText()));
        assertTrue(device("kid-tablet-2").has("user_id"));
        assertEquals(2, devices().getCount());

        pickRowMenu(1, R.id.device_delete_id);
        // The stub account's password, so this time the device is removed from the user and from
        // the list.
        answerDialog(AppState.viewIds[6], "secret1");
        waitFor(() -> devices().getCount() == 1);
        assertEquals("Tom's phone", devices().getItem(0).title);
        assertFalse(device("kid-tablet-2").has("user_id"));
    }

    /** Picks a row of the policy popup now shown (its list has the given id). */
    private void pickPolicy(int listId, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        ListView policies = null;
        for (View v : wm.getViews()) {
            View l = v.findViewById(listId);
            if (l != null) policies = (ListView) l;
        }
        assertNotNull(policies);
        // The row view is built from the popup's adapter, so its listeners are bound for that row.
        View rowView = policies.getAdapter().getView(row, null, policies);
        long t = SystemClock.uptimeMillis();
        rowView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        rowView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // A touch down and up at (1,1) are sent before the click, so the row reacts whether it
        // listens for touches or for clicks.
        rowView.performClick();
    }

    @Test
    public void changeDefaultAppPolicy() throws Exception {
        ListView list = activity.findViewById(R.id.device_list_id);
        View row = devices().getView(1, null, list);
        row.findViewById(R.id.apps_page_id).performClick();
        // Opening the apps page of the second device moves the pager to page_second_parents.
        waitFor(() -> pager().getCurrentItem() == pageIndex("page_second_parents"));
        shadowOf(activity).clickMenuItem(R.id.deafault_apps_policy_id);
        // Mia's tablet has list 2; row 0 is list 1 (white list).
        pickPolicy(R.id.policy_listview_id, 0);
        // The pick must reach the stub, which then holds list 1 for the tablet.
        waitFor(() -> device("kid-tablet-2").get("app_default_list").getAsInt() == 1);
    }

    @Test
    public void changeTimeZonePolicy() throws Exception {
        ListView list = activity.findViewById(R.id.device_list_id);
        devices().getView(0, null, list).findViewById(R.id.tz_page_id).performClick();
        // The policy entry is a toolbar button; its popup anchors on it. Tom's phone has policy 1.
        waitFor(() -> activity.findViewById(R.id.rules_policy_id) != null);
        activity.findViewById(R.id.rules_policy_id).performClick();
        // Row 1 of the policy list is policy 2, which the stub must then hold for the first
        // device.
        pickPolicy(R.id.time_zones_policy_listview_id, 1);
        waitFor(() -> device("kid-phone-1").get("time_zone_policy_id").getAsInt() == 2);
    }

    @Test
    public void getKidCode() throws Exception {
        clickDrawer(2);
        assertEquals(pageIndex("get_kid_code"), pager().getCurrentItem());
        waitFor(() -> {
            TextView code = activity.findViewById(R.id.kid_code_id);
            // The kid code shown must be exactly six digits.
            return code != null && code.getText().toString().matches("\\d{6}");
        });
        String shown = ((TextView) activity.findViewById(R.id.kid_code_id)).getText().toString();
        // The code shown must be one the stub has mapped to user 1.
        assertEquals(1, server.data().getAsJsonObject("kid_codes").get(shown).getAsInt());
    }

    @Test
    public void contactFormNeedsAnEmail() throws Exception {
        clickDrawer(8);
        View page = activity.findViewById(R.id.cnt_root_id);
        ((EditText) page.findViewById(R.id.cnt_subject_id)).setText("Hello");
        ((EditText) page.findViewById(R.id.cnt_message_id)).setText("A question");
        ((EditText) page.findViewById(R.id.cnt_user_email)).setText("");
        page.findViewById(R.id.contact_page_btn_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty email is refused with the error_empty_msg_email toast before anything is sent.
        assertEquals(activity.getString(R.string.error_empty_msg_email), AppDriver.toastText());

        ((EditText) page.findViewById(R.id.cnt_user_email)).setText("anna@example.com");
        page.findViewById(R.id.contact_page_btn_id).performClick();
        // With an email filled in, exactly one message of kind "contact" must reach the stub.
        waitFor(() -> server.data().has("messages") && server.data().getAsJsonArray("messages").size() == 1);
        assertEquals("contact", server.data().getAsJsonArray("messages").get(0).getAsJsonObject().get("kind").getAsString());
    }

    @Test
    public void logOutShowsTheGuestScreen() throws Exception {
        clickDrawer(9);
        // The logout confirmation has no field, so only OK is pressed.
        answerDialog(0, null);
        waitFor(() -> activity.findViewById(R.id.mainNoLoginPager) != null);
        // Logging out removes the stored user id, so the next start would show the guest screen.
        assertNull(AppUtils2.getStringPreference(activity, "db_user_id"));
    }

    @Test
    public void deleteAccount() throws Exception {
        clickDrawer(10);
        // Deleting the account asks for the password in the same field entry as deleting a device.
        answerDialog(AppState.viewIds[6], "secret1");
        waitFor(() -> activity.findViewById(R.id.mainNoLoginPager) != null);
        assertNull(AppUtils2.getStringPreference(activity, "db_user_id"));
        // The stub must then have no users left.
        assertEquals(0, server.data().getAsJsonArray("users").size());
    }
}
