package com.dravirex.engine.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravirex.engine.common.DravirexEngineCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper that copies a prebuilt SQLite file from assets to dbPath + dbName and opens it from
 * there; the constructor ignores its name, factory and version arguments.
 */
public class DravirexEngineDatabase extends SQLiteOpenHelper {

	private static String dbPath = DravirexEngineCommon.DRAVIREX_DB_PATH;

	private static String dbName = DravirexEngineCommon.DRAVIREX_DB_FILENAME;

	private SQLiteDatabase myDataBase;

	private final Context mContext;

	public DravirexEngineDatabase(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbName, null, 1);

		this.mContext = context;
	}

	public void createDataBase() throws IOException {

		// The database is copied only when it cannot be opened, so an existing file is never
		// overwritten by a newer asset.
		boolean dbExist = checkDataBase();

		if (!dbExist) {

			// Creates an empty database through the helper before the
			// database from the assets is copied
			this.getReadableDatabase();

			// A failed copy is logged and swallowed, so callers get no exception and openDataBase
			// may later fail.
			try {

				File myDravirexFolder = new File(dbPath);
				if (!myDravirexFolder.exists()) {
					myDravirexFolder.mkdirs();

				}

				copyDataBase();

			} catch (IOException e) {
				Log.e("EngineDatabase", "Error copying database");
				e.printStackTrace();

			}
		}
	}

	/**
	 * Returns true only if the file at dbPath + dbName opens as SQLite; the test handle is closed
	 * at once.
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {

			checkDB = SQLiteDatabase.openDatabase(dbPath + dbName, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		} catch (SQLiteException e) {
			// Database doesn't exist yet.

			Log.e("top21", "Databse does not exist");
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the database
	 * path, from where it can be accessed and handled. This is done by
	 * transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(
				"dravirex_db/" + dbName);

		// Path of the target db
		String outFileName = dbPath + dbName;

		// Open the target db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Must be called before query or checkDbState, which use myDataBase without a null check.
	 */
	public void openDataBase() throws SQLException {

		// Open the database
		String myPath = dbPath + dbName;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	@Override
	public synchronized void close() {

		if (myDataBase != null) {
			myDataBase.close();
		}

		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public Cursor query(String sql) {

		Cursor cursor = null;
		try {
			// On any error the failure is logged and null is returned, so callers must check for
			// null.
			cursor = myDataBase.rawQuery(sql, null);
		} catch (Exception e) {
			Log.e("top21", "Database Query Failed, SQL was: " + sql);
		}

		return cursor;
	}

	public static String getDBpath() {
		return dbPath + dbName;
	}

	public boolean checkDbState() {
		boolean state = false;

		if (myDataBase.isOpen()) {
			state = true;
		}

		return state;
	}

}
