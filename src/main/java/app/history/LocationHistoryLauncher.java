package app.history;

import app.ui.HistoryMenuHelper;

import android.os.Handler;
import android.view.View;

import app.menu.adapter.MenuItem2;

import app.core.AppLog;

import app.navigation.FragmentRequest;
import app.model.LocationPayload;

import app.pages.PageFragment2;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Static helpers that wire a row's location button to the location-history page.
 */
public class LocationHistoryLauncher {

    public LocationHistoryLauncher() {
    }

    /**
     * Marks the device session with mode 7 and attaches the row to the payload, which changes the
     * passed data. The page is added to the back stack so Back returns to the list. Remaining
     * callbacks on the Handler are then cleared.
     */
    private static void showLocationHistory( AppCompatActivity c,  MenuItem2 a,  LocationPayload data,  Handler d) {
        HistoryMenuHelper.setDeviceSession(  c, a, 7);
        data.app=a;
        FragmentRequest fr = new FragmentRequest("fragment_location","page_history", data);
        fr.addToBackStack=true;
        new PageFragment2().openPage(  c, fr);
        d.removeCallbacksAndMessages(null);
    }

    private static void onHistoryClick(  HistoryAdapter fra,   MenuItem2 a,  AppCompatActivity c,  LocationPayload data,  View b) {
        try {
            fra.selectItem(a.getPriority());
            if (a.index == 1) {
                Handler d = new Handler();
                // A 0 ms post runs the page opening after the click handler and selectItem have
                // returned.
                d.postDelayed(() -> showLocationHistory(c, a, data, d), 0);
            } else {
                // Rows with index other than 1 show the pay notice instead of the history page.
                fra.showPayNotice();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void setHistoryClickListener(  AppCompatActivity c,   HistoryAdapter fra,   View b,   MenuItem2 a,  LocationPayload data,  boolean allowEditName) {
        try {
            b.setOnClickListener(
                    (v) -> onHistoryClick(  fra, a, c, data, v));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


}
