/*
 * A bottom-sheet dialog fragment whose content is chosen by the tag it was shown with.
 * onCreateDialog builds a BottomSheetDialog with a custom show and hide animation. onCreateView
 * maps the tag to a layout and a setup helper, passing VotePage an open type taken from the
 * "auto_show" argument. onDismiss clears the session state through HistoryMenuHelper and refreshes
 * vote state for the two vote-related tags. Each callback catches and logs its exceptions instead
 * of rethrowing them.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.ui.HistoryMenuHelper;
import app.upgrade.UpgradeDialogUtils;
import app.vote.VoteManager;
import app.vote.VotePage;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import net.zalrifen.games.app.R;

public class BottomSheetPageFragment extends BottomSheetDialogFragment {



    /**
     * Returns the default dialog when no AppCompatActivity host is available or when building the
     * custom one throws.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            AppCompatActivity activity = getAppCompatActivity();
            if (activity == null)
                return super.onCreateDialog(savedInstanceState);
            Dialog dialog = new BottomSheetDialog(activity);
            // show & hide anims
            Window window = dialog.getWindow();
            // The animation style is written onto the window's layout attributes object before the
            // dialog is returned.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.windowAnimations = R.style.BottomSheetDialogAnimation;
            return dialog;
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Yields null when the fragment is detached. It also yields null when the host is not an
     * AppCompatActivity, because the failed cast is caught and logged.
     */
    private AppCompatActivity getAppCompatActivity() {
        AppCompatActivity appCompat = null;
        try {
            appCompat = (AppCompatActivity) getActivity();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return appCompat;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The superclass dismissal runs first, so the follow-up refresh below cannot stop the
        // dialog from closing.
        super.onDismiss(dialog);
        try {
            String pageName = getTag();
            AppCompatActivity activity = getAppCompatActivity();
            if (pageName == null || activity == null)
                return;
            // Session state is cleared for every tagged dismissal, before any tag-specific
            // refresh.
            HistoryMenuHelper.setSessionQ(activity, null, null);
            switch (pageName) {
                // The vote sheet refreshes the device item and icon and also reports a false vote
                // result from "bottom_fragment". The share sheet only does the two refreshes.
                case "fragment_vote":
                    VoteManager.refreshDeviceItem(activity);
                    VoteManager.updateVoteIcon(activity);
                    VoteManager.reportVoteFalse(activity, "bottom_fragment");
                    break;
                case "fragment_fb_share":
                    VoteManager.refreshDeviceItem(activity);
                    VoteManager.updateVoteIcon(activity);
                    break;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * With "auto_show" true this gives "auto_open". A missing key reads as false and gives
     * "button_open". With no arguments bundle at all it gives null.
     */
    private String getOpenType() {
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                boolean auto = bundle.getBoolean("auto_show");
                return auto ? "auto_open" : "button_open";
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    public void dismissSafely() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A missing tag or activity dismisses the sheet and returns no view. An unmatched tag also
     * returns null, so the sheet has no content.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        try {
            String openType = getOpenType();
            String pageName = getTag();
            AppCompatActivity activity = getAppCompatActivity();
            if (pageName == null || activity == null) {
                dismissSafely();
                return null;
            }
            switch (pageName) {
                case "fragment_vote":
                    // The vote and share tags inflate the same layout, and VotePage tells them
                    // apart by the tag it receives.
                    rootView = inflater.inflate(R.layout.bonus_rate_bottom_layout, container, false);
                    new VotePage(activity, rootView, pageName, true, openType);
                    break;
                case "fragment_fb_share":
                    rootView = inflater.inflate(R.layout.bonus_rate_bottom_layout, container, false);
                    new VotePage(activity, rootView, pageName, true, openType);
                    break;
                // Both upgrade tags hand this fragment to UpgradeDialogUtils along with the
                // inflated view.
                case "fragment_upgrade_zalrifen":
                    rootView = inflater.inflate(R.layout.bottom_need_upgarde_app, container, false);
                    UpgradeDialogUtils.setupUpgradeView(activity, rootView, this);
                    break;
                case "fragment_need_upgrade":
                    rootView = inflater.inflate(R.layout.bottom_required_upgrade, container, false);
                    UpgradeDialogUtils.setupUpgradeView(activity, rootView, this);
                    break;
            }
        } catch (Exception e) {
            // On failure the sheet is dismissed, but any view already inflated is still returned.
            dismissSafely();
            AppLog.logException(e);
        }
        return rootView;
    }


} // BottomSheetPageFragment
