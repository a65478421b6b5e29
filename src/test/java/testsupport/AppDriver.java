package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
