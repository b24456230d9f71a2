/*
 * Exposes the RVSInfo table. When the provider is created, it derives its authority, content URI
 * and MIME types from the app's package name and registers the directory and item paths in a
 * shared static matcher. These static fields hold empty strings or null until onCreate has run.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class RVSInfoProvider extends AbstractTableProvider {

    /**
     * id is assigned by SQLite; type is UNIQUE, so inserting an existing type makes insertOrThrow
     * fail and the base class rethrow a constraint exception.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + "RVSInfo"
            + "(" + "id"
            + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
            + "type"
            + " VARCHAR NOT NULL UNIQUE);";

    public static final String[] COLUMNS = new String[]{
            "id",
            "type"};

    public static String packageName = "";
    public static String authority = "";
    public static Uri contentUri = null;
    public static String dirMimeType = "";
    public static String itemMimeType = "";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public final String getTableName() {
        return "RVSInfo";
    }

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
        // For package com.example, the authority becomes com.example.provider.RVSInfoProvider.
        packageName = getContext().getPackageName();
        authority = packageName + ".provider." + RVSInfoProvider.class.getSimpleName();
        // for debug
        String logMessage = "onCreate, AUTHORITY=" + authority;

        contentUri = Uri.parse("content://" +
                authority + "/" + getTableName());
        // The package and table name are joined with no separator, e.g.
        // vnd.android.cursor.dir/com.exampleRVSInfo.
        dirMimeType = "vnd.android.cursor.dir/" + RVSInfoProvider.packageName
                + getTableName();
        itemMimeType = "vnd.android.cursor.item/" + RVSInfoProvider.packageName
                + getTableName();
        // "#" matches only a numeric last segment, so .../RVSInfo/7 maps to itemUri and
        // .../RVSInfo maps to dirUri.
        uriMatcher.addURI(authority, getTableName(), dirUri);
        uriMatcher.addURI(authority, getTableName() + "/#", itemUri);
        return true;
    }
}
