/*
 * Reads whether notifications may be posted and shows or hides the permission prompt view to
 * match, looking it up under hostView when one is given and in the activity otherwise. The
 * constructor runs checkPermission before bindSwitch because bindSwitch needs permRoot. A tap on
 * the prompt's switch row then requests the permission.
 */
package app.notif;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.permission.PermissionChecker;

import net.zalrifen.games.app.R;

public class NotifPermissionHelper {

    private final AppCompatActivity activity;
    private final View hostView;

    private View permRoot;
    /**
     * Fixed at construction; isPostPermission returns this cached value without checking again.
     */
    private boolean postPermission;

    public NotifPermissionHelper(AppCompatActivity activity, View hostView) {

        this.activity = activity;
        this.hostView = hostView;

        checkPermission();
        bindSwitch();
    }

    private void checkPermission() {
        try {

            boolean granted = PermissionChecker.isGranted(activity);

            int visibility = View.VISIBLE;

            if (granted) {
                postPermission = true;
                visibility = View.GONE;
            } else {
                postPermission = false;
            }

            AppLog.logDebug("app11", "isPostPermission = " + postPermission);

            if (hostView != null) {
                permRoot = hostView.findViewById(R.id.notif_perms_root_id);
            } else {
                permRoot = activity.findViewById(R.id.notif_perms_root_id);
            }

            permRoot.setVisibility(visibility);

        } catch(Exception e) {
            AppLog.logException(e);
            // On any failure, including a prompt view that is not found, the state falls back to
            // granted.
            postPermission = true;
        }
    }

    private void onPermissionClick(View v) {
        PermissionChecker.request(activity);
    }

    public boolean isPostPermission() {
        return postPermission;
    }

    public void bindSwitch() {

        if (permRoot == null) {
            // No prompt view was found, so there is no switch row to bind.
            return;
        }

        View switchRoot = permRoot
                .findViewById(R.id.notif_perms_switch_root_id);

        if (switchRoot != null) {
            switchRoot.setOnClickListener(this::onPermissionClick);
        }
    }
}
