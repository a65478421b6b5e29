package app.ui;

import org.json.JSONObject;

public class AppState {

    public static boolean enabled = true;

    public static JSONObject configJson = null;

    public static JSONObject settingsJson = null;

    /**
     * The captcha check reads index 0 as the input field and index 1 as the image.
     */
    public static int[] viewIds;

    public static long lastSyncTime;
    public static long lastUpdateTime;
    public static long lastPingTime;
    public static long lastCheckTime;
}
