/*
 * Stores and looks up RVS info records through the RVS info content provider, where each row holds
 * an id and a type string taken from RVSInfo.data. Saving inserts a new row. If the insert hits a
 * constraint violation, it falls back to the id of the stored row with the same type, so callers
 * get an id for both new and already stored types. Lookup by id builds an RVSInfo only from a
 * single matching row, and failures are kept in a static lastError string.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.RVSInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.RVSInfoProvider;

/**
 * RVSInfoのDBへの登録・検索を行う。
 */
public class RvsInfoDao {
	
	public static final String TAG = "o";
	
	/**
	 * Set on invalid input or a failed insert, and cleared by saveRvsInfo whenever it ends with an
	 * id.
	 */
	private static String lastError = "";

	/*
	 * Find the id of an rvsInfo by its type
	 */
	private static Integer findRvsInfoIdByType(Context context, String type){
		// Returns the id of the first row whose type equals the argument, or null if there is none
		// or the query throws.
		Integer id = null;

		if(context==null) return id;

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;

		String[] projection = new String[] {
			"id"
		};

		String whereCause = String.format("%s = ?", "type");
		String[] params = new String[] {
										type
									};
		try{
			cursor = resolver.query(RVSInfoProvider.contentUri, projection, whereCause, params, null);

			if(cursor!=null){
				try{
					if(cursor.moveToFirst()){
						int columnIndex = cursor.getColumnIndex("id");
						if(columnIndex>=0)
							id = cursor.getInt(columnIndex);
					}
				}finally{
					cursor.close();
				}
			}
		}catch(SQLException e){
			e.getLocalizedMessage();
		}
		return id;
	}

	/**
	 * Saves a RVSInfo to a db
	 * @param Context context
	 * @param RVSInfo rvsInfo
	 * @return Int db id
	 */
	public static Integer saveRvsInfo(Context context, RVSInfo rvsInfo){
		Integer id = null;
		Uri resultUri = null;

		if(context==null || rvsInfo==null){
			lastError = "invalid params";
			return id;
		}

		ContentValues values = new ContentValues();
		values.put("type", rvsInfo.data);

		ContentResolver resolver = context.getContentResolver();

		try{
			resultUri = resolver.insert(RVSInfoProvider.contentUri, values);
		}catch(SQLiteConstraintException e){
			// A constraint violation is treated as the type already being stored, so that row's id
			// is returned instead; if the lookup finds nothing, id stays null and the error
			// message is kept.
			id = findRvsInfoIdByType(context, rvsInfo.data); // 登録済みのtypeならそのidを使う

			e.getLocalizedMessage();

			lastError = e.getMessage();
		}catch(SQLException e){
			e.getLocalizedMessage();

			lastError = e.getMessage();
		}

		// After a successful insert the new row id is the last path segment of the returned URI.
		if(resultUri!=null)
			id = Integer.valueOf(resultUri.getLastPathSegment());

		if(id!=null) lastError = "";

		return id;
	}
	
	/**
	 * Finds RVSInfo from the db by id
	 * @param Context context
	 * @param integer rvsInfoId
	 * @return RVSInfo
	 */
	public static RVSInfo findRvsInfoById(Context context, int rvsInfoId) {

	    RVSInfo rvsInfo = null;

		// Ids of zero or below are rejected, which matches the positive-id rule PageDao.readPages
		// uses before creating an RVS info stub.
		if (context == null || rvsInfoId <= 0) {
			lastError = "invalid params";
			return rvsInfo;
		}

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;		

		String selection = String.format("%s=?", "id");		
		String[] selectionArgs = new String[] { String.valueOf(rvsInfoId) };

		try {
			cursor =
				resolver.query(
					RVSInfoProvider.contentUri, 
					RVSInfoProvider.COLUMNS,
					selection, 
					selectionArgs, 
					null);

		} catch(SQLException e){
			e.getLocalizedMessage();
		}

		if (cursor != null) {
			// Only exactly one matching row yields a record; with no row, or a row whose id is not
			// positive, the result stays null.
			if (cursor.getCount() == 1) {

				cursor.moveToFirst();

				int    id   = -1;
				String type = "";

				int columnIndex = cursor.getColumnIndex("id");
				if (columnIndex != -1) {
					id = cursor.getInt(columnIndex);
				}

				columnIndex = cursor.getColumnIndex("type");
				if (columnIndex != -1) {
					type = cursor.getString(columnIndex);
				}

				if (id > 0) {
					rvsInfo = new RVSInfo(id, type);
				}

			} else {

				cursor.getCount();

			}
			cursor.close();
		}

		return rvsInfo;	    
	}
}
