package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppState;
import app.dialog2.ErrorDialogHelper;
import app.ui.AppUtils2;

import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import testsupport.AppDriver;
import testsupport.TestServer;

/** The purchase check at start, the payment banner, the checkout page, buying, the notice. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        BillingConnector.endConnection();
        AppState.cacheStore = null;
        AppState.pendingQueue = null;
        app.state.AppState.currentDialog = null;
        // Signed in as the stub's user 1 (anna, unpaid, one child device).
        AppUtils2.setStringPreference(RuntimeEnvironment.getApplication(), "db_user_id", "1");
    }

    @After
    public void tearDown() {
        // No test-only Play client stays in the shared slot for later tests.
        BillingConnector.endConnection();
    }

    /** AppDriver.waitFor on the started activity: fails when the condition doesn't come. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        AppDriver.waitFor(controller == null ? null : controller.get(), "condition", condition);
    }

    /** One frame: time moves on, and the page pager scrolls as a drawn frame would make it. */
    private static void frame(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        View pager = controller == null ? null : controller.get().findViewById(R.id.pager);
        if (pager != null) pager.computeScroll();
    }

    /** Lets pending answers (server, Play) and page animations run for about a second. */
    static void settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            frame(20);
        }
    }

    static boolean stubSaw(StubServer server, String type) {
        synchronized (server) {
            for (JsonElement e : server.data().getAsJsonArray("events")) {
                if (type.equals(e.getAsJsonObject().get("type").getAsString())) return true;
            }
        }
        return false;
    }

    /** Starts the app signed in and waits for the devices page's sync answer (with the account's rights). */
    static ActivityController<MainActivity> controller;

    static MainActivity startSignedIn() throws Exception {
        // A device that has been up a while (the app keeps time from boot; Robolectric starts at 0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> AppState.cacheStore != null && activity.findViewById(R.id.payment_view_id) != null);
        return activity;
    }

    private View banner(MainActivity activity) throws Exception {
        // The devices page stays shown: the banner follows the rights the sync answer brought.
        View banner = activity.findViewById(R.id.payment_view_id);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        return banner;
    }

    @Test
    public void purchaseCheckAtStartLeavesTheAccountUnpaid() throws Exception {
        startSignedIn();
        settle();
        // Play is not there: the check ends quietly and nothing is exported or granted.
        assertFalse(AppState.cacheStore.paid);
        assertFalse(AppState.cacheStore.active);
        assertFalse(stubSaw(server, "subscribe_update"));
        app.dialog.ConfirmDialog shown = app.state.AppState.currentDialog;
        assertTrue(shown == null ? "" : shown.message, shown == null || !shown.isShowing());
    }

    @Test
    public void bannerShowsForAnInactiveSubscription() throws Exception {
        MainActivity activity = startSignedIn();
        View banner = banner(activity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        TextView info = activity.findViewById(R.id.payment_view_info_text_id);
        assertTrue(info.getText().toString().contains(activity.getString(R.string.abc_subscribe_inactive)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_button_settings_id).getVisibility());
    }

    @Test
    public void subscriptionNoticeShowsOnADevicesPage() throws Exception {
        MainActivity activity = startSignedIn();
        ListView devices = activity.findViewById(R.id.device_list_id);
        waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() > 0);
        devices.getAdapter().getView(0, null, devices).findViewById(R.id.apps_page_id).performClick();
        String inactive = activity.getString(R.string.abc_subscribe_inactive);
        TextView notice = activity.findViewById(R.id.no_payment_info_id);
        View panel = activity.findViewById(R.id.subpage_info_root_id);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(notice.getText().toString().contains(inactive));
    }

    private RecyclerView openCheckout(MainActivity activity) throws Exception {
        banner(activity);
        FakePlayBilling.install();
        activity.findViewById(R.id.payment_button_id).performClick();
        RecyclerView list = activity.findViewById(R.id.payment_page_list_id);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void checkoutListsTheStubsPlans() throws Exception {
        RecyclerView list = openCheckout(startSignedIn());
        // get_payment_plans: payment_method 1 (one-time), purchase_plan 4 -> all four periods.
        assertNotNull(list.getAdapter());
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(stubSaw(server, "get_payment_plans"));
    }

    @Test
    public void buyingEndsUnpaidWithBillingUnavailable() throws Exception {
        MainActivity activity = startSignedIn();
        openCheckout(activity);
        activity.findViewById(R.id.purchase_button_id).performClick();
        waitFor(() -> app.state.AppState.currentDialog != null && app.state.AppState.currentDialog.isShowing());
        // The checkout ended the connection: buying connects anew, and Play is not there.
        String unavailable = new ErrorDialogHelper(activity).buildMessage(5).message;
        assertEquals(unavailable, app.state.AppState.currentDialog.message);
        assertFalse(stubSaw(server, "subscribe_update"));
        assertFalse(AppState.cacheStore.paid);
    }

    @Test
    public void aPurchaseNotSignedWithTheAppsKeyIsNeverExported() throws Exception {
        FakePlayBilling.install();
        FakePlayBilling.purchases.add(new com.android.billingclient.api.Purchase(
                "{\"orderId\":\"GPA.1\",\"packageName\":\"net.zalrifen.games.app\",\"productId\":\"pay_year\","
                        + "\"type\":\"inapp\",\"purchaseTime\":1765000000000,\"purchaseState\":0,"
                        + "\"purchaseToken\":\"tok\",\"acknowledged\":false}",
                "bm90IGEgcmVhbCBzaWduYXR1cmU="));
        startSignedIn();
        waitFor(() -> FakePlayBilling.purchaseQueries == 2);
        settle();
        assertFalse(stubSaw(server, "subscribe_update"));
        assertFalse(AppState.cacheStore.paid);
    }
}
