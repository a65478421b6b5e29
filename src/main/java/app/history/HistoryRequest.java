package app.history;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the stored history of a device over all days, under the current history menu filter.
 */
public class HistoryRequest extends HistoryLoader {
    public HistoryRequest(AppCompatActivity activity, String deviceId, boolean showLoading) {
        super(activity, null, deviceId, showLoading);
    }
}
