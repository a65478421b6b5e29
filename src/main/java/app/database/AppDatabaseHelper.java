/*
 * Builds and migrates the app's local SQLite schema through the Android open-helper callbacks:
 * onCreate creates all of the tables and indexes below for a fresh install, and onUpgrade runs
 * cumulative version branches that rebuild or add tables for older installs. Both callbacks first
 * store the database they are given in the db field, and every create, drop and seeding helper
 * works through that field, so the helpers only work once one of the callbacks has run. The demo
 * tables copy the shapes of several live tables and are filled from SQL files in the app's assets.
 * Each helper catches and logs its own exceptions, so a failing statement does not stop the steps
 * that come after it.
 */
package app.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.AppLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used only by runSqlAsset to reach the asset files; when it is null the demo tables are still
     * created but left empty.
     */
    private final Context context;
    /**
     * Assigned at the start of onCreate and onUpgrade and read by every private helper; it stays
     * null until one of those callbacks runs, so a helper called before then fails inside its own
     * try block and the failure is only logged.
     */
    private SQLiteDatabase db;

    /**
     * Handed to the superclass, which compares it with the version stored in the database file; a
     * lower stored number arrives in onUpgrade as oldVersion, so raising this value needs a
     * matching "oldVersion < N" branch there.
     */
    private static final int DATABASE_VERSION = 15;

    /**
     * The name selects the database file; passing null as the cursor factory makes the framework
     * use its default cursors.
     */
    public AppDatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * These names are joined directly into SQL text with no quoting, so each must stay a plain
     * identifier.
     */
    private final static String TABLE_DEVICES = "devices";
    private final static String TABLE_APPS = "apps";
    private final static String TABLE_BLOCK_TIMEZONES = "block_timezones";
    private final static String TABLE_PERMS = "perms";
    private final static String TABLE_PANTEROW_NOTIF = "panterow_notif";
    private final static String TABLE_DEVICES_DATA = "devices_data";
    private final static String TABLE_LOC_ADDR = "loc_addr";
    private final static String TABLE_APP_ICON = "app_icon";
    private final static String TABLE_SERVER_DATA_DAY = "get_server_data_day";
    private final static String TABLE_AUDIOREC = "audiorec";

    private final static String TABLE_ERRORS = "errors";
    private final static String TABLE_PURCHASE_ERRORS = "purchase_errors";
    private final static String TABLE_SKU_DETAILS = "sku_details";
    private final static String TABLE_BILLING_ERROR = "billing_error";
    private final static String TABLE_PAYMENT = "payment";
    private final static String TABLE_CONFIG = "config";
    private final static String TABLE_SOCIAL_DOMAIN = "social_domain";
    private final static String TABLE_BLOCK_DOMAIN = "block_domain";

    private final static String TABLE_TRACK = "track";

    // segment for demo tables
    private final static String TABLE_DEMO_HISTORY = "demo_history";
    /**
     * Each demo table has the same columns as a live table: demo_history matches track, demo_apps
     * matches apps, and the other three match the table named after the prefix.
     */
    private final static String TABLE_DEMO_APPS = "demo_apps";
    private final static String TABLE_DEMO_BLOCK_TIMEZONES = "demo_block_timezones";
    private final static String TABLE_DEMO_SOCIAL_DOMAIN = "demo_social_domain";
    private final static String TABLE_DEMO_BLOCK_DOMAIN = "demo_block_domain";

    /**
     * Creates one row per device, enforced by the unique index on device_id; the text columns are
     * NOT NULL with a default, so an insert that leaves them out stores the default and never
     * null.
     */
    private void createDevicesTable() {
        try {
            // IF NOT EXISTS makes this a no-op when the table is already present, which lets
            // onUpgrade call creators without checking first.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEVICES + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "device_delacc INTEGER DEFAULT 0,"
                    + "device_subscribe INTEGER DEFAULT 0,"
                    + "device_ispay INTEGER DEFAULT 0,"
                    + "device_need_vote INTEGER DEFAULT 0,"
                    + "payment_date TEXT NOT NULL DEFAULT '',"
                    + "app_default_list INTEGER DEFAULT 1,"
                    + "device_platform TEXT NOT NULL DEFAULT '',"
                    + "device_os TEXT NOT NULL DEFAULT '',"
                    + "device_name TEXT NOT NULL DEFAULT '',"
                    + "device_pic TEXT NOT NULL DEFAULT '',"
                    + "device_pic_hash TEXT NOT NULL DEFAULT '',"
                    + "device_register_time INTEGER DEFAULT 0,"
                    + "time_zone_policy_id INTEGER DEFAULT 0,"
                    + "device_need_fb_share INTEGER DEFAULT 0,"
                    + "device_promo_bonus INTEGER DEFAULT 0,"
                    + "device_pornate_rules TEXT NOT NULL DEFAULT ''"
                    + ");");

            // With this unique index, a second insert with an existing device_id fails, or
            // replaces the old row when the insert uses a replace conflict rule.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ind_device_id ON " + TABLE_DEVICES + " (device_id);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createAppsTable() {
        try {
            // last_used_time and block_list_id have no default, so rows that leave them out hold
            // NULL there, unlike the other columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_APPS + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "app_name TEXT NOT NULL DEFAULT '',"
                    + "app_path TEXT NOT NULL DEFAULT '',"
                    + "app_id TEXT NOT NULL DEFAULT '',"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "last_used_time INTEGER,"
                    + "app_uninstall INTEGER DEFAULT 0,"
                    + "app_icon TEXT NOT NULL DEFAULT '',"
                    + "app_icon_hash TEXT NOT NULL DEFAULT '',"
                    + "block_list_id INTEGER"
                    + ");");

            // Uniqueness covers the pair: rows (d1, a) and (d2, a) can both exist, but a second
            // (d1, a) is rejected.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ind_key1 ON " + TABLE_APPS + " (device_id, app_id);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createBlockTimezonesTable() {
        try {
            // Times are stored as text and weekdays as a text field; zone_id is the only key, so a
            // device can own any number of zones.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BLOCK_TIMEZONES + " ("
                    + "zone_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "zone_active INTEGER DEFAULT 0,"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "zone_time_start TEXT NOT NULL DEFAULT '',"
                    + "zone_time_end TEXT NOT NULL DEFAULT '',"
                    + "zone_everyday INTEGER DEFAULT 0,"
                    + "zone_day_of_week TEXT NOT NULL DEFAULT '',"
                    + "date_edit INTEGER DEFAULT 0"
                    + ");");

            // This index is not unique; it only speeds up lookups by device and allows many zones
            // per device.
            db.execSQL("CREATE INDEX IF NOT EXISTS indzt_device_id ON " + TABLE_BLOCK_TIMEZONES + " (device_id);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createErrorsTable() {
        try {
            // No secondary index is created, so any query other than by primary_id reads through
            // the whole table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ERRORS + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "err_id INTEGER DEFAULT 0,"
                    + "err_exception TEXT NOT NULL DEFAULT '',"
                    + "err_export INTEGER DEFAULT 0"
                    + ");");

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createPurchaseErrorsTable() {
        try {
            // purchase_token has no unique constraint here, so the same token can be stored in
            // more than one row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PURCHASE_ERRORS + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "purchase_token TEXT NOT NULL DEFAULT ''"
                    + ");");

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    private void createSkuDetailsTable() {
        try {
            // product_id is a NOT NULL text primary key, so each product id appears in at most one
            // row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SKU_DETAILS + " ("
                    + "product_id TEXT NOT NULL PRIMARY KEY,"
                    + "sku_details TEXT NOT NULL DEFAULT ''"
                    + ");");

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createBillingErrorTable() {
        try {
            // err_descr is declared INTEGER with a numeric default, while err_func and
            // err_exception are text.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BILLING_ERROR + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "err_func TEXT NOT NULL DEFAULT '',"
                    + "err_descr INTEGER DEFAULT 0,"
                    + "err_exception TEXT NOT NULL DEFAULT '',"
                    + "err_export INTEGER DEFAULT 0"
                    + ");");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createPaymentTable() {
        try {
            // Keyed by purchase_token, so each token has at most one row; the two save_server
            // columns are integers that default to 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PAYMENT + " ("
                    + "purchase_token TEXT NOT NULL PRIMARY KEY,"
                    + "save_server_token INTEGER DEFAULT 0,"
                    + "save_server_payment INTEGER DEFAULT 0,"
                    + "product_id TEXT NOT NULL DEFAULT '',"
                    + "device_name TEXT NOT NULL DEFAULT '',"
                    + "purchase_pending INTEGER DEFAULT 0,"
                    + "purchase_time INTEGER DEFAULT 0,"
                    + "insert_time INTEGER DEFAULT 0,"
                    + "device_id TEXT NOT NULL DEFAULT ''"
                    + ");");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createConfigTable() {
        try {
            // A name/value table: config_name is the primary key, and both value columns default
            // to an empty string.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONFIG + " ("
                    + "config_name TEXT NOT NULL PRIMARY KEY,"
                    + "config_value TEXT NOT NULL DEFAULT '',"
                    + "config_data TEXT NOT NULL DEFAULT ''"
                    + ");");

            // config_name already has a primary-key index; onUpgrade also issues this same
            // statement for installs below version 14, and IF NOT EXISTS keeps the two paths from
            // colliding.
            db.execSQL("CREATE UNIQUE INDEX if not exists ct1 ON " + TABLE_CONFIG + " (config_name);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createSocialDomainTable() {
        try {
            // Only the integer domain_id is indexed; titles and addresses are not constrained to
            // be unique.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SOCIAL_DOMAIN + " ("
                    + "domain_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "domain_title TEXT NOT NULL DEFAULT '',"
                    + "domain_address TEXT NOT NULL DEFAULT ''"
                    + ");");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createBlockDomainTable() {
        try {
            // Same shape as the demo block-domain table; is_social and domain_block are integers
            // that default to 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BLOCK_DOMAIN + " ("
                    + "domain_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "domain_name TEXT NOT NULL DEFAULT '',"
                    + "domain_block INTEGER DEFAULT 0,"
                    + "is_social INTEGER DEFAULT 0"
                    + ");");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createPermsTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PERMS + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "perm_data TEXT NOT NULL DEFAULT ''"
                    + ");");

            // Unique on device_id, so each device holds a single perm_data row.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS pt1 ON " + TABLE_PERMS + " (device_id);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createPanterowNotifTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PANTEROW_NOTIF + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "notif_id TEXT NOT NULL DEFAULT '',"
                    + "notif_type INTEGER DEFAULT 0,"
                    + "platform TEXT NOT NULL DEFAULT '',"
                    + "notif_send_timestamp INTEGER DEFAULT 0,"
                    + "notif_title TEXT NOT NULL DEFAULT '',"
                    + "notif_text TEXT NOT NULL DEFAULT '',"
                    + "msg_read INTEGER DEFAULT 0"
                    + ");");

            // notif_id is unique, so the same notification cannot be stored twice.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS pn1 ON " + TABLE_PANTEROW_NOTIF + " (notif_id);");
            // This index is not unique; it speeds up filtering on msg_read, for example selecting
            // rows still at 0.
            db.execSQL("CREATE INDEX if not exists pn3 ON " + TABLE_PANTEROW_NOTIF + " (msg_read);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createDevicesDataTable() {
        try {
            // onUpgrade drops and rebuilds this table for any install below version 12, so its
            // rows do not survive that upgrade.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEVICES_DATA + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "device_platform TEXT NOT NULL DEFAULT '',"
                    + "device_app_version INTEGER DEFAULT 0,"
                    + "device_pincode TEXT NOT NULL DEFAULT '',"
                    + "pincode_last_update INTEGER DEFAULT 0,"
                    + "time_zone_region TEXT NOT NULL DEFAULT '',"
                    + "old_payment_date TEXT NOT NULL DEFAULT '',"
                    + "device_lastconnect_time INTEGER DEFAULT 0,"
                    + "device_battery_level INTEGER DEFAULT 0,"
                    + "device_sdk INTEGER DEFAULT 0"
                    + ");");
            // Unique on device_id, giving one data row per device.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ctdd1 ON " + TABLE_DEVICES_DATA + " (device_id);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createLocAddrTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LOC_ADDR + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "loc_latitude TEXT NOT NULL DEFAULT '',"
                    + "loc_longitude TEXT NOT NULL DEFAULT '',"
                    + "loc_address TEXT NOT NULL DEFAULT '',"
                    + "full_loc_address TEXT NOT NULL DEFAULT '',"
                    + "device_lang TEXT NOT NULL DEFAULT ''"
                    + ");");
            // Latitude and longitude are TEXT, so the uniqueness check compares them as strings:
            // "51.5" and "51.50" with the same device_lang count as two different keys.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ctla1 ON " + TABLE_LOC_ADDR + " (loc_latitude,loc_longitude,device_lang);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createAppIconTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_APP_ICON + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "app_id TEXT NOT NULL DEFAULT '',"
                    + "app_pack TEXT NOT NULL DEFAULT '',"
                    + "app_name TEXT NOT NULL DEFAULT '',"
                    + "app_icon TEXT NOT NULL DEFAULT '',"
                    + "app_icon_hash TEXT NOT NULL DEFAULT ''"
                    + ");");
            // No device_id column here and app_id is unique, so one icon row exists per app_id
            // across all devices.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ai1 ON " + TABLE_APP_ICON + " (app_id);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createTrackTable() {
        try {
            // A wide table in which each column has a default; the demo_history table repeats this
            // exact column list, so a change here has to be copied there.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TRACK + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "server_master_id INTEGER DEFAULT 0,"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "track_action TEXT NOT NULL DEFAULT '',"
                    + "track_date TEXT NOT NULL DEFAULT '',"
                    + "date_number INTEGER DEFAULT 0,"
                    + "track_datetime TEXT NOT NULL DEFAULT '',"
                    + "dev_timestamp INTEGER DEFAULT 0,"
                    + "dev_timezone TEXT NOT NULL DEFAULT '',"
                    + "track_location TEXT NOT NULL DEFAULT '',"
                    + "track_latitude TEXT NOT NULL DEFAULT '',"
                    + "track_longitude TEXT NOT NULL DEFAULT '',"
                    + "loc_accuration TEXT NOT NULL DEFAULT '',"
                    + "loc_datetime TEXT NOT NULL DEFAULT '',"
                    + "loc_provider TEXT NOT NULL DEFAULT '',"
                    + "loc_display_address TEXT NOT NULL DEFAULT '',"
                    + "dev_battery INTEGER DEFAULT 0,"
                    + "pay_service INTEGER DEFAULT 0,"
                    + "dev_data1 TEXT NOT NULL DEFAULT '',"
                    + "dev_data2 TEXT NOT NULL DEFAULT '',"
                    + "dev_data3 TEXT NOT NULL DEFAULT '',"
                    + "dev_data4 TEXT NOT NULL DEFAULT '',"
                    + "dev_data5 TEXT NOT NULL DEFAULT '',"
                    + "dev_data6 TEXT NOT NULL DEFAULT '',"
                    + "dev_data7 TEXT NOT NULL DEFAULT '',"
                    + "dev_data8 INTEGER DEFAULT 0,"
                    + "dev_data9 INTEGER DEFAULT 0,"
                    + "dev_data10 INTEGER DEFAULT 0,"
                    + "hash_id TEXT NOT NULL DEFAULT ''"
                    + ");");
            // date_number alone is indexed here; the composite indexes that follow serve filters
            // on device_id, then device_id with date_number, then those two plus pay_service,
            // because SQLite can use any leading run of an index's columns.
            db.execSQL("CREATE INDEX if not exists hys1 ON " + TABLE_TRACK + " (date_number);");
            db.execSQL("CREATE INDEX if not exists hys2 ON " + TABLE_TRACK + " (device_id, date_number);");
            db.execSQL("CREATE INDEX if not exists hys3 ON " + TABLE_TRACK + " (device_id, date_number, pay_service);");
            db.execSQL("CREATE INDEX if not exists hys4 ON " + TABLE_TRACK + " (device_id, pay_service);");
            db.execSQL("CREATE INDEX if not exists hys5 ON " + TABLE_TRACK + " (track_action);");
            db.execSQL("CREATE INDEX if not exists hys6 ON " + TABLE_TRACK + " (server_master_id);");
            // hash_id is unique, so a row whose hash_id already exists is rejected, or replaces
            // the old row under a replace conflict rule.
            db.execSQL("CREATE UNIQUE INDEX if not exists hys7 ON " + TABLE_TRACK + " (hash_id);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createServerDataDayTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SERVER_DATA_DAY + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "data_day TEXT NOT NULL DEFAULT '',"
                    + "event_timestamp INTEGER DEFAULT 0,"
                    + "event_timezone TEXT NOT NULL DEFAULT ''"
                    + ");");
            // Only one row is allowed for each (device_id, data_day) pair; a second insert for the
            // same device and day is rejected.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS gsdd1 ON " + TABLE_SERVER_DATA_DAY + " (device_id,data_day);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createAudioRecTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AUDIOREC + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "session_id TEXT NOT NULL DEFAULT '',"
                    + "start_date TEXT NOT NULL DEFAULT '',"
                    + "end_date TEXT NOT NULL DEFAULT '',"
                    + "start_timestamp INTEGER DEFAULT 0,"
                    + "end_timestamp INTEGER DEFAULT 0,"
                    + "timezone_region TEXT NOT NULL DEFAULT '',"
                    + "total_used_seconds INTEGER DEFAULT 0,"
                    + "export_seconds INTEGER DEFAULT 0,"
                    + "user_id INTEGER DEFAULT 0,"
                    + "parent_device_id TEXT NOT NULL DEFAULT '',"
                    + "kid_device_id TEXT NOT NULL DEFAULT '',"
                    + "temp_used_seconds INTEGER DEFAULT 0,"
                    + "export_temp INTEGER DEFAULT 0,"
                    + "export_total INTEGER DEFAULT 0,"
                    + "server_timestamp INTEGER DEFAULT 0,"
                    + "current_tickcount INTEGER DEFAULT 0,"
                    + "current_systime INTEGER DEFAULT 0"
                    + ");");

            // Unique on session_id, so each session has at most one row.
            db.execSQL("CREATE UNIQUE INDEX if not exists art1 ON " + TABLE_AUDIOREC + " (session_id);");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    // demo tables
    private void createDemoHistoryTable() {
        try {
            // Same columns as track, so rows can move between the two tables unchanged.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEMO_HISTORY + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "server_master_id INTEGER DEFAULT 0,"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "track_action TEXT NOT NULL DEFAULT '',"
                    + "track_date TEXT NOT NULL DEFAULT '',"
                    + "date_number INTEGER DEFAULT 0,"
                    + "track_datetime TEXT NOT NULL DEFAULT '',"
                    + "dev_timestamp INTEGER DEFAULT 0,"
                    + "dev_timezone TEXT NOT NULL DEFAULT '',"
                    + "track_location TEXT NOT NULL DEFAULT '',"
                    + "track_latitude TEXT NOT NULL DEFAULT '',"
                    + "track_longitude TEXT NOT NULL DEFAULT '',"
                    + "loc_accuration TEXT NOT NULL DEFAULT '',"
                    + "loc_datetime TEXT NOT NULL DEFAULT '',"
                    + "loc_provider TEXT NOT NULL DEFAULT '',"
                    + "loc_display_address TEXT NOT NULL DEFAULT '',"
                    + "dev_battery INTEGER DEFAULT 0,"
                    + "pay_service INTEGER DEFAULT 0,"
                    + "dev_data1 TEXT NOT NULL DEFAULT '',"
                    + "dev_data2 TEXT NOT NULL DEFAULT '',"
                    + "dev_data3 TEXT NOT NULL DEFAULT '',"
                    + "dev_data4 TEXT NOT NULL DEFAULT '',"
                    + "dev_data5 TEXT NOT NULL DEFAULT '',"
                    + "dev_data6 TEXT NOT NULL DEFAULT '',"
                    + "dev_data7 TEXT NOT NULL DEFAULT '',"
                    + "dev_data8 INTEGER DEFAULT 0,"
                    + "dev_data9 INTEGER DEFAULT 0,"
                    + "dev_data10 INTEGER DEFAULT 0,"
                    + "hash_id TEXT NOT NULL DEFAULT ''"
                    + ");");
            // These index names carry a leading d because SQLite keeps one namespace for index
            // names per database; reusing hys1 here would match the track index and IF NOT EXISTS
            // would skip creating it.
            db.execSQL("CREATE INDEX if not exists dhys1 ON " + TABLE_DEMO_HISTORY + " (date_number);");
            db.execSQL("CREATE INDEX if not exists dhys2 ON " + TABLE_DEMO_HISTORY + " (device_id, date_number);");
            db.execSQL("CREATE INDEX if not exists dhys3 ON " + TABLE_DEMO_HISTORY + " (device_id, date_number, pay_service);");
            db.execSQL("CREATE INDEX if not exists dhys4 ON " + TABLE_DEMO_HISTORY + " (device_id, pay_service);");
            db.execSQL("CREATE INDEX if not exists dhys5 ON " + TABLE_DEMO_HISTORY + " (track_action);");
            db.execSQL("CREATE INDEX if not exists dhys6 ON " + TABLE_DEMO_HISTORY + " (server_master_id);");
            db.execSQL("CREATE UNIQUE INDEX if not exists dhys7 ON " + TABLE_DEMO_HISTORY + " (hash_id);");

            // Seeding runs after the indexes, so the unique hash_id index already applies to the
            // inserted rows; it runs on every call, including when the table already existed and
            // held rows.
            runSqlAsset("demo_track.sql");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createDemoAppsTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEMO_APPS + " ("
                    + "primary_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "app_name TEXT NOT NULL DEFAULT '',"
                    + "app_path TEXT NOT NULL DEFAULT '',"
                    + "app_id TEXT NOT NULL DEFAULT '',"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "last_used_time INTEGER,"
                    + "app_uninstall INTEGER DEFAULT 0,"
                    + "app_icon TEXT NOT NULL DEFAULT '',"
                    + "app_icon_hash TEXT NOT NULL DEFAULT '',"
                    + "block_list_id INTEGER"
                    + ");");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS dind_key1 ON " + TABLE_DEMO_APPS + " (device_id, app_id);");

            // Loads assets/sql/demo_apps.sql into the table just created; if context is null the
            // table stays empty.
            runSqlAsset("demo_apps.sql");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createDemoBlockTimezonesTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEMO_BLOCK_TIMEZONES + " ("
                    + "zone_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "zone_active INTEGER DEFAULT 0,"
                    + "device_id TEXT NOT NULL DEFAULT '',"
                    + "zone_time_start TEXT NOT NULL DEFAULT '',"
                    + "zone_time_end TEXT NOT NULL DEFAULT '',"
                    + "zone_everyday INTEGER DEFAULT 0,"
                    + "zone_day_of_week TEXT NOT NULL DEFAULT '',"
                    + "date_edit INTEGER DEFAULT 0"
                    + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS dindzt_device_id ON " + TABLE_DEMO_BLOCK_TIMEZONES + " (device_id);");

            // Fills the demo zones from demo_block_timezones.sql after the device_id index exists.
            runSqlAsset("demo_block_timezones.sql");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createDemoSocialDomainTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEMO_SOCIAL_DOMAIN + " ("
                    + "domain_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "domain_title TEXT NOT NULL DEFAULT '',"
                    + "domain_address TEXT NOT NULL DEFAULT ''"
                    + ");");

            // This table has no extra index, so seeding follows the CREATE statement directly.
            runSqlAsset("demo_social_domain.sql");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void createDemoBlockDomainTable() {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEMO_BLOCK_DOMAIN + " ("
                    + "domain_id INTEGER PRIMARY KEY DEFAULT 0,"
                    + "domain_name TEXT NOT NULL DEFAULT '',"
                    + "domain_block INTEGER DEFAULT 0,"
                    + "is_social INTEGER DEFAULT 0"
                    + ");");

            // Seeds the demo domains; an error in runSqlAsset is logged inside it and does not
            // reach this catch.
            runSqlAsset("demo_block_domain.sql");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Reads assets/sql/<filename> in full, splits it into statements and runs each one against db
     * in file order; it returns quietly when there is no context or asset manager, and it has no
     * return value to report success.
     */
    private void runSqlAsset(String filename) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            if (context == null)
                return;

            AssetManager assetManager = context.getAssets();
            if (assetManager == null)
                return;

            // AssetManager.open throws an IOException when the file is missing; the outer catch
            // logs it and no statements run.
            inputStream = assetManager.open("sql/" + filename);
            // With no charset given, InputStreamReader decodes using the platform default.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder sql = new StringBuilder();
            while ((line = reader.readLine()) != null)
                sql.append(line);

            // The whole text is cut at every semicolon, and each piece is run as a separate
            // statement.
            String[] sqlStatements = sql.toString().split(";");
            for (String statement : sqlStatements) {
                // Skips empty or whitespace-only pieces, such as the one after a final semicolon.
                if (!statement.trim().isEmpty()) {
                    try {
                        db.execSQL(statement);
                    } catch (Exception e) {
                        AppLog.logException(e);
                        // The first failing statement ends the loop: rows from earlier statements
                        // remain, and the rest of the file is not run.
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            AppLog.logException(ex);
        } finally {
            try {
                // Runs in finally so the reader and stream are closed whether reading succeeded or
                // threw; closing the reader also closes the stream it wraps.
                if (reader != null) reader.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
    // end demo tables


    private void dropDevicesTable() {
        try {
            // Dropping and then recreating leaves an empty table with the current schema; all rows
            // in it are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
            createDevicesTable();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void dropAppIconTable() {
        try {
            // Recreated at once, so the app_id unique index is rebuilt along with the table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_ICON);
            createAppIconTable();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void dropTrackTable() {
        try {
            // The drop also removes the hys indexes; createTrackTable rebuilds all seven.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACK);
            createTrackTable();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void dropServerDataDayTable() {
        try {
            // Its rows are lost; the (device_id, data_day) index is rebuilt by the creator.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVER_DATA_DAY);
            createServerDataDayTable();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void dropLocAddrTable() {
        try {
            // Called from two onUpgrade branches; on the second call it drops the table the first
            // call just recreated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOC_ADDR);
            createLocAddrTable();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * The framework calls this only when the database file has no schema version yet; the order of
     * creation does not matter because no table references another.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        AppLog.logInfo("app12", "DATA BASE onCreate!");
        // Has to come before any create call, since every helper runs its SQL through this field.
        db = sqLiteDatabase;

        createDevicesTable();
        createAppsTable();
        createBlockTimezonesTable();
        createErrorsTable();
        createPurchaseErrorsTable();
        createSkuDetailsTable();
        createBillingErrorTable();
        createPaymentTable();
        createConfigTable();
        createSocialDomainTable();
        createBlockDomainTable();
        createPermsTable();
        createPanterowNotifTable();
        createDevicesDataTable();
        createLocAddrTable();
        createAppIconTable();
        createTrackTable();
        createServerDataDayTable();
        createAudioRecTable();

        // demo tables
        createDemoHistoryTable();
        // The demo tables are created after the live ones, and each one is seeded from its asset
        // file as soon as it is created.
        createDemoAppsTable();
        createDemoBlockTimezonesTable();
        createDemoSocialDomainTable();
        createDemoBlockDomainTable();
    }

    /**
     * Branches are cumulative: an install at version 10 runs the <12, <14 and <15 blocks in that
     * order, and one at version 6 runs every block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Set first so the helpers called below run their SQL on the database being upgraded.
        db = sqLiteDatabase;

        try {
            // Six tables are dropped but only five are recreated here; loc_addr is rebuilt by the
            // <8 branch, which also runs for any version below 7.
            if (oldVersion < 7) {
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PERMS);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PANTEROW_NOTIF);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES_DATA);

                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOC_ADDR);

                createDevicesTable();
                createAppsTable();
                createPermsTable();
                createPanterowNotifTable();
                createDevicesDataTable();
            }
            if (oldVersion < 8) {
                dropLocAddrTable();
            }
            // For versions below 7 this rebuilds devices a second time, so rows written by the
            // first rebuild are not kept.
            if (oldVersion < 9) {
                dropAppIconTable();
                dropTrackTable();
                dropServerDataDayTable();
                dropLocAddrTable();
                dropDevicesTable();

                // the columns already exist when devices_data was recreated above
                try {
                    // Kept in its own try so that an ALTER that fails here, for example because
                    // the column already exists, is logged and the later branches still run.
                    db.execSQL("ALTER TABLE " + TABLE_DEVICES_DATA + " ADD COLUMN time_zone_region TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE " + TABLE_DEVICES_DATA + " ADD COLUMN old_payment_date TEXT NOT NULL DEFAULT ''");
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }

            if (oldVersion < 12) {
                // Rebuilt with the current column list, which includes the columns the ALTER
                // statements above try to add; any existing rows are lost.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES_DATA);
                createDevicesDataTable();
            }

            if (oldVersion < 14) {
                // Creates audiorec with its session_id index; if the table already exists, IF NOT
                // EXISTS leaves it as it is.
                createAudioRecTable();
                // The same statement as in createConfigTable, run here so installs created before
                // version 14 get the ct1 index.
                db.execSQL("CREATE UNIQUE INDEX if not exists ct1 ON " + TABLE_CONFIG + " (config_name);");
            }

            // Adds and seeds the demo tables for installs created before they were part of
            // onCreate.
            if (oldVersion < 15) {
                createDemoHistoryTable();
                createDemoAppsTable();
                createDemoBlockTimezonesTable();
                createDemoSocialDomainTable();
                createDemoBlockDomainTable();
            }

        } catch (Exception e) {
            // An exception from one of the direct execSQL calls skips every later branch; it is
            // logged and onUpgrade returns normally.
            AppLog.logException(e);
        }
    }
}
