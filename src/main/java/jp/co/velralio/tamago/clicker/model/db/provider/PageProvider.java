/*
 * Serves the Page table to content resolvers directly, with no join, and holds the ALTER TABLE
 * statements that add gpsSettingFlag, campaignId and rvsInfoId to an existing Page table. onCreate
 * fills the static authority, content URI and MIME types from the package name and registers the
 * directory and numeric-item paths, and the other methods rely on those paths. query, insert,
 * update and delete accept only the directory URI and work through the helper from
 * ClickerDatabaseHelper.getInstance().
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

import common.util.text.builder.MimeTypeBuilder;
import jp.co.velralio.tamago.clicker.controller.store.ClickerDatabaseHelper;

/**
 * ページテーブル(Page)のコンテントプロバイダ.
 * 
 */
public class PageProvider extends ContentProvider {

	// プロバイダが扱う、テーブル名、コンテントURI、MIMEタイプの組み合わせの数だけ定義する。
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	// onCreateで動的に値設定 パッケージ名.provider.ContentProviderクラス名
	public static String packageName = "";
	public static String authority = "";

	// テーブルごとの定義 以下ProviderからGETして利用
	public static Uri contentUri = null;
	public static String dirMimeType = "";
	public static String itemMimeType = "";

	// 定数クラス（テーブル定義）を直接参照せず、参照先のカラム名だけ定義しておく．
	public static final String[] columns = new String[] {
		"id",
		"docName",
		"pageTitle",
		"serverPageId",
		"thumbnailImage",
		"recogPointX",
		"recogPointY",
		"revision",
		"width",
		"gpsSettingFlag",
		"campaignId",
		"rvsInfoId",
		"pageNo"
	};

	/**
	 * Pages that exist when the column is added read 0 for gpsSettingFlag, not NULL, because of
	 * the DEFAULT.
	 */
	public static final String gpsSettingFlagSql = String.format(
			"ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
			"Page", "gpsSettingFlag");

	/**
	 * Existing pages get a NULL campaignId. While foreign keys are enforced, SQLite lets ALTER
	 * TABLE ADD COLUMN carry a REFERENCES clause only if the column's default is NULL.
	 */
	public static final String campaignIdSql = String.format(
			"ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT NULL REFERENCES %s(%s)",
			"Page", "campaignId",
			"Campaign", "id"
			);

	/**
	 * Same shape as campaignIdSql, pointing at RVSInfo(id); a NULL rvsInfoId means the page
	 * references no row.
	 */
	public static final String rvsInfoIdSql = String.format(
			"ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT NULL REFERENCES %s(%s)",
			"Page", "rvsInfoId",
			"RVSInfo", "id"
			);

	@Override
	public boolean onCreate() {

		packageName = getContext().getPackageName();
		authority = packageName + ".provider." + PageProvider.class.getSimpleName();
		// AUTHORITY の文字列を組み立てるが、結果は使用しない
		new StringBuilder("onCreate, AUTHORITY=").append(authority);

		// AUTHORITY(URI)を動的に作成
		contentUri = Uri.parse("content://" + authority + "/"
				+ "Page");
		dirMimeType = MimeTypeBuilder.build(new StringBuilder("vnd.android.cursor.dir/"), packageName, "Page");
		itemMimeType = MimeTypeBuilder.build(new StringBuilder("vnd.android.cursor.item/"), packageName, "Page");

		// コンテントURIとテーブル名、コンテントタイプ（ひとつ or 複数）の組み合わせの数だけ定義する。
		uriMatcher.addURI(authority, "Page", 1);
		// Code 2 takes one numeric segment only, such as .../Page/9.
		uriMatcher.addURI(authority, "Page" + "/#", 2);

		return true;
	}

	/**
	 * コンテントタイプ（ひとつ or 複数）を返します。
	 * @param uri コンテントURI
	 * @return コンテントタイプ（ひとつ or 複数）
	 */
	@Override
	public String getType(Uri uri) {
		// Example: .../Page gives the dir type and .../Page/9 the item type; any other URI throws.
		switch (uriMatcher.match(uri)) {
			case 1:
				return dirMimeType;
			case 2:
				return itemMimeType;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * ContentResolver#queryの実装
	 * @param uri コンテントURI(テーブル名が含まれている)
	 * @param projection 取得カラム一覧
	 * @param selection WHERE句
	 * @param selectionArgs selectionに設定した?の値
	 * @param sortOrder 行のソート方式
	 * @return 検索結果
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Only code 1 is served, so .../Page/9 throws instead of returning that page.
		switch (uriMatcher.match(uri)) {
			case 1:
				SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
				SQLiteDatabase db;
				try {
					db = helper.getReadableDatabase();
				} catch (SQLiteException e) {
					throw new SQLiteException(e.getMessage());
				}
				// Reads Page alone, so the plain names in columns resolve without aliases, and a
				// null projection returns every column.
				return db.query("Page", projection, selection, selectionArgs,
						null, null, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}

	/**
	 * ContentResolver#deleteの実装
	 * @param uri コンテントURI(テーブル名が含まれている)
	 * @param where WHERE句
	 * @param selectionArgs WHERE句の?の値
	 * @return 削除件数
	 */
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
			case 1:
				SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
				SQLiteDatabase db;
				try {
					db = helper.getWritableDatabase();
				} catch (SQLiteException e) {
					throw new SQLiteException(e.getMessage());
				}
				// Returns the number of deleted rows; a null where clause removes every row in
				// Page.
				return db.delete("Page", where, selectionArgs);
			default:
				throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}

	/**
	 * ContentResolver#insertの実装
	 * @param uri コンテントURI(テーブル名が含まれている)
	 * @param values INSERTする値
	 * @return INSERTをしたデータのコンテントURI（_IDが付与されている）
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (uriMatcher.match(uri)) {
			case 1:
				SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
				SQLiteDatabase db;
				try {
					db = helper.getWritableDatabase();
				} catch (SQLiteException e) {
					throw new SQLiteException(e.getMessage());
				}
				long id;
				try {
					id = db.insertOrThrow("Page", "", values);
				} catch (SQLiteConstraintException e) {
					// Any SQLiteConstraintException, whatever constraint failed, is replaced by
					// one carrying this fixed message.
					throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
				}
				// A non-negative row ID is appended to the incoming URI: id 9 on .../Page gives
				// .../Page/9.
				if (id > -1) {
					return ContentUris.appendId(uri.buildUpon(), id).build();
				} else {
					return null;
				}
			default:
				throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}

	/**
	 * ContentResolver#updateの実装
	 * @param uri コンテントURI(テーブル名が含まれている)
	 * @param values UPDATEする値
	 * @param where WHERE句
	 * @param selectionArgs WHERE句の?の値
	 * @return UPDATE件数
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
			case 1:
				SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
				SQLiteDatabase db;
				try {
					db = helper.getWritableDatabase();
				} catch (SQLiteException e) {
					throw new SQLiteException(e.getMessage());
				}
				// Returns the number of changed rows; a null where clause applies the values to
				// every page.
				return db.update("Page", values, where, selectionArgs);
			default:
				throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}

}
