/*
 * Holds the Client table schema and its URI routing on top of AbstractTableProvider, in the same
 * pattern as CampaignProvider. onCreate fills the static authority, URI and MIME type fields from
 * the package name. It registers the table path as code 1 and table/number as code 2 in a static
 * UriMatcher that the getters return.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Provider database model class of CLIENT table.
 */
public class ClientProvider extends AbstractTableProvider {

	/**
	 * Produces CREATE TABLE Client(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,clientId VARCHAR
	 * NOT NULL UNIQUE), so inserting a clientId that already exists fails.
	 */
	public final static String createTableSql = String.format( //
			"CREATE TABLE %s(" //
					+ "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," //
					+ "%s VARCHAR NOT NULL UNIQUE)" //
			, "Client" //
			, "id" // 
			, "clientId" //
	);

	public final static String columns[] = { "id", "clientId" };

	public static String packageName = "";

	public static String authority = "";

	public static Uri contentUri = null;

	public static String dirMimeType = "";

	public static String itemMimeType = "";

	@Override
	public final String getTableName() {
		return "Client";
	}

	private final static UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	@Override
	public final UriMatcher getUriMatcher() {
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

	@Override
	public boolean onCreate() {

		packageName = getContext().getPackageName();
		authority = packageName + ".provider."
				+ ClientProvider.class.getSimpleName();

		contentUri = Uri.parse("content://" + authority + "/"
				+ getTableName());
		dirMimeType = "vnd.android.cursor.dir/" + packageName + "."
				+ getTableName();
		itemMimeType = "vnd.android.cursor.item/" + packageName + "."
				+ getTableName();

		uriMatcher.addURI(authority, getTableName(), 1);
		uriMatcher.addURI(authority, getTableName() + "/#", 2);

		return true;
	}
}
