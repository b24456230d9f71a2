/*
 * Loads and stores the hotspots of a page through HotspotProvider. getHotspots queries the id,
 * pageId, numOrder and rectArea columns for one page, ordered by id, and turns each complete row
 * into a Hotspot whose Rect is parsed from its flattened string. saveHotspots inserts each hotspot
 * and then passes its links to LinkStore.saveLinks. getHotspotId maps a page and an order back to
 * a row id, which LinkStore uses when it inserts links. Errors go to a shared static lastError,
 * and setLastError prefixes them with the class tag.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.db.provider.HotspotProvider;

public class HotspotStore {

	public final static String tag = "f";
	private static String lastError = "";

	/**
	 * Returns null for a null context, for a query that throws or gives no cursor, and for an
	 * empty result; the cursor is closed after readHotspots.
	 */
	public static List<Hotspot> getHotspots(Context context, int pageId) {
		if(context == null) {
			return null;
		}

		List<Hotspot> hotspots = null;
		ContentResolver r = context.getContentResolver();

		final String[] COLUMNS = {
				String.format("t2.%s", "id"),
				String.format("t2.%s", "pageId"),
				String.format("t2.%s", "numOrder"),
				String.format("t2.%s", "rectArea")
		};
		String WHERE = String.format("t2.%s=?", "pageId");
		String ODDER_BY = String.format("t2.%s ASC", "id");
		String[] WHERE_ARGS = { String.valueOf(pageId) };

		Cursor c = null;
		try {
			c = r.query(HotspotProvider.contentUri, COLUMNS, WHERE, WHERE_ARGS, ODDER_BY);
		} catch (SQLException e) {
			e.getLocalizedMessage();
		}

		if(c != null) {
			hotspots = readHotspots(c);
			c.close();
		}
		return hotspots;
	}
	/**
	 * Returns null when the cursor has no rows; when rows exist but none is complete, it returns
	 * an empty list instead.
	 */
	private static List<Hotspot> readHotspots(Cursor c) {
		ArrayList<Hotspot> list = null;
		if(c == null) {
			return null;
		}
		if(c.moveToFirst()){
			list = new ArrayList<Hotspot>();
			while(!c.isAfterLast()) {
				Hotspot h = null;
				int order = -1;
				int pageId = -1;
				String rectAreaStr = null;

				int indexOrder = c.getColumnIndex("numOrder");
				if(indexOrder != -1) {
					order = c.getInt(indexOrder);
				}
				int indexPageId = c.getColumnIndex("pageId");
				if(indexPageId != -1) {
					pageId = c.getInt(indexPageId);
				}
				int indexRectArea = c.getColumnIndex("rectArea");
				if(indexRectArea != -1) {
					rectAreaStr = c.getString(indexRectArea);
				}
				// -1 marks a column that was not read, so a row is skipped if numOrder, pageId or
				// rectArea is missing, and also if a stored order or pageId is itself -1.
				if(order != -1 && pageId != -1 && rectAreaStr != null) {
					// Rect.unflattenFromString parses the "left top right bottom" form that
					// flattenToString writes in saveHotspot, for example "0 0 100 50", and returns
					// null for a string that does not match.
					Rect rect = Rect.unflattenFromString(rectAreaStr);
					h = new Hotspot(order, rect, pageId);
				}
				if(h != null) {
					list.add(h);//add valid object into list.
				}
				c.moveToNext();
			}
		}
		return list;
	}

	/**
	 * A null list, or one containing null, fails at once with "invalid hotspot params". Otherwise
	 * every hotspot row is still inserted, but once any hotspot or link save fails, result stays
	 * false and the links of the later hotspots are skipped.
	 */
	public static boolean saveHotspots(Context context, List<Hotspot> hotspots) {
		lastError = "";
		boolean result = false;
		if(context == null || hotspots == null || hotspots.contains(null)) {
			lastError = "invalid hotspot params";
		} else {
			result = true;
			for(Hotspot hotspot: hotspots) {
				if(!saveHotspot(context, hotspot)) {
					result = false;
				}
				if(result) {
					List<Link> links = hotspot.links;
					boolean res = LinkStore.saveLinks(context, links);
					result = res;
					// After each link save, lastError takes LinkStore's message, which is empty
					// when all links of that hotspot were saved.
					lastError = LinkStore.getLastError();
				}
			}
		}
		return result;
	}
	private static boolean saveHotspot(Context context, Hotspot hotspot) {
		boolean res = true;
		ContentResolver r = context.getContentResolver();
		Rect rectArea = hotspot.rect;
		ContentValues values = new ContentValues();
		values.put("numOrder", hotspot.id);
		// A null rect leaves the rectArea column out of the insert.
		if(rectArea != null) {
			values.put("rectArea", rectArea.flattenToString());
		}
		values.put("pageId", hotspot.pageId);
		values.put("mapBottomTitle", hotspot.mapBottomTitle);
		values.put("mapLat", hotspot.mapLat);
		values.put("mapLong", hotspot.mapLong);
		values.put("mapTopTitle", hotspot.mapTopTitle);
		values.put("title", hotspot.title);
		values.put("type", hotspot.type);
		values.put("url", hotspot.url);
		try {
			// The returned URI is ignored, so only an exception marks the insert as failed.
			r.insert(HotspotProvider.contentUri, values);
		} catch (SQLiteConstraintException e) {
			setLastError(e.getMessage());
			res = false;
		} catch (SQLException e) {
			setLastError(e.getMessage());
			res = false;
		}
		return res;
	}
	private static void setLastError(String message) {
		StringBuilder s = new StringBuilder();
		s.append(tag);
		s.append(": ");
		s.append(message);
		lastError = s.toString();
	}

	public static String getLastError() {
		return lastError;
	}

	/**
	 * Returns -1 when context is null, when the query throws or gives no cursor, or when no row
	 * matches. If several rows match, the first row's id is used.
	 */
	public static int getHotspotId(Context context, int pageId, int order) {
		if(context == null) {
			return -1;
		}
		int hotspotId = -1;
		ContentResolver r = context.getContentResolver();
		final String[] COLUMNS = {
				String.format("t2.%s", "id")
		};
		String WHERE = String.format("t2.%s = ? AND t2.%s = ?", "pageId", "numOrder");
		String[] WHERE_ARGS = {
				String.valueOf(pageId),
				String.valueOf(order)
		};
		Cursor c = null;
		try {
			c = r.query(HotspotProvider.contentUri, COLUMNS, WHERE, WHERE_ARGS, null);
		} catch (SQLException e) {
			e.getLocalizedMessage();
		}
		if(c != null) {
			try {
				Integer id = null;
				if(c.moveToFirst()) {
					int index = c.getColumnIndex("id");
					if(index >= 0) {
						id = c.getInt(index);
						hotspotId = id.intValue();
					}
				}
			} finally {
				c.close();//Must need to be closed
			}
		}
		return hotspotId;
	}
}
