package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.database.DatabaseHelper;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity in the tests: waits on the main looper, and the logged-in start as the stub's
 * user 1.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper in 100 ms steps until the condition holds; fails after 20 s. */
    public static void waitFor(Activity activity, String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Nothing is drawn here, so the pager's page scroll is stepped as a frame would.
            View pager = activity == null ? null : activity.findViewById(R.id.pager);
            if (pager != null) pager.computeScroll();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The latest toast's text (the app's toast view holds its text first), or null. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    /** The app's push service, as the manifest registers it for MESSAGING_EVENT, created. */
    @SuppressWarnings("unchecked")
    public static FirebaseMessagingService pushService(Context ctx) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(ctx.getPackageName());
        String name = ctx.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        return (FirebaseMessagingService) Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
    }

    /** The rows of a table (where clause or null) as JSON; empty when there are none. */
    public static JSONArray rows(Context ctx, Uri uri, String where) {
        JSONArray a = DatabaseHelper.queryJson(ctx, uri, where, null, null);
        return a == null ? new JSONArray() : a;
    }

    /** Starts MainActivity signed in as user 1 and waits until the device list holds one row. */
    public static MainActivity startWithDevice() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("db_user_id", "1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity, "device row", () -> {
            ListView list = activity.findViewById(R.id.device_list_id);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        return activity;
    }
}
