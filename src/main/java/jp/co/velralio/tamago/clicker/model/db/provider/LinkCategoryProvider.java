/*
 * Reads link entries together with their hotspot and category through a four-table join, and
 * writes to the LinkCategory table, as a ContentProvider backed by the ClickerDatabaseHelper
 * singleton. onCreate fills the static authority, URI and MIME type fields from the package name
 * and registers LinkCategory and LinkCategory/<number>. The data methods accept only the
 * LinkCategory directory URI. Insert, update and delete touch LinkCategory alone, while query
 * spans Hotspot, Link, LinkCategory and Category.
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
 * Provider database model class of LINKCATEGORY table.
 */
public class LinkCategoryProvider extends ContentProvider {

	public static String packageName = "";

	public static String authority = "";

	public static Uri contentUri;

	public static String dirMimeType = "";

	public static String itemMimeType = "";

	/**
	 * Qualified join columns, with their cursor positions noted as 0 to 9. Reading by index
	 * depends on passing this array as the projection in this order. query does not substitute
	 * this list for a null projection.
	 */
	public final static String columns[] = { String.format("l.%s", "id"), // 0
			String.format("l.%s", "url"), // 1
			String.format("l.%s", "linkType"), // 2
			String.format("l.%s", "titleDesc"), // 3
			String.format("l.%s", "makerIcon"), // 4
			String.format("lc.%s", "ord"), // 5
			String.format("h.%s", "pageId"), // 6
			String.format("h.%s", "numOrder"), // 7
			String.format("c.%s", "name"), // 8
			String.format("lc.%s", "savedUrl") // 9
	};

	// DB バージョンアップ用定数
	public final static String savedUrlSql =  String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR", //
			"LinkCategory", "savedUrl");

	private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	@Override
	public boolean onCreate() {
		packageName = getContext().getPackageName();
		authority = packageName + ".provider" + "."
				+ LinkCategoryProvider.class.getSimpleName();

		contentUri = Uri.parse("content://" + authority + "/" + "LinkCategory");

		dirMimeType = "vnd.android.cursor.dir/" + packageName + "." + "LinkCategory";
		itemMimeType = "vnd.android.cursor.item/" + packageName + "." + "LinkCategory";

		uriMatcher.addURI(authority, "LinkCategory", 1);
		uriMatcher.addURI(authority, "LinkCategory/#", 2);

		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
		case 1:
			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();

			SQLiteDatabase db;
			try {
				db = databaseHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}

			// This statement targets only LinkCategory. Selection uses plain column names, because
			// the h, l, lc and c aliases exist only in query.
			int deleteRows = db.delete("LinkCategory", selection, selectionArgs);

			return deleteRows;

		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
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
				// Inserts one LinkCategory row; a constraint violation is rethrown as
				// SQLiteConstraintException with a fixed message.
				id = db.insertOrThrow("LinkCategory", "", contentValues);
			} catch (SQLiteConstraintException e) {
				throw new SQLiteConstraintException(
						"Insert failed due to foreign key constraints.");
			}

			// For example, id 9 gives .../LinkCategory/9, and -1 gives null.
			return id > -1 ? ContentUris.appendId(uri.buildUpon(), id).build() : null;

		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String sql;

		switch (uriMatcher.match(uri)) {
		case 1:

			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();

			SQLiteDatabase db;
			try {
				db = databaseHelper.getReadableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}

			// Builds Hotspot h JOIN Link l ON (h.id = l.hotspotId) JOIN LinkCategory lc ON (l.id =
			// lc.linkId) JOIN Category c ON (lc.catId = c.id). Each join is inner, so a link with
			// no LinkCategory row is left out, and a link filed under two categories returns two
			// rows. Selection and sortOrder refer to columns through the h, l, lc and c aliases.
			sql = String
					.format("%s h JOIN %s l ON (h.%s = l.%s) JOIN %s lc ON (l.%s = lc.%s) JOIN %s c ON (lc.%s = c.%s) ",
							"Hotspot", "Link", "id", "hotspotId", "LinkCategory", "id",
							"linkId", "Category", "catId", "id");

			// A null projection is passed through unchanged, selecting every column of all four
			// tables.
			Cursor cursor = db.query(sql, projection, selection, selectionArgs, null, null,
					sortOrder);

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
			// Updates LinkCategory rows only, such as their savedUrl or ord values, and returns
			// the number of rows changed.
			return db.update("LinkCategory", contentValues, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}
}
