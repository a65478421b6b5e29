/*
 * Feeds push payloads straight to the app's messaging service and checks what each action leaves
 * behind: device rows, stored messages, app rows, the open map's position, posted notifications
 * and the saved push token. Each test starts from the stub server's freshly reloaded data, with
 * the activity signed in as user 1 and its device list holding one row, so the pushes address that
 * synced device. push() builds the shared fields, each test adds its action's own fields, and
 * deliver() wraps the JSON as a single jsondata entry of a RemoteMessage. Where a push's effect
 * lands later, waitFor runs the main looper until it shows.
 */
package net.zalrifen.games.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.core.PagePagerAdapter;
import app.database.DatabaseHelper;
import app.messages.MessageLoader;
import app.ui.AppUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.function.BooleanSupplier;

import map.LocationMap;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import testsupport.AppDriver;
import testsupport.TestServer;

/**
 * Push messages and the push token: pushes are handed to the service the manifest registers
 * for com.google.firebase.MESSAGING_EVENT, after a logged-in start has synced the stub's device
 * kid-phone-1.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    private MainActivity activity;
    private StubServer stub;
    /**
     * Created from whatever class the manifest registers for MESSAGING_EVENT, so the tests follow
     * the manifest rather than a class named in this file.
     */
    private FirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity starts, so the start below syncs against reloaded data at the
        // address this call sets.
        stub = TestServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        activity = AppDriver.startWithDevice();
        service = AppDriver.pushService(ctx);
    }

    private void waitFor(String what, BooleanSupplier cond) throws Exception {
        // Idles the main looper in 100 ms steps for up to 20 s, then fails with an AssertionError
        // that names what was awaited.
        AppDriver.waitFor(activity, what, cond);
    }

    /** The common fields of a push: this phone's send time and the kid's platform. */
    private JSONObject push(int action) throws Exception {
        JSONObject data = new JSONObject();
        data.put("action", action);
        data.put("platform", "android");
        // Keyed by this phone's own device id, the one AppUtils creates or returns for the
        // activity.
        data.put("dev_timestamp", new JSONObject().put(AppUtils.getOrCreateDeviceId(activity), 1765900000L));
        return data;
    }

    private void deliver(JSONObject data) {
        // The whole payload travels as one string under jsondata; the address only fills the
        // builder's recipient argument.
        service.onMessageReceived(new RemoteMessage.Builder("parent@fcm.googleapis.com")
                .addData("jsondata", data.toString()).build());
    }

    private int notifCount() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts the notifications posted to Robolectric's shadow of the notification manager.
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void pinChangeUpdatesTheDeviceAndStoresAMessage() throws Exception {
        // Action 1 carries a new pin for the synced device; its notification field is itself a
        // JSON string nested inside the payload.
        JSONObject data = push(1).put("device_id", "kid-phone-1").put("pin_code", "9876")
                .put("time_send", 1765900000L)
                .put("notification", "{\"msg_devname\":\"Tom's phone\",\"msg_type\":1}");
        deliver(data);
        JSONObject device = DatabaseHelper.getDevice(activity, "kid-phone-1");
        assertEquals("9876", device.getString("device_pincode"));
        JSONArray messages = AppDriver.rows(activity, DataBaseProvider.notificationsUri, null);
        assertEquals(1, messages.length());
        assertTrue(messages.getJSONObject(0).getString("notif_text").contains("9876"));
        // time_send is sent in seconds and stored in milliseconds: 1765900000 s × 1000 gives
        // 1765900000000.
        assertEquals(1765900000000L, messages.getJSONObject(0).getLong("notif_send_timestamp"));
    }

    @Test
    public void appChangePushUpdatesTheAppRows() throws Exception {
        // The apps page syncs the device's apps into the local table first.
        ListView list = activity.findViewById(R.id.device_list_id);
        // The push is delivered only after row app_id 1 exists locally, so the test sees an update
        // of an existing row and not an insert.
        list.getAdapter().getView(0, null, list).findViewById(R.id.apps_page_id).performClick();
        waitFor("apps synced", () -> AppDriver.rows(activity, DataBaseProvider.appsUri, "app_id='1'").length() == 1);
        JSONObject data = push(2).put("device_id", "kid-phone-1")
                .put("app_data", "[{\"app_id\":\"1\",\"app_uninstall\":1,\"block_id\":3}]");
        deliver(data);
        // The change is not read right after deliver; the looper runs until block_id 3 shows up in
        // the row's block_list_id column.
        waitFor("app row", () -> {
            JSONArray apps = AppDriver.rows(activity, DataBaseProvider.appsUri, "app_id='1'");
            return apps.length() == 1 && apps.optJSONObject(0).optInt("block_list_id") == 3;
        });
        assertEquals(1, AppDriver.rows(activity, DataBaseProvider.appsUri, "app_id='1'").getJSONObject(0).getInt("app_uninstall"));
        // An app-change push must store no message row.
        assertEquals(0, AppDriver.rows(activity, DataBaseProvider.notificationsUri, null).length());
    }

    @Test
    public void locationPushMovesTheOpenMap() throws Exception {
        ListView list = activity.findViewById(R.id.device_list_id);
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        row.findViewById(R.id.location_btn_id).performClick();
        // The map has to be open at latitude 52.52 before the push, so a later 52.51 can only have
        // come from the push.
        waitFor("map", () -> LocationMap.instance != null && LocationMap.instance.lat == 52.52);
        JSONObject data = push(5).put("loc_data", new JSONObject().put("latitude", 52.51).put("longitude", 13.40)
                .put("accuration", 30).put("timestamp", 1765990000L).put("datetime", "2026-12-16 10:00:00"));
        deliver(data);
        waitFor("map moved", () -> LocationMap.instance.lat == 52.51);
        assertEquals(1765990000L, LocationMap.instance.timestamp);
    }

    @Test
    public void dailyReportAndMessageShowOnTheMessagesPage() throws Exception {
        JSONObject report = push(7).put("time_send", 1765900000000L).put("kid_data", new JSONArray().put(
                new JSONObject().put("kid_device_id", "kid-phone-1").put("kid_name", "Tom").put("date", "2026-12-15")
                        .put("platform", "android").put("max_app", new JSONObject().put("app_name", "Chess")
                                .put("app_time", 3600000L).put("total_time", 7200000L))));
        deliver(report);
        assertEquals(1, notifCount());
        // Action 10 carries critical_on keyed by this phone's id, and its notification is a nested
        // object, not the string form used for action 1.
        JSONObject message = push(10).put("critical_on", new JSONObject().put(AppUtils.getOrCreateDeviceId(activity), 1))
                .put("notification", new JSONObject().put("msg_title", "Hello").put("msg_text", "Tom is home")
                        .put("msg_type", 1));
        deliver(message);
        // Both counts are taken right after deliver with no wait, so each push must post its
        // notification before onMessageReceived returns.
        assertEquals(2, notifCount());

        ViewPager pager = activity.findViewById(R.id.pager);
        // Selects the messages page by the index of its name in the adapter's page list, not by a
        // fixed position.
        pager.setCurrentItem(((PagePagerAdapter) pager.getAdapter()).pageNames.indexOf("page_messages"));
        waitFor("message rows", () -> MessageLoader.adapter != null && MessageLoader.adapter.getCount() == 2);
        // The two labels are joined so the checks hold whichever order the rows come in.
        String titles = MessageLoader.adapter.getItem(0).label + MessageLoader.adapter.getItem(1).label;
        assertTrue(titles.contains("Tom"));
        assertTrue(titles.contains("Hello"));
    }

    @Test
    public void pushesAreDroppedWhenLoggedOut() throws Exception {
        // The pin as synced from the stub before the push; it must still be there afterwards.
        String pin = DatabaseHelper.getDevice(activity, "kid-phone-1").getString("device_pincode");
        // Removing db_user_id is what makes the app count as logged out in this test.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("db_user_id").commit();
        deliver(push(1).put("device_id", "kid-phone-1").put("pin_code", "1111").put("time_send", 1765900000L)
                .put("notification", "{\"msg_devname\":\"Tom's phone\",\"msg_type\":1}"));
        assertEquals(pin, DatabaseHelper.getDevice(activity, "kid-phone-1").getString("device_pincode"));
        assertEquals(0, AppDriver.rows(activity, DataBaseProvider.notificationsUri, null).length());
    }

    @Test
    public void newTokenIsStoredAndExported() throws Exception {
        service.onNewToken("token-42");
        // Checked with no wait, so the preference must be written before onNewToken returns.
        assertEquals("token-42", PreferenceManager.getDefaultSharedPreferences(activity).getString("db_fcm_token", null));
        waitFor("token on the stub", () -> {
            // Reads the first user in the stub's data. The stub stores fcm_token on
            // export_fcm_token, on a login that carries fcm_token, and on any request that carries
            // fcm_token_id, so the wait passes whichever of these the app sends.
            com.google.gson.JsonElement t = stub.data().getAsJsonArray("users").get(0).getAsJsonObject().get("fcm_token");
            return t != null && "token-42".equals(t.getAsString());
        });
    }
}
