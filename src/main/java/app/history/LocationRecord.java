package app.history;

import app.ui.AppUtils2;
import app.ui.JsonUtils;

import android.content.Context;

import app.core.AppLog;

import java.util.HashMap;

import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONObject;

import app.database.DatabaseHelper;

/**
 * Holds one location entry. It is either parsed from stored JSON by parseLocation, or built from
 * query coordinates for lookupAddress. The no-argument constructor leaves context, json and the
 * query fields unset.
 */
public class LocationRecord {
    private String json,preferredLang;
    public String fullAddress,dateTime,provider;
    double latitude,longitude;
    int accuracy;
    private Context context;
    private double queryLatitude,queryLongitude;
    private static HashMap<String,String> addressCache;
    private static String language;

    public LocationRecord(Context c, String json) {
        this.context=c;
        this.json=json;
        init();
    }

    public LocationRecord(Context c, double latitude, double longitude, String preferredLang) {
        this.context=c;
        this.queryLatitude=latitude;
        this.queryLongitude=longitude;
        this.preferredLang=preferredLang;
        init();
    }

    /**
     * addressCache and language are static, so all instances share them. language is set once by
     * whichever instance initialises first, and later preferredLang values are ignored.
     */
    private void init(){
        if (addressCache==null) addressCache=new HashMap<>();
        if (language==null){
            if (preferredLang!=null)language=preferredLang;
            else language=AppUtils2.getLanguageCodeOrDefault("en");
        }
    }

    public LocationRecord(){
    }

    public String lookupAddress() {
        try {
            String where = "loc_latitude='" + queryLatitude + "' and loc_longitude='" + queryLongitude + "' and device_lang='" + language + "'";
            // The key joins the parts with "|", e.g. 1.5, 2.0 and "en" give "1.5|2.0|en".
            String cacheKey=String.valueOf(queryLatitude) + "|" + queryLongitude + "|" + language;
            // Once the cache passes 10000 entries it is emptied in one go rather than trimmed
            // entry by entry.
            if (addressCache.size()>10000) {
                addressCache.clear();
            }
            if (addressCache.containsKey(cacheKey)) {
                return addressCache.get(cacheKey);
            } else {
                JSONObject data = DatabaseHelper.queryFirst(context,where, DataBaseProvider.locAddrUri);
                if (data != null) {
                    String result = JsonUtils.getString(data,"full_loc_address");
                    // Only non-null addresses are cached, so a miss queries the database again on
                    // the next call.
                    if (result != null) {
                        addressCache.put(cacheKey, result);
                        return result;
                    }
                }
            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Returns null when there is no row, no address field, or any exception.
        return null;
    }

    /**
     * Joins the parts into one ", "-separated line, in the order below. displayCity names an extra
     * key whose value follows the city. It is skipped when it is "road", which is always added as
     * the street.
     */
    public String formatAddress(JSONObject location, String displayCity) {
        if (location == null )return null;
        try {
            String displayCounty = null;
            if (displayCity!=null && !displayCity.equals("road")) {
                displayCounty = JsonUtils.getString(location,displayCity);
            }
            String displayStreet = JsonUtils.getString(location,"road");
            String displayCountry = JsonUtils.getString(location,"country");
            String displayHouseNumber = JsonUtils.getString(location,"house_number");
            String town = JsonUtils.getString(location,"city");
            String suburb = JsonUtils.getString(location,"suburb");
            String cityDistrict = JsonUtils.getString(location,"city_district");
            String countyCode = JsonUtils.getString(location,"postcode");
            String countyVillage = JsonUtils.getString(location,"municipality");
            String countyRegion = JsonUtils.getString(location,"county");
            String checkTxt = "";
            if (town != null) checkTxt = ", " + town;
            if (displayCounty != null) checkTxt = checkTxt + ", " + displayCounty;
            if (suburb != null) checkTxt = checkTxt + ", " + suburb;
            if (displayStreet != null) {
                checkTxt = checkTxt + ", " + displayStreet;
                if (displayHouseNumber != null) checkTxt = checkTxt + " " + displayHouseNumber;
            }
            // Without a road, the house number stands as its own segment.
            if (displayHouseNumber != null && displayStreet == null)
                checkTxt = checkTxt + ", " + displayHouseNumber;
            if (cityDistrict!=null) checkTxt = checkTxt + ", " + cityDistrict;
            if (countyVillage != null) checkTxt = checkTxt + ", " + countyVillage;
            if (countyRegion != null) checkTxt = checkTxt + ", " + countyRegion;
            if (countyCode != null) checkTxt = checkTxt + ", " + countyCode;
            if (displayCountry != null) checkTxt = checkTxt + ", " + displayCountry;
            // substring(2) removes the leading ", ": ", Paris, France" becomes "Paris, France".
            // Returns null if nothing was found.
            if (checkTxt.length() > 0) return checkTxt.substring(2);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Always returns a new record, never this. Empty or unparsable JSON gives a record with
     * default fields.
     */
    public LocationRecord parseLocation() {
        LocationRecord record = new LocationRecord();
        try {
            if (json == null || json.equals("")) return record;
            JSONObject obj = JsonUtils.parseObject(json);
            if (obj==null) return record;
            record.dateTime = JsonUtils.getString(obj,"datetime");
            record.accuracy = JsonUtils.getInt(obj,"accuration");
            record.provider = JsonUtils.getString(obj,"provider");
            JSONObject address = JsonUtils.getJsonObject(obj,"address");
            // Without an address block, the coordinates come from the top level and fullAddress
            // stays null.
            if (address==null){
                record.latitude = JsonUtils.getDouble(obj,"latitude");
                record.longitude = JsonUtils.getDouble(obj,"longitude");
                return record;
            }
            record.fullAddress = JsonUtils.getString(address,"fullAddressLine");
            double latitude = JsonUtils.getDouble(address,"latitude");
            double longitude = JsonUtils.getDouble(address,"longitude");
            // -99999 marks a coordinate missing from the address block
            if (latitude == -99999) record.latitude = JsonUtils.getDouble(obj,"latitude");
            else record.latitude = latitude;
            if (longitude == -99999) record.longitude = JsonUtils.getDouble(obj,"longitude");
            else record.longitude = longitude;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return record;
    }
}
