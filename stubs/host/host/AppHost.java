// STAND-IN host: Robolectric plays the device. Starts the stub server (stubs/server, on a free
// port, data stubs/server/example-data.json), launches MainActivity as the launcher would and prints
// the visible text of the screen it shows, then the drawer's rows.
//   mvn -q test -Dtest=AppHost
package host;

import android.widget.ListView;

import app.core.DrawerItem;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        TestServer.start();
        System.out.println("Stub server: " + System.getProperty("parent.server.url"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The start is done when the guest login page or the logged-in devices page is up.
        Screen.waitFor(() -> Screen.isShown(activity.findViewById(R.id.loginBtn))
                || Screen.isShown(activity.findViewById(R.id.device_list_id)), 20000);

        System.out.println("---- screen ----");
        for (String line : Screen.visibleText(activity)) System.out.println(line);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        if (drawer != null) {
            System.out.println("---- drawer ----");
            for (int i = 0; i < drawer.getCount(); i++) {
                Object item = drawer.getItemAtPosition(i);
                if (item instanceof DrawerItem) System.out.println(((DrawerItem) item).title);
            }
        }
        System.out.println("----------------");
        controller.pause().stop().destroy();
    }
}
