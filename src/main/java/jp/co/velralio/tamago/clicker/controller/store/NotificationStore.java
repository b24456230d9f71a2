package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.tamago.clicker.model.NotificationItem;

/**
 * Provides an access layer for the application's internal notifications storage.
 */
public final class NotificationStore {
    private static final String TAG = "k";

    /**
     * COLUMN_INDEX is built from this order, so cursor positions match it only for queries that
     * pass COLUMNS as the projection.
     */
    public static final String[] COLUMNS = {"id", "title", "notif_date", "read", "url"};
    public static final Map<String, Integer> COLUMN_INDEX = new HashMap<String, Integer>();

    static {
        // Maps each name to its position, e.g. "id" to 0, "read" to 3 and "url" to 4.
        int len = COLUMNS.length;
        for (int i = 0; i < len; i++) {
            COLUMN_INDEX.put(COLUMNS[i], i);
        }
    }

    /**
     * The inner query keeps the 100 newest rows by notif_date, and the outer query counts those
     * whose read matches the argument. Unread items older than the newest 100 are never counted.
     * The limit of 100 matches getRecentItems and TRIM_SQL.
     */
    private static final String COUNT_UNREAD_SQL = String.format("SELECT COUNT(1) FROM " +
                    "(SELECT * FROM (SELECT %s FROM %s ORDER BY %s DESC LIMIT %d) WHERE %s = ?)",
            "read", "NotificationItem", "notif_date",
            100, "read");

    /**
     * Deletes every row outside the 100 newest by notif_date. Rows that share a notif_date at the
     * cut-off are kept or dropped in whatever order SQLite returns them.
     */
    private static final String TRIM_SQL = String.format("DELETE FROM %s WHERE %s NOT IN " +
                    "(SELECT %s FROM %s ORDER BY %s DESC LIMIT %d)",
            "NotificationItem", "id", "id",
            "NotificationItem", "notif_date",
            100);

    /**
     * id is the INTEGER PRIMARY KEY, so a second row with the same id conflicts; saveItem relies
     * on this. read is stored as an integer 0 or 1, and url is the only nullable column.
     */
    public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s" +
                    "(%s INTEGER NOT NULL PRIMARY KEY," +
                    " %s VARCHAR NOT NULL," +
                    " %s INTEGER NOT NULL," +
                    " %s INTEGER NOT NULL," +
                    " %s VARCHAR)",
            "NotificationItem",
            "id", "title", "notif_date", "read", "url");

    // private constructor to prevent instantiation
    private NotificationStore() {
    }

    /**
     * Gets the 100 most recent notification items in the order of newest first.
     *
     * @return ArrayList containing stored notifications
     */
    public static ArrayList<NotificationItem> getRecentItems() {
        Cursor cursor = null;
        ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();

        try {
            ClickerDatabaseHelper helper = ClickerDatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();

            cursor = db.query("NotificationItem", COLUMNS,
                    null, null, null, null, "notif_date DESC",
                    "100");

            // If an exception is thrown partway through, items still holds the rows added so far,
            // and the finally block still closes the cursor.
            addItemsFromCursor(cursor, items);
        } catch (SQLiteException ex) {
            // Return the items read so far
        } catch (NullPointerException ex) {
            // Return the items read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Gets a notification item by its ID
     *
     * @param id The unique identifier of the item
     * @return The item if it exists; otherwise null
     */
    public static NotificationItem getItemById(int id) {
        Cursor cursor = null;
        NotificationItem item = null;

        try {
            String sqlWhere = String.format(Locale.getDefault(), "%s = ?", "id");
            String sqlArgs[] = {String.valueOf(id)};

            ClickerDatabaseHelper helper = ClickerDatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("NotificationItem", COLUMNS,
                    sqlWhere, sqlArgs, null, null, null, null);

            // id is the primary key, so at most one row matches. When there is no match the method
            // returns null.
            if (cursor != null && cursor.moveToFirst()) {
                String title = cursor.getString(COLUMN_INDEX.get("title"));
                long timestamp = cursor.getLong(COLUMN_INDEX.get("notif_date"));
                // Only a stored 1 counts as read; any other value reads as unread.
                boolean read = (cursor.getInt(COLUMN_INDEX.get("read")) == 1);
                String message = cursor.getString(COLUMN_INDEX.get("url"));

                // Create the item
                item = new NotificationItem(id, title, timestamp, read, message);

            }
        } catch (NullPointerException ex) {
            // Return null when the database is not available
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Writes the items from a cursor object to a list
     *
     * @param cursor The prepared cursor object
     * @param list   The list to populate
     */
    private static final void addItemsFromCursor(Cursor cursor, ArrayList<NotificationItem> list) {
        // A null or empty cursor adds nothing. The list is appended to and never cleared.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Read column values
                int id = cursor.getInt(COLUMN_INDEX.get("id"));
                String title = cursor.getString(COLUMN_INDEX.get("title"));
                long timestamp = cursor.getLong(COLUMN_INDEX.get("notif_date"));
                boolean read = cursor.getInt(COLUMN_INDEX.get("read")) == 1;
                String message = cursor.getString(COLUMN_INDEX.get("url"));

                // Create and add item to list
                list.add(new NotificationItem(id, title, timestamp, read, message));

            } while (cursor.moveToNext());
        }
    }

    /**
     * Saves the given notification item to storage
     *
     * @param item The item to save
     */
    public static void saveItem(NotificationItem item) {
        // Every failure is swallowed, so the caller cannot tell whether the item was stored. A
        // null item or an unavailable database ends in the NullPointerException branch.
        try {
            ClickerDatabaseHelper helper = ClickerDatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("id", item.id);
            values.put("title", item.title);
            values.put("notif_date", item.timestamp);
            values.put("read", item.read ? 1 : 0);
            values.put("url", item.message);

            // With CONFLICT_IGNORE, saving an id that already exists leaves the stored row,
            // including its read flag, unchanged instead of replacing it.
            db.insertWithOnConflict("NotificationItem",
                    null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // Only the 100 newest items are kept.
            db.execSQL(TRIM_SQL);
        } catch (SQLiteException ex) {
            String.format("Error saving notification item. ID: %s, Title: %s", item.id, item.title);
        } catch (NumberFormatException ex) {
            String.format("Notification not saved; ID is invalid. ID: %s, Title: %s", item.id, item.title);
        } catch (NullPointerException ex) {
            // Nothing is saved when the item or database is not available
        }
    }

    /**
     * Determines the number of unread notifications among the 100 most recent ones
     *
     * @return The count; otherwise zero if no items found or an error occurred
     */
    public static final int countUnread() {

        Cursor c = null;
        int count = 0;

        try {
            ClickerDatabaseHelper helper = ClickerDatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();

            // Query database
            c = db.rawQuery(COUNT_UNREAD_SQL, new String[]{"0"});

            // Read result
            if (c != null && c.moveToFirst()) {
                // COUNT always yields one row with the total in column 0.
                count = c.getInt(0);
            }

        } catch (SQLiteException ex) {
            // Return the count read so far
        } catch (NullPointerException ex) {
            String.format("Database is not yet initialized.");
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    /**
     * Sets the read flag for an item
     *
     * @param id The item's unique identifier
     */
    public static void markAsRead(int id) {
        // An id with no row updates nothing. Errors are swallowed.
        try {
            ClickerDatabaseHelper helper = ClickerDatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("read", 1);

            String whereClause = "id = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = String.valueOf(id);

            int result = db.update("NotificationItem",
                    values, whereClause, whereArgs);

            // Debug...
            // Results should be 0 or 1
            String.format(Locale.getDefault(), "Updated count: %s", result);
        } catch (SQLiteException ex) {
            String.format(Locale.getDefault(), "An error has occurred while setting " +
                    "notification as read. Notification ID: %s.", id);
        } catch (NullPointerException ex) {
            // Nothing is updated when the database is not available
        }
    }

    /**
     * Deletes a notification for the given ID
     *
     * @param id The ID of the notification to delete
     */
    public static void deleteItem(int id) {
        // An id with no row deletes nothing. Errors are swallowed.
        try {
            ClickerDatabaseHelper helper = ClickerDatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();

            String whereClause = "id = ?";
            String[] whereArgs = {String.valueOf(id)};

            int result = db.delete("NotificationItem",
                    whereClause, whereArgs);

            // Debug...
            // Results should be 0 or 1
            String.format(Locale.getDefault(), "Deleted count: %s", result);
        } catch (SQLiteException ex) {
            String.format(Locale.getDefault(), "An error has occurred while deleting " +
                    "notification. Notification ID: %s.", id);
        } catch (NullPointerException ex) {
            // Nothing is deleted when the database is not available
        }
    }
}
