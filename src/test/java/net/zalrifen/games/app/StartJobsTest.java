/*
 * Robolectric tests of MainActivity's guest start and account flows (register, log in, profile
 * edits, notification settings, password reset, terms, Google sign-in) against a stub server.
 * launchAsGuest starts the stub and the activity before each test and waits for the guest login
 * page, so every test starts as a guest. Helpers type into fields by id, click, log in, log out
 * through the drawer by row position, and act on the dialog ShadowDialog saw last. Tests poll with
 * Screen.waitFor or AppDriver.waitFor and then check preferences, AppState.appContext, toasts and
 * the stub's JSON, which some tests change first. One test points the system property
 * parent.server.url at a port with no listener to make a save fail, then restores it.
 */
package net.zalrifen.games.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import app.database.DatabaseHelper;
import app.notif.NotifSettingsAdapter;

import app.state.AppState;
import app.ui.AppUtils2;
import app.ui.dialog.CodeDialogs;

import host.Screen;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.customview.AppViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testsupport.AppDriver;
import testsupport.TestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the account jobs, each from MainActivity's launch against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private MainActivity activity;
    private StubServer server;

    @Before
    public void launchAsGuest() throws Exception {
        server = TestServer.start();
        // Robolectric's setup() takes the activity through create, start and resume, so its
        // start-up runs against the stub just started.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 20 s is allowed for the guest login button to show.
        assertTrue("guest login page", Screen.waitFor(() -> shown(R.id.loginBtn), 20000));
    }

    private boolean shown(int id) {
        return Screen.isShown(activity.findViewById(id));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void login(String user, String pass) {
        type(R.id.login_emailid, user);
        type(R.id.login_password, pass);
        click(R.id.loginBtn);
    }

    /** Types into the latest dialog's input and presses its OK button. */
    private static void answerInput(String value) {
        // Acts on whichever dialog was shown most recently, so the caller must open the right
        // dialog first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(value);
        dialog.findViewById(R.id.dialog_button_positive).performClick();
    }

    private static String dialogMessage(Dialog dialog) {
        // android.R.id.message is the message view of an alert dialog; a dialog without one gives
        // null instead of throwing.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private boolean loggedInFrame() {
        // All three must hold: an app context exists, it is out of guest mode, and the guest pager
        // is no longer shown.
        return AppState.appContext != null && !AppState.appContext.guestMode && !shown(R.id.mainNoLoginPager);
    }

    @Test
    public void guestStartShowsAuthAndDemoTabs() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.demoTabLayout);
        // A guest sees two tabs and three drawer rows; after login the drawer has eleven.
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_register_title), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.tab_demo_title), tabs.getTabAt(1).getText().toString());
        assertTrue(shown(R.id.login_emailid) && shown(R.id.sign_in_google));
        assertEquals(3, ((ListView) activity.findViewById(R.id.left_drawer)).getCount());

        // Swiping is off on the guest pager, so a swipe to the left keeps the first tab.
        AppViewPager pager = activity.findViewById(R.id.mainNoLoginPager);
        // A leftward drag across the middle: down at 90% of the width, eight moves of 10% each, 10
        // ms apart, ending at 10% (0.9 − 0.1·8), then up at 90 ms.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.9f - 0.1f * i), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
        // Idling lets any scroll the swipe started settle before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());

        tabs.getTabAt(1).select();
        // The demo tab must show its list with exactly two devices within 5 s.
        assertTrue("demo devices", Screen.waitFor(() -> shown(R.id.demo_list_id)
                && ((RecyclerView) activity.findViewById(R.id.demo_list_id)).getAdapter().getItemCount() == 2, 5000));

        // The first row's lower divider lies in the gap below the row, where the row can't cover it.
        RecyclerView list = activity.findViewById(R.id.demo_list_id);
        AppDriver.waitFor(activity, "first demo row laid out", () -> list.getChildCount() > 0);
        View first = list.getChildAt(0);
        List<RectF> drawn = new ArrayList<>();
        // A canvas that only records the rectangles passed to drawRect, so the divider's position
        // can be compared with the row's.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.add(new RectF(rect));
            }
        };
        // The decoration at index 1 draws into the recording canvas; one of its rectangles must
        // start exactly at the first row's bottom edge.
        list.getItemDecorationAt(1).onDraw(canvas, list, new RecyclerView.State());
        assertTrue(drawn.stream().anyMatch(r -> r.top == first.getBottom()));
    }

    /** Fills the register page with password pass123 and signs up. */
    private void register(String name, String email) throws Exception {
        click(R.id.createAccountLink);
        assertTrue(Screen.waitFor(() -> shown(R.id.signUpBtn), 5000));
        type(R.id.signup_username, name);
        type(R.id.signup_emailid, email);
        // Both password fields get the same value so the sign-up is not refused for a mismatch.
        type(R.id.signup_pass1, "pass123");
        type(R.id.signup_pass2, "pass123");
        ((CheckBox) activity.findViewById(R.id.terms_conditions)).setChecked(true);
        click(R.id.signUpBtn);
    }

    @Test
    public void registerNewUser() throws Exception {
        register("berta", "berta@example.com");

        assertTrue("logged-in frame", Screen.waitFor(this::loggedInFrame, 15000));
        // The new account's e-mail is stored, and its id is above 1, the id of the stub's existing
        // user anna.
        assertEquals("berta@example.com", AppUtils2.getStringPreference(activity, "db_user_email"));
        assertTrue(AppUtils2.getUserId(activity) > 1);
    }

    @Test
    public void emailWithLongTopLevelDomainRegistersAndLogsIn() throws Exception {
        // A six-letter top-level domain, longer than the common two or three letters.
        register("carla", "carla@example.travel");
        assertTrue("registered", Screen.waitFor(this::loggedInFrame, 15000));

        logOut();
        // Logs in by e-mail rather than by user name.
        login("carla@example.travel", "pass123");
        assertTrue("logged in by e-mail", Screen.waitFor(this::loggedInFrame, 15000));
        assertEquals("carla@example.travel", AppUtils2.getStringPreference(activity, "db_user_email"));
    }

    @Test
    public void loginReplacesGuestFrame() throws Exception {
        type(R.id.login_emailid, "anna");
        type(R.id.login_password, "secret1");
        click(R.id.loginBtn);

        assertTrue("logged-in frame", Screen.waitFor(this::loggedInFrame, 15000));
        assertEquals(1, AppUtils2.getUserId(activity));
        // Eleven drawer rows, against three for a guest.
        assertEquals(11, ((ListView) activity.findViewById(R.id.left_drawer)).getCount());
    }

    @Test
    public void profileChangesNameAndPassword() throws Exception {
        // A second stub user named carla makes that name taken for the rename steps below.
        JsonObject other = new JsonObject();
        other.addProperty("user_id", 2);
        other.addProperty("user_name", "carla");
        server.data().getAsJsonArray("users").add(other);
        login("anna", "secret1");
        AppDriver.waitFor(activity, "logged-in frame", this::loggedInFrame);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        AppDriver.waitFor(activity, "profile page", () -> shown(R.id.person_change_name_id));

        // Each step pairs a new name with the toast it should bring; null means the name is
        // accepted and the name label changes. "ab" is refused as invalid, "carla" as taken, then
        // "annabel" and "anna2" pass, leaving anna2 for the later login.
        String[][] names = {{"ab", activity.getString(R.string.invalid_username)},
                {"carla", activity.getString(R.string.username_bussy)}, {"annabel", null}, {"anna2", null}};
        for (String[] step : names) {
            click(R.id.person_change_name_id);
            answerInput(step[0]);
            // Waits on the name label for accepted names and on the last toast for refused ones.
            AppDriver.waitFor(activity, step[0], () -> step[1] == null
                    ? step[0].equals(((TextView) activity.findViewById(R.id.person_name_id)).getText().toString())
                    : step[1].equals(AppDriver.toastText()));
        }
        click(R.id.person_change_pass_id);
        Dialog asked = ShadowDialog.getLatestDialog();
        EditText input = asked.findViewById(R.id.dialog_edit_text);
        CheckBox show = asked.findViewById(R.id.security_show_hide_pass);
        // The box starts unticked, so the typed password is masked until it is clicked.
        assertEquals(activity.getString(R.string.start_show_password), show.getText().toString());
        assertTrue("typed password hidden", input.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.performClick();
        assertFalse("ticked box shows it", input.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The first answer is the current password and the second the new one; "abc" is refused
        // with the small_pass text followed by " 5".
        answerInput("secret1");
        answerInput("abc");
        assertEquals(activity.getString(R.string.small_pass) + " 5", AppDriver.toastText());
        // A second attempt with a valid new password ends with the pass_changed toast.
        click(R.id.person_change_pass_id);
        answerInput("secret1");
        answerInput("newpass1");
        String changed = activity.getString(R.string.pass_changed);
        AppDriver.waitFor(activity, "password changed", () -> changed.equals(AppDriver.toastText()));

        logOut();
        // Under the new name the old password is refused, the new one logs in, and the stored
        // user_name is anna2.
        login("anna2", "secret1");
        String refused = activity.getString(R.string.errlogin);
        AppDriver.waitFor(activity, "old password refused", () -> refused.equals(AppDriver.toastText()));
        login("anna2", "newpass1");
        AppDriver.waitFor(activity, "logged in again", this::loggedInFrame);
        assertEquals("anna2", DatabaseHelper.getConfigString(activity, "user_name"));
    }

    /** Drawer row "Log out", confirmed; waits for the login page. */
    private void logOut() throws Exception {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 9, 9);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(activity, "login page", () -> shown(R.id.loginBtn));
    }

    /** Drawer row "Notifications"; waits for the stub's three settings laid out. */
    private NotifSettingsAdapter openNotifSettings() throws Exception {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        // The wait also needs the holder at position 2, so all three rows are bound before the
        // caller reaches their switches.
        AppDriver.waitFor(activity, "settings rows", () -> {
            RecyclerView list = activity.findViewById(R.id.msg_settings_list_menu_id);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                    && list.findViewHolderForAdapterPosition(2) != null;
        });
        return (NotifSettingsAdapter) ((RecyclerView) activity.findViewById(R.id.msg_settings_list_menu_id)).getAdapter();
    }

    @Test
    public void notificationSettingsReachTheServer() throws Exception {
        // Granted up front so the settings page runs with the notification permission already
        // given.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        login("anna", "secret1");
        AppDriver.waitFor(activity, "logged-in frame", this::loggedInFrame);
        NotifSettingsAdapter adapter = openNotifSettings();
        RecyclerView list = activity.findViewById(R.id.msg_settings_list_menu_id);
        ((NotifSettingsAdapter.NotifViewHolder) list.findViewHolderForAdapterPosition(0)).switchRoot.performClick();
        ((NotifSettingsAdapter.NotifViewHolder) list.findViewHolderForAdapterPosition(2)).switchRoot.performClick();

        // The stored settings before any save, to prove the failed save leaves them unchanged.
        String stored = DatabaseHelper.getConfigString(activity, "notif_db_settings");
        int unusedPort;
        // Binding port 0 gets a free port from the system; closing the socket leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            unusedPort = socket.getLocalPort();
        }
        // Only the trailing ":port" of the base URL is replaced, so requests go to the same host
        // on the dead port, e.g. ":8080" becomes ":" + unusedPort.
        System.setProperty("parent.server.url", server.baseUrl().replaceFirst(":\\d+$", ":" + unusedPort));
        adapter.saveButton.performClick();
        String error = activity.getString(R.string.tech_error);
        // The failed save must show tech_error, keep the stored settings and leave the save button
        // enabled for another try.
        AppDriver.waitFor(activity, "error shown", () -> error.equals(AppDriver.toastText()));
        assertEquals(stored, DatabaseHelper.getConfigString(activity, "notif_db_settings"));
        assertTrue(adapter.saveButton.isEnabled());

        // With the real URL restored, the same button press reaches the stub and anna's record
        // gains notif_settings.
        System.setProperty("parent.server.url", server.baseUrl());
        adapter.saveButton.performClick();
        JsonObject anna = server.data().getAsJsonArray("users").get(0).getAsJsonObject();
        AppDriver.waitFor(activity, "settings at the stub", () -> anna.has("notif_settings"));
        logOut();
        login("anna", "secret1");
        AppDriver.waitFor(activity, "logged in again", this::loggedInFrame);
        // After logging out and in again, row 0 is unlocked and rows 1 and 2 are locked.
        adapter = openNotifSettings();
        assertFalse(adapter.items.get(0).locked);
        assertTrue(adapter.items.get(1).locked);
        assertTrue(adapter.items.get(2).locked);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        type(R.id.login_emailid, "anna@example.com");
        type(R.id.login_password, "secret2");
        click(R.id.loginBtn);

        String refused = activity.getString(R.string.errlogin);
        assertTrue(Screen.waitFor(() -> refused.equals(AppDriver.toastText()), 15000));
        // A refused login stores no user id and leaves the app in guest mode.
        assertNull(AppUtils2.getStringPreference(activity, "db_user_id"));
        assertTrue(AppState.appContext.guestMode);
    }

    @Test
    public void resetPasswordThroughCaptcha() throws Exception {
        click(R.id.forgot_password);
        assertTrue(Screen.waitFor(() -> shown(R.id.forgot_button_submit), 5000));
        String sent = activity.getString(R.string.send_pass_to_mail);
        // The shared send counter is reset so the five-send allowance starts from zero.
        AppState.count = 0;
        // Five sends in a minute go straight out; the sixth asks for the captcha first.
        for (int i = 0; i < 5; i++) {
            // Resetting before each send makes the wait see only the dialog that send opens.
            ShadowDialog.reset();
            type(R.id.registered_emailid, "anna@example.com");
            click(R.id.forgot_button_submit);
            assertTrue("send " + i, Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && sent.equals(dialogMessage(ShadowDialog.getLatestDialog())), 15000));
            ShadowDialog.getLatestDialog().dismiss();
        }
        ShadowDialog.reset();
        // The e-mail field keeps its text, so this sixth send brings up the captcha.
        click(R.id.forgot_button_submit);
        assertTrue("captcha", Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog captcha = ShadowDialog.getLatestDialog();
        int[] ids = app.ui.AppState.viewIds;
        // The captcha image's tag holds its code, which is typed into the input (ids[0]) and
        // confirmed with ids[3].
        String code = (String) ((ImageView) captcha.findViewById(ids[1])).getTag();
        ((EditText) captcha.findViewById(ids[0])).setText(code);
        captcha.findViewById(ids[3]).performClick();

        // The reset is confirmed by a new dialog with the sent message, and the captcha must have
        // closed.
        assertTrue("reset sent", Screen.waitFor(() -> ShadowDialog.getLatestDialog() != captcha
                && sent.equals(dialogMessage(ShadowDialog.getLatestDialog())), 15000));
        assertFalse(captcha.isShowing());
    }

    /**
     * The timeout fails the test if a dialog never gets built, rather than letting it hang.
     */
    @Test(timeout = 20000)
    public void captchaCanBeShownAgainAndAgain() {
        // Each captcha takes two unused colours of nine from the one shared list.
        for (int i = 0; i < 6; i++) assertNotNull(CodeDialogs.createCodeDialog(activity));
    }

    @Test
    public void termsPageOpensFromRegister() throws Exception {
        click(R.id.createAccountLink);
        assertTrue(Screen.waitFor(() -> shown(R.id.terms_condition_link), 5000));
        click(R.id.terms_condition_link);
        assertTrue(Screen.waitFor(() -> shown(R.id.privacy_policy_text_id), 5000));
        // The expected text comes from the same string resource through the same HTML conversion,
        // and both sides are trimmed.
        String terms = app.ui.AppUtils.htmlToSpannedNoContext(activity.getString(R.string.terms_conditions_text)).toString().trim();
        assertEquals(terms, ((TextView) activity.findViewById(R.id.privacy_policy_text_id)).getText().toString().trim());

        // Closing the terms returns to the sign-up page.
        click(R.id.close_button);
        assertTrue(Screen.waitFor(() -> shown(R.id.signUpBtn), 5000));
    }

    @Test
    public void googleSignInAnswerLogsIn() throws Exception {
        // SignInButton hands the click of its inner button on to the listener.
        ((ViewGroup) activity.findViewById(R.id.sign_in_google)).getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The click starts the sign-in activity for a result with request code 5.
        assertEquals(5, started.requestCode);

        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", null, "anna@example.com", "Anna", null, null,
                null, Long.MAX_VALUE / 2000, "anna", new java.util.HashSet<>());
        Intent answer = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Delivers the answer as a RESULT_OK result for the intent that was started, as the
        // sign-in activity would.
        shadow.receiveResult(started.intent, MainActivity.RESULT_OK, answer);

        assertTrue("logged-in frame", Screen.waitFor(this::loggedInFrame, 15000));
        // The Google account's e-mail leads to user id 1, anna's id on the stub.
        assertEquals(1, AppUtils2.getUserId(activity));
    }
}
