/*
 * Reads and writes the disable options attached to a link through the LinkDisableOptionProvider
 * content URI. Reads filter rows by link id, and writes insert one row per option. Failures are
 * recorded in one static lastError string shared by all calls, which callers read through
 * getLastError after a failed save.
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
import jp.co.velralio.tamago.clicker.model.db.provider.LinkDisableOptionProvider;

public class DisableOptionStore {
	public final static String tag = "h";
	/**
	 * Set on failures but never reset by these methods, so it can still hold an earlier message
	 * after a later call succeeds.
	 */
	private static String lastError = "";

	public static String getLastError() {
		return lastError;
	}

	/**
	 * Returns null when context is null, when the query throws or gives no cursor, or when no row
	 * yields an option, so callers never receive an empty list.
	 */
	public static List<DisableOption> getDisableOptions(Context context, int linkId) {
		if(context == null) {
			return null;
		}
		Cursor c = null;
		ContentResolver r = context.getContentResolver();
		final String WHERE = String.format("ldo.%s=?", "linkId");
		final String[] WHERE_ARGS = { String.valueOf(linkId) };
		try {
			c = r.query(LinkDisableOptionProvider.contentUri,
					LinkDisableOptionProvider.projection, WHERE, WHERE_ARGS, null);
		} catch(SQLException e) {
			e.getLocalizedMessage();
		}
		if(c == null) {
			return null;
		}
		ArrayList<DisableOption> options = null;
		try {
			options = new ArrayList<DisableOption>();
			if(c.moveToFirst()) {
				while(!c.isAfterLast()) {
					DisableOption option = null;
					int id = -1;
					String type = null;
					String label = null;
					String line = null;
					// A row becomes an option only when all four columns (id, disableType, option
					// and docName) are present; each lookup sits inside the previous one, so one
					// missing column skips the whole row.
					int indexId = c.getColumnIndex("id");
					if(indexId >= 0) {
						id = c.getInt(indexId);
						int indexType = c.getColumnIndex("disableType");
						if(indexType >= 0) {
							type = c.getString(indexType);
							int indexLabel = c.getColumnIndex("option");
							if(indexLabel >= 0) {
								label = c.getString(indexLabel);
								int indexLine = c.getColumnIndex("docName");
								if(indexLine >= 0) {
									// The stored docName is passed through
									// StringUtil.substringAfter with "|" as the delimiter before
									// it becomes the option's line.
									line = StringUtil.substringAfter(c.getString(indexLine), "|");
									option = new DisableOption(id, type, label, line);
								}
							}
						}
					}
					if(option != null) options.add(option);
					c.moveToNext();
				}
			}
		} finally {
			// Closing in finally releases the cursor even if reading a row throws.
			c.close();
		}
		return !options.isEmpty() ? options: null;
	}

	/**
	 * Returns true when at least one option was inserted, so three options with one failed insert
	 * still return true; a null or empty list returns false with "invalid params".
	 */
	public static boolean saveDisableOptions(Context context, int linkId, List<DisableOption> options) {
		if(context == null || options == null || options.isEmpty()) {
			lastError = "invalid params";
			return false;
		}
		boolean result = false;
		int count = 0;
		for(DisableOption option: options) {
			boolean res = insertDisableOption(context, linkId, option);
			if(res) count++;
		}
		result = count > 0;
		return result;
	}
	private static boolean insertDisableOption(Context context, int linkId, DisableOption option) {
		if(context == null || option == null) {
			lastError = "invalid params";
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("option", option.type);
		values.put("disableType", option.label);
		values.put("linkId", linkId);
		Uri uri = null;
		ContentResolver r = context.getContentResolver();
		try {
			uri = r.insert(LinkDisableOptionProvider.contentUri, values);
		} catch(SQLiteConstraintException e) {
			e.getLocalizedMessage();
			lastError = e.getMessage();
		} catch(SQLException e) {
			e.getLocalizedMessage();
			lastError = e.getMessage();
		}

		boolean result = false;
		// Success needs a non-null URI from the insert, whose last path segment is parsed with
		// Integer.valueOf.
		if(uri != null) {
			if(Integer.valueOf(uri.getLastPathSegment()) != null) {
				result = true;
			}
		}
		return result;
	}
}
