/*
 * Reads and writes page rows through the page content provider and keeps the related per-page
 * records in step. savePage looks for stored rows with the same serverPageId and a matching
 * revision. It updates the matching row or inserts a new one, then refreshes disable options,
 * capture location, hotspots and view history inside one database transaction. Lookups turn cursor
 * rows into Page objects through readPages, and findPageById then fills in campaign, RVS info,
 * options and location from the other stores. purgeOrphanPages counts and then deletes pages that
 * nothing refers to, and failures are reported through the shared static lastError string.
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

import jp.co.velralio.tamago.clicker.Constants;
import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.controller.cache.LogCache;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.RVSInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.PageProvider;

/**
 * ページDBへのCRUD処理とストレージを管理する。
 */
public class PageDao {
	
	/**
	 * Shared by every static method here; purgeOrphanPages and savePage reset it on entry, and
	 * savePage then overwrites or appends to it, so it reflects the latest of those calls.
	 */
	private static String lastError = "";
	
	/**
	 * Prefix that setLastError puts in front of each stored message.
	 */
	public static final String TAG = "n";

    /**
     * Get last error resultant function calling
     * @return unformatted error message
     */ 
	public static String getLastError(){
		return lastError;
	}
	
	/**
	 * 
	 * Gets the key of a page file.
	 * 
	 * @param context context
	 * @param pageId ID
	 * @return Page document name
	 */
	public static String getPageDocNameKey(Context context, int pageId){
		if(context==null) return null;
		// Returns null for a null context; otherwise the stored docName is localized and only the
		// part after "|" is kept, as StringUtil.substringAfter returns it.
		return StringUtil.substringAfter(LocalizedWording.localize(getDocName(context, pageId)),"|");
	}
	
	/**
	 * Find all pages (inactive or active) by serverPageId column value.
	 */
	public static List<Page> findPagesByServerId(Context context, String serverId) {
		
		// Returns null, not an empty list, when an input is null, the query throws or no row
		// matches, because readPages gives null for an empty cursor.
		List<Page> pages = null;		
		
		if (context == null || serverId == null) {
			return pages;
		}
		
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;		
		
		String queryString = 
			String.format(
				"%s=?", 
				"serverPageId");		
		
		String[] param = {serverId};
		
		// Only these eight columns are fetched, so pages found here keep readPages defaults for
		// thumbnail, gpsSettingFlag, campaign, RVS info and category; savePage only uses their id
		// and revision.
		String[] columns = new String[] {
			"id",
			"docName",
			"pageTitle",
			"serverPageId",
			"recogPointX",
			"recogPointY",
			"width",
			"revision"
		};
		
		try {
			
			cursor =
				resolver.query(
					PageProvider.contentUri, 
					columns,
					queryString, 
					param, 
					null);
			
		} catch(SQLException e){
			e.getLocalizedMessage();
		}
		
		if (cursor != null) {
			new StringBuilder()
		    .append("Size : ")
		    .append(cursor.getCount());
			pages = PageDao.readPages(cursor);
			cursor.close();
		}
		
		return pages;
	}

    /**
     * Builds one Page per cursor row and reads each column only if the cursor has it, so the same
     * reader serves both the narrow and the full projection. Missing columns keep the defaults
     * below, such as -1 for ids and coordinates and "0" for revision. Returns null for a null or
     * empty cursor and leaves closing the cursor to the caller.
     */
    private static List<Page> readPages(Cursor cursor) {
    	
    	List<Page> pages = null;
    	
    	if (cursor == null) {
    		return pages;
    	}
    	
    	// An empty cursor fails moveToFirst, so the list is never created and null is returned.
    	if (cursor.moveToFirst()) {
    		
    		pages = new ArrayList<Page>();
    		
	    	while (!cursor.isAfterLast()) {
	    		
	    	Page    page         = null;
	    	int     pageId       = -1;
	    	String  docName      = Constants.NO_TEXT;
	    	String  pageTitle    = Constants.NO_TEXT;
	    	String  serverPageId = Constants.NO_TEXT;
	    	byte[]  thumbnail    = null;
	    	double  recogPointX  = -1.0d;
	    	double  recogPointY  = -1.0d;
	    	String  revision     = "0";
	    	String  sourceWidth  = Constants.NO_TEXT;
	    	boolean flagged      = false;
	    	int     campaignId   = -1;
	    	int     rvsInfoId    = -1;
	    	String  category     = Constants.NO_TEXT;
	    	
			int columnIndex = cursor.getColumnIndex("id");
		    if (columnIndex != -1) {
		    	pageId = cursor.getInt(columnIndex);
			}
		    
			columnIndex = cursor.getColumnIndex("docName");
		    if (columnIndex != -1) {
		    	docName = cursor.getString(columnIndex);
			}
		    
			columnIndex = cursor.getColumnIndex("pageTitle");
		    if (columnIndex != -1) {
		    	pageTitle = cursor.getString(columnIndex);
			}
		    
			columnIndex = cursor.getColumnIndex("serverPageId");
		    if (columnIndex != -1) {
		    	serverPageId = cursor.getString(columnIndex);
			}
		    
			columnIndex = cursor.getColumnIndex("thumbnailImage");
		    if (columnIndex != -1) {
		    	thumbnail = cursor.getBlob(columnIndex);
			}

			columnIndex = cursor.getColumnIndex("recogPointX");
		    if (columnIndex != -1) {
		    	recogPointX = cursor.getDouble(columnIndex);
			}

			columnIndex = cursor.getColumnIndex("recogPointY");
		    if (columnIndex != -1) {
		    	recogPointY = cursor.getDouble(columnIndex);
			}
			
			columnIndex = cursor.getColumnIndex("revision");
		    if (columnIndex != -1) {
		    	revision = cursor.getString(columnIndex);
			}
			
			columnIndex = cursor.getColumnIndex("width");
		    if (columnIndex != -1) {
		    	sourceWidth = cursor.getString(columnIndex);
			}
		    
			columnIndex = cursor.getColumnIndex("gpsSettingFlag");
		    if (columnIndex != -1) {
		    	// The flag is stored as an integer and only 1 counts as set; any other value gives
		    	// false.
		    	flagged = cursor.getInt(columnIndex) == 1;
			}
		    
			columnIndex = cursor.getColumnIndex("campaignId");
		    if (columnIndex != -1) {
		    	campaignId = cursor.getInt(columnIndex);
			}
		    
			columnIndex = cursor.getColumnIndex("rvsInfoId");
		    if (columnIndex != -1) {
		    	rvsInfoId = cursor.getInt(columnIndex);
			}
		    
			// savePage writes page.category into the pageNo column, so it is read back into
			// category from there.
			columnIndex = cursor.getColumnIndex("pageNo");
		    if (columnIndex != -1) {
		    	category = cursor.getString(columnIndex);		    	
			}
		    
		    if (pageId != -1) {
		    	page = new Page(pageId, docName, pageTitle, serverPageId, thumbnail, recogPointX, recogPointY, sourceWidth);
		    	// The revision column becomes page.code, which hasRevision and findPageByRevision
		    	// compare when savePage matches stored rows.
		    	page.code = revision;
		    	page.flagged = flagged;
		    	
		    	// Only the id is known at this point, so a stub with null fields records the link;
		    	// findPageById later replaces it with the stored Campaign.
		    	if (campaignId > 0) {
		    		page.campaign = new Campaign(campaignId, null, null, null);
		    	}
		    	
		    	// Same stub approach as for the campaign; findPageById swaps it for the record
		    	// that RvsInfoDao.findRvsInfoById returns.
		    	if (rvsInfoId > 0) {
		    		page.rvsInfo = new RVSInfo(rvsInfoId, null);
		    	}
		    	
		    	page.category = category;		    	
		    }
		    
		    pages.add(page);
		    cursor.moveToNext();
	    	}
    	}
    	
    	return pages;
    }
    
	/**
	 * Keeps the class name.
	 * @param string to be saved
	 */
    private static void setLastError(String string){
    	// For example, with TAG "n" and the message "x", lastError becomes "n: x".
    	lastError = TAG + ": " + string;
    }

    /**
     * Remove orphan DB records for Page.
     * @param Context
     */
	public static boolean purgeOrphanPages(Context context) {
		lastError = "";
		
		boolean success = false;
		int target = 0;
		int deleted = 0;
		
		if(context==null) return success;
		
		// countOrphanPages returns -1 on failure, so the delete runs only when at least one orphan
		// was counted.
		target = countOrphanPages(context);
		if (target > 0) {
			deleted = deleteOrphanPages(context);
		}
		
		// The result is true only when the delete removed exactly as many rows as were counted.
		// With no orphans both values stay 0 and the result is true, a count of -1 gives false,
		// and counting 5 but deleting 4 gives false.
		success = target >= 0 && deleted >= 0 && target == deleted;
		
		return success;
	}

    /**
     * Save Page table
     * @param Context
     * @param Page page
     * @return boolean result
     */
	public static boolean savePage(Context context, Page page) {
		
		// Later steps overwrite or append to this with "\n" separators, so after a save it can
		// hold messages from several stores.
		lastError = "";
		
		if (context == null || page == null) {
			lastError = "invalid input page";
			return false;
		}
		
		// トランザクションを開始する。
		
		boolean success = false;
		Uri resultUri = null;
		List<Page> servicePages = null;
		ContentResolver resolver = null;
		// The transaction is committed only if every step below reports success, and the finally
		// block ends it in every case.
		SQLiteDatabase db = ClickerDatabaseHelper.getInstance().getWritableDatabase();

		db.beginTransaction();
		try {

		resolver = context.getContentResolver();

		ContentValues values = new ContentValues();
		
		// A page with a null serverPageId skips the lookup, so it is inserted as a new row.
		if(page.description!=null){
			servicePages = findPagesByServerId(context, page.description);
		}
		
		values.put("serverPageId",   page.description);
		values.put("docName",        page.name);
		values.put("pageTitle",      page.label);
		values.put("thumbnailImage", page.thumbnail);
		values.put("recogPointX",    page.getCapturePoint().x);
		values.put("recogPointY",    page.getCapturePoint().y);
		values.put("revision",       page.code);
		values.put("date",           page.screenName);
		values.put("doctype",        page.screenTitle);
		values.put("documentName",   page.hint);
		values.put("editor",         page.sourceUrl);
		values.put("hash",           page.actionLabel);
		values.put("height",         page.iconName);
		values.put("imagescale",     page.previewName);
		values.put("pageNo",         page.category);
		values.put("pages",          page.templateId);
		values.put("printdoc",       page.groupId);
		values.put("printdocTitle",  page.note);
		values.put("version",        page.extraInfo);
		values.put("width",          page.footer);
		values.put("mimeType",       page.caption);
		values.put("gpsSettingFlag", page.flagged);
		
		// campaignId and rvsInfoId are only put into the values for positive ids; otherwise those
		// columns are left out of the values.
		if (page.campaign != null && page.campaign.id > 0) {
			values.put("campaignId", page.campaign.id);
		}
		
		if (page.rvsInfo != null && page.rvsInfo.id > 0) {
			values.put("rvsInfoId", page.rvsInfo.id);
		}
		
		// The row is updated when some stored page with the same serverPageId has exactly this
		// revision, where null matches null; otherwise a new row is inserted. For example, stored
		// revisions "1" and "2" with page.code "2" update the row of the "2" page, while page.code
		// "3" inserts a new row.
		if (servicePages != null && hasRevision(servicePages, page.code)) {
			
			Page servicePage = findPageByRevision(servicePages, page.code);
			int updated = 0;		
			
			// The caller's page takes the stored row's id, so the per-page records written next
			// are keyed to that row.
			page.setPageId(servicePage.pageId);
			
			String queryString = 
				String.format(
					"%s=?", 
					"id");
			
			String[] param = {String.valueOf(servicePage.pageId)};
			
			try {
				
				updated =
					resolver.update(
						PageProvider.contentUri, 
						values, 
						queryString, 
						param);
				
			} catch(SQLException e){
				e.getLocalizedMessage();
			}
			
			// Only exactly one changed row counts as an update; zero rows leaves success false and
			// sets the error below.
			if (updated == 1) {
				
				// Updated
				
				// 同じServerIdを持つPageが存在した場合、Hotspotの削除・登録はしない。

				BitmapDecoder.evictAll(context);
				
				// このページの無効化オプションを登録しなおす
				if(PageDisableOptionStore.deleteOptionsForPage(context, servicePage.pageId))
					PageDisableOptionStore.saveOptions(context, page.pageId, page.disableOptions);
				// Options are saved again only after the old ones were deleted, and the option
				// store's error is appended either way.
				lastError = lastError + "\n" + PageDisableOptionStore.getLastError();
				
				// On the update path success rests on clearing the old capture location; hotspots
				// are not touched, and saving the new location does not change success.
				success = PageCaptureLocationStore.deleteByPageId(context, servicePage.pageId);
				if (success && page.captureLocation != null) {
					PageCaptureLocationStore.saveLocation(context, page.pageId, page.captureLocation);
					lastError = lastError + "\n" + PageCaptureLocationStore.getLastError();
				}
				
			} else {
				lastError = "Update operation failed.";
			}
			
		} else {
			try {
				resultUri = resolver.insert(PageProvider.contentUri, values);
			} catch(SQLiteConstraintException e){
				setLastError(e.getMessage());
			} catch(SQLException e){
				setLastError(e.getMessage());
			}

			// The URI returned by the provider ends in the new row id, which becomes the page id
			// and keys the options and location saved below.
			if (resultUri != null) {
				
				// Inserted
				
				int resultId = Integer.parseInt(resultUri.getLastPathSegment());
				page.setPageId(resultId);

				// Hotspotを保存する
				success = HotspotStore.saveHotspots(context, page.hotspots);
				
				// This overwrites rather than appends, and success on the insert path rests only
				// on saving the hotspots.
				lastError = HotspotStore.getLastError();

				// このページの無効化オプションを登録する
				if(page.disableOptions!=null){
					// PageDisableOptionの保存
					
					PageDisableOptionStore.saveOptions(context, resultId, page.disableOptions);
					lastError = lastError + "\n" + PageDisableOptionStore.getLastError();
				}
				
				if (page.captureLocation != null) {
					PageCaptureLocationStore.saveLocation(context, resultId, page.captureLocation);
					lastError = lastError + "\n" + PageCaptureLocationStore.getLastError();
				}
				
			} else {
				lastError = "Insert operation failed.";
			}
		}

		// 最近見たデータを記録する。
		if(success){
			// History is recorded only after a successful save, and its result becomes the final
			// outcome; a disabled page is then removed from history again.
			success = HistoryManager.recordPageView(context, page);
			if(!page.enabled){// このページは無効なので最近見たデータから消す
				int pageId = page.pageId;
				HistoryManager.deleteHistoryForPage(context, pageId);
			}
		}

		if (success) {
			try {
				// Marks the transaction for commit; without this call endTransaction below rolls
				// everything back.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.getLocalizedMessage();
			}
		}

		} finally {
		try {
			// Runs on every path and commits or rolls back; if it throws, the save is reported as
			// failed.
			db.endTransaction();
		} catch (Exception e) {
			success = false;
		}	
		}
		
		// The log entry follows the final success value, including a failure in ending the
		// transaction.
		LogCache cache = LogCache.getInstance();
		
		if(success){
			cache.appendLog("RVS", "Saving to DB succeeded.");
		}else{
			cache.appendLog("RVS", "Error in parsing. Performing rollback.");
		}
		
		return success;
	}
	
	/**
	 * Check if list has a page with the given revision.
	 * @param List<Page> servicePages
	 */
    private static boolean hasRevision(List<Page> servicePages, String code) {
    	if (servicePages == null) {
    		return false;
    	}
    	
    	boolean exists = false;
		for (Page page : servicePages) {
			// Null-safe comparison: two null revisions count as a match.
			if (page.code == null ? code == null : page.code.equals(code)) {
				exists = true;
			}
		}
    	return exists;
	}
    
    /**
     * Do select count(*) for Page.
     * @param Context
     * @return the count of orphan pages
     * @see PageDao#purgeOrphanPages
     */
	private static int countOrphanPages(Context context) {
		// -1 stands for a null context, a failed query or an unreadable result.
		int count = -1;
		
		if (context == null) {
			return count;
		}
		
		// COUNT is aliased to "id" so the single result row can be read through the id column
		// name.
		String[] projection = new String[] {
			String.format(
				"COUNT(%s) AS %s", 
				"id", 
				"id")
		};
		
		// A page counts only when no RecentItem has its id as pageId and no LinkCategory joined to
		// Link on linkId, then to Hotspot on hotspotId, reaches a Hotspot with this page's id.
		ContentResolver resolver = context.getContentResolver();
		
		// RecentItemにもHotspotのリンクにも参照されていないPageレコードを数える。
		
		String whereCause = String.format(
				"NOT EXISTS (" +
				"     SELECT 1 FROM %s ri" +
				"     WHERE %s.%s = ri.%s" +
				" ) AND NOT EXISTS (" +
				"    SELECT 1 FROM %s lc" +
				"     JOIN %s l" +
				"       ON lc.%s = l.%s" +
				"     JOIN %s h" +
				"      ON l.%s = h.%s" +
				"     WHERE %s.%s = h.%s" +
				" )", 
				"RecentItem",
				"Page", 
				"id", 
				"pageId",
				"LinkCategory",
				"Link",
				"linkId",
				"id",
				"Hotspot",
				"hotspotId",
				"id",
				"Page",
				"id",
				"pageId");
		
		Cursor cursor = null;

		try {
			cursor = resolver.query(PageProvider.contentUri, projection, whereCause, null, null);
		} catch(SQLException e){
			e.getLocalizedMessage();
		}

		if (cursor != null) {
			try {
				// If the cursor has no row, count stays -1.
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex("id");
					if (columnIndex >= 0) {
						count = cursor.getInt(columnIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		
		return count;
	}

    /**
     * Page Table scan for index.
     * @param Context
     * @param integer pageId
     */
	public static Page findPageById(Context context, int pageId) {
		
		// Returns null unless exactly one row has this id; that page is then completed with
		// options, capture location, campaign and RVS info, each looked up by id.
		Page page = null;
		
		if (context == null) {
			return page;
		}
		
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;		
		
		String queryString = 
			String.format(
				"%s=?", 
				"id");
		
		String[] param = {String.valueOf(pageId)};
		
		try {
			
			cursor =
				resolver.query(
					PageProvider.contentUri, 
					PageProvider.columns,
					queryString, 
					param, 
					null);
			
		} catch(SQLException e){
			e.getLocalizedMessage();
		}
		
		List<Page> pages = null;
		
		if (cursor != null) {
			new StringBuilder()
		    .append("Size : ")
		    .append(cursor.getCount());
			pages = PageDao.readPages(cursor);
			cursor.close();
		}
		
		if (pages != null && pages.size() == 1) {
			page = pages.get(0);
			page.disableOptions = PageDisableOptionStore.getOptionsForPage(context, pageId);
			page.captureLocation = PageCaptureLocationStore.findByPageId(context, pageId);
			if (page.campaign != null) {
				page.campaign = CampaignStore.getCampaign(context, page.campaign.id);
			}
			if (page.rvsInfo != null) {
				// The stub carries only the id; if no record with that id is stored, rvsInfo
				// becomes null.
				page.rvsInfo = RvsInfoDao.findRvsInfoById(context, page.rvsInfo.id);
			}
		}
		return page;
	}

	/**
	 * Get page from list by revision info.
	 * @param List of Page
	 * @param String revision
	 * @return a Page or null
	 */
    private static Page findPageByRevision(List<Page> servicePages, String code) {
    	// Uses the same match rule as hasRevision; when several pages share the revision, the last
    	// one in the list is returned.
    	if (servicePages == null) {
    		return null;
    	}
    	
    	Page page = null;
		for (Page servicePage : servicePages) {
			if (servicePage.code == null ? code == null : servicePage.code.equals(code)) {
				page = servicePage;
			}
		}
    	return page;
	}

    /**
     * It is called from PageDao#purgeOrphanPages
     * @param Context
     */
	private static int deleteOrphanPages(Context context) {
		// Uses the same condition as countOrphanPages so that purgeOrphanPages can compare the two
		// numbers; -1 is returned if the delete throws.
		int count = -1;
		
		if (context == null) {
			return count;
		}
		ContentResolver resolver = context.getContentResolver();
		
		// 前述のWhere句に該当する全てのPageレコードを削除する。
		
		String whereCause = String.format(
				"NOT EXISTS (" +
				"     SELECT 1 FROM %s ri" +
				"     WHERE %s.%s = ri.%s" +
				" ) AND NOT EXISTS (" +
				"    SELECT 1 FROM %s lc" +
				"     JOIN %s l" +
				"       ON lc.%s = l.%s" +
				"     JOIN %s h" +
				"      ON l.%s = h.%s" +
				"     WHERE %s.%s = h.%s" +
				" )", 
				"RecentItem",
				"Page", 
				"id", 
				"pageId",
				"LinkCategory",
				"Link",
				"linkId",
				"id",
				"Hotspot",
				"hotspotId",
				"id",
				"Page",
				"id",
				"pageId");
		
		try {
			
			count = resolver.delete(PageProvider.contentUri, whereCause, null);
			
		} catch(SQLException e){
			e.getLocalizedMessage();
		}
		
		return count;
	}
	
	/*
	 *  Get the document name of a Page
	 */
	private static String getDocName(Context context, int pageId){
		// Returns null for a null context, when no row has this id, or when the column is missing.
		String docName = null;		

		if(context==null) return docName;

		Cursor cursor = null;
		ContentResolver resolver = context.getContentResolver();

		String[] projection = new String[] {
			"docName"
		};

		String whereCause = String.format("%s = ?",
											"id");

		String[] params = new String[] {
										String.valueOf(pageId)
									};
		try{
			cursor = resolver.query(PageProvider.contentUri, projection, whereCause, params, null);

			if(cursor!=null){
				try{
					if(cursor.moveToFirst()){
						int columnIndex = cursor.getColumnIndex("docName");
						if(columnIndex>=0)
							docName = cursor.getString(columnIndex);				
					}
				}finally{
					cursor.close();
				}
			}
		}catch(SQLException e){
			e.getLocalizedMessage();
		}
		return docName;
	}
}
