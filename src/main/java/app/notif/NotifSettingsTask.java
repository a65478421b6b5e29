/*
 * Loads the notification settings rows and binds them to the list inside rootView, using the page
 * layout's view ids. The constructor finds the list under rootView, disables it, and reads the
 * notification permission once, with the prompt looked up in rootView. onPreExecute may show a
 * loading dialog, and doInBackground calls NotifRepository.loadSettings with no delay.
 * onPostExecute builds a NotifSettingsAdapter for rootView with that permission as its editable
 * flag. The dialog closes after the first layout of a filled list, or at once when loading
 * returned null.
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
import net.zalrifen.games.customview.NotifSettingsListView;

import app.widget.AsyncLoader;

public class NotifSettingsTask extends AsyncLoader<List<MenuItem2>> {

    private final AppCompatActivity activity;
    private final boolean showLoading;
    /**
     * Needed by initViews to find the list, and it makes the adapter use the page view ids.
     */
    private final View rootView;
    private NotifSettingsListView listView;
    private NotifSettingsAdapter adapter;
    private boolean postPermission;

    public NotifSettingsTask(AppCompatActivity activity, View rootView, boolean showLoading) {
        this.activity = activity;
        this.showLoading = showLoading;
        this.rootView = rootView;
        initViews();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void addLayoutListener() {
        // Hide the loading dialog once the list has been laid out
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Detaches itself on the first layout, so the dialog is dismissed only once.
                listView.removeOnLayoutChangeListener(this);
                ViewUtils.dismissDialog();
            }
        });

        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        try {

            listView = rootView.findViewById(R.id.msg_settings_list_id);

            listView.setNestedScrollingEnabled(false);
            // Stays disabled until onPostExecute enables it.
            listView.setEnabled(false);

            NotifPermissionHelper helper = new NotifPermissionHelper(activity, rootView);
            postPermission = helper.isPostPermission();

        } catch(Exception e) {
            AppLog.logException(e);
        }

    }
    @SuppressLint("NotifyDataSetChanged")
    private void setupList(List<MenuItem2> items) {
        try {
            // A new adapter on each call; postPermission decides whether the switches can be
            // toggled.
            adapter = new NotifSettingsAdapter(activity, items, rootView, postPermission);
            listView.setItemAnimator(null);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if(listView.getLayoutManager() == null) {
                listView.setLayoutManager(new LinearLayoutManager(activity));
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
        return NotifRepository.loadSettings(activity);
    }



    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onPostExecute(List<MenuItem2> result) {
        try {

            listView.setEnabled(true);

            // Null means loading failed: the list is hidden, an empty adapter is installed, the
            // load state is set to 1, and the dialog is dismissed at once because no layout
            // listener will do it.
            if (result == null) {
                listView.setVisibility(View.GONE);
                setupList(new ArrayList<>());
                NotifRepository.setLoadState(activity, 1);
                ViewUtils.dismissDialog();

            } else {
                listView.setVisibility(View.VISIBLE);
                setupList(result);
                addLayoutListener();
            }

        } catch(Exception e) {
            AppLog.logException(e);
            ViewUtils.dismissDialog();
        }
    }

}
