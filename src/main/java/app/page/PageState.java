/*
 * Holds one fixed snapshot of pager state: the adapter, position, page and subpage names, and
 * fragment. makeCurrent marks a snapshot as current in a static field, and saveState later writes
 * that snapshot into a Bundle as a JSON string.
 */
package app.page;

import android.os.Bundle;

import app.core.AppLog;

import org.json.JSONObject;

public class PageState {
    public final int adapter;
    public final int position;
    public final String pageName;
    public final String subPageName;
    /**
     * Shared across all instances; makeCurrent sets it and saveState reads it.
     */
    public static PageState current;
    public final int fragment;

    public PageState(int adapter, int position, String pageName, String subPageName, int fragment) {
        this.adapter = adapter;
        this.position = position;
        this.pageName = pageName;
        this.subPageName = subPageName;
        this.fragment = fragment;
    }

    // writes the current page state into the bundle as JSON
    public static void saveState(Bundle bundle){
        try {
            // With no current snapshot, the bundle is left untouched.
            if (current == null) return;
            JSONObject state = new JSONObject();
            state.put("page_adapter", current.adapter);
            state.put("page_position", current.position);
            state.put("page_name", current.pageName);
            state.put("sub_page_name", current.subPageName);
            state.put("page_fragment", current.fragment);

            // The whole snapshot goes under a single key as one JSON string, so whatever restores
            // it has to parse that string back.
            bundle.putString("instanced_key", state.toString());
        } catch (Exception e){
            AppLog.logException(e);
        }
    }

    public void makeCurrent(){
        current = this;
    }
}
