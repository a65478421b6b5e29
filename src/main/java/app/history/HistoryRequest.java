package app.history;

import androidx.appcompat.app.AppCompatActivity;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.ComboDateView;

/**
 * Shows the stored history of a device for the day the page's date field shows, under the current
 * history menu filter.
 */
public class HistoryRequest extends HistoryLoader {
    public HistoryRequest(AppCompatActivity activity, String deviceId, boolean showLoading) {
        super(activity, ((ComboDateView) activity.findViewById(R.id.date_picker_id)).getDate("page_history"),
                deviceId, showLoading);
    }
}
