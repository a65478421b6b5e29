/*
 * Runs DatabaseHelper's config, device and generic row calls against the real schema, checking
 * that values written through one call come back through another. Each test expects to begin with
 * no database on disk, and the first write or createDatabase brings it into being. Demo tables are
 * expected to be filled when the database is first created, while the live tables start empty.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The local database through its real schema (AppDatabaseHelper) and the static facade. A plain
 * Application keeps these tests apart from the app's start-up (BaseApplication).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    /**
     * A device id of 32 characters; the demo tables are queried by it, and createDatabase is
     * expected to have filled rows for it.
     */
    private static final String DEMO_ANDROID = "android1234567890123456789012345";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configWrittenAndReadBack() throws Exception {
        // Before the database exists, as DeviceIdProvider does on first launch.
        DatabaseHelper.upsertConfig(context, "device_id", "abc");
        // The first upsertConfig has created the database on disk.
        assertTrue(DatabaseHelper.databaseExists(context));
        // Two upserts on the same key leave one value, the last one written, so getConfigInt below
        // reads 1, not -1.
        DatabaseHelper.upsertConfig(context, "key_google_vote", "-1");
        DatabaseHelper.upsertConfig(context, "key_google_vote", "1");

        assertEquals("abc", DatabaseHelper.getConfigString(context, "device_id"));
        assertEquals(1, DatabaseHelper.getConfigInt(context, "key_google_vote"));
        // A key that was never written reads as null rather than an empty value.
        assertNull(DatabaseHelper.getConfig(context, "fcm_token"));
        // getConfigs returns all config rows as a JSON object string, with each value kept as a
        // string, so the key reads back as "1".
        assertEquals("1", new JSONObject(DatabaseHelper.getConfigs(context)).getString("key_google_vote"));

        // StartupLoader's "-99999" forces a device sync; a sync stores now + 5 minutes.
        DatabaseHelper.upsertConfig(context, "last_sync_devices", "-99999");
        // The test expects a value below the current seconds-since-boot count, such as -99999, to
        // be stale.
        assertTrue(DatabaseHelper.isConfigStale(context, "last_sync_devices"));
        // elapsedRealtime is in milliseconds, so dividing by 1000 gives seconds. For example, at
        // 12,000 ms the stored value is 12 + 300 = 312, which lies ahead of the clock, so the key
        // is not stale.
        DatabaseHelper.upsertConfig(context, "last_sync_devices",
                String.valueOf(SystemClock.elapsedRealtime() / 1000 + 300));
        assertFalse(DatabaseHelper.isConfigStale(context, "last_sync_devices"));
    }

    @Test
    public void deviceUpsertedAndFound() throws Exception {
        ContentValues pin = new ContentValues();
        pin.put("device_pincode", "1234");
        pin.put("pincode_last_update", 100L);
        // upsertDevice creates the row for a device id it has not seen and returns true.
        assertTrue(DatabaseHelper.upsertDevice(context, "dev1", pin));
        ContentValues battery = new ContentValues();
        battery.put("device_battery_level", 42);
        // A second upsert with other columns merges into the same row, so the pincode values
        // written first are still there.
        assertTrue(DatabaseHelper.upsertDevice(context, "dev1", battery));

        JSONObject device = DatabaseHelper.getDevice(context, "dev1");
        assertEquals("1234", device.getString("device_pincode"));
        assertEquals(100L, device.getLong("pincode_last_update"));
        assertEquals(42, device.getInt("device_battery_level"));
        // An unknown device id gives null, not an empty object.
        assertNull(DatabaseHelper.getDevice(context, "dev2"));
    }

    @Test
    public void queryWithWhereAndOrder() throws Exception {
        // Rows are inserted out of order (7, 3, 5), with zone 5 on another device, so both the
        // where filter and the ordering show in the result.
        for (int zone : new int[]{7, 3, 5}) {
            ContentValues row = new ContentValues();
            row.put("zone_id", zone);
            row.put("device_id", zone == 5 ? "other" : "dev1");
            row.put("zone_time_start", "08:00:00");
            assertTrue(DatabaseHelper.insertRow(context, DataBaseProvider.TIME_ZONES, row));
        }

        JSONArray zones = DatabaseHelper.queryJson(context, DataBaseProvider.TIME_ZONES,
                "device_id='dev1'", "zone_id", null);
        // Only zones 7 and 3 belong to dev1, and ordering by zone_id puts 3 before 7.
        assertEquals(2, zones.length());
        assertEquals(3, zones.getJSONObject(0).getInt("zone_id"));
        assertEquals(7, zones.getJSONObject(1).getInt("zone_id"));
        // A query that matches nothing returns null, not an empty array.
        assertNull(DatabaseHelper.queryJson(context, DataBaseProvider.TIME_ZONES, "device_id='none'", null, null));

        ContentValues off = new ContentValues();
        off.put("zone_active", 1);
        assertTrue(DatabaseHelper.updateRows(context, DataBaseProvider.TIME_ZONES, off, "zone_id='7'"));
        // updateRows returns false when no row matches, as here, where zone 9 does not exist.
        assertFalse(DatabaseHelper.updateRows(context, DataBaseProvider.TIME_ZONES, off, "zone_id='9'"));
        // deleteRows returns the number of rows removed; only zone 3 matches.
        assertEquals(1, DatabaseHelper.deleteRows(context, DataBaseProvider.TIME_ZONES, "zone_id='3'"));
    }

    @Test
    public void demoTablesFilledOnFirstOpen() throws Exception {
        // The test relies on each test starting without the database, which
        // configWrittenAndReadBack's upsert would otherwise have created.
        assertFalse(DatabaseHelper.databaseExists(context));
        DatabaseHelper.createDatabase(context);

        // query2 returns a raw Cursor that the caller must close, hence the close below.
        Cursor apps = DatabaseHelper.query2(context, DataBaseProvider.DEMO_APP_URI,
                "device_id='" + DEMO_ANDROID + "' and app_uninstall=0", "last_used_time desc, app_name, app_id");
        assertTrue(apps.getCount() > 0);
        apps.close();
        assertNotNull(DatabaseHelper.queryJson(context, DataBaseProvider.FREE_DAYS_URI,
                "device_id='" + DEMO_ANDROID + "'", "zone_active desc, zone_id", null));
        // A null where clause selects every row of the demo table.
        assertNotNull(DatabaseHelper.queryJson(context, DataBaseProvider.demoSocialDomainUri, null, "domain_title", null));
        assertNotNull(DatabaseHelper.queryJson(context, DataBaseProvider.demoBlockDomainUri, null, "domain_block desc, domain_name", null));
        // The live tables start empty.
        assertNull(DatabaseHelper.queryJson(context, DataBaseProvider.appsUri, null, null, null));
    }
}
