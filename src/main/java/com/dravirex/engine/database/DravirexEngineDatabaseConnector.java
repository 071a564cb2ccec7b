/*
 * Keeps one read-only SQLite connection to the engine database file in a static field that every
 * caller shares through getInstance. getInstance builds a new object whenever that connection is
 * null, so the next call after closeDB or a failed open reopens the file. The lookup methods run
 * SQL on the shared connection and return null instead of throwing when a query fails.
 */
package com.dravirex.engine.database;

import android.database.Cursor;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;

import java.util.ArrayList;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * This class does all the database actions neccessary in the app.
 */
public final class DravirexEngineDatabaseConnector {

	private static DravirexEngineDatabaseConnector instance; 
	private static SQLiteDatabase db;

	private DravirexEngineDatabaseConnector(){		
		String dbPath = DravirexEngineCommon.DRAVIREX_DB;
		try{
			// If opening fails, db stays null, so the next getInstance call tries again.
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public SQLiteDatabase getDB(){
		return db;
	}

	/**
	 * Delivers an instance of this class
	 * @return the singleton instance of this class
	 */
	public static DravirexEngineDatabaseConnector getInstance(){
		// Checking db as well as instance lets a closed or never-opened connection be reopened
		// here.
		if(instance == null || db == null){
			instance = new DravirexEngineDatabaseConnector(); 
		}  
		return instance;
	}

	public void closeDB(){
		try{
			db.close();
		}catch (Exception e){
			e.printStackTrace();
		}
		
		// The field is cleared even when close threw, so the next getInstance always opens a fresh
		// connection.
		setDBNull();
	}

	/**
	 * cleans the connection to the database
	 */
	private void setDBNull(){
		db = null;
	}
	
	public Cursor executeRawQuery(String statement, Object... args){
		ArrayList<String> answ = new ArrayList<String>();
		for (Object object : args) {
			// Each argument is bound as its string form, so a null argument becomes the text
			// "null".
			answ.add(""+object);
		}
		return db.rawQuery(statement, answ.toArray(new String[answ.size()]));
	}
	
	public Cursor executeRawQuery(String statement, String... args){
		return db.rawQuery(statement, args);
	}

	public String getLastUpdate() {
		try{
			Cursor query = db.rawQuery(
					"SELECT LAST_UPDATE FROM DRAVIREX_UPDATE", null);
			// On an empty table moveToFirst fails, getString throws, and the catch returns null.
			query.moveToFirst();
			Log.v("devlog", "LAST Update:" +query.getString(0));
			String data = query.getString(0);
			query.close();
			return data;
		}catch (Exception e) {
			return null;
		}
		
	}

	public ArrayList<DravirexEngineTourPOIPhotoBean> getPhotosForTourPOI(String poiID, String type) {
		ArrayList<DravirexEngineTourPOIPhotoBean> answ;
		try {
			answ = new ArrayList<DravirexEngineTourPOIPhotoBean>();		
			Cursor query = db.rawQuery("SELECT ID, RETINA_URL, LANDSCAPE_URL, THUMB_URL, THUMB_LARGE_URL, LAST_UPDATE FROM DRAVIREX_PHOTOS WHERE ITEM_ID = ? AND ITEM_TYPE = ?", new String[]{poiID, type});
		
			while(query.moveToNext()){
				answ.add(new DravirexEngineTourPOIPhotoBean(query.getString(0), query.getString(1), 
						query.getString(2),query.getString(3),
						query.getString(4),query.getString(5)));
			}
			query.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			// A query error gives null, while no matching rows gives an empty list.
			return null;
		}
		return answ;
	}

	public DravirexEngineGPXBean getGPXForTourPOI(String poiID) {
		try {
			Cursor query = db.rawQuery("SELECT ID, URL, LAST_UPDATE FROM DRAVIREX_GPX WHERE ITEM_ID = ?", new String[]{poiID});
			// Only the first matching row is read; any further rows for the same item are ignored.
			if (!query.moveToFirst()) {
				query.close();
				return null;
			}
			DravirexEngineGPXBean answ = new DravirexEngineGPXBean(query.getString(0), query.getString(1), query.getString(2));
			query.close();
			return answ;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	
	}

}
