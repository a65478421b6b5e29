/*
 * Query, insert, update and delete each fetch the database from DatabaseHelper on every call. Each
 * forwards the caller's projection, selection, arguments, values and sort order unchanged, and
 * query adds no grouping. Several constants alias the same Uri, so either name reaches the same
 * table.
 */
package net.zalrifen.games.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.database.DatabaseHelper;

/**
 * The app's tables as content Uris: the first path segment is the table name. The provider
 * (registered in the manifest) and app.database.DatabaseHelper open the same database. The device
 * settings/usage/profile and account data Uris name no table of the schema, so nothing is found
 * under them.
 */
public class DataBaseProvider extends ContentProvider {

    /**
     * Must equal the provider's authority so that the ContentResolver routes these Uris here.
     */
    public static final String AUTHORITY = "net.zalrifen.games.db.DataBaseProvider";

    public static final Uri devicesUri = table("devices");
    public static final Uri appsUri = table("apps");
    public static final Uri permsUri = table("perms");
    public static final Uri notificationsUri = table("panterow_notif");
    public static final Uri locAddrUri = table("loc_addr");
    public static final Uri errorsUri = table("errors");
    public static final Uri socialDomainUri = table("social_domain");
    public static final Uri blockDomainUri = table("block_domain");
    public static final Uri demoSocialDomainUri = table("demo_social_domain");
    public static final Uri demoBlockDomainUri = table("demo_block_domain");
    public static final Uri TIME_ZONES_URI = table("block_timezones");
    // The demo pager's time zone list (TimeZoneLoader.setFreeDays) reads the demo zones.
    public static final Uri FREE_DAYS_URI = table("demo_block_timezones");
    public static final Uri DEMO_APP_URI = table("demo_apps");
    public static final Uri historyUri = table("track");
    public static final Uri demoHistoryUri = table("demo_history");

    /**
     * These are aliases, each the same Uri object as the constant it names.
     */
    public static final Uri DEVICES = devicesUri;
    public static final Uri DEVICES_URI = devicesUri;
    public static final Uri NOTIFICATIONS_URI = notificationsUri;
    public static final Uri APP_URI = appsUri;
    public static final Uri TIME_ZONES = TIME_ZONES_URI;

    public static final Uri DEVICE_SETTINGS_URI = table("device_settings");
    public static final Uri DEVICE_USAGE_URI = table("device_usage");
    public static final Uri DEVICE_USAGE_HOURS_URI = table("device_usage_hours");
    public static final Uri APP_USAGE_URI = table("app_usage");
    public static final Uri DEVICE_PROFILE_URI = table("device_profile");
    public static final Uri ACCOUNT_DATA_URI = table("account_data");

    private static Uri table(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override
    public boolean onCreate() {
        // Opens nothing here; each operation gets the database when it runs.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the first path segment counts, so .../devices/5 still queries the whole devices
        // table. A Uri with no path segment throws from get(0).
        return DatabaseHelper.getDatabase(getContext()).query(uri.getPathSegments().get(0), projection,
                selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = DatabaseHelper.getDatabase(getContext()).insert(uri.getPathSegments().get(0), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes null. Otherwise the row id is
        // appended, so id 7 gives .../apps/7.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed, which is 0 when the selection matches nothing.
        return DatabaseHelper.getDatabase(getContext()).update(uri.getPathSegments().get(0), values,
                selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // With a null selection, SQLiteDatabase deletes every row of the table.
        return DatabaseHelper.getDatabase(getContext()).delete(uri.getPathSegments().get(0), selection,
                selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any Uri.
        return null;
    }
}
