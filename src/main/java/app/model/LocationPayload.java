package app.model;

import app.menu.adapter.MenuItem2;

/**
 * One location handed to the map page: the history row it came from (if any), its coordinates and
 * accuracy radius, the address shown in the bubble and the bubble's detail line.
 */
public class LocationPayload {
    public MenuItem2 app;
    public String locationText;
    public double latitude;
    public double longitude;
    public int accuracy;
    public String address;
    public String detail;
}
