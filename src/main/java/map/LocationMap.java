package map;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.menu.adapter.MenuItem2;
import app.model.LocationPayload;
import app.pages.LocationMapController;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import net.zalrifen.games.app.R;

/**
 * Shows one location of the device stored in "page_location_data" on the location page. The last
 * one shown stays in instance, so a pushed location can be compared with it.
 */
public class LocationMap {

    public static LocationMap instance;

    public double lat;
    public double lon;
    public double distance;
    public long timestamp;

    /**
     * addrChanged animates the map to the new point; demo marks the logged-out demo page.
     */
    public LocationMap(AppCompatActivity activity, double lat, double lon, double distance, String datetime,
                       long timestamp, boolean addrChanged, boolean demo) {
        this.lat = lat;
        this.lon = lon;
        this.distance = distance;
        this.timestamp = timestamp;
        instance = this;
        try {
            LocationPayload payload = new LocationPayload();
            payload.latitude = lat;
            payload.longitude = lon;
            payload.accuracy = (int) distance;
            payload.detail = datetime;
            MenuItem2 device = new MenuItem2();
            device.token = JsonUtils.getStoredString(activity, "page_location_data", "device_id");
            device.title = JsonUtils.getStoredString(activity, "page_location_data", "name");
            View root = activity.findViewById(R.id.page_location_id);
            ViewUtils.dismissDialog();
            new LocationMapController(activity, root, datetime != null, addrChanged, payload, device);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
