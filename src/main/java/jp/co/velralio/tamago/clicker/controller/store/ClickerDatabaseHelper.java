/*
 * Owns the app's one SQLiteOpenHelper. initialize builds the shared instance, then opens a
 * writable connection once so that Android runs onCreate for a new file or onUpgrade for an older
 * version, and closes it again. onCreate builds the whole current schema in one pass. onUpgrade
 * replays only the steps an older file lacks, and both take the later statements from the same
 * provider constants. onOpen turns on foreign key enforcement so the ON DELETE CASCADE links
 * between Page, RecentItem, Hotspot, Link and the category and option tables take effect. Two
 * SharedPreferences helpers track the first run and a stored schema version.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.db.provider.CampaignProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.ClientProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkCategoryProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.NearInfoProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.PageCaptureLocationProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.PageProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.RVSInfoProvider;

public class ClickerDatabaseHelper extends SQLiteOpenHelper {
    public static final String TAG = ClickerDatabaseHelper.class.getSimpleName();

    /**
     * Package-private, and deleteDatabase uses the same name, so changing it makes the helper open
     * a new empty file and leaves the old file unused on disk.
     */
    static final String DB_NAME = "ClickerV2.sqlite";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored number on existing files.
     * The steps for the new version go both in a new onUpgrade block and at the end of onCreate,
     * or fresh and upgraded installs end up with different schemas.
     */
    private static final int DB_VERSION = 5;
    /**
     * Stays null until initialize runs, so getInstance returns null before then.
     */
    private static ClickerDatabaseHelper _instance;
    /**
     * Public and mutable. Each initialize call replaces it, and onUpgrade reads it just before
     * changing the schema.
     */
    public UpgradeCallback _listener;

    // Constructor is private so that our instance is controlled
    private ClickerDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static ClickerDatabaseHelper getInstance() {
        return _instance;
    }

    public static void deleteDatabase(Context ctx) {
        ctx.deleteDatabase(DB_NAME);
    }

    /**
     * Sets up the helper classes and checks to make sure the DB file is accessible.
     */
    public static boolean initialize(Context context, UpgradeCallback listener) {
        // Only the first call builds the helper, so the Context passed on later calls is ignored
        // while the listener is still replaced.
        if (ClickerDatabaseHelper._instance == null) {
            ClickerDatabaseHelper._instance = new ClickerDatabaseHelper(context);
        }

        // Set the upgrade callback right away so we can use it if needed
        ClickerDatabaseHelper._instance._listener = listener;

        // This open makes SQLiteOpenHelper run onCreate or onUpgrade, which is why the listener
        // has to be in place before it.
        SQLiteDatabase sdb = _instance.getWritableDatabase();
        if (sdb == null) {
            return false;
        }
        // The connection is only used to force creation or upgrade, so it is closed here and later
        // callers open their own.
        sdb.close();

        return true;
    }

    /**
     * Returns the current DB version code.
     */
    public static int getVersion() {
        return DB_VERSION;
    }

    /**
     * Marks the app as having run once, logging the first run.
     */
    public static void runFirstTimeSetup(Context ctxt) {
        // Mode 0 is Context.MODE_PRIVATE. isDatabaseVersionCurrent reads the same preferences
        // file.
        SharedPreferences prefs = ctxt.getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences", 0
        );
        // A missing key reads as false, so the first call on a fresh install logs and then sets
        // the flag, and later calls do nothing.
        boolean hasRun = prefs.getBoolean("prefs_prev_run", false);
        if (!hasRun) {
            DebugLogger.logFirstRun();
            // Set first run flag to true
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("prefs_prev_run", true);
            // commit writes synchronously. Its boolean result is ignored, so a failed write means
            // the first run is logged again next time.
            editor.commit();
        }
    }

    public static boolean isDatabaseVersionCurrent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences",
                0
        );
        // The -1 default means a key that was never written always compares unequal, so this
        // returns false until 5 has been stored under pref_key_db.
        return DB_VERSION == prefs.getInt("pref_key_db", -1);
    }

    /**
     * Runs only when the file has no schema yet, inside the transaction SQLiteOpenHelper opens, so
     * a thrown statement rolls everything back. After the base tables it runs every statement that
     * onUpgrade adds for older files, so a fresh file matches an upgraded one at DB_VERSION.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Page is the parent table: RecentItem, Hotspot and PageDisableOption rows point at its id
        // and are removed with it once onOpen enables foreign keys. thumbnailImage is its only NOT
        // NULL column apart from the key.
        db.execSQL(String.format(
                "CREATE TABLE %s (" +
                        "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s BLOB NOT NULL, " +
                        "%s DOUBLE, " +
                        "%s DOUBLE, " +
                        "%s VARCHAR DEFAULT 0," +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR);",
                "Page",
                "id",
                "docName",
                "serverPageId",
                "pageTitle",
                "thumbnailImage",
                "recogPointX",
                "recogPointY",
                "revision",
                "date",
                "doctype",
                "documentName",
                "editor",
                "hash",
                "height",
                "imagescale",
                "pageNo",
                "pages",
                "printdoc",
                "printdocTitle",
                "version",
                "width",
                "mimeType"));

        // Create table for page history
        db.execSQL(
                String.format(
                        "CREATE TABLE %s(" +
                                "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                                "%s INTEGER NOT NULL, " +
                                "%s INTEGER NOT NULL, " +
                                "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)",
                        "RecentItem", "id",
                        "pageId",
                        "lastCaptureDate",
                        "pageId", "Page",
                        "id"
                )
        );

        // Foreign key index is required too
        db.execSQL(
                String.format(
                        "CREATE INDEX %s ON %s(%s)",
                        "RecentItem_FKIndex1",
                        "RecentItem",
                        "pageId"
                )
        );

        // We need a constraint on Hotspot table
        db.execSQL(String.format(
                "CREATE TABLE %s(" +
                        "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s VARCHAR NOT NULL, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "%s VARCHAR, " +
                        "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)",
                "Hotspot",
                "id",
                "pageId",
                "numOrder",
                "rectArea",
                "mapBottomTitle",
                "mapLat",
                "mapLong",
                "mapTopTitle",
                "title",
                "type",
                "url",
                "pageId",
                "Page",
                "id"
        ));

        // Foreign key index is required too
        db.execSQL(
                String.format(
                        "CREATE INDEX %s ON %s(%s, %s)",
                        "Hotspot_FKIndex1",
                        "Hotspot",
                        "pageId",
                        "numOrder"
                )
        );

        // Provides additional information for a Hotspot
        db.execSQL(String.format(
                "CREATE TABLE %s(" +
                        "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "%s VARCHAR NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s VARCHAR NOT NULL, " +
                        "%s BLOB DEFAULT NULL, " +
                        "%s VARCHAR, " +
                        "FOREIGN KEY(%s) REFERENCES %s(%s)" +
                        "ON DELETE CASCADE)",
                "Link",
                "id",
                "url",
                "linkType",
                "hotspotId",
                "titleDesc",
                "makerIcon",
                "serverLinkId",
                "hotspotId",
                "Hotspot",
                "id"
        ));

        // Foreign key index is required too
        db.execSQL(
                String.format(
                        "CREATE INDEX %s ON %s(%s)",
                        "Link_FKIndex1",
                        "Link",
                        "hotspotId"
                )
        );

        // Create the category table and add the un-categorized category
        db.execSQL(String.format(
                "CREATE TABLE %s(" +
                        "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "%s VARCHAR NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "CONSTRAINT %s UNIQUE (%s) " +
                        ")",
                "Category",
                "id",
                "name",
                "ord",
                "Category_uc",
                "name"
        ));

        // Add the uncategorized category
        ContentValues cv = new ContentValues();
        // The Category table's UNIQUE constraint on name means a second insert with this same name
        // would fail with a constraint error.
        cv.put(
                "name",
                ""
        );
        cv.put(
                "ord",
                1
        );
        // insertOrThrow makes a failed insert throw, which aborts onCreate's transaction instead
        // of leaving the table without this row.
        db.insertOrThrow(
                "Category",
                "",
                cv
        );

        // Add table constraint
        db.execSQL(String.format(
                "CREATE TABLE %s(" +
                        "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "CONSTRAINT %s UNIQUE (%s, %s), " +
                        "FOREIGN KEY(%s) REFERENCES %s(%s) " +
                        "ON DELETE CASCADE, " +
                        "FOREIGN KEY(%s) REFERENCES %s(%s) " +
                        "ON DELETE CASCADE)",
                "LinkCategory",
                "id",
                "linkId",
                "catId",
                "ord",
                "LinkCategory_uc",
                "linkId",
                "catId",
                "linkId",
                "Link",
                "id",
                "catId",
                "Category",
                "id"
        ));

        // Table for Page disable option
        db.execSQL(
                String.format(
                        "CREATE TABLE %s(" +
                                "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                                "%s VARCHAR NOT NULL, " +
                                "%s VARCHAR, " +
                                "%s INTEGER NOT NULL, " +
                                "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)",
                        "PageDisableOption",
                        "id",
                        "disableType",
                        "option",
                        "pageId",
                        "pageId",
                        "Page",
                        "id"
                )
        );

        // Table for Link disable option
        db.execSQL(
                String.format(
                        "CREATE TABLE %s(" +
                                "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                                "%s VARCHAR NOT NULL, " +
                                "%s VARCHAR, " +
                                "%s INTEGER NOT NULL, " +
                                "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)",
                        "LinkDisableOption",
                        "id",
                        "disableType",
                        "option",
                        "linkId",
                        "linkId",
                        "Link",
                        "id"
                )
        );

        // Add table for Page capture location
        db.execSQL(PageCaptureLocationProvider.createTableSql);

        // Add table for ガイドマップ
        db.execSQL(NearInfoProvider.createTableSql);

        // Add column for 位置情報利用許可ダイアログ 表示フラグ
        db.execSQL(PageProvider.gpsSettingFlagSql);

        // The same statement is the version 3 step in onUpgrade.
        db.execSQL(NotificationStore.CREATE_TABLE_SQL);

        // The same statement is the version 4 step in onUpgrade.
        db.execSQL(LinkCategoryProvider.savedUrlSql);

        // Add table for Client
        db.execSQL(ClientProvider.createTableSql);

        // Add table for Campaign
        db.execSQL(CampaignProvider.createTableSql);

        // Add table for RVSInfo
        db.execSQL(RVSInfoProvider.CREATE_TABLE_SQL);

        // Add column for campaignId
        db.execSQL(PageProvider.campaignIdSql);

        // Add column for rvsInfoId
        db.execSQL(PageProvider.rvsInfoIdSql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Ensure foreign key constraints are enforced
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * The listener is told before any statement runs. The blocks are independent ifs, not
     * else-ifs, so one call applies every missing step in order. For example, oldVer 2 skips the
     * first block and runs the <3, <4 and <5 blocks, while oldVer 4 runs only the <5 block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        if (_listener != null) {
            _listener.onBeforeUpgrade();
        }

        DebugLogger.logUpgrade();

        // Only a version 1 file lacks these tables and the column, so a version 2 file skips this
        // block rather than failing on tables that already exist.
        if (oldVer == 1) {
            // Add table for Page capture location
            db.execSQL(PageCaptureLocationProvider.createTableSql);

            // Add table for ガイドマップ
            db.execSQL(NearInfoProvider.createTableSql);

            // Add column for 位置情報利用許可ダイアログ 表示フラグ
            db.execSQL(PageProvider.gpsSettingFlagSql);
        }

        if (oldVer < 3) {
            db.execSQL(NotificationStore.CREATE_TABLE_SQL);
        }

        // ＋ URL保存
        if (oldVer < 4) {
            db.execSQL(LinkCategoryProvider.savedUrlSql);
        }

        if (oldVer < 5) {
            // Add table for Client
            db.execSQL(ClientProvider.createTableSql);

            // Add table for Campaign
            db.execSQL(CampaignProvider.createTableSql);

            // Add table for RVSInfo
            db.execSQL(RVSInfoProvider.CREATE_TABLE_SQL);

            // Add column for campaignId
            db.execSQL(PageProvider.campaignIdSql);

            // Add column for rvsInfoId
            db.execSQL(PageProvider.rvsInfoIdSql);
        }
    }

    /**
     * onBeforeUpgrade is called only from onUpgrade, on the thread that opened the database,
     * before the schema changes.
     */
    public interface UpgradeCallback {
        void onBeforeUpgrade();
    }
}
