/*
 * Holds the Campaign table schema and the URI routing for it, on top of AbstractTableProvider.
 * onCreate builds the authority, content URI and both MIME types from the app's package name into
 * static fields. It also registers two paths in a static UriMatcher, which the overridden getters
 * return along with the table name. Until onCreate runs, those static fields hold empty strings or
 * null.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Provider database model class of CAMPAIGN table.
 */
public class CampaignProvider extends AbstractTableProvider {

	/**
	 * Placeholders fill in order, so clientid references Client.id with ON DELETE CASCADE.
	 * UNIQUE(campaignId,name) rejects a row only when both values repeat an existing pair; the
	 * same campaignId with another name is allowed.
	 */
	public final static String createTableSql = String.format( //
			"CREATE TABLE %s(" //
					+ "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " //
					+ "%s VARCHAR NOT NULL," //
					+ "%s VARCHAR NOT NULL, " //
					+ "%s INTEGER NOT NULL," //
					+ "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE," //
					+ "UNIQUE(%s,%s)" //
					+ ")" //
			, "Campaign" //
			, "id" // 
			, "campaignId" //
			, "name" //
			, "clientid" //
			, "clientid" //
			, "Client" //
			, "id" //
			, "campaignId" //
			, "name" //
	);

	public final static String columns[] = { "id", "campaignId", "name",
			"clientid" };

	public static String packageName = "";

	public static String authority = "";

	public static Uri contentUri = null;

	public static String dirMimeType = "";

	public static String itemMimeType = "";

	@Override
	public final String getTableName() {
		return "Campaign";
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
				+ CampaignProvider.class.getSimpleName();

		contentUri = Uri.parse("content://" + authority + "/"
				+ getTableName());
		dirMimeType = "vnd.android.cursor.dir/" + packageName + "."
				+ getTableName();
		itemMimeType = "vnd.android.cursor.item/" + packageName + "."
				+ getTableName();
		
		// Code 1 matches the whole table, and code 2 matches the table name followed by one
		// numeric segment, such as Campaign/5.
		uriMatcher.addURI(authority, getTableName(), 1);
		uriMatcher.addURI(authority, getTableName() + "/#", 2);
		
		return true;
	}
}
