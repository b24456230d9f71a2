/*
 * Saves and reads campaign rows through a content provider, and links each row to a client row by
 * its numeric id. insertCampaign inserts a row and, when a constraint rejects it, looks up the
 * existing row by title and description. getCampaign reads one row by id and attaches its Client
 * through ClientStore. The static methods record failures in a shared private lastError.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.Client;
import jp.co.velralio.tamago.clicker.model.db.provider.CampaignProvider;

/**
 * Storage of Campaign objects.
 */
public class CampaignStore {

    public static final String LOG_TAG = "a";

    /**
     * Stores a campaign object and returns its id. If the campaign already exists, returns the existing id.
     *
     * @param context  Context.
     * @param campaign Campaign object to insert.
     * @return the id of the campaign or null.
     */
    public static Integer insertCampaign(Context context, Campaign campaign) {
        Integer campaignId = null;

        // Requires a client with a positive id, because the row stores that id in the "clientid"
        // column.
        if (null == context || null == campaign || (null == campaign.client) || (campaign.client.id <= 0)) {
            lastError = "invalid params";
            return campaignId;
        }

        ContentValues values = new ContentValues();
        // Title goes into the "campaignId" column and description into "name", the same pair that
        // findCampaignId matches on.
        values.put("campaignId", campaign.title);
        values.put("name", campaign.description);
        values.put("clientid", campaign.client.id);

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = null;
        try {
            uri = contentResolver.insert(CampaignProvider.contentUri, values);
            campaignId = null;
        } catch (SQLiteConstraintException e) {
            // A constraint violation is taken to mean the campaign already exists, so its id is
            // found by title and description.
            campaignId = findCampaignId(context, campaign);
            e.getLocalizedMessage();
            lastError = e.getMessage();
        } catch (SQLException e) {
            e.getLocalizedMessage();
            lastError = e.getMessage();
        }
        // The last path segment of the returned uri is parsed as the new row id; for example, a
        // uri ending in /5 gives 5.
        if (null != uri) {
            campaignId = Integer.valueOf(uri.getLastPathSegment());
        }

        // Any resolved id, new or existing, clears the message set by the constraint catch.
        if (null != campaignId) {
            lastError = "";
        }

        return campaignId;
    }
    
    /**
     * Gets campaign by campaign id.
     *
     * @param context Context.
     * @param id      campaign id.
     * @return Retrieved campaign object or null.
     */
    public static Campaign getCampaign(Context context, int id) {
        Campaign campaign = null;
        Cursor cursor = null;

        // Non-positive ids are rejected before any query.
        if (null == context || (id <= 0)) {
            lastError = "invalid params";
            return campaign;
        }

        ContentResolver contentResolver = context.getContentResolver();
        int campaignId = -1;
        String title = "";
        String description = "";
        int clientId = -1;
        Client client = null;
        String [] selecton_args = new String[] { String.valueOf(id) };
        String[] projection = CampaignProvider.columns;
        try {
            // On SQLException the cursor stays null and the method returns null.
            cursor = contentResolver.query(CampaignProvider.contentUri, projection, String.format("%s=?", "id"), selecton_args, null);
        } catch (SQLException e) {
            e.getLocalizedMessage();
        }
        if (null != cursor) {
            // Only exactly one matching row is accepted; zero or several rows give null.
            if (1 == cursor.getCount()) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("id");
                if (columnIndex != -1) {
                    campaignId = cursor.getInt(columnIndex);
                }
                columnIndex = cursor.getColumnIndex("campaignId");
                if (columnIndex != -1) {
                    title = cursor.getString(columnIndex);
                }
                columnIndex = cursor.getColumnIndex("name");
                if (columnIndex != -1) {
                    description = cursor.getString(columnIndex);
                }
                columnIndex = cursor.getColumnIndex("clientid");
                if (columnIndex != -1) {
                    clientId = cursor.getInt(columnIndex);
                }
                // clientId stays -1 if the column is missing, which skips the client lookup and so
                // yields null.
                if(clientId > 0){
                    client = ClientStore.getClient(context, clientId);
                }
                
                // A Campaign is built only when it has both a positive row id and a resolved
                // client.
                if ((campaignId > 0) && (null!=client)) {
                    campaign = new Campaign(campaignId, title, description, client);
                }
            } else {
                cursor.getCount();
            }
            cursor.close();
        }
        
        return campaign;
    }

    /**
     * Finds campaign id from campaign title and description.
     *
     * @param context      Context.
     * @param keyCampaign  Campaign object to find.
     * @return Found id or null if not found.
     */
    private static Integer findCampaignId(Context context, Campaign keyCampaign) {
        // Returns null when the context is null, no row matches or the query throws.
        Integer campaignId = null;

        if (null == context) {
            return campaignId;
        }

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = { "id" };
        String selection = String.format("%s = ? AND %s = ?", "campaignId", "name");
        String[] selecton_args = new String[] { keyCampaign.title, keyCampaign.description };

        try {
            Cursor cursor = contentResolver.query(CampaignProvider.contentUri, projection, selection, selecton_args, null);
            if (null != cursor) {
                try {
                    // If several rows share the same title and description, the id of the first
                    // one returned is used.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("id");
                        if (columnIndex >= 0) {
                            campaignId = cursor.getInt(columnIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLException e) {
            e.getLocalizedMessage();
        }
        return campaignId;
    }
    
    /**
     * Holds the message of the latest failure; a successful insert resets it to empty, but
     * getCampaign never clears it.
     */
    private static String lastError = "";

}
