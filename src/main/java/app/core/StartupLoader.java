/*
 * Drives app start-up: the constructor shows a loading dialog and schedules a device id request,
 * and once a non-null id arrives initApp builds the main screen. initApp prepares the database and
 * then takes either the signed-in path, with pages, billing and push registration, or the
 * signed-out path with the main setup screen.
 */
package app.core;

import android.app.ProgressDialog;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.PurchaseManager;
import app.page.PageState;
import app.page.ParentPagesController;
import app.state.AppState;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.ViewUtils;
import app.database.DatabaseHelper;
import app.fcm.FcmRegistrar;
import ui.main.MainScreenSetup;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;

public class StartupLoader {
    public static ProgressDialog progressDialog = null;

    private final PageState callback;

    private final AppCompatActivity activity;
    private final int mode;

    public StartupLoader(AppCompatActivity activity, int startupModeOverride, PageState callback) {
        this.activity = activity;
        this.mode = startupModeOverride;
        this.callback = callback;

        // The Handler binds to the constructing thread's looper, so the new thread only posts
        // requestDeviceId back to that thread, where it runs after the constructor returns.
        Handler handler = new Handler();
        ViewUtils.showLoadingDialog(activity);

        // 在主线程上请求设备 Id
        Thread thread = new Thread() {
            private void postRequest() {
                requestDeviceId();
            }

            @Override
            public void run() {
                handler.post(() -> postRequest());
            }
        };

        thread.start();
    }

    private void requestDeviceId() {
        new DeviceIdProvider(activity) {
            @Override
            public void onDeviceIdReady(String deviceId) {
                // A null id, which DeviceIdProvider reports on failure, stops start-up here.
                if (deviceId != null) {
                    initApp();
                }
            }
        };
    }

    private void initApp() {
        try {
            AppUtils2.hideKeyboardIfEditing(activity);

            activity.setContentView(R.layout.main); // 设置 layout 资源 main.xml

            MainActivity.initialize(activity);

            // String concatenation turns a null external files directory into the text null rather
            // than throwing.
            AppState.lastMessage = activity.getExternalFilesDir(null) + "";

            if (!DatabaseHelper.databaseExists(activity)) {
                DatabaseHelper.createDatabase(activity);
            }

            DatabaseHelper.upsertConfig(activity, "last_sync_devices", "-99999");
            DatabaseHelper.upsertConfig(activity, "edit_msg_table", "1");

            AppUtils.initViewIds(activity);

            if (AppUtils2.getUserId(activity) > 0) { // 登录了的
                NavigationDrawer navDrawer = new NavigationDrawer(activity, false);
                new PurchaseManager(activity, 0) {
                };
                ParentPagesController parentPagesController = new ParentPagesController(activity);
                // Mode 1, zero or negative reloads the pages; any other positive mode opens the
                // messages page and selects drawer item 4.
                if (mode > 0) {
                    if (mode == 1) {
                        parentPagesController.reloadPages(false);
                    } else {
                        parentPagesController.openMessagesPage();

                        navDrawer.setSelected(4);
                    }
                } else {
                    parentPagesController.reloadPages(false);
                }

                FcmRegistrar.register(activity);
            } else { // 未登录
                ViewUtils.setupRefreshLayout(activity, null, null);
                new NavigationDrawer(activity, true);
                new MainScreenSetup(activity);
            }
        } catch (Exception e) {
            // Any start-up failure is stored with id sdbc-1001 before the fatal error is reported.
            AppLog.saveErrorLog(activity, "sdbc-1001", e);
            ViewUtils.reportFatalError();
        }
    }
}
