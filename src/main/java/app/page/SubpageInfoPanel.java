/*
 * Shows an animated info panel over certain device subpages when payment is paused, the
 * subscription is inactive, or the child's app is older than the stored version. refresh reads the
 * current subpage and maps it to a code. It then loads the device session and access rights,
 * builds colored messages and hands them to showMessages. showMessages renders them as HTML and
 * shows the panel only when recordValue gets a nonzero stamp for that device and code from the
 * static cache; otherwise it hides the panel. Visibility changes other than hideInfo go through
 * setVisibilityDelayed, which posts the animation after the configured delay.
 */
package app.page;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;
import app.core.AppState;
import app.core.DialogConfig;
import app.html.HtmlListBuilder;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.HistoryMenuHelper;
import app.ui.ViewUtils;
import app.widget.TouchAction;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;

import access.AccessRights;

import app.text.ColoredMessage;

public class SubpageInfoPanel {

    private final AppCompatActivity activity;
    private final View infoRoot;
    private final TextView infoText;
    /**
     * Static, so stamps survive across panel instances; the inner map is keyed by the codes from
     * getPageCode.
     */
    private static final ArrayMap<String, ArrayMap<Integer, Long>> cache = new ArrayMap<>();  // key - device, value - timestamps by page code
    private final long delay;

    public SubpageInfoPanel(AppCompatActivity act, long delay){
        activity = act;
        infoText = activity.findViewById(R.id.no_payment_info_id);
        infoRoot = activity.findViewById(R.id.subpage_info_root_id);
        // A zero delay is replaced by 100 ms; any other value is kept as given.
        this.delay = delay == 0 ? 100L : delay;
    }

    private long getCachedValue(String device, int subPageCode){
        // A null device, or a missing entry at any level, yields 0, which recordValue then passes
        // on as the previous stamp.
        if (device == null) return 0;
        try {
            if (cache.containsKey(device)) {
                ArrayMap<Integer, Long> map = cache.get(device);
                if (map != null && map.containsKey(subPageCode)) {
                    Long value = map.get(subPageCode);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }catch (Exception e){
            AppLog.logException(e);
        }

        return 0;
    }

    // maps a subpage name to its page code, 0 if unknown
    private int getPageCode(String subPage){
        try {
            // A null subPage throws here and is caught, giving 0 like any unlisted name; refresh
            // stops when it gets 0.
            switch (subPage){
                case "page_device_apps": return 4;
                case "page_time_zones": return 3;
                case "page_websites": return 5;
                case "page_history": return 2;
                case "page_location": return 7;
            }
        }catch (Exception e){
            AppLog.logException(e);
        }
        return 0;
    }

    private void animateVisibility(int visibility){
        ViewUtils.animateExpand(infoRoot, infoRoot, 0, visibility);
    }

    // return true if info must be shown
    private boolean recordValue(String device, int subPageCode) {
        try {
            long prevStamp = getCachedValue(device, subPageCode);
            // The constant 180 and the previous stamp go to computeNextTimestamp; a 0 result means
            // the info is not shown and the cache stays unchanged.
            long newStamp = AppUtils.computeNextTimestamp(180L, prevStamp);
            if (newStamp == 0) {
                return false;
            }

            // Creates the device's inner map on first use; the put below stores it, so a freshly
            // created map gets registered under the device.
            ArrayMap<Integer, Long> map = cache.get(device);
            if (map == null) {
                map = new ArrayMap<>();
            }
            map.put(subPageCode, newStamp);
            cache.put(device, map);
        }catch (Exception e){
            AppLog.logException(e);
        }
        return true;
    }

    private void setCloseListener(){
        try {
            View closeView = activity.findViewById(R.id.info_subpage_close_id);
            if (closeView == null) return;
            // Touching the close view hides the panel through the same delayed animation used
            // elsewhere.
            closeView.setOnTouchListener(new TouchAction() {
                @Override
                public void onAction() {
                    setVisibilityDelayed(View.GONE);
                }
            });
        }catch (Exception e){
            AppLog.logException(e);
        }
    }

    private void showMessages(List<ColoredMessage> messages, String device, int subPageCode){
        try {
            // Because of the || order, recordValue runs and stamps the cache only when there are
            // messages to show.
            if (messages == null || messages.size() == 0 || !recordValue(device, subPageCode)) {
                setVisibilityDelayed(View.GONE);
                return;
            }

            String msgHtml = new HtmlListBuilder(messages, 0, false).toHtml();
            infoText.setText(AppUtils.htmlToSpannedNoContext(msgHtml));

            setVisibilityDelayed(View.VISIBLE);
        }catch (Exception e){
            AppLog.logException(e);
        }
    }

    private void setVisibilityDelayed(int visibility){
        // Nothing is posted when the panel view is missing or is already in the requested state.
        if(infoRoot == null || visibility == infoRoot.getVisibility()) return;
        if(visibility == View.VISIBLE){
            // The close listener is attached before the show is posted, so it is in place by the
            // time the panel appears.
            setCloseListener();
        }

        // The animation runs after the delay in ms, through a Handler created on the calling
        // thread.
        new Handler().postDelayed(() -> animateVisibility(visibility), delay);
    }

    public void hideInfo(){
        if(infoRoot != null){
            // Hides the panel at once, without the delay or the animation used by the other paths.
            infoRoot.setVisibility(View.GONE);
        }
    }

    public void refresh(){
        try {

            // With no access rights in shared state, nothing is decided and the panel keeps
            // whatever visibility it had.
            if (infoRoot == null || AppState.cacheStore == null) return;

            String subPage = ViewUtils.getSubpage(activity);
            if (subPage == null) return;

            int subPageCode = getPageCode(subPage);
            if (subPageCode == 0) return;

            DialogConfig session = HistoryMenuHelper.getSession(activity, subPageCode);
            if (session == null) return;
            String device = session.device;
            String kidOS = session.kidOs;
            String deviceName = session.deviceName;
            if (device == null || kidOS == null || deviceName == null) return;
            // The name is HTML-encoded because it is spliced into message text that showMessages
            // renders as HTML.
            deviceName = TextUtils.htmlEncode(deviceName);

            int kidVersion = AppUtils.getDeviceAppVersion(activity, device);
            // True when the stored version is higher than the device's app version, e.g. stored 30
            // and device 24.
            boolean oldVersion = AppUtils2.getStoredVersion(activity) > kidVersion;   // old version
            AccessRights rights = AppState.cacheStore;
            boolean active = rights.active;
            boolean paymentPaused = rights.paymentPaused;
            // An active, unpaused subscription and an up-to-date device leave nothing to report,
            // so the panel is hidden.
            if (active && !oldVersion && !paymentPaused) {
                setVisibilityDelayed(View.GONE);
                return;
            }

            boolean isDesktop = kidOS.equals("windows") || kidOS.equals("mac");
            List<ColoredMessage> messages = new ArrayList<>();

            if (paymentPaused) {
                String msg = activity.getString(R.string.abc_payment_pause);
                messages.add(new ColoredMessage(msg, "#ff6600"));

                // On non-desktop devices, while AppState.paused is set, a green note follows the
                // orange payment message.
                if (!isDesktop && AppState.paused) {
                    msg = activity.getString(R.string.abc_location_is_free);
                    messages.add(new ColoredMessage(msg, "#2cb158"));
                }

            } else if (!active) {
                String msg = null;
                AccessRights currentRights = AppState.cacheStore;
                if (currentRights != null) {
                    // The inactive reason depends on subscribeOff, and the rules note is appended
                    // to either text.
                    msg = currentRights.subscribeOff ? activity.getString(R.string.abc_subscribe_off3)
                            : activity.getString(R.string.abc_subscribe_inactive);
                }

                if (msg != null) {
                    msg += ", " + activity.getString(R.string.abc_rules_no_func2);
                    messages.add(new ColoredMessage(msg, "#ff6600"));
                }

                if (!isDesktop && AppState.paused) {
                    msg = activity.getString(R.string.abc_location_is_free);
                    messages.add(new ColoredMessage(msg, "#2cb158"));
                }
            }

            // Desktop devices skip the version check. For example, an active, unpaused windows
            // device with an old app gets an empty list, and showMessages hides the panel.
            if (isDesktop) {  // desktop
               showMessages(messages, device, subPageCode);
                return;
            }

            // android
            if (oldVersion) {
                String msg = activity.getString(R.string.abc_old_kid_version_phone)
                        .replace("%app_name%", "<b>Watchly</b>");

                // Other subpages keep the base old-version text. On websites with kidVersion below
                // 24 that text is replaced, and on history it gets one of two suffixes, chosen by
                // whether kidVersion is below 24.
                switch (subPage) {
                    case "page_websites":
                        if (kidVersion < 24) {
                            msg = activity.getString(R.string.abc_panterow_old_version_android)
                                    .replace("%kid_name%", "<b>" + deviceName + "</b>");
                        }
                        break;
                    case "page_history":
                        if (kidVersion < 24) {
                            msg += " " + activity.getString(R.string.abc_no_history_work)
                                    .replace("%kid_name%", "<b>" + deviceName + "</b>");
                        } else {
                            msg += " " + activity.getString(R.string.abc_need_update_kid_app)
                                    .replace("%kid_name%", "<b>" + deviceName + "</b>");
                        }
                        break;
                }
                messages.add(new ColoredMessage(msg, "#ff6600"));
            }

            showMessages(messages, device, subPageCode);

        }catch (Exception e){
            AppLog.logException(e);
        }
    }
}
