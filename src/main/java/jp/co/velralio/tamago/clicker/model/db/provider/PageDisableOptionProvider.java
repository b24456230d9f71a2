/*
 * Serves PageDisableOption rows to content resolvers, reading them through a join to Page so each
 * option comes back with its page's docName. onCreate fills the static authority, content URI and
 * MIME types from the package name and registers the directory and numeric-item paths, and the
 * other methods rely on those paths. query, insert, update and delete accept only the directory
 * URI and work through ClickerDatabaseHelper.getInstance(); writes touch the bare table, and only
 * reads go through the join.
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
 * ページ無効設定テーブル(PageDisableOption)のコンテントプロバイダ.
 * 
 */
public class PageDisableOptionProvider extends ContentProvider {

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
	public static final String[] projection = new String[] {
			String.format("pdo.%s", "id"),
			String.format("pdo.%s", "option"),
			String.format("pdo.%s", "disableType"),
			String.format("p.%s", "docName") };

	/**
	 * Expands to PageDisableOption pdo JOIN Page p ON pdo.pageId = p.id; the inner join drops
	 * options whose pageId matches no page, so query can return fewer rows than the table holds.
	 */
	public static final String joinClause = String.format("%s pdo JOIN %s p ON pdo.%s = p.%s",
            "PageDisableOption", "Page",
            "pageId", "id");

	@Override
	public boolean onCreate() {

		packageName = getContext().getPackageName();
		authority = packageName + ".provider." + PageDisableOptionProvider.class.getSimpleName();
		// AUTHORITY の文字列を組み立てるが、結果は使用しない
		new StringBuilder("onCreate, AUTHORITY=").append(authority);

		// AUTHORITY(URI)を動的に作成
		contentUri = Uri.parse("content://" + authority + "/" + "PageDisableOption");

		dirMimeType = MimeTypeBuilder.build(new StringBuilder("vnd.android.cursor.dir/"), packageName, "PageDisableOption");
		itemMimeType = MimeTypeBuilder.build(new StringBuilder("vnd.android.cursor.item/"), packageName, "PageDisableOption");

		// コンテントURIとテーブル名、コンテントタイプ（ひとつ or 複数）の組み合わせの数だけ定義する。
		uriMatcher.addURI(authority, "PageDisableOption", 1);
		uriMatcher.addURI(authority, "PageDisableOption" + "/#", 2);

		return true;
	}

	/**
	 * コンテントタイプ（ひとつ or 複数）を返します。
	 * @param uri コンテントURI
	 * @return コンテントタイプ（ひとつ or 複数）
	 */
	@Override
	public String getType(Uri uri) {
		// Example: .../PageDisableOption/5 gives code 2 and the item type; any unregistered URI
		// throws.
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
		// Only code 1 is served; an item URI such as .../PageDisableOption/5 throws, so a single
		// row has to be chosen through selection.
		switch (uriMatcher.match(uri)) {
			case 1:
				SQLiteOpenHelper helper = ClickerDatabaseHelper.getInstance();
				SQLiteDatabase db;
				try {
					db = helper.getReadableDatabase();
				} catch (SQLiteException e) {
					throw new SQLiteException(e.getMessage());
				}
				// The projection parameter shadows the static field; names such as id need the pdo
				// or p prefix, because both joined tables have an id column.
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
				// Runs on the bare table, so the where clause must use unqualified names; the pdo
				// alias does not exist here.
				return db.delete("PageDisableOption", where, selectionArgs);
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
					id = db.insertOrThrow("PageDisableOption", "", values);
				} catch (SQLiteConstraintException e) {
					// Any SQLiteConstraintException, whatever constraint failed, is replaced by
					// one carrying this fixed message.
					throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
				}
				// A non-negative row ID is appended to the incoming URI: id 5 on
				// .../PageDisableOption gives .../PageDisableOption/5.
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
				// Acts on the bare table, so rows that the join hides from query can still be
				// matched and counted here.
				return db.update("PageDisableOption", values, where, selectionArgs);
			default:
				throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}
	}

}
