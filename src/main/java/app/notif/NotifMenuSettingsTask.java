/*
 * Loads the notification settings rows and binds them to the menu list, using view ids looked up
 * in the activity. The constructor finds the list, disables it and reads the notification
 * permission once. onPreExecute may show a loading dialog, and doInBackground waits 300 ms and
 * then calls NotifRepository.loadSettings. onPostExecute builds a NotifSettingsAdapter whose
 * editable flag is that permission result. The loading dialog closes after the first layout of a
 * filled list, or at once when loading returned null.
 */
package app.notif;

import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.menu.adapter.MenuItem2;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.NotifSettingsListViewMenu;

import app.widget.AsyncLoader;

public class NotifMenuSettingsTask extends AsyncLoader<List<MenuItem2>> {

    private final AppCompatActivity activity;
    private final boolean showLoading;
    private NotifSettingsListViewMenu menuListView;
    private NotifSettingsAdapter adapter;
    /**
     * Captured once in initViews and handed to the adapter as its editable flag; it is not checked
     * again when loading finishes.
     */
    private boolean postPermission;

    public NotifMenuSettingsTask(AppCompatActivity activity, boolean showLoading) {
        this.activity = activity;
        this.showLoading = showLoading;
        initViews();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void addLayoutListener() {
        // Hide the loading dialog once the list has been laid out
        menuListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Removed on its first call so the dialog is dismissed once per load, not on every
                // later relayout.
                menuListView.removeOnLayoutChangeListener(this);
                ViewUtils.dismissDialog();
            }
        });

        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        try {

            menuListView = activity.findViewById(R.id.msg_settings_list_menu_id);

            menuListView.setNestedScrollingEnabled(false);
            // Kept disabled until onPostExecute enables it, so rows cannot be used while loading.
            menuListView.setEnabled(false);

            NotifPermissionHelper helper = new NotifPermissionHelper(activity, null);
            postPermission = helper.isPostPermission();

        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void setupList(List<MenuItem2> items) {
        try {

            adapter = new NotifSettingsAdapter(activity, items, null, postPermission);
            menuListView.setItemAnimator(null);
            menuListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Set only when missing, so a list that already has a layout manager keeps it.
            if(menuListView.getLayoutManager() == null) {
                menuListView.setLayoutManager(new LinearLayoutManager(activity));
            }

            ViewUtils.setViewVisible(activity, R.id.web_history_root_page, true);

        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onPreExecute() {

        if(showLoading) {
            ViewUtils.showLoadingDialog(activity, true, false);
        }
    }

    @Override
    public List<MenuItem2> doInBackground() {

        try {
            Thread.sleep(300);
        } catch(Exception e) {
            AppLog.logException(e);
        }

        return NotifRepository.loadSettings(activity);
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onPostExecute(List<MenuItem2> result) {
        try {

            menuListView.setEnabled(true);

            // A null load hides the list but still installs an empty adapter; the dialog is
            // dismissed here because no layout listener is added on this path.
            if (result == null) {
                menuListView.setVisibility(View.GONE);
                setupList(new ArrayList<>());
                NotifRepository.setLoadState(activity, 1);
                ViewUtils.dismissDialog();

            } else {
                menuListView.setVisibility(View.VISIBLE);
                setupList(result);
                addLayoutListener();
            }

        } catch(Exception e) {
            AppLog.logException(e);
            ViewUtils.dismissDialog();
        }

    }

}
