/*
 * Reads and writes links through LinkProvider. getLinksByPage reads every valid row for a page,
 * adds the category name, saved URL and near info read from the same cursor row, and then fills in
 * disable options for each link. Saving inserts each link together with its hotspot's row id,
 * found through HotspotStore.getHotspotId. It then stores the link's disable options and near info
 * against the new id parsed from the insert URI. Errors go to a static lastError, and setLastError
 * prefixes them with the class tag.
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

import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkProvider;

public class LinkStore {
	public final static String tag = "i";
	private static String lastError = "";

	/**
	 * Returns null for a null context, for a query that throws or gives no cursor, or for an empty
	 * cursor; otherwise it returns a list, which is empty if no row was valid.
	 */
	public static List<Link> getLinksByPage(Context context, int pageId) {
		if(context == null) {
			return null;
		}
		Cursor c = null;
		ArrayList<Link> links = null;
		ContentResolver r = context.getContentResolver();
		final String[] COLUMNS = LinkProvider.projection;
		final String WHERE = String.format("h.%s=?", "pageId");
		final String[] WHERE_ARGS = { String.valueOf(pageId) };
		lastError = "";

		try {
			c = r.query(LinkProvider.contentUri, COLUMNS, WHERE, WHERE_ARGS, null);
		} catch(SQLException e) {
			setLastError(e.getLocalizedMessage());
		}
		if(c != null) {
			if(c.moveToFirst()) {
				links = new ArrayList<Link>();
				while(!c.isAfterLast()) {
					Link link = readLink(c);
					String category = CategoryStore.getCategoryName(c);
					NearInfo nearInfo = NearInfoStore.readNearInfo(c);
					if(Link.isValid(link)) {
						if(category != null) {
							link.categoryName = category;
							String savedUrl = LinkCategoryStore.readSavedUrl(c);
							if(savedUrl != null) {
								link.savedUrl = savedUrl;
							}
						}
						if(nearInfo != null) {
							link.nearInfo = nearInfo;
						}
						links.add(link);
					}
					c.moveToNext();
				}
			}
			c.close();
			// Runs after the cursor is closed because it issues its own queries; a null list from
			// an empty cursor makes it return at once.
			loadDisableOptions(context, links);
		}
		return links;
	}

	/**
	 * A missing column leaves its -1 or null default, which then rejects the row. linkType is used
	 * as an index into LinkType.values(), so a stored value of 1 maps to the second constant, and
	 * a value at or beyond the number of constants throws ArrayIndexOutOfBoundsException.
	 */
	public static Link readLink(Cursor c) {
		if(c == null) {
			return null;
		}
		int id = -1;
		String title = null;
		String url = null;
		int typeIndex = -1;
		int order = -1;
		int pageId = -1;
		String serverLinkId = null;
		int indexId = c.getColumnIndex("id");
		if(indexId != -1) {
			id = c.getInt(indexId);
		}
		int indexTitle = c.getColumnIndex("titleDesc");
		if(indexTitle != -1) {
			title = c.getString(indexTitle);
		}
		int indexUrl = c.getColumnIndex("url");
		if(indexUrl != -1) {
			url = c.getString(indexUrl);
		}
		int indexType = c.getColumnIndex("linkType");
		if(indexType != -1) {
			typeIndex = c.getInt(indexType);
		}
		int indexOrder = c.getColumnIndex("numOrder");
		if(indexOrder != -1) {
			order = c.getInt(indexOrder);
		}
		int indexPageId = c.getColumnIndex("pageId");
		if(indexPageId != -1) {
			pageId = c.getInt(indexPageId);
		}
		int indexServer = c.getColumnIndex("serverLinkId");
		if(indexServer != -1) {
			serverLinkId = c.getString(indexServer);
		}
		Link link = null;
		// Requires non-negative id, type, order and pageId and a non-null title and url;
		// serverLinkId may stay null.
		boolean res = id >= 0 && title != null && url != null &&
				typeIndex >= 0 && order >= 0 && pageId >= 0;
		if(res) {
			Link.LinkType type = Link.LinkType.values()[typeIndex];
			link = new Link(id, title, type, url, order, pageId);
			link.serverLinkId = serverLinkId;
		}
		return link;
	}

	/**
	 * A null context or list returns false with "invalid params", while an empty list returns
	 * true.
	 */
	public static boolean saveLinks(Context context, List<Link> links) {
		lastError = "";
		boolean result = false;
		if(context == null || links == null) {
			lastError = "invalid params";
		} else {
			result = true;
			// Once an insert fails, the remaining links are not inserted.
			for(Link link: links) {
				if(result) {
					boolean res = insertLink(context, link);
					result = res;
				}
			}
		}
		return result;
	}
	private static boolean insertLink(Context context, Link link) {
		// Reset for each link, so after saveLinks lastError reflects only the last link attempted.
		lastError = "";
		boolean result = false;
		if(context == null || link == null) {
			lastError = "invalid params";
		} else {
			ContentResolver r = context.getContentResolver();
			ContentValues values = new ContentValues();

			values.put("url", link.url);
			if(link.type != null) {
				values.put("linkType", link.type.ordinal());
			}
			values.put("titleDesc", link.title);
			values.put("makerIcon", link.iconKey);
			values.put("serverLinkId", link.serverLinkId);
			// The link's hotspotId is used as the hotspot's numOrder. For example, pageId 3 with
			// hotspotId 2 stores the row id of the hotspot with order 2 on page 3, or -1 if none
			// is found.
			values.put("hotspotId", HotspotStore.getHotspotId(context, link.pageId, link.hotspotId));

			Uri uri = null;

			try {
				uri = r.insert(LinkProvider.contentUri, values);
				// result is true only when insert returns a URI for the new row.
				result = uri != null;
			} catch(SQLiteConstraintException e) {
				setLastError(e.getMessage());
			} catch(SQLException e) {
				setLastError(e.getMessage());
			}
			if(uri != null) {
				// The last path segment of the insert URI is parsed as the new link's id, which
				// keys its disable options and near info.
				int linkId = Integer.parseInt(uri.getLastPathSegment());
				List<DisableOption> options = link.disableOptions;
				if(options != null) {
					// A failure here only sets lastError; result stays true because the link row
					// itself was inserted.
					if(!DisableOptionStore.saveDisableOptions(context, linkId, options)) {
						lastError = DisableOptionStore.getLastError();
					}
				}
				NearInfo nearInfo = link.nearInfo;
				if(nearInfo != null) {
					// A near-info failure is appended after any disable-option message.
					if(!NearInfoStore.saveNearInfo(context, linkId, nearInfo)) {
						String nearError = NearInfoStore.getLastError();
						if(nearError != null && !nearError.isEmpty()) {
							lastError = lastError + "\n" + nearError;
						}
					}
				}
			}
		}
		return result;
	}
	/**
	 * When a link has no options of its own, PageDisableOptionStore is tried as a fallback, and
	 * the field is set to whatever that returns, null included.
	 */
	public static void loadDisableOptions(Context context, List<Link> links) {
		if(context == null || links == null) {
			return;
		}
		for(Link link: links) {
			List<DisableOption> options = DisableOptionStore.getDisableOptions(context, link.id);
			if(options == null) {
				options = PageDisableOptionStore.getOptionsByLinkId(context, link.id);
			}
			link.disableOptions = options;
		}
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
}
