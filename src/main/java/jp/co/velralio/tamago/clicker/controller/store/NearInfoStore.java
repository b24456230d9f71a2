/*
 * Maps near-location data between database rows and NearInfo objects. readNearInfo builds one from
 * the cursor's current row, and saveNearInfo inserts one through the content provider, linked to a
 * given id. Both methods are static. saveNearInfo sets the shared lastError string on rejected
 * input or a failed insert, and getLastError exposes it.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.NearInfoProvider;

public class NearInfoStore {
    public static final String TAG = "j";

    /**
     * Holds the last failure message and is only written on failure paths, so after a success it
     * may still describe an earlier call.
     */
    private static String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position it first.
     * Returns null unless the latitude, longitude and radius columns all exist and are non-null.
     * For example, a row with both coordinates set but radius NULL gives null.
     */
    public static NearInfo readNearInfo(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        double latitude = 0.0;

        boolean validLag = false;
        int columnIndex = cursor.getColumnIndex("latitude");
        if (columnIndex != -1) {
            validLag = !cursor.isNull(columnIndex);
            latitude = cursor.getDouble(columnIndex);
        }

        double longitude = 0.0;
        boolean validLng = false;
        columnIndex = cursor.getColumnIndex("longitude");
        if (columnIndex != -1) {
            validLng = !cursor.isNull(columnIndex);
            longitude = cursor.getDouble(columnIndex);
        }

        double radius = 0.0;
        boolean validRadius = false;
        columnIndex = cursor.getColumnIndex("radius");
        if (columnIndex != -1) {
            validRadius = !cursor.isNull(columnIndex);
            radius = cursor.getDouble(columnIndex);
        }

        boolean valid = validLag && validLng && validRadius;

        if (valid) {
            return new NearInfo(latitude, longitude, radius);
        } else {
            return null;
        }
    }

    public static boolean saveNearInfo(Context context, int id, NearInfo nearInfo) {
        // Rejects a non-positive link id or a negative accuracy before any write is attempted.
        if (context == null || nearInfo == null || id <= 0 || nearInfo.accuracy < 0) {
            lastError = "invalid params";
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("latitude", nearInfo.latitude);
        values.put("longitude", nearInfo.longitude);
        // The model's accuracy is stored under the radius column, which readNearInfo reads back as
        // the radius.
        values.put("radius", nearInfo.accuracy);
        values.put("linkId", id);

        ContentResolver cr = context.getContentResolver();
        Uri uri = null;

        try {
            uri = cr.insert(NearInfoProvider.contentUri, values);
        } catch (SQLiteConstraintException ex) {
            ex.getLocalizedMessage();
            lastError = ex.getMessage();
        } catch (SQLException ex) {
            ex.getLocalizedMessage();
            lastError = ex.getMessage();
        }
        // A null Uri means the provider returned nothing or the insert threw. Otherwise the new
        // row id in the last path segment is parsed, so a Uri ending in /12 returns true.
        boolean saved = (uri != null);

        if (saved) {
            Integer newId = Integer.valueOf(uri.getLastPathSegment());
            return (newId != null);
        } else {
            return saved;
        }
    }
}
