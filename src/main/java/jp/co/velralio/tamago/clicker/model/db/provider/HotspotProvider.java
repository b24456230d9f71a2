/*
 * Reads hotspots joined with their pages and writes to the Hotspot table, as a ContentProvider
 * backed by the ClickerDatabaseHelper singleton. onCreate fills the static authority, URI and MIME
 * type fields from the package name and registers Hotspot and Hotspot/<number>. query runs over
 * Page INNER JOIN Hotspot, while insert, update and delete touch Hotspot alone. All four accept
 * only the Hotspot directory URI and throw IllegalArgumentException otherwise.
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
 * Provider database model class of obtaining information by associating PAGE and HOTSPOT.
 */
public class HotspotProvider extends ContentProvider {

	public static String packageName = "";

	public static String authority = "";

	public static Uri contentUri;

	public static String dirMimeType = "";

	public static String itemMimeType = "";

	/**
	 * Default projection: the first seven columns come from Page (t1) and the last three from
	 * Hotspot (t2). Each is aliased to its bare name, so cursor readers use plain names such as
	 * pageTitle. The id column here is the page's id, not the hotspot's.
	 */
	private final static String[] columns = {
			String.format("t1.%s AS %s", "id", "id"), //
			String.format("t1.%s AS %s", "docName", "docName"), //
			String.format("t1.%s AS %s", "pageTitle", "pageTitle"), //
			String.format("t1.%s AS %s", "serverPageId", "serverPageId"), //
			String.format("t1.%s AS %s", "thumbnailImage", "thumbnailImage"), //
			String.format("t1.%s AS %s", "recogPointX", "recogPointX"), //
			String.format("t1.%s AS %s", "recogPointY", "recogPointY"), //
			String.format("t2.%s AS %s", "numOrder", "numOrder"), //
			String.format("t2.%s AS %s", "pageId", "pageId"), //
			String.format("t2.%s AS %s", "rectArea", "rectArea") //
	 };

	private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	@Override
	public boolean onCreate() {

		packageName = getContext().getPackageName();
		authority = packageName + ".provider" + "." + HotspotProvider.class.getSimpleName();

		contentUri = Uri.parse("content://" + authority + "/" + "Hotspot");
		dirMimeType = "vnd.android.cursor.dir/" + packageName + "." + "Hotspot";
		itemMimeType = "vnd.android.cursor.item/" + packageName + "." + "Hotspot";
		uriMatcher.addURI(authority, "Hotspot", 1);
		uriMatcher.addURI(authority, "Hotspot/#", 2);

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
			// Deletes from Hotspot only, never from Page; a null selection clears the table.
			return db.delete("Hotspot", selection, selectionArgs);
		default:
	throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

	}

	@Override
	public String getType(Uri uri) {
		// Both registered codes get a MIME type here, though only code 1 reaches the database
		// methods.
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
		// Inserts into Hotspot only, not through the join. A constraint violation surfaces as
		// SQLiteConstraintException with a fixed message.
		id = db.insertOrThrow("Hotspot", "", contentValues);
			} catch (SQLiteConstraintException e) {
		throw new SQLiteConstraintException(
				"Insert failed due to foreign key constraints.");
			}
			// Returns the request URI with the new id appended, for example .../Hotspot/4, or null
			// when the id is -1.
			return id > -1 ? ContentUris.appendId(uri.buildUpon(), id).build() : null;

		default:
	throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String sql;
		// A null projection is replaced before the URI is matched, so callers get the aliased
		// column list rather than every column of both tables.
		if (projection == null) {
			projection = columns;
		}
		switch (uriMatcher.match(uri)) {
		case 1:
			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();

			SQLiteDatabase db;
			try {
				db = databaseHelper.getReadableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}

			// Produces Page t1 INNER JOIN Hotspot t2 ON t1.id = t2.pageId and passes it as the
			// table argument. A page with no hotspot yields no row, and a page with three hotspots
			// yields three rows. Selection and sortOrder can refer to columns through the t1 and
			// t2 aliases.
			sql = String.format("%s t1 INNER JOIN %s t2 ON t1.%s = t2.%s ", "Page",
					"Hotspot", "id", "pageId");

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
			// Updates Hotspot rows only, so selection here names Hotspot columns without the t1/t2
			// aliases used by query.
			return db.update("Hotspot", contentValues, selection, selectionArgs);
		default:
	throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}
}
