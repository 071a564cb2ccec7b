/*
 * Keeps one SQLite user database, opened from DravirexEngineCommon.DRAVIREX_USER_DB, behind a
 * lazily created singleton whose handle is static and shared. It works on two tables:
 * DRAVIREX_BACKPACK, with rows keyed by TOUR_ID and ITEM_TYPE plus a STATUS flag and MODIFIED_AT
 * date, and DRAVIREX_DOWNLOAD, with rows keyed by ITEM_ID and ITEM_TYPE plus a LAST_DOWNLOAD date.
 * Writes to either table delete any row with the same key before inserting, so each key ends with
 * one fresh row. Removing an active backpack item rewrites it as STATUS 0 rather than deleting it,
 * and the Sync variants then start a background portal sync task. The table methods catch every
 * exception, print it and return false or null.
 */
package com.dravirex.engine.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.dravirex.engine.backpack.DravirexEngineBackpackFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class DravirexEngineUserDatabaseConnector {

	/**
	 * Stays null when opening fails or after closeDB; getInstance treats null as a reason to build
	 * a new connector and retry the open.
	 */
	private static SQLiteDatabase db;

	private static DravirexEngineUserDatabaseConnector instance = null;

	/**
	 * An open failure is only printed, leaving db null.
	 */
	private DravirexEngineUserDatabaseConnector() {
		String db_name = DravirexEngineCommon.DRAVIREX_USER_DB;

		try {
			db = SQLiteDatabase.openDatabase(db_name, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checking db as well as instance means a call after closeDB reopens the database instead of
	 * returning a connector with a closed handle.
	 */
	public static DravirexEngineUserDatabaseConnector getInstance() {
		if (instance == null || db == null)
			instance = new DravirexEngineUserDatabaseConnector();
		return instance;
	}

	public SQLiteDatabase getDB() {
		return db;
	}

	private void setDBNull() {
		db = null;
	}

	/**
	 * The handle is nulled even if close throws, so the next getInstance call opens a fresh
	 * connection.
	 */
	public void closeDB() {
		try {
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setDBNull();
	}

	/**
	 * Each argument is turned into text by concatenation, so 5 binds as "5" and a null argument
	 * binds as the text "null".
	 */
	public Cursor executeRawQuery(String queryString, Object... selectionArgs) {

		ArrayList<String> selectionArgsList = new ArrayList<String>();

		for (Object obj : selectionArgs) {
			selectionArgsList.add(obj + "");
		}

		return db.rawQuery(queryString, selectionArgsList.toArray(new String[selectionArgsList.size()]));

	}
	
	/**
	 * Passes no arguments, so the query must contain no ? placeholders.
	 */
	public Cursor executeRawQuery(String queryString) {

		

		return db.rawQuery(queryString, null);

	}

	/**
	 * An item with an active STATUS 1 row is rewritten through addToBackpack as STATUS 0, keeping
	 * the removal as a row; otherwise every row for the id and type is deleted at once, including
	 * an earlier STATUS 0 row. Returns false only if an exception is thrown.
	 */
	public boolean deleteFromBackpack(DravirexEngineBean bean) {
		try {
			// Any class other than DravirexEngineTour is stored as "POI", so articles share the POI
			// type here.
			String typeName = (bean.getClass().equals(DravirexEngineTour.class))?"Tour":"POI";
			
			Log.v("UserDatabaseConnector", "deleteFromBackPack "+bean.getId()+"(type="+ typeName +")");
			
			if(isItemInBackPack(bean)){
				// update to delete in backend
				addToBackpack(bean, 0);
			}else{
				// delete in local DB right away
				db.delete("DRAVIREX_BACKPACK", "TOUR_ID=? AND ITEM_TYPE=?",
						new String[] { bean.getId(), typeName });
			}
			

			
			// Set after every backpack change here and in addToBackpack.
			DravirexEngineBackpackFragment.firstRun = true;

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/** 
	 * removes a item from backpack database and asynchronously syncs data
	 * 
	 * starts a background portal sync task
	 * @param bean
	 * @return
	 */
	public boolean deleteFromBackpackSync(DravirexEngineBean  bean) {
		
		// The sync task is started whenever backpackActive is set, even if the local delete
		// failed; the returned value reflects only the local change.
		boolean success = deleteFromBackpack(bean);
		
		if(DravirexEngineCommon.backpackActive){
			
			try{
				// From API 11 on, execute() runs tasks one at a time, so the thread-pool executor
				// is used to let this sync run alongside other AsyncTasks.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(DravirexEngineCommon.appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(DravirexEngineCommon.appContext).execute();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return success;
	}
	
	/** 
	 * adds a item from backpack database and asynchronously syncs data
	 * 
	 * starts a background portal sync task
	 * @param bean
	 * @return
	 */
	public boolean addToBackpackSync(DravirexEngineBean  bean) {
		
		// Same flow as deleteFromBackpackSync, but adds the item as active (STATUS 1).
		boolean success = addToBackpack(bean, 1);
		
		if(DravirexEngineCommon.backpackActive){
			
			try{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(DravirexEngineCommon.appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(DravirexEngineCommon.appContext).execute();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return success;
	}

	/**
	 * 
	 * @param bean
	 *            DravirexEngineBean
	 * @return true if successful
	 */
	public boolean addToBackpack(DravirexEngineBean bean) {
		// Status 1 marks an active entry, the value isItemInBackPack looks for.
		return addToBackpack(bean ,1);
	}
	/**
	 * ITEM_TYPE is "Tour" only when the class is exactly DravirexEngineTour; subclasses and every
	 * other bean become "POI". Example: adding tour "42" twice leaves one row, STATUS 1, with the
	 * later MODIFIED_AT. The analytics event is sent before any database write.
	 */
	public boolean addToBackpack(DravirexEngineBean bean, int status) {
		try {
			ContentValues cv = new ContentValues();
			String typeName = "";
			if (bean.getClass().equals(DravirexEngineTour.class)) {
				typeName = "Tour";
				cv.put("ITEM_TYPE", typeName);
			} else {
				typeName = "POI";
				cv.put("ITEM_TYPE", typeName);
			}
			
			Log.v("UserDatabaseConnector", "addTbackPack "+bean.getId()+"(type="+ typeName +")");
			
			DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent(
					"PoiComReporting", "mobile_add_to_backpack", typeName+"_"+bean.getId());
			

			// Clearing the old row first keeps a single row per TOUR_ID and ITEM_TYPE, whatever
			// status it had.
			db.delete("DRAVIREX_BACKPACK", "TOUR_ID=? AND ITEM_TYPE=?",
					new String[] { bean.getId(), typeName });
			
			cv.put("TOUR_ID", bean.getId());
			cv.put("MODIFIED_AT", DravirexEngineCoreUtils.getDateInZweitagFormat(new Date()) );
			cv.put("STATUS", status);
			
			// insertOrThrow raises on failure instead of returning -1, so a failed insert reaches
			// the catch and the method returns false.
			db.insertOrThrow("DRAVIREX_BACKPACK", null, cv);

			
			DravirexEngineBackpackFragment.firstRun = true;

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only STATUS 1 rows count, so an item removed through deleteFromBackpack reports false; an
	 * error also reports false.
	 */
	public boolean isItemInBackPack(DravirexEngineBean bean) {
		try {
			String typeName = "";
			if (bean.getClass().equals(DravirexEngineTour.class)) {
				typeName = "Tour";
			} else {
				typeName = "POI";
			}
			Cursor cursor = executeRawQuery(
					"SELECT * FROM DRAVIREX_BACKPACK WHERE TOUR_ID= ? AND ITEM_TYPE  = ? AND STATUS = 1",
					bean.getId(), typeName);

			boolean inBackPack = cursor.getCount() > 0 ? true : false;

			cursor.close();
			return inBackPack;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	
	/**
	 * Rebuilds DRAVIREX_DOWNLOAD rows from folder names: each subfolder name, trimmed, becomes an
	 * ITEM_ID with an empty LAST_DOWNLOAD.
	 */
	public boolean migrateDownloadedFolderToDB() {
		try {
			
			File tourDir = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath());
			
			// listFiles() returns null if the folder is missing or unreadable; there is then
			// nothing to migrate from it.
			File[] tours =tourDir.listFiles();
			
			for(File t : tours != null ? tours : new File[0]){
				
				// Deleting first lets the migration run again without duplicating rows, but an
				// existing entry loses its LAST_DOWNLOAD date, which becomes empty. Every entry in
				// the folder counts, file or directory.
				db.delete("DRAVIREX_DOWNLOAD", "ITEM_ID=? AND ITEM_TYPE=?",
						new String[] { t.getName().trim(), "Tour" });
				
				ContentValues cv = new ContentValues();
				cv.put("ITEM_ID", t.getName().trim());
				cv.put("ITEM_TYPE", "Tour");
				cv.put("LAST_DOWNLOAD", "");
				
				// insert returns -1 on failure rather than throwing, so a failed row is only
				// logged and the loop goes on.
				long success = db.insert("DRAVIREX_DOWNLOAD", null, cv);
				
				
				Log.v("UserDatabaseConnector", "Row: "+t.getName().trim()+" inserted? "+success);
				
			}
			
			
			File poiDir = new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath());
			
			File[] pois =poiDir.listFiles();
			
			// Same steps as the tour folder with ITEM_TYPE "POI"; no "Article" rows are made here.
			for(File t : pois != null ? pois : new File[0]){
				Log.v("UserDatabaseConnector", "count poi");
				
				db.delete("DRAVIREX_DOWNLOAD", "ITEM_ID=? AND ITEM_TYPE=?",
						new String[] { t.getName().trim(), "POI" });
				
				ContentValues cv = new ContentValues();
				cv.put("ITEM_ID", t.getName().trim());
				cv.put("ITEM_TYPE", "POI");
				cv.put("LAST_DOWNLOAD", "");
				
				long success = db.insert("DRAVIREX_DOWNLOAD", null, cv);
				
				
				Log.v("UserDatabaseConnector", "Row: "+t.getName().trim()+" inserted? "+success);
				
			}
			
			// Returned even when some inserts returned -1.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Beans of exactly DravirexEngineTour, DravirexEnginePOI or DravirexEngineArticle map to
	 * "Tour", "POI" or "Article"; any other class keeps an empty ITEM_TYPE. The row is replaced
	 * and stamped with the current time in the format from getDateInZweitagFormat.
	 */
	public boolean addTourPOIWhenDownloaded(DravirexEngineBean bean){
		
		try{
			
			String itemId = bean.getId();
			
			String typeName = "";
			if (bean.getClass().equals(DravirexEngineTour.class)) {
				typeName = "Tour";
			} else if(bean.getClass().equals(DravirexEnginePOI.class)){
				typeName = "POI";
			} else if(bean.getClass().equals(DravirexEngineArticle.class)){
				typeName = "Article";
			}
			
			db.delete("DRAVIREX_DOWNLOAD", "ITEM_ID=? AND ITEM_TYPE=?",
					new String[] { itemId, typeName });
			
			String now = DravirexEngineCoreUtils.getDateInZweitagFormat(new Date());
			
			ContentValues cv = new ContentValues();
			cv.put("ITEM_ID", itemId);
			cv.put("ITEM_TYPE", typeName);
			cv.put("LAST_DOWNLOAD", now);
			
			db.insertOrThrow("DRAVIREX_DOWNLOAD", null, cv);
			
			return true;
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * typeId 1, 2 and 3 map to "Tour", "POI" and "Article"; any other value searches for an empty
	 * ITEM_TYPE. Example: (2, "17") checks for ITEM_ID "17" with type "POI". LIMIT 1 keeps the
	 * count at 0 or 1.
	 */
	public boolean isTourPoiDownloaded(int typeId, String itemId){
		
		try{
			String typeName = "";
			if (typeId == 1) {
				typeName = "Tour";
			} else if(typeId == 2){
				typeName = "POI";
			} else if(typeId == 3){
				typeName = "Article";
			}
			
			Cursor cursor = executeRawQuery("SELECT ITEM_ID FROM DRAVIREX_DOWNLOAD WHERE ITEM_ID = ? AND ITEM_TYPE = ? LIMIT 1", itemId, typeName);
			boolean downloaded = cursor.getCount() > 0;
			
			cursor.close();
			return downloaded;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Takes the id first and typeId second, the reverse of isTourPoiDownloaded, with the same type
	 * mapping. Returns true even if no row matched.
	 */
	public boolean deleteDownloadedTourPOI(String idName, int typeId){
		
		try{
			String typeName = "";
			if (typeId == 1) {
				typeName = "Tour";
			} else if(typeId == 2){
				typeName = "POI";
			} else if(typeId == 3){
				typeName = "Article";
			}
			db .delete("DRAVIREX_DOWNLOAD", "ITEM_ID = ? AND ITEM_TYPE = ?", new String[]{idName, typeName});
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns true whether or not any rows were removed; the POI and Article variants below behave
	 * the same.
	 */
	public boolean deleteDownloadedTours(){
		
		try{
			
			db .delete("DRAVIREX_DOWNLOAD", "ITEM_TYPE = ?", new String[]{"Tour"});
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean deleteDownloadedPOIs(){
		
		try{
			
			db .delete("DRAVIREX_DOWNLOAD", "ITEM_TYPE = ?", new String[]{"POI"});
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean deleteDownloadedArticles(){
		
		try{
			
			db .delete("DRAVIREX_DOWNLOAD", "ITEM_TYPE = ?", new String[]{"Article"});
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Rows come back in no set order, since there is no ORDER BY. The result is an empty list when
	 * the table is empty and null on error, so callers must check for both.
	 */
	public ArrayList<DravirexEngineTourPOIBean> getDownloadedToursPOIs(){
		ArrayList<DravirexEngineTourPOIBean> tours = new ArrayList<DravirexEngineTourPOIBean>();
		
		try{
			Cursor cursor = executeRawQuery("SELECT ITEM_ID, ITEM_TYPE, LAST_DOWNLOAD FROM DRAVIREX_DOWNLOAD");
			
			while(cursor.moveToNext()){
				
				tours.add(new DravirexEngineTourPOIBean(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
				
			}
			
			cursor.close();
			return tours;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * type is the stored ITEM_TYPE text such as "POI", not a numeric typeId. Only existing rows
	 * are updated, none is created, and true is returned even when no row matched.
	 */
	public boolean addDateToDownloadedTourPOI(String id, String type, String date){
		
		try{
			ContentValues cv = new ContentValues();
			cv.put("LAST_DOWNLOAD", date);
			db.update("DRAVIREX_DOWNLOAD", cv, "ITEM_ID = ? AND ITEM_TYPE = ?", new String[]{id, type});
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
}
