/*
 * Serves the RecentItem table, with columns id, pageId and lastCaptureDate, as a ContentProvider
 * backed by the ClickerDatabaseHelper singleton. onCreate fills the static authority, content URI
 * and MIME type fields from the package name and registers RecentItem and RecentItem/<number> in a
 * static UriMatcher. Until onCreate runs, contentUri is null and the strings are empty. Reads,
 * inserts, updates and deletes all go through the RecentItem directory URI and are filtered by the
 * caller's selection, while getType alone also recognizes the per-row URI.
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

/**
 * Provider database model class of RECENTITEM table.
 */
public class HistoryProvider extends ContentProvider {

	public static String packageName = "";

	public static String authority = "";

	public static Uri contentUri;

	public static String dirMimeType = "";

	public static String itemMimeType = "";

	public final static String columns[] = { "id", "pageId", "lastCaptureDate" };

	private final static UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	@Override
	public boolean onCreate() {

		packageName = getContext().getPackageName();
		authority = packageName + ".provider"
				+ "." + HistoryProvider.class.getSimpleName();

		contentUri = Uri.parse("content://" + authority + "/"
				+ "RecentItem");

		dirMimeType = "vnd.android.cursor.dir/" + packageName + "."
				+ "RecentItem";

		itemMimeType = "vnd.android.cursor.item/" + packageName + "."
				+ "RecentItem";

		uriMatcher.addURI(authority, "RecentItem", 1);
		uriMatcher.addURI(authority, "RecentItem/#", 2);

		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		switch (uriMatcher.match(uri)) {
		case 1:
			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();

			SQLiteDatabase db;
			// Opening the writable database can throw SQLiteException; it is rethrown as a new
			// SQLiteException carrying the same message.
			try {
				db = databaseHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}

			// selectionArgs replace the ? placeholders in selection, in order. With a null
			// selection every RecentItem row is removed.
			int deleteRows = db.delete("RecentItem", selection, selectionArgs);

			return deleteRows;

		default:
			throw new IllegalArgumentException("Unknown or invalid URL "
					+ uri);
		}

	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
			return dirMimeType;

		case 2:
			return itemMimeType;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {

		switch (uriMatcher.match(uri)) {
		case 1:

			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();

			SQLiteDatabase db;
			try {
				db = databaseHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}

			long id;
			try {
				// On a constraint violation insertOrThrow throws instead of returning -1; the
				// exception is caught here and rethrown with a fixed message.
				id = db.insertOrThrow("RecentItem", "", contentValues);
			} catch (SQLiteConstraintException e) {
				throw new SQLiteConstraintException(
						"Insert failed due to foreign key constraints.");
			}

			// A successful insert with row id 12 turns .../RecentItem into .../RecentItem/12, the
			// form the matcher registers as code 2.
			return id > -1 ? ContentUris
					.appendId(uri.buildUpon(), id).build()
					: null;

		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		switch (uriMatcher.match(uri)) {
		case 1:

			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();

			SQLiteDatabase db;
			try {
				db = databaseHelper.getReadableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}

			// Runs a SELECT on RecentItem alone with the given projection, filter and sort order.
			// A null sortOrder leaves the row order to SQLite.
			Cursor cursor = db.query("RecentItem", projection, selection, selectionArgs,
					null, null, sortOrder);

			return cursor;

		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection,
			String[] selectionArgs) {

		switch (uriMatcher.match(uri)) {
		case 1:
			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();

			SQLiteDatabase db;
			try {
				db = databaseHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}

			// Writes the given values to every row matching selection and returns how many rows
			// changed.
			int updateRows = db.update("RecentItem", contentValues, selection, selectionArgs);

			return updateRows;

		default:
			throw new IllegalArgumentException("Unknown or invalid URL "
					+ uri);
		}

	}
}
