/*
 * Declares the PageCaptureLocation table, a latitude, longitude and accuracy for each row tied to
 * a pageId, and registers the provider endpoints for it. The generic data handling comes from
 * AbstractTableProvider, which this class feeds through four overrides returning the table name,
 * the matcher and the two MIME types. onCreate has to run first, because it sets the authority,
 * content URI and types and adds the paths those overrides expose.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

import common.util.text.builder.MimeTypeBuilder;

/**
 * ページ撮影ロケーションテーブル(PageCaptureLocation)のコンテントプロバイダ.
 * 
 */
public class PageCaptureLocationProvider extends AbstractTableProvider {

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

	public static final String[] columns = {
			"id",
			"latitude",
			"longitude",
			"accuracy",
			"pageId" };

	/**
	 * Every column other than the key is NOT NULL, so an insert that omits latitude, longitude,
	 * accuracy or pageId fails with a constraint error.
	 */
	public static final String createTableSql = String.format(
			"CREATE TABLE %s"
				+ "("
				+ "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ " %s DOUBLE NOT NULL,"
				+ " %s DOUBLE NOT NULL,"
				+ " %s DOUBLE NOT NULL,"
				+ " %s INTEGER NOT NULL)"
			, "PageCaptureLocation", "id"
			, "latitude"
			, "longitude"
			, "accuracy"
			, "pageId"
			, "pageId"
			, "Page", "id"
			);

	@Override
	public boolean onCreate() {

		packageName = getContext().getPackageName();
		authority = packageName + ".provider." + PageCaptureLocationProvider.class.getSimpleName();
		// AUTHORITY の文字列を組み立てるが、結果は使用しない
		new StringBuilder("onCreate, AUTHORITY=").append(authority);

		// AUTHORITY(URI)を動的に作成
		contentUri = Uri.parse("content://" + authority + "/" + "PageCaptureLocation");

		dirMimeType = MimeTypeBuilder.build(new StringBuilder("vnd.android.cursor.dir/"), packageName, "PageCaptureLocation");
		itemMimeType = MimeTypeBuilder.build(new StringBuilder("vnd.android.cursor.item/"), packageName, "PageCaptureLocation");

		// コンテントURIとテーブル名、コンテントタイプ（ひとつ or 複数）の組み合わせの数だけ定義する。
		uriMatcher.addURI(authority, "PageCaptureLocation", 1);
		// Code 2 accepts only a numeric last segment, such as .../PageCaptureLocation/4.
		uriMatcher.addURI(authority, "PageCaptureLocation" + "/#", 2);

		return true;
	}


	@Override
	public final String getTableName() {
		return "PageCaptureLocation";
	}

	@Override
	public final UriMatcher getUriMatcher() {
		// This is the shared static matcher, so it holds paths only after onCreate has added them.
		return uriMatcher;
	}

	@Override
	public final String getDirType() {
		return dirMimeType;
	}


	@Override
	public final String getItemType() {
		return itemMimeType;
	}


}
