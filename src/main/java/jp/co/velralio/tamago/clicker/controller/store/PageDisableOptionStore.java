/*
 * Reads and writes per-page disable options through PageDisableOptionProvider. The two lookups, by
 * page id and by link id, each run a provider query whose where clause uses the alias pdo. Each
 * maps the rows with readDisableOption and returns null instead of an empty list when nothing
 * usable is found. saveOptions inserts the options one at a time through saveOption, and
 * deleteOptionsForPage removes them by pageId. lastError is shared static state, set by input
 * checks and SQLException handlers.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.db.provider.PageDisableOptionProvider;

public class PageDisableOptionStore {
    public static final String TAG = "m";

    private static String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    public static List<DisableOption> getOptionsForPage(Context context, int pageId) {
        if (context == null) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();
        // The column is qualified with pdo, so the provider's query has to expose the option table
        // under that alias. The page id is passed as a bound argument.
        String where = String.format("pdo.%s=?", "pageId");
        String[] args = {String.valueOf(pageId)};

        Cursor cursor = null;
        try {
            cursor = cr.query(PageDisableOptionProvider.contentUri,
                    PageDisableOptionProvider.projection, where, args, null);
        } catch (SQLException ex) {
            ex.getLocalizedMessage();
        }
        if (cursor == null) {
            return null;
        }

        try {
            List<DisableOption> list = new ArrayList<DisableOption>();
            // Rows that readDisableOption rejects are skipped. If none remain, the method returns
            // null, the same as for a null context or a failed query.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    DisableOption option = readDisableOption(cursor);
                    if (option != null) {
                        list.add(option);
                    }
                    cursor.moveToNext();
                }
            }

            if (!list.isEmpty()){
                return  list;
            }

        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Reads the current row and returns null if the id, disableType, option or docName column is
     * absent from the projection. Values in columns that are present are not checked.
     */
    private static DisableOption readDisableOption(Cursor cursor){
        if (cursor == null){
            return null;
        }

        int columnIndex = cursor.getColumnIndex("id");
        if (columnIndex < 0){
            return null;
        }
        int id = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("disableType");
        if (columnIndex < 0){
            return null;
        }
        // The disableType column feeds the label argument, mirroring saveOption, which writes
        // model.label to disableType and model.type to option.
        String label = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("option");
        if (columnIndex < 0){
            return null;
        }
        String option = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("docName");
        if (columnIndex < 0){
            return null;
        }
        String docName = cursor.getString(columnIndex);

        // docName is cut down with StringUtil.substringAfter on the '|' separator before it goes
        // into the model.
        docName = StringUtil.substringAfter(docName, "|");

        DisableOption model = new DisableOption(id, label, option, docName);

        return model;
    }

    /**
     * Counts successful inserts and returns true if at least one succeeded, so a partial save
     * still reports true. Failed items leave their message in lastError, and pageId is not checked
     * here.
     */
    public static boolean saveOptions(Context context, int pageId, List<DisableOption> list){
        if (context == null || list == null || list.isEmpty()){
            lastError = "invalid params";
            return false;
        }

        int count = 0;
        for (DisableOption dOpt : list) {
            boolean valid = saveOption(context, pageId, dOpt);
            if (valid) {
                count++;
            }
        }

        return count > 0;
    }

    private static boolean saveOption(Context context, int pageId, DisableOption model){
        if (context == null || model == null){
            lastError = "invalid params";
            return false;
        }

        // Only type, label and pageId are written; the model's id and docName are not stored by
        // this insert.
        ContentValues values = new ContentValues();
        values.put("option", model.type);
        values.put("disableType", model.label);
        values.put("pageId", pageId);

        ContentResolver cr = context.getContentResolver();
        Uri uri = null;

        try {
            uri = cr.insert(PageDisableOptionProvider.contentUri, values);
        } catch (SQLiteConstraintException ex) {
            ex.getLocalizedMessage();
            lastError = ex.getMessage();
        } catch (SQLException ex) {
            ex.getLocalizedMessage();
            lastError = ex.getMessage();
        }

        // As in the other stores, success needs a non-null Uri whose last segment parses as an
        // integer.
        boolean saved = (uri != null);

        if (saved) {
            Integer newId = Integer.valueOf(uri.getLastPathSegment());
            return (newId != null);
        } else {
            return saved;
        }
    }

    public static List<DisableOption> getOptionsByLinkId(Context context, int linkId) {
        if (context == null) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();
        // Selects options whose pageId matches the page of the Hotspot that the given Link refers
        // to. Link.hotspotId joins Hotspot.id, and the outer pdo row must share that hotspot's
        // pageId. For linkId 7, this returns the options of the page holding link 7's hotspot.
        String where = String.format("EXISTS " +
                        "(   SELECT 1 FROM %s h" +
                        "   JOIN %s l ON h.%s = l.%s" +
                        "   WHERE pdo.%s = h.%s" +
                        "   AND l.%s = ?" +
                        ")",
                "Hotspot",
                "Link",
                "id", "hotspotId",
                "pageId", "pageId",
                "id"
        );

        String[] args = {String.valueOf(linkId)};

        Cursor cursor = null;
        try {
            cursor = cr.query(PageDisableOptionProvider.contentUri,
                    PageDisableOptionProvider.projection, where, args, null);
        } catch (SQLException ex) {
            ex.getLocalizedMessage();
        }
        if (cursor == null) {
            return null;
        }

        try {
            List<DisableOption> items = new ArrayList<DisableOption>();
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    DisableOption option = readDisableOption(cursor);
                    if (option != null){
                        items.add(option);
                    }
                    cursor.moveToNext();
                }
            }
            // A query that matches no usable rows returns null, the same value as a failed query.
            if (!items.isEmpty()){
                return items;
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Removes every option for the page. Returns false for a null context or when the delete
     * throws SQLException, with lastError set.
     */
    public static boolean deleteOptionsForPage(Context context, int pageId){
        if (context == null) {
            return false;
        }

        String where = String.format("%s=?", "pageId");
        String[] whereArgs = {String.valueOf(pageId)};
        ContentResolver cr = context.getContentResolver();
        // The value stays -1 only when delete throws. Zero matched rows still returns true.
        int count = -1;
        try {
            count = cr.delete(PageDisableOptionProvider.contentUri, where, whereArgs);
        } catch (SQLException ex) {
            ex.getLocalizedMessage();
            lastError = ex.getMessage();
        }
        return (count >= 0);
    }
}
