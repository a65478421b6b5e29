package app.core;

import android.view.View;

/**
 * The per-key session that ViewDataStore keeps (device shown on a subpage, loading view, history
 * menu selection, dialog anchor). HistoryMenuHelper.setDeviceSession writes the device under
 * token/title/platform and under the names the page readers use (device/deviceId, deviceName,
 * kidOs).
 */
public class DialogConfig {
    public String token;
    public String title;
    public String platform;
    public String device;
    public String deviceId;
    public String deviceName;
    public String kidOs;
    // True when the history page was opened for a device and still has to sync.
    public boolean isActive;
    public String session;
    public View view;
    public int menuId;
    public String label;
    public View anchorView;
    public long lastShown;
}
