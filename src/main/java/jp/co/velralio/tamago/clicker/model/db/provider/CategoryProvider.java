/*
 * Exposes the Category table (id, name, ord) through a ContentProvider that gets the database from
 * the ClickerDatabaseHelper singleton on each call. onCreate must run first: it fills the static
 * authority, URI and MIME type fields from the package name and registers Category as code 1 and
 * Category/<number> as code 2. delete, insert, query and update serve only code 1, while getType
 * answers both codes. Any other URI makes these methods throw IllegalArgumentException.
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
 * Provider database model class of CATEGORY table.
 */
public class CategoryProvider extends ContentProvider {
	
	public static String packageName = "";

	public static String authority = "";

	public static Uri contentUri;

	public static String dirMimeType = "";

	public static String itemMimeType = "";
	
	public final static String columns[] = {"id", "name", "ord"};

	private final static UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	@Override
	public boolean onCreate() {

		packageName = getContext().getPackageName();
		authority = packageName + ".provider."
				+ CategoryProvider.class.getSimpleName();

		contentUri = Uri
				.parse("content://" + authority + "/Category");

		dirMimeType = "vnd.android.cursor.dir/" + packageName + "."
				+ "Category";
		
		itemMimeType = "vnd.android.cursor.item/" + packageName + "."
				+ "Category";
		
		uriMatcher.addURI(authority, "Category", 1);
		uriMatcher.addURI(authority, "Category/#", 2);

		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		// Rows are chosen only by selection, never by an id in the URI. A null selection deletes
		// every row, and the return value is the number of rows removed.
		switch (uriMatcher.match(uri)) {
		case 1:
			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();
			
			SQLiteDatabase db;
			try {
				db = databaseHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}
			return db.delete("Category", selection, selectionArgs);
			
		default:
			throw new IllegalArgumentException("Unknown or invalid URL "+ uri);
		}

	}
	
	
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
			// Code 1 (the whole table) maps to the dir type, and code 2 (one row by id) maps to
			// the item type.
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
				// insertOrThrow raises SQLiteConstraintException on a constraint violation, which
				// is rethrown here with a fixed message.
				id = db.insertOrThrow("Category", "", contentValues);
			} catch (SQLiteConstraintException e) {
				throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
			}
			return id > -1 ? ContentUris.appendId(uri.buildUpon(), id).build() : null;
			
		default:
		throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		switch (uriMatcher.match(uri)) {
		case 1:
			
			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();
			
			SQLiteDatabase db;
			try {
				db = databaseHelper.getReadableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}
				
			// No grouping or having clause is applied, and a null projection returns every column.
			// The caller owns the returned cursor and must close it.
			Cursor cursor = db.query("Category", projection, selection, selectionArgs, null, null, sortOrder);
				
			return cursor;
		
		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

		switch (uriMatcher.match(uri)) {
		case 1:
			SQLiteOpenHelper databaseHelper = ClickerDatabaseHelper.getInstance();
			
			SQLiteDatabase db;
			try {
				db = databaseHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				throw new SQLiteException(e.getMessage());
			}
			// Returns the count of rows changed; a null selection updates every row.
			return db.update("Category", contentValues, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}

}
