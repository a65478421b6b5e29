/*
 * Mutable record for one navigation entry, bundling display text, state flags, retry counters and
 * references to adapters and the owning activity, all as public fields.
 */
package app.core;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.menu.adapter.MenuItem2;
import app.notif.NotifSettingsAdapter;
import app.webblock.WebsitesAdapter;

public class NavItem {
    public String label;
    public String subtitle;
    public String iconUrl;
    public View view;
    public boolean enabled;
    public boolean visible;
    public String url;
    public String hint;
    public int attempts;
    public int retries;
    public boolean loading;
    public NotifSettingsAdapter adapter;
    public WebsitesAdapter callback;
    public MenuItem2 listener;
    public String title;
    public int fragmentIndex;
    public String tag;
    public AppCompatActivity activity;
    /** Set by server-call failures; AppUtils.applyErrorMessage then shows the network error text. */
    public boolean isNetworkError;

    /**
     * Each constructor zeroes retries and attempts, clears loading and stores the activity and
     * fragment index; here the label argument goes to title, not to the label field, and only this
     * constructor sets tag.
     */
    public NavItem(AppCompatActivity parent, String label, int index, String tag) {
        this.retries = 0;
        this.attempts = 0;
        this.loading = false;

        this.activity = parent;
        this.title = label;
        this.fragmentIndex = index;
        this.tag = tag;
    }

    public NavItem(AppCompatActivity activityBase, String title, int fragmentIndex) {
        this.retries = 0;
        this.attempts = 0;
        this.loading = false;

        this.activity = activityBase;
        this.title = title;
        this.fragmentIndex = fragmentIndex;
    }

    /**
     * Leaves title null, just as the two shorter constructors leave tag null.
     */
    public NavItem(AppCompatActivity activityBase, int position) {
        this.retries = 0;
        this.attempts = 0;
        this.loading = false;

        this.activity = activityBase;
        this.fragmentIndex = position;
    }


}
