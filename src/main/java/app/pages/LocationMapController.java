/*
 * Shows one reported location on an osmdroid MapView inside a page. The constructor stores its
 * inputs and calls init. init loads the label strings and the device name, then either shows an
 * error page or goes on to initMap. initMap sets up tiles and zoom, centres the map on the point,
 * and adds the my-location overlay, the accuracy circle and the marker. It then calls
 * updateAddress, which uses the stored address, a local LocationRecord lookup or an online
 * reverse-geocoding request, and finally opens the marker's info bubble. The marker must exist
 * before updateAddress runs. Taps on the marker or the circle toggle the bubble, and the GPS icon
 * re-centres the map.
 */
package app.pages;

import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.history.HistoryAdapter;
import app.history.LocationRecord;
import app.model.LocationPayload;
import app.menu.adapter.MenuItem2;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

import map.LocationBubble;
import map.LocationSync;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.WebHistoryListView;

import org.json.JSONObject;
import org.osmdroid.views.MapView;

public class LocationMapController {

    private MapView mapView;

    /**
     * Address shown as the bubble title; it may hold one of the placeholder strings below, and
     * needsAddressLookup treats those as "no address".
     */
    private String address;
    private String detail;
    private String title;
    private GeoPoint point;
    private Marker marker;
    /**
     * The three resource strings are loaded in init and compared against the address to decide
     * whether a lookup is still needed.
     */
    private String noLocationText;
    private String locationText;
    private String locationText2;

    private final LocationPayload location;
    private final boolean useDateTime;
    private final boolean animated;
    private final AppCompatActivity act;
    private final View rootView;
    private final MenuItem2 device;
    private final String language;

    public LocationMapController(
            AppCompatActivity act,
            View rootView,
            boolean useDateTime,
            boolean animated,
            LocationPayload location,
            MenuItem2 device) {
        this.act = act;
        this.rootView = rootView;
        this.language = AppUtils2.getLanguageCodeOrDefault("en");
        this.animated = animated;
        this.useDateTime = useDateTime;
        this.location = location;
        this.device = device;
        this.init();
    }

    private void showBubble() {
        // Builds a new info window each time it is called, so the current address and detail are
        // always what the bubble shows.
        LocationBubble bubble = new LocationBubble(R.layout.bonuspack_bubble, this.mapView, this.marker);
        bubble.setTitle(this.address);
        if (this.detail != null) {
            // The subtitle joins the page's title label (date-time or last location) and the
            // detail with an HTML line break; it is set only when a detail exists.
            bubble.setSubDescription(this.title + ":<br>" + this.detail, 12);
            bubble.fitWidths();
        }
        this.marker.setInfoWindow(bubble);
    }

    // OpenStreetMap Mapnik tiles.
    private void configureTileSource() {
        try {
            // Zoom range 0 to 21 with 256-pixel PNG tiles, spread over three mirror hosts.
            XYTileSource source = new XYTileSource(
                    "HttpMapnik", 0, 21, 256, ".png",
                    new String[]{
                            "http://a.tile.openstreetmap.org/",
                            "http://b.tile.openstreetmap.org/",
                            "http://c.tile.openstreetmap.org/"},
                    "\u00a9 OpenStreetMap contributors");
            this.mapView.setTileSource(source);
        } catch (Exception ex) {
            // If building the custom source throws, the map falls back to osmdroid's built-in
            // Mapnik source, so it still gets tiles.
            this.mapView.setTileSource(TileSourceFactory.MAPNIK);
        }
    }

    private void toggleBubble() {
        try {
            // With no address yet, a tap starts the lookup, and the bubble opens when the lookup
            // finishes; otherwise the tap toggles an info window that is already built.
            if (this.address == null || this.address.length() < 1) {
                this.updateAddress();
            } else {
                if (!this.marker.getInfoWindow().isOpen())
                    this.marker.showInfoWindow();
                else this.marker.closeInfoWindow();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void initMap() {
        try {
            IConfigurationProvider settings = Configuration.getInstance();
            // The osmdroid configuration is loaded from the default shared preferences before the
            // map's tile source and data connection are set up.
            settings.load(this.act, PreferenceManager.getDefaultSharedPreferences(this.act));
            // Clearing the view's overlays first means that overlays left from an earlier setup of
            // the same view are not stacked under the new ones.
            this.mapView.getOverlays().clear();
            this.configureTileSource();
            this.mapView.setUseDataConnection(true);
            this.mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
            this.mapView.setMultiTouchControls(true);
            IMapController mapViewController = this.mapView.getController();

            // The starting zoom depends on the location's accuracy; the user can then zoom freely
            // between 4 and 22.
            double zoomLevel = this.zoomForAccuracy();
            mapViewController.setZoom(zoomLevel);
            this.mapView.setMinZoomLevel(4D);
            this.mapView.setMaxZoomLevel(22D);
            this.mapView.setClickable(true);
            // center map on location
            this.point = new GeoPoint(this.location.latitude, this.location.longitude);
            // The animated flag picks a smooth pan to the point or an instant jump to it.
            if (this.animated) {
                mapViewController.animateTo(this.point);
            } else {
                mapViewController.setCenter(this.point);
            }
            // add my location icon
            this.addMyLocationOverlay();
            // add accuracy circle
            this.addAccuracyCircle();
            // add marker
            this.addMarker();
            // updates address in background
            this.updateAddress();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void addAccuracyCircle() {
        try {
            Polygon accuracyCircle = new Polygon(this.mapView);
            // The polygon approximates a circle around the point, with the location's accuracy as
            // its radius in metres.
            accuracyCircle.setPoints(Polygon.pointsAsCircle(this.point, this.location.accuracy));
            accuracyCircle.setFillColor(536897279);
            accuracyCircle.setStrokeColor(Color.RED);
            accuracyCircle.setStrokeWidth(2F);
            this.mapView.getOverlays().add(accuracyCircle);
            // A tap inside the circle behaves the same as a tap on the marker.
            accuracyCircle.setOnClickListener(
                (overlay, view, geoPoint) ->
                    this.onCircleTap(overlay, view, geoPoint));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void addMyLocationOverlay() {
        try {
            MyLocationNewOverlay flashingMarker = new MyLocationNewOverlay(
                    new GpsMyLocationProvider(this.act), this.mapView);
            // The overlay follows the device's own GPS position, which is separate from the
            // reported location that the marker shows.
            flashingMarker.enableMyLocation();
            this.mapView.getOverlays().add(flashingMarker);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void addMarker() {
        try {
            this.marker = new Marker(this.mapView);
            this.marker.setPosition(this.point);
            // The horizontal centre and bottom edge of the icon sit on the point, so the tip of
            // the pin marks the location.
            this.marker.setAnchor(0.5f, 1.0f);
            this.marker.setIcon(AppUtils.loadDrawable(this.act,
                    R.drawable.ic_baseline_map_marker_red_32));
            this.marker.setOnMarkerClickListener((pin, view) -> this.onMarkerTap(pin, view));
            this.mapView.getOverlays().add(marker);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void updateAddress() {
        try {
            // An address that is already usable skips both lookups and opens the bubble straight
            // away.
            if (!this.needsAddressLookup()) {
                this.showBubble();
                this.marker.showInfoWindow();
                return;
            }
            // check if address exists
            final LocationRecord record = new LocationRecord(
                    this.act, this.location.latitude, this.location.longitude, language);
            // The local record is checked first; only a null result leads to the network request
            // below.
            this.address = record.lookupAddress();
            // address unknown: look it up online
            if (this.address == null) {
                // This is the same resource string as noLocationText, so a failed lookup leaves an
                // address that needsAddressLookup treats as missing, and a later tap retries the
                // lookup.
                final String noLocationMessage =
                        this.act.getString(R.string.no_loc_addr);
                ServerCallTask m_server =
                        new ServerCallTask(false) {
                            @Override
                            public void onSuccess(JSONObject res) {
                                try {
                                    if (res == null) {
                                        // No local named address exists yet at this point, so this
                                        // assigns the controller's field.
                                        address = noLocationMessage;
                                    } else {
                                        String addressType =
                                                JsonUtils.getString(res, "addresstype");
                                        JSONObject addr =
                                                JsonUtils.getJsonObject(res, "address");
                                        // This local shadows the field, which is why the lines
                                        // below write to it through LocationMapController.this.
                                        String address = record.formatAddress(addr, addressType);
                                        // An empty formatted result is shown as the placeholder
                                        // and is not saved, so a later tap looks it up again.
                                        if (address == null || address.equals("")) {
                                            LocationMapController.this.address = noLocationMessage;
                                        } else {
                                            LocationMapController.this.address = address;
                                            // Only a real address is passed to the history list
                                            // and persisted with its coordinates and language.
                                            updateHistoryAddress(
                                                    LocationMapController.this.address);
                                            LocationSync.saveAddress(act,
                                                    address,
                                                    location.latitude,
                                                    location.longitude,
                                                    language,
                                                    false);
                                        }
                                    }
                                } catch (Exception ex) {
                                    AppLog.logException(ex);
                                } finally {
                                    // The finally block opens the bubble even when parsing the
                                    // response throws, so a tap always ends with something shown.
                                    showBubble();
                                    marker.showInfoWindow();
                                }
                            }

                            @Override
                            public void onError(int error) {
                                // On a network error the bubble shows the placeholder text instead
                                // of an address.
                                address = noLocationMessage;
                                showBubble();
                                marker.showInfoWindow();
                            }
                        };
                // The base address can be overridden by a system property. Example: lat 48.1, lon
                // 11.5 and language de give the query
                // ?format=json&lat=48.1&lon=11.5&accept-language=de.
                String url = System.getProperty("parent.geocoder.url", "https://nominatim.openstreetmap.org/reverse") + "?format=json"
                        + "&lat=" + this.location.latitude + "&lon=" + this.location.longitude
                        + "&accept-language=" + language;
                // The request takes the callback above; its result arrives later through onSuccess
                // or onError, not as a return value here.
                new ServerRequest(url, m_server);
            } else {
                // show bubble
                this.showBubble();
                this.marker.showInfoWindow();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private double zoomForAccuracy() {
        double zoomLevel = 19;
        // Larger error means wider view. Example: accuracy 300 passes > 200 and gives zoom 16.
        // Exactly 50 fails every test and keeps 19, because each comparison is strict.
        if (this.location.accuracy > 1500) zoomLevel = 13;
        else if (this.location.accuracy > 1000) zoomLevel = 14;
        else if (this.location.accuracy > 500) zoomLevel = 15;
        else if (this.location.accuracy > 200) zoomLevel = 16;
        else if (this.location.accuracy > 100) zoomLevel = 17;
        else if (this.location.accuracy > 50) zoomLevel = 18;
        return zoomLevel;
    }

    private void setupGpsIcon() {
        try {
            LinearLayout gpsIcon = this.rootView.findViewById(R.id.map_gps_icon);
            ViewUtils.Size size = ViewUtils.getScreenSize(this.act);
            // Without a screen size the icon keeps its layout size and gets no click listener.
            if (size == null)
                return;
            // 10% of width
            int width = size.width / 100 * 10;
            // The width is divided before it is multiplied, so integer division truncates: a width
            // of 1080 gives 10 * 10 = 100, and so does 1079.
            gpsIcon.getLayoutParams().height = width;
            gpsIcon.getLayoutParams().width = width;
            gpsIcon.setOnClickListener(v -> this.onGpsIconClick(v));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private boolean needsAddressLookup() {
        // Starts as true so that if the comparison throws, a lookup is still attempted.
        boolean lookup = true;
        try {
            lookup =
                    (this.address == null
                    || this.address.length() < 1
                    || this.address.equals(this.noLocationText)
                    || this.address.equals(this.locationText)
                    || this.address.equals(this.locationText2));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return lookup;
    }

    private boolean onCircleTap(
            Polygon cve,
            MapView mapView,
            GeoPoint eventPos) {
        this.toggleBubble();
        // Returning true marks the tap as handled, so osmdroid does not also run its default
        // handling for it.
        return true;
    }

    private boolean onMarkerTap(
        Marker marker,
        MapView mapView) {
        this.toggleBubble();
        // As with the circle, the tap is consumed so the marker's default info-window handling
        // does not run on top of the toggle.
        return true;
    }

    private void onGpsIconClick(View view) {
        IMapController mapViewController = this.mapView.getController();
        if (mapViewController == null)
            return;
        // The GPS icon restores the zoom based on accuracy and pans back to the reported point,
        // not to the device's own position.
        double zoomLevel = this.zoomForAccuracy();
        mapViewController.setZoom(zoomLevel);
        mapViewController.animateTo(this.point);
    }

    private void onDelayedStart() {
        ViewUtils.openSideMenu(this.act);
    }

    /**
     * Loads strings and views, then sets up the map.
     */
    private void init() {
        try {
            // The side menu is opened 100 ms later, on the looper of the thread that builds the
            // controller.
            new Handler().postDelayed(
                    () -> this.onDelayedStart(), 100);
            // init strings
            this.noLocationText = this.act.getString(R.string.no_loc_addr);
            this.locationText = this.act.getString(R.string.abc_location);
            this.locationText2 = this.act.getString(R.string.abc_location2);
            // load map
            mapView = rootView.findViewById(R.id.mapView);
            // show name
            TextView mapDeviceName =
                    (TextView) rootView.findViewById(R.id.map_device_name);
            // The name is set only when the view exists and the device has a title.
            if (mapDeviceName != null)
                if (this.device.title != null)
                    mapDeviceName.setText(this.device.title);
            // The label depends on useDateTime and later prefixes the detail line in the bubble.
            this.title = useDateTime
                    ? this.act.getString(R.string.abc_datetime_location)
                    : this.act.getString(R.string.last_location);
            // Without a location or a map view, the page is closed and an error is shown; none of
            // the map setup below runs.
            if (this.location == null || this.mapView == null) {
                this.showLocationError();
                return;
            }
            // The address and detail delivered with the payload seed the bubble; a non-placeholder
            // address here means no lookup is made.
            this.address = this.location.address;
            this.detail = this.location.detail;
            this.setupGpsIcon();
            this.initMap();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void showLocationError() {
        try {
            // The location page is dismissed by its fragment tag before the error information is
            // shown, with retries set to 1.
            new PageFragment2().dismissPage(this.act, "fragment_location");
            NavItem item = new NavItem(
                    this.act, this.act.getString(R.string.tech_error), 0, "loc_map_error");
            item.retries = 1;
            ViewUtils.showErrorInfo(item);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Rewrites the title of this device's history entry to the new address; it does nothing when
     * the list or its adapter is absent.
     */
    private void updateHistoryAddress(String address) {
        try {
            if (this.device == null)
                return;
            WebHistoryListView historyList =
                    this.act.findViewById(R.id.web_history_list_id);
            if (historyList != null) {
                HistoryAdapter adapter = (HistoryAdapter) historyList.getAdapter();
                if (adapter != null)
                    adapter.updateTitle(this.device, address);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
