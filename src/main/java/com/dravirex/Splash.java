/*
 * Shows a splash screen, then prepares the external-storage working area on a background thread
 * before moving to the next screen. onCreate either shows a dialog that can only close the
 * activity, or starts SplashTimer. The timer's background step runs initialize and then waits
 * about a second. Its UI step opens the tile menu when a province ID above zero is stored, and
 * province selection otherwise. initialize deletes old map caches, sets preference defaults,
 * unpacks the bundled main and user databases from assets when they are missing or unreadable,
 * copies backpack rows from the main database into the user database when the old table is found,
 * and recreates the working folders.
 */
package com.dravirex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.zweitag.data.importer.DravirexEngineBackPackMigrationBean;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;
import com.dravirex.province.DravirexProvinceSelectActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// The dialog appears only when storage is not mounted and
		// DravirexEngineCommon.DRAVIREX_BASIC_DIR is set; in every other case initialization
		// starts, and initialize itself skips its disk work unless storage is mounted and
		// DravirexCommon.DRAVIREX_BASIC_DIR is set.
		if (!DravirexEngineCoreUtils.isSDCardMounted() && DravirexEngineCommon.DRAVIREX_BASIC_DIR != null) {
			Log.e("Splash Activity","SD Card not Mounted: "+Environment.getExternalStorageState());
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// set dialog message
			alertDialogBuilder.setMessage(getString(R.string.noSDCardAvailable)).setCancelable(false).setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
				// The dialog's only button finishes the activity, and setCancelable(false) stops
				// back from dismissing the dialog instead, so the app cannot continue past this
				// screen without storage.
				public void onClick(DialogInterface dialog, int id) {
					Splash.this.finish();
				}
			});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
		} else {

			// The task runs initialize off the UI thread; the activity is left only from the
			// task's onPostExecute.
			SplashTimer mySplashTimer = new SplashTimer();
			mySplashTimer.execute();
		}

	}

	/**
	 * This initialize the application. It creates the required folders if not available, extracts the databases into these folders
	 * and migrates the backpack if needed.
	 */
	public void initialize() {
		
		try {
			// Both paths lie under the osmdroid tiles folder on external storage; if the first
			// deletion throws, the second is skipped, but the rest of initialize still runs.
			String mapOSMDatabasesDirDE =new File(Environment.getExternalStorageDirectory(), "osmdroid").getAbsolutePath() + File.separator + "tiles" + File.separator + "dravirex_de";
			String mapOSMDatabasesDirIT =new File(Environment.getExternalStorageDirectory(), "osmdroid").getAbsolutePath() + File.separator + "tiles" + File.separator + "dravirex_it";
			
			//Delete old maps which were populated with osm data
			FileUtils.deleteDirectory(new File(mapOSMDatabasesDirIT));
			FileUtils.deleteDirectory(new File(mapOSMDatabasesDirDE));
			
		} catch(Exception e) {
			e.printStackTrace();
		}		
		
		DravirexCommon.renameMainFolder();
		//Delete all spare tabs
		getSharedPreferences("tab_change", MODE_PRIVATE).edit().clear().commit();
		// A blank or missing sort key is replaced with NAME_ASC, so any code reading it after this
		// finds a value.
		String sortKey = getSharedPreferences("dravirex", MODE_PRIVATE).getString("sort_key", "");
		if(sortKey.trim().length() == 0) {
			getSharedPreferences("dravirex", MODE_PRIVATE).edit().putString("sort_key", "NAME_ASC").commit();
		}
		/**
		 * Store the current device language
		 */
		getSharedPreferences("dravirex",MODE_PRIVATE).edit().putString("dravirex_current_languge", Locale.getDefault().getLanguage()).commit();

		// -1 means the check for the old backpack table has not succeeded; a successful query sets
		// it to 0 or 1, and only 1 triggers the migration below.
		int customDravirexDBTableCount = -1;
		// Without a base directory (settings init failed) there is nowhere to unpack the databases.
		if (DravirexEngineCoreUtils.isSDCardMounted() && DravirexCommon.DRAVIREX_BASIC_DIR != null) {
			Log.v("Mount", "SD is mounted, create basic dirs");
			DravirexEngineCoreUtils.setOSMLanguage();
			File mainFileDir = new File(DravirexCommon.DRAVIREX_BASIC_DIR);
			if (!mainFileDir.exists())
				mainFileDir.mkdirs();
			
			// File of the main database; it is deleted whenever querying it throws, so the
			// existence check below unpacks a fresh copy.
			File currentDravirexDB = new File(DravirexCommon.DRAVIREX_DB);

			try {
				// A DRAVIREX_BACKPACK table in the main database marks an older layout that still
				// needs its backpack moved; the count is 1 if present, 0 if absent.
				Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?",new String[]{"table","DRAVIREX_BACKPACK"});
				customDravirexDBTableCount = c.getCount();
				c.close();
				// The connection is closed before the file may be deleted or replaced by
				// extraction further down.
				DravirexEngineDatabaseConnector.getInstance().closeDB();
			} catch(Exception e) {
				e.printStackTrace();
				currentDravirexDB.delete();
				customDravirexDBTableCount = -1;
			}
			// Extraction happens on first start or after the deletion above; an IOException is
			// only logged, and the method carries on with the count unchanged.
			if(currentDravirexDB.exists() == false ) {

				Log.v("Splash", "No uncompressed zip file exists - unzip database");
				AssetManager assetManager = this.getAssets();
				try {
						DravirexEngineCoreUtils.decompressZipArchive(assetManager.open("dravirex_db/dravirex.zip"), DravirexCommon.DRAVIREX_BASIC_DIR);
						Crashlytics.log("ZIP-Archive decompression done");
				} catch (IOException e) {
					Crashlytics.log("Exception while decompressing ZIP Archive");
					Crashlytics.logException(e);
					e.printStackTrace();

				}
			}
			// Still -1 means the first query failed, so the table check is repeated against the
			// newly extracted file; if it fails again the file is deleted and unpacked once more,
			// the count stays -1, and no migration runs.
			if (customDravirexDBTableCount==-1)
			{
				try {
					
					Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?",new String[]{"table","DRAVIREX_BACKPACK"});
					int tableCount = c.getCount();
					c.close();
					DravirexEngineDatabaseConnector.getInstance().closeDB();
					customDravirexDBTableCount = tableCount;
										
				} catch (Exception e2) {
					Crashlytics.log("Exception2 while decompressing ZIP Archive afterstep migration");
					Crashlytics.logException(e2);
					e2.printStackTrace();
					currentDravirexDB.delete();
					AssetManager assetManager = this.getAssets();
					try {
							DravirexEngineCoreUtils.decompressZipArchive(assetManager.open("dravirex_db/dravirex.zip"), DravirexCommon.DRAVIREX_BASIC_DIR);
							Crashlytics.log("ZIP-Archive decompression done2");
					} catch (Exception e2_1) {
						Crashlytics.log("Exception2 while decompressing ZIP Archive");
						Crashlytics.logException(e2_1);
						e2_1.printStackTrace();
				
					}
				}

			}
			//dravirex_user.sqlite has to be unzipped separately because of update process
			File userDB = new File(DravirexCommon.DRAVIREX_USER_DB);
			// The user database is unpacked only when missing, so an existing one keeps its rows
			// across starts.
			if(!userDB.exists()) {
				Log.v("top21","userDB doesn't exist, extract it...");
				//Unzip user db and copy file to dravirex dir
		    	AssetManager assetManager = this.getAssets();
		    	try {
		    		DravirexEngineCoreUtils.decompressZipArchive(assetManager.open("dravirex_db/dravirex_user.zip"),DravirexCommon.DRAVIREX_BASIC_DIR);
		    	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
			} else {
				Log.v("top21","userDB exist, don't extract it...");
			}
			
			//Only do backpack migration if needed
			if(customDravirexDBTableCount == 1) {
				Log.v("top21", "Backback migration required...");
				ArrayList<DravirexEngineBackPackMigrationBean> backPackBeanList = new ArrayList<DravirexEngineBackPackMigrationBean>();
				try { 
					// Columns are read by position, so this SELECT order must match getString
					// indexes 0 to 3.
					Cursor backpackCursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT TOUR_ID,ITEM_TYPE,MODIFIED_AT,STATUS FROM DRAVIREX_BACKPACK");
					while(backpackCursor.moveToNext()) {
						String id = backpackCursor.getString(0);
						String type = backpackCursor.getString(1);
						String modifiedAt = backpackCursor.getString(2);
						String status = backpackCursor.getString(3);
						DravirexEngineBackPackMigrationBean bean = new DravirexEngineBackPackMigrationBean(id, type, modifiedAt, status);
						backPackBeanList.add(bean);
					}
					backpackCursor.close();
					DravirexEngineDatabaseConnector.getInstance().closeDB();
					
					//Delete the old db and reextract it
					File oldDatabasePath = new File(DravirexCommon.DRAVIREX_DB);
					oldDatabasePath.delete();
			    	
			    	AssetManager assetManager = this.getAssets();
			    	
					//Unzip database again and copy file to senres dir
					DravirexEngineCoreUtils.decompressZipArchive(assetManager.open("dravirex_db/dravirex.zip"),DravirexCommon.DRAVIREX_BASIC_DIR);
					
					File userOSMDB = new File(DravirexCommon.DRAVIREX_USER_DB);
					if(userOSMDB.exists()) {
						for(int i=0;i<backPackBeanList.size();i++) {
							DravirexEngineBackPackMigrationBean bean = backPackBeanList.get(i);
							ContentValues contentValues = new ContentValues();
							contentValues.put("TOUR_ID", bean.getTourID());																
							contentValues.put("ITEM_TYPE", bean.getItemType());
							contentValues.put("MODIFIED_AT", bean.getModifiedAt());
							contentValues.put("STATUS", bean.getStatus());
							DravirexEngineUserDatabaseConnector.getInstance().getDB().insert("DRAVIREX_BACKPACK",null,contentValues);
						}
						DravirexEngineUserDatabaseConnector.getInstance().closeDB();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//Migrate downloaded folder to db
				try {
					// Runs only on the migration path, after the backpack rows have been copied.
					DravirexEngineUserDatabaseConnector.getInstance().migrateDownloadedFolderToDB();
					DravirexEngineUserDatabaseConnector.getInstance().closeDB();
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.v("top21", "No Backback migration required...");
			}

			// A .nomedia file hides the folder's media from Android's media scanner. A directory
			// with that name is deleted first so a plain file can be created; File.delete only
			// removes an empty directory.
			File nomediaFile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, ".nomedia");
			System.out.println("nomedia File: "+nomediaFile.getAbsolutePath().toString());
			try {
                if(nomediaFile.isDirectory() && nomediaFile.exists()) 
                {
                nomediaFile.delete();
                }
				if (!nomediaFile.exists()) {
					nomediaFile.createNewFile();
					System.out.println(".nomedia File created...");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Each cache folder is deleted in its own try with an empty catch, so one failure does
			// not stop the others.
			try {
				FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + ".json"));
			} catch(Exception e) {}
			try {
				FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + ".db"));
			} catch(Exception e) {}
			try {
				FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + "image_cache"));
			} catch(Exception e) {}
			//Local settings	for MAPS
			try {
				FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + "mapcache_de"));
			} catch(Exception e) {}
			try {
				FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + "mapcache_it"));
			} catch(Exception e) {}

			
			//Create json directory
			File jsonDir = new File(DravirexCommon.JSON_LOCAL_PATH);
			// mkdirs also creates missing parent folders; these are created after the cache
			// cleanup above.
			if(!jsonDir.exists()) {
				jsonDir.mkdirs();
			}
			//Create needed folders
			File downloadTourDir = new File(DravirexCommon.DRAVIREX_DOWNLOAD_TOURS);
			if(!downloadTourDir.exists()) {
				downloadTourDir.mkdirs();
			}
			File downloadPOIDir = new File(DravirexCommon.DRAVIREX_DOWNLOAD_POIS);
			if(!downloadPOIDir.exists()) {
				downloadPOIDir.mkdirs();
			}
			File downloadArticleDir = new File(DravirexCommon.DRAVIREX_DOWNLOAD_ARTICLE);
			if(!downloadArticleDir.exists()) {
				downloadArticleDir.mkdirs();
			}
			try {
				final String sDirectory = this.getFilesDir().toString();
				final String deleteFile =  sDirectory + "/goretex.sqlite";
				// A leftover database file in the app-private files directory is removed if
				// present.
				File file = new File(deleteFile);
			if(file.exists()){
				file.delete();
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		
			try {
				validateMapMBTILES();
			}catch(Exception e)
			{
			
			}
			
		
			
		}

	}

public void validateMapMBTILES() {
}
	
	
	
	
	
	
    private class SplashTimer extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... urls) {
            //Function to initialize the application
        	Splash.this.initialize();
            
            
            // wait requires holding the monitor, hence synchronized on the task itself. Nothing
            // calls notify, so the thread resumes after about one second, or earlier on an
            // interrupt, which is ignored.
            try {
                synchronized (this) {
                    //Adding one second timer to splash screen, otherwise it will only be visible msec
                    this.wait(1000);
                }
            } catch (InterruptedException e) {

            }
            return null;
        }


        @Override
        protected void onPostExecute(String text) {
        	// PROVINCE_ID defaults to -1, so a missing value, or any value of zero or less, counts
        	// as no province chosen.
        	boolean provinceChosen = (Splash.this.getSharedPreferences("dravirex", MODE_PRIVATE).getInt("PROVINCE_ID", -1) > 0);

        	Intent i;
        	if(provinceChosen) {
            	i = new Intent(Splash.this,DravirexLaunchTilesActivity.class);
            } else {
            	i = new Intent(Splash.this,DravirexProvinceSelectActivity.class);
            	// Only the province-selection path suppresses the transition animation.
            	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            startActivity(i);
            // Finishing removes the splash from the back stack, so back does not return to it.
            finish();
        }
    }
    
    
}
