/*
 * Manages the assignment of links to named categories through LinkCategoryProvider. Reads return
 * joined link and category rows ordered by each assignment's ord value; they build Link objects
 * through LinkStore.readLink and CategoryStore.getCategoryName and then fill in disable options.
 * addLinkToCategory finds or creates the category, then updates the link's existing assignment or
 * inserts a new one with ord one above the category's current maximum. It runs inside a
 * transaction on the helper's writable database. Errors are kept in a static lastError, which
 * deleteByLink also returns.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkCategoryProvider;

public class LinkCategoryStore {
	public final static String tag = "g";

	private static String lastError = "";

	/**
	 * Returns null for a null context, for a query that throws or gives no cursor, or when no row
	 * yields a valid link; otherwise each returned link gets its disable options filled.
	 */
	public static List<Link> getLinksByCategory(Context context, int categoryId) {
		if(context == null) {
			lastError = "invalid params";
			return null;
		}

		ContentResolver r = context.getContentResolver();
		final String WHERE = String.format("c.%s=?", "id");
		final String ORDER = String.format("lc.%s ASC", "ord");
		final String[] WHERE_ARGS = { String.valueOf(categoryId) };

		Cursor c = null;
		List<Link> list = null;
		try {
			c = r.query(LinkCategoryProvider.contentUri,
					LinkCategoryProvider.columns, WHERE, WHERE_ARGS, ORDER);
		} catch(SQLException e) {
			e.getLocalizedMessage();
		}
		if(c != null) {
			list = readLinks(c);
			c.close();

			LinkStore.loadDisableOptions(context, list);
		}
		return list;
	}

	public static List<Link> getLinksByCategoryName(Context context, String catName) {
		if(context == null || catName == null) {
			return null;
		}
		int id = CategoryStore.findCategoryId(context, catName);
		return getLinksByCategory(context, id);
	}

	public static boolean addLinkToCategory(Context context, String catName, Link link, String savedUrl) {
		if(context == null || catName == null || link == null) {
			return false;
		}

		boolean result = false;
		boolean success = true;
		// setTransactionSuccessful is reached only when both the category id and the link row
		// succeed, so endTransaction commits only in that case.
		final SQLiteDatabase db = ClickerDatabaseHelper.getInstance().getWritableDatabase();
		db.beginTransaction();
		int id = CategoryStore.findCategoryId(context, catName);
		if(id == -1) {
			id = CategoryStore.insertCategory(context, catName);
		}
		// An id of zero or below counts as failure and skips the link row.
		success = id > 0;

		if(success) {
			success = saveLinkCategory(context, id, link, savedUrl);
		}
		if(success) {
			try {
				db.setTransactionSuccessful();
			} catch(Exception e) {
				e.getLocalizedMessage();
			}
		}
		try {
			db.endTransaction();
			// result is set only after endTransaction returns, so an exception there yields false
			// even when both steps succeeded.
			result = success;
		} catch(Exception e) {
			e.getLocalizedMessage();
		}
		return result;
	}
	/**
	 * A link keeps at most one assignment row here. If findLink finds a row for this link id, that
	 * row is updated to the new category and order; otherwise a new row is inserted. Success needs
	 * either a non-null insert URI or exactly one updated row.
	 */
	private static boolean saveLinkCategory(Context context, int catId, Link link, String savedUrl) {
		lastError = "";
		if(context == null || link == null) {
			lastError = "invalid params";
			return false;
		}

		boolean success = false;
		ContentResolver r = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("linkId", link.id);
		values.put("catId", catId);
		// The new order is one above the category's highest ord, so a maximum of 4 gives 5. When
		// no maximum is read, getMaxOrder returns 0 and the first link gets 1.
		values.put("ord", getMaxOrder(context, catId) + 1);
		values.put("savedUrl", savedUrl);

		try {
			// findLink rethrows any SQLException, which the catch blocks below record in
			// lastError.
			Link found = findLink(context, link.id);
			Uri uri = null;
			int count = 0;
			if(found != null) {
				final String WHERE = String.format("%s=?", "linkId");
				final String[] WHERE_ARGS = { String.valueOf(link.id) };
				int res = r.update(LinkCategoryProvider.contentUri, values, WHERE, WHERE_ARGS);
				if(res == 1) {
					count = 1;
				}
			} else {
				uri = r.insert(LinkCategoryProvider.contentUri, values);
			}
			if(uri == null && count == 0) {
				lastError = "Insert operation failed.";
			} else {
				success = true;
			}
		} catch(SQLiteConstraintException e) {
			setLastError(e.getMessage());
			success = false;
		} catch(SQLException e) {
			setLastError(e.getMessage());
			success = false;
		}

		return success;
	}

	/**
	 * Returns lastError rather than a count. Any result other than exactly one deleted row sets
	 * "Delete operation failed."; on success, whatever message lastError already held is returned
	 * unchanged.
	 */
	public static String deleteByLink(Context context, Link link) {
		if(context == null || link == null) {
			lastError = "invalid params";
			return lastError;
		}

		ContentResolver r = context.getContentResolver();
		int count = 0;
		try {
			final String WHERE = String.format("%s=?", "linkId");
			final String[] WHERE_ARGS = { String.valueOf(link.id) };
			count = r.delete(LinkCategoryProvider.contentUri, WHERE, WHERE_ARGS);
		} catch(SQLException e) {
			e.getLocalizedMessage();
			lastError = e.getMessage();
		}
		if(count != 1) {
			lastError = "Delete operation failed.";
		}
		return lastError;
	}
	/**
	 * Returns 0 for a null context, a query that throws, or a result with no readable ord value.
	 */
	private static int getMaxOrder(Context context, int categoryId) {
		if(context == null) {
			return 0;
		}

		int value = 0;
		Cursor c = null;
		ContentResolver r = context.getContentResolver();
		final String[] COLUMNS = {
			String.format("MAX(lc.%s) AS %s", "ord", "ord")
		};
		final String WHERE = String.format("lc.%s=?", "catId");
		final String[] WHERE_ARGS = { String.valueOf(categoryId) };
		try {
			c = r.query(LinkCategoryProvider.contentUri, COLUMNS, WHERE, WHERE_ARGS, null);
		} catch(SQLException e) {
			e.getLocalizedMessage();
		}
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					int index = c.getColumnIndex("ord");
					if(index >= 0) {
						value = c.getInt(index);
					}
				}
			} finally {
				c.close();
			}
		}
		return value;
	}
	/**
	 * Returns null when the cursor has no savedUrl column; LinkStore.getLinksByPage also uses it.
	 */
	public static String readSavedUrl(Cursor c) {
		if(c == null) {
			return null;
		}
		String savedUrl = null;
		int indexSavedUrl = c.getColumnIndex("savedUrl");
		if(indexSavedUrl != -1) {
			savedUrl = c.getString(indexSavedUrl);
		}
		return savedUrl;
	}
	/**
	 * Rows that fail Link.isValid are skipped. The saved URL is copied only when a category name
	 * is present. Returns null when the cursor is empty or no row is valid.
	 */
	private static List<Link> readLinks(Cursor c) {
		if(c == null) {
			return null;
		}
		ArrayList<Link> list = null;
		if(c.moveToFirst()) {
			ArrayList<Link> temp = new ArrayList<Link>();
			while(!c.isAfterLast()) {
				Link link = LinkStore.readLink(c);
				String catName = CategoryStore.getCategoryName(c);
				if(Link.isValid(link)) {
					if(link != null) {
						temp.add(link);
						if(catName != null) {
							link.categoryName = catName;
							String savedUrl = readSavedUrl(c);
							if(savedUrl != null) {
								link.savedUrl = savedUrl;
							}
						}
					}
				}
				c.moveToNext();
			}
			if(temp.size() != 0) list = temp;
		}
		return list;
	}
	private static Link findLink(Context context, int linkId) {
		if(context == null) {
			return null;
		}
		Link link = null;
		ContentResolver r = context.getContentResolver();
		Cursor c = null;
		final String[] COLUMNS = LinkCategoryProvider.columns;
		final String WHERE = String.format("lc.%s=?", "linkId");
		final String[] WHERE_ARGS = new String[] { String.valueOf(linkId) };
		try {
			c = r.query(LinkCategoryProvider.contentUri, COLUMNS, WHERE, WHERE_ARGS, null);
		} catch(SQLException e) {
			throw e;
		}
		if(c == null) {
			return null;
		}
		// A link counts as found only when exactly one row matches; zero or several rows give
		// null, which makes saveLinkCategory insert a new row.
		if(c.getCount() == 1) {
			List<Link> list = readLinks(c);
			c.close();
			if(list != null) {
				if(list.size() == 1) {
					link = list.get(0);
				}
			}
		} else {
			c.close();
		}
		return link;
	}
	private static void setLastError(String message) {
		StringBuilder s = new StringBuilder();
		s.append(tag);
		s.append(": ");
		s.append(message);
		lastError = s.toString();
	}
}
