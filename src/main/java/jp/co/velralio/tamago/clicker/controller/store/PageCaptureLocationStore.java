/*
 * Stores and looks up a capture location per page through the PageCaptureLocationProvider content
 * provider. findByPageId queries the row with a given pageId, saveLocation inserts one, and
 * deleteByPageId removes the rows for a page. All methods are static and share lastError, which
 * input checks and SQLException handlers write and getLastError reads.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.model.db.provider.PageCaptureLocationProvider;

public class PageCaptureLocationStore {
    public static final String TAG = "l";

    private static String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    /**
     * Returns null for a null context, a non-positive id, a failed query, or any result count
     * other than exactly one. So two rows for the same page also yield null rather than the first
     * match.
     */
    public static PageCaptureLocation findByPageId(Context context, int id) {
        if (context == null || id <= 0) {
            lastError = "invalid params";
            return null;
        }

        ContentResolver cr = context.getContentResolver();
        String where = String.format("%s=?", "pageId");
        String[] args = {String.valueOf(id)};

        Cursor cursor = null;
        try {
            cursor = cr.query(PageCaptureLocationProvider.contentUri,
                    PageCaptureLocationProvider.columns, where, args, null);
        } catch (SQLException ex) {
            ex.getLocalizedMessage();
        }
        if (cursor == null) {
            return null;
        }

        PageCaptureLocation location = null;
        try {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                int pageId = -1;
                // The returned object's page id comes from the row's id column, not its pageId
                // column. A missing column leaves -1, which the pageId > 0 check then rejects.
                int columnIndex = cursor.getColumnIndex("id");
                if (columnIndex != -1) {
                    pageId = cursor.getInt(columnIndex);
                }

                // Missing latitude, longitude or accuracy columns fall back to 0.0 instead of
                // making the lookup fail.
                double latitude = 0.0;
                columnIndex = cursor.getColumnIndex("latitude");
                if (columnIndex != -1) {
                    latitude = cursor.getDouble(columnIndex);
                }

                double longitude = 0.0;
                columnIndex = cursor.getColumnIndex("longitude");
                if (columnIndex != -1) {
                    longitude = cursor.getDouble(columnIndex);
                }

                double accuracy = 0.0;
                columnIndex = cursor.getColumnIndex("accuracy");
                if (columnIndex != -1) {
                    accuracy = cursor.getDouble(columnIndex);
                }

                boolean valid = (pageId > 0);
                if (valid) {
                    location = new PageCaptureLocation(pageId, latitude, longitude, accuracy);
                }
            } else {
                cursor.getCount();
            }
        } finally {
            // Once the query has returned a cursor, it is closed on every path, including when a
            // column read throws.
            cursor.close();
        }

        return location;
    }

    public static boolean saveLocation(Context context, int id, PageCaptureLocation model) {
        // A non-positive id or a negative altitude is rejected. The altitude value is written into
        // the accuracy column, which findByPageId reads back as accuracy.
        if (context == null || model == null || id <= 0 || model.altitude < 0) {
            lastError = "invalid params";
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("latitude", model.latitude);
        values.put("longitude", model.longitude);
        values.put("accuracy", model.altitude);
        values.put("pageId", id);

        ContentResolver cr = context.getContentResolver();
        Uri uri = null;

        try {
            uri = cr.insert(PageCaptureLocationProvider.contentUri, values);
        } catch (SQLiteConstraintException ex) {
            ex.getLocalizedMessage();
            lastError = ex.getMessage();
        } catch (SQLException ex) {
            ex.getLocalizedMessage();
            lastError = ex.getMessage();
        }

        // Success requires a non-null Uri whose last path segment parses as an integer row id.
        boolean saved = (uri != null);

        if (saved) {
            Integer newId = Integer.valueOf(uri.getLastPathSegment());
            return (newId != null);
        } else {
            return saved;
        }
    }

    /**
     * pageId is not validated. Returns false for a null context or when the delete throws
     * SQLException, with lastError set.
     */
    public static boolean deleteByPageId(Context context, int pageId){
        if (context == null) {
            return false;
        }

        String where = String.format("%s=?", "pageId");
        String[] whereArgs = {String.valueOf(pageId)};
        ContentResolver cr = context.getContentResolver();
        // The value stays -1 only when delete throws. A delete that matches no rows returns 0 and
        // still gives true.
        int count = -1;
        try {
            count = cr.delete(PageCaptureLocationProvider.contentUri, where, whereArgs);
        } catch (SQLException ex) {
            ex.getLocalizedMessage();
            lastError = ex.getMessage();
        }
        return (count >= 0);
    }
}
