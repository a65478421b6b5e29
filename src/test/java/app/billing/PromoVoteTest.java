package app.billing;

import static app.billing.PlanJobsTest.settle;
import static app.billing.PlanJobsTest.startSignedIn;
import static app.billing.PlanJobsTest.stubSaw;
import static app.billing.PlanJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import app.core.AppState;
import app.dialog2.ErrorDialogHelper;
import app.ui.AppUtils2;
import app.ui.ViewUtils;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.StubServer;
import testsupport.AppDriver;
import testsupport.TestServer;

/** Promo code and vote bonus, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PromoVoteTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        AppState.cacheStore = null;
        app.state.AppState.currentDialog = null;
        AppUtils2.setStringPreference(RuntimeEnvironment.getApplication(), "db_user_id", "1");
    }

    private static app.dialog.ConfirmDialog dialog() {
        return app.state.AppState.currentDialog;
    }

    /** The promo page, opened from its drawer row, with the synced devices. */
    private MainActivity openPromoPage() throws Exception {
        MainActivity activity = startSignedIn();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 6, 6);
        settle();
        waitFor(() -> {
            Spinner spinner = activity.findViewById(R.id.device_spinner);
            return spinner != null && spinner.getCount() > 1;
        });
        ((Spinner) activity.findViewById(R.id.device_spinner)).setSelection(1);
        settle();
        return activity;
    }

    private void submit(MainActivity activity, String code) throws Exception {
        ((EditText) activity.findViewById(R.id.promo_id)).setText(code);
        activity.findViewById(R.id.promo_code_btn_id).performClick();
        settle();
    }

    @Test
    public void promoCodeIsRefusedAsTheStubAnswers() throws Exception {
        MainActivity activity = openPromoPage();
        submit(activity, "SPRING24");
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(stubSaw(server, "check_possible_promo"));
        assertEquals(activity.getString(R.string.invalid_promo_code), dialog().message);
    }

    @Test
    public void aCodeUnderSixCharactersIsRefusedByTheApp() throws Exception {
        MainActivity activity = openPromoPage();
        submit(activity, "ABC12");
        assertEquals(activity.getString(R.string.invalid_promo_code), AppDriver.toastText());
        assertFalse(stubSaw(server, "check_possible_promo"));
    }

    /** Opens the vote sheet from the devices page's badge and presses the given button. */
    private MainActivity voteFromBadge(int button) throws Exception {
        MainActivity activity = startSignedIn();
        MenuItem badge = ViewUtils.findMenuItem(R.id.action_notification);
        waitFor(() -> badge.isVisible());
        assertTrue(badge.isVisible());
        badge.getActionView().performClick();
        waitFor(() -> activity.findViewById(button) != null);
        activity.findViewById(button).performClick();
        waitFor(() -> stubSaw(server, "check_need_vote"));
        return activity;
    }

    @Test
    public void comingBackFromTheStoreTooSoonGrantsNoVote() throws Exception {
        // A Play Store to open (Robolectric has none).
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        packages.addIntentFilterForActivity(store, market);

        MainActivity activity = voteFromBadge(R.id.vote_btn_id);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // Back at once: less than the stub's min_time_store (3 s) in the store.
        PlanJobsTest.controller.pause().resume();
        settle();
        assertTrue(stubSaw(server, "export_rate"));
        synchronized (server) {
            assertEquals(0, server.data().getAsJsonArray("users").get(0).getAsJsonObject().get("google_vote").getAsInt());
        }
    }

    @Test
    public void aFacebookShareEndsInTheAppsMessageOrReportsTheBonus() throws Exception {
        // The store vote is done: the badge opens the share sheet.
        synchronized (server) {
            server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("google_vote", 1);
        }
        // As a device does at the app's start, the manifest's internet permission is granted and its
        // providers are created (Robolectric creates one only on first use).
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The library's background work (its settings and event uploads to Facebook) is dropped,
        // so nothing leaves this machine.
        FacebookSdk.setExecutor(task -> { });
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            app.getContentResolver().acquireContentProviderClient(p.authority).close();
        MainActivity activity = voteFromBadge(R.id.fbshare_btn_id);
        // The library set itself up from the manifest's app id: its share dialog (FacebookActivity)
        // starts. Facebook refuses the placeholder id, and the app shows its own message.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent shareDialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), shareDialog.getComponent().getClassName());
        shadowOf(activity).receiveResult(shareDialog, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(shareDialog, null, new FacebookException("refused")));
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(new ErrorDialogHelper(activity).buildMessage(1).message, dialog().message);
        assertFalse(stubSaw(server, "export_rate"));

        // Shared: Facebook answers with its result, and the bonus is reported to the stub.
        dialog().positiveButton.performClick();
        activity.findViewById(R.id.fbshare_btn_id).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shareDialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(shareDialog, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(shareDialog, new Bundle(), null));
        waitFor(() -> stubSaw(server, "export_rate"));
        synchronized (server) {
            assertEquals(1, server.data().getAsJsonArray("users").get(0).getAsJsonObject().get("meta_share").getAsInt());
        }
    }
}
