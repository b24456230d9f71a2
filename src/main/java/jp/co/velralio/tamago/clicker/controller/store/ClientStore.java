/*
 * Saves and reads client rows through a content provider; the client's name is stored in the
 * "clientId" column, and the provider assigns the numeric row id. insertClient inserts a row and,
 * when a constraint rejects a duplicate, looks up the existing row by name. getClient rebuilds a
 * Client from the single row with a given row id, and CampaignStore uses it to attach clients to
 * campaigns. Failures are recorded in a private lastError.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.Client;
import jp.co.velralio.tamago.clicker.model.db.provider.ClientProvider;

/**
 * Storage of Client objects.
 */
public class ClientStore {

    public static final String LOG_TAG = "c";

    /**
     * Finds row id from client id.
     *
     * @param context     Context.
     * @param keyClientId Client id to find.
     * @return Found id or null if not found.
     */
    private static Integer findClientId(Context context, String keyClientId) {
        // Remains null when the context is null, no row matches or the query throws.
        Integer clientId = null;

        if (null == context) {
            return clientId;
        }

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = { "id" };
        // Matches on the "clientId" column, which holds the client's name, not its numeric row id.
        String selection = String.format("%s = ?", "clientId");
        String[] selecton_args = new String[] { keyClientId };
        try {
            Cursor cursor = contentResolver.query(ClientProvider.contentUri, projection, selection, selecton_args, null);
            if (null != cursor) {
                try {
                    // When several rows match, the id of the first one returned is used.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("id");
                        if (columnIndex >= 0) {
                            clientId = cursor.getInt(columnIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLException e) {
            e.getLocalizedMessage();
        }
        return clientId;
    }

    /**
     * Stores a client object and returns its id. If the client already exists, returns the existing id.
     *
     * @param context Context.
     * @param client  Client object to insert.
     * @return the id of the client or null.
     */
    public static Integer insertClient(Context context, Client client) {
        Integer clientId = null;

        if (null == context || null == client) {
            lastError = "invalid params";
            return clientId;
        }

        ContentValues values = new ContentValues();
        // Only the name is written; the row id comes back in the uri returned by insert.
        values.put("clientId", client.name);

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = null;
        try {
            uri = contentResolver.insert(ClientProvider.contentUri, values);
            clientId = null;
        } catch (SQLiteConstraintException e) {
            // A constraint violation is treated as a duplicate name, so the existing row id is
            // looked up instead.
            clientId = findClientId(context, client.name);
            e.getLocalizedMessage();
            lastError = e.getMessage();
        } catch (SQLException e) {
            e.getLocalizedMessage();
            lastError = e.getMessage();
        }

        // The last path segment of the returned uri is parsed as the new row id; for example, a
        // uri ending in /3 gives 3.
        if (null != uri) {
            clientId = Integer.valueOf(uri.getLastPathSegment());
        }

        // Any resolved id, new or existing, clears the message set by the constraint catch.
        if (null != clientId) {
            lastError = "";
        }

        return clientId;
    }

    /**
     * Gets client by row id.
     *
     * @param context  Context.
     * @param id       Row id.
     * @return Retrieved client object or null.
     */
    public static Client getClient(Context context, int id) {
        Client client = null;
        Cursor cursor = null;

        // Non-positive ids are rejected before any query.
        if (null == context || (id <= 0)) {
            lastError = "invalid params";
            return client;
        }

        ContentResolver contentResolver = context.getContentResolver();
        int clientId = -1;
        String localClientId = "";
        String [] selecton_args = new String[] { String.valueOf(id) };
        String[] projection = ClientProvider.columns;
        try {
            // On SQLException the cursor stays null and the method returns null.
            cursor = contentResolver.query(ClientProvider.contentUri, projection, String.format("%s=?", "id"), selecton_args, null);
        } catch (SQLException e) {
            e.getLocalizedMessage();
        }
        if (null != cursor) {
            // Only exactly one matching row is accepted; zero or several rows give null.
            if (1 == cursor.getCount()) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("id");
                if (columnIndex != -1) {
                    clientId = cursor.getInt(columnIndex);
                }
                columnIndex = cursor.getColumnIndex("clientId");
                if (columnIndex != -1) {
                    localClientId = cursor.getString(columnIndex);
                }
                
                // getString can return null for an SQL NULL, which fails this check; a missing
                // "id" column leaves clientId at -1.
                if ((clientId > 0) && (null!=localClientId)) {
                    client = new Client(clientId, localClientId);
                }
            } else {
                cursor.getCount();
            }
            cursor.close();
        }
        
        return client;
    }
    
    /**
     * Holds the message of the latest failure; a successful insert resets it to empty, but
     * getClient never clears it.
     */
    private static String lastError = "";
}
