/*
 * Serves CRUD on one SQLite table through content URIs. Each subclass supplies the table name, a
 * UriMatcher and two MIME types, and the shared database comes from the ClickerDatabaseHelper
 * singleton. Every data method first matches the URI and acts only on the directory code, so
 * query, insert, update and delete run against the whole table with the caller's selection. Item
 * URIs are resolved only by getType. An insert returns the incoming URI with the new row id
 * appended.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.controller.store.ClickerDatabaseHelper;

public abstract class AbstractTableProvider extends ContentProvider {

    /**
     * Match codes that subclasses register in their UriMatcher; both differ from
     * UriMatcher.NO_MATCH (-1), so an unregistered URI reaches each method's default branch and
     * throws.
     */
    protected final static int dirUri = 1;
    protected final static int itemUri = 2;

    public abstract String getTableName();

    /**
     * Must return a matcher already populated with dirUri/itemUri paths; an empty matcher makes
     * every call below throw IllegalArgumentException.
     */
    public abstract UriMatcher getUriMatcher();

    public abstract String getDirType();

    public abstract String getItemType();

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int count = 0;

        // An item URI such as .../RVSInfo/5 is rejected here, so a single row is deleted by
        // passing a where clause like "id=?" on the directory URI.
        switch (getUriMatcher().match(uri)) {
            case dirUri:
                SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
                SQLiteDatabase db;
                try {
                    db = helper.getWritableDatabase();
                } catch (SQLiteException e) {
                    // Rethrows with the same message only, so the original exception is not
                    // attached as the cause.
                    throw new SQLiteException(e.getMessage());
                }
                // Per SQLiteDatabase.delete, a null where removes every row, and count is the
                // number of rows removed.
                count = db.delete(getTableName(), where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (getUriMatcher().match(uri)) {
            case dirUri:
                return getDirType();
            case itemUri:
                return getItemType();
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        // A sentinel of -1 means no row; only a non-negative id below produces a returned URI.
        long rowId = -1;

        switch (getUriMatcher().match(uri)) {
            case dirUri:
                SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
                SQLiteDatabase db;
                try {
                    db = helper.getWritableDatabase();
                } catch (SQLiteException e) {
                    throw new SQLiteException(e.getMessage());
                }
                try {
                    // Peform insert without conflict resolution
                    rowId = db.insertOrThrow(getTableName(), "", cv);
                } catch (SQLiteConstraintException e) {
                    // Any SQLiteConstraintException, whatever constraint failed, is replaced by
                    // one carrying this fixed text, so the database's own message does not reach
                    // the caller.
                    throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        if (rowId > -1) {
            Uri insertedUri = ContentUris.appendId(uri.buildUpon(), rowId).build();
            return insertedUri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Returning false reports the provider as not loaded; subclasses override this to set up
        // their matcher and return true.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (getUriMatcher().match(uri)) {
            case dirUri:
                SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
                SQLiteDatabase db;
                try {
                    // A readable handle is enough for a query; the returned cursor is not closed
                    // here and belongs to the caller.
                    db = helper.getReadableDatabase();
                } catch (SQLiteException e) {
                    throw new SQLiteException(e.getMessage());
                }
                // groupBy and having are always null, so the caller can only filter, project and
                // sort.
                cursor = db.query((getTableName()), projection, where,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String where, String[] selectionArgs) {
        int count = 0;
        switch (getUriMatcher().match(uri)) {
            case dirUri:
                SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
                SQLiteDatabase db;
                try {
                    db = helper.getWritableDatabase();
                } catch (SQLiteException e) {
                    throw new SQLiteException(e.getMessage());
                }
                // count is the number of rows the where clause matched and changed; a null where
                // updates all rows.
                count = db.update(getTableName(), cv, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        return count;
    }
}
