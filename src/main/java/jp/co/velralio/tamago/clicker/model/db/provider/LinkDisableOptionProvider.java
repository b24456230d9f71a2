/*
 * Serves LinkDisableOption rows to content resolvers, reading them through a join that climbs from
 * each option to its link, hotspot and page, so the page's docName comes back beside the option.
 * onCreate fills the static authority, content URI and MIME types from the package name and
 * registers the directory and numeric-item paths in the shared matcher, and every other method
 * relies on those paths. query, insert, update and delete accept only the directory URI and open
 * the database through ClickerDatabaseHelper.getInstance(), while getType also answers item URIs.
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
 * リンク無効設定テーブル(LinkDisableOption)のコンテントプロバイダ.
 * 
 */
public class LinkDisableOptionProvider extends ContentProvider {

	// プロバイダが扱う、テーブル名、コンテントURI、MIMEタイプの組み合わせの数だけ定義する。
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	// onCreateで動的に値設定 パッケージ名.provider.ContentProviderクラス名
	public static String packageName = "";
	/**
	 * Empty until onCreate assigns it, just as contentUri stays null until then, so reading these
	 * statics earlier yields unusable values.
	 */
	public static String authority = "";

	// テーブルごとの定義 以下ProviderからGETして利用
	public static Uri contentUri = null;
	public static String dirMimeType = "";
	public static String itemMimeType = "";

	/**
	 * Each name carries an alias from joinClause (ldo or p), so it resolves only in a query
	 * against that join; a bare id would be ambiguous there, since Link, Hotspot and Page each
	 * have an id column too.
	 */
	public static final String[] projection = new String[] {
			String.format("ldo.%s", "id"),
			String.format("ldo.%s", "option"),
			String.format("ldo.%s", "disableType"),
			String.format("p.%s", "docName") };

	/**
	 * Expands to LinkDisableOption ldo JOIN Link l ON (ldo.linkId = l.id) JOIN Hotspot h ON
	 * (l.hotspotId = h.id) JOIN Page p ON (h.pageId = p.id); all three are inner joins, so an
	 * option whose link, hotspot or page row is missing is left out of query results.
	 */
	public static final String joinClause = String.format("%s ldo JOIN %s l ON (ldo.%s = l.%s) JOIN %s h ON (l.%s = h.%s) JOIN %s p ON (h.%s = p.%s)",
			"LinkDisableOption", "Link", "linkId", "id",
			"Hotspot", "hotspotId", "id", "Page",
			"pageId", "id");

	@Override
	public boolean onCreate() {

		packageName = getContext().getPackageName();
		authority = packageName + ".provider." + LinkDisableOptionProvider.class.getSimpleName();
		// AUTHORITY の文字列を組み立てるが、結果は使用しない
		new StringBuilder("onCreate, AUTHORITY=").append(authority);

		// AUTHORITY(URI)を動的に作成
		contentUri = Uri.parse("content://" + authority + "/" + "LinkDisableOption");

		dirMimeType = MimeTypeBuilder.build(new StringBuilder("vnd.android.cursor.dir/"), packageName, "LinkDisableOption");
		itemMimeType = MimeTypeBuilder.build(new StringBuilder("vnd.android.cursor.item/"), packageName, "LinkDisableOption");

		// コンテントURIとテーブル名、コンテントタイプ（ひとつ or 複数）の組み合わせの数だけ定義する。
		uriMatcher.addURI(authority, "LinkDisableOption", 1);
		// Code 2 needs exactly one numeric segment after the table path; '#' matches digits only,
		// so .../LinkDisableOption/abc matches neither code.
		uriMatcher.addURI(authority, "LinkDisableOption" + "/#", 2);

		return true;
	}

	/**
	 * コンテントタイプ（ひとつ or 複数）を返します。
	 * @param uri コンテントURI
	 * @return コンテントタイプ（ひとつ or 複数）
	 */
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

		// Only code 1 is served; an item URI such as .../LinkDisableOption/7 falls to default and
		// throws, so a single row has to be picked through selection.
		switch (uriMatcher.match(uri)) {
			case 1:
				SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
				SQLiteDatabase db;
				try {
					db = helper.getReadableDatabase();
				} catch (SQLiteException e) {
					// The failure is rethrown as a new SQLiteException that carries only the
					// original message.
					throw new SQLiteException(e.getMessage());
				}
				// The projection used here is the method parameter, which shadows the static field
				// of the same name; the caller's columns and selection need the ldo or p prefix
				// wherever a name occurs in more than one joined table.
				return db.query(joinClause, projection, selection, selectionArgs,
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
				// Deletes act on the bare table rather than the join, so the where clause must use
				// unqualified column names; the ldo alias does not exist in this statement.
				return db.delete("LinkDisableOption", where, selectionArgs);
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
					// Any SQLiteConstraintException, whatever constraint failed, is replaced by
					// one carrying the fixed foreign-key message.
					id = db.insertOrThrow("LinkDisableOption", "", values);
				} catch (SQLiteConstraintException e) {
					throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
				}

				// A non-negative row ID is appended to the incoming URI: id 7 on
				// .../LinkDisableOption gives .../LinkDisableOption/7.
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
				return db.update("LinkDisableOption", values, where, selectionArgs);
			default:
				throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}

}
