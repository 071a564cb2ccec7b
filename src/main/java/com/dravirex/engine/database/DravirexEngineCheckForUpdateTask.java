package com.dravirex.engine.database;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * Checks for updates for the local database in an AsyncTask. 
 */
public class DravirexEngineCheckForUpdateTask extends AsyncTask<Boolean, Boolean, Boolean> {

	/**
	 * Created in onPreExecute and dismissed in onPostExecute. If the user cancels it, this task is
	 * cancelled, and onCancelled runs instead of onPostExecute.
	 */
	ProgressDialog progressDialog;
	Context context;
	/**
	 * Set when any step of doInBackground throws, not only when the network is missing;
	 * onPostExecute then shows the loading error instead of the "no updates" message.
	 */
	Boolean cancelNoInternet = false;
	/**
	 * True only when the server reported a newer online database; it suppresses the "no updates"
	 * message.
	 */
	Boolean onNewer = false;
	// 0 = no update, 1 = asset DB, 2 = online DB
	private int whichDbToUpdate = DravirexEngineCommon.DB_NONE;
	/**
	 * These two values only select the message shown by showDialog.
	 */
	private final int ERROR_NO_INTERNET = 15;
	private final int ERROR_NO_UPDATES = 16;
	DravirexEngineStartupListener dravirexInterface;

	public DravirexEngineCheckForUpdateTask(Context context, DravirexEngineStartupListener dravirexInterface){
		this.context = context;
		this.dravirexInterface = dravirexInterface;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.CONTACTING_UPDATE_SERVER));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});
		progressDialog.show();
		super.onPreExecute();
	}

	/**
	 * Returns true only when an update should be offered: a newer online database, or an asset
	 * database that was due but could not be put in place. whichDbToUpdate records which one.
	 * Returns false on any exception or cancellation.
	 */
	@Override
	protected Boolean doInBackground(Boolean... params) {
		Boolean updateAvailable = false;
		Long sdVersion = 0l;
		Long freshVersion = null;
		
		Properties assetProps = new Properties();
		try {
			String freshVersionString= null;
			try{
				// getLastUpdate gives null when the table cannot be read, which forces the asset
				// copy below; a non-numeric value makes parseLong throw and the file is deleted.
				freshVersionString = DravirexEngineDatabaseConnector.getInstance().getLastUpdate();
				Log.v("CheckForUpdateTask", "----------------- sdVersion " + freshVersionString);

				if (freshVersionString != null){
					freshVersion = Long.parseLong(freshVersionString);
				}

				// closing connection, so its not permanently open
				DravirexEngineDatabaseConnector.getInstance().closeDB();
			}catch (Exception e){
				e.printStackTrace();

				// delete DB, when its corrupt
				File dbFile = new File(DravirexEngineCommon.DRAVIREX_DB);
				// With the file gone freshVersion stays null, so the asset database is copied
				// below.
				dbFile.delete();
			}

			InputStream pistream = context.getAssets().open(
					"dravirex_db/dravirex_db.properties");
			try {
				assetProps.load(pistream);
			} finally {
				pistream.close();
			}
			// A missing db_update_date key or a non-numeric value throws here and ends the task
			// through the outer catch.
			Long assetVersion = Long.parseLong((String)(assetProps.get("db_update_date")));

			// Example: local 20 and asset 30 copy the asset and ask the server from 30; local 30
			// and asset 20 keep the local file and ask from 30.
			if (freshVersion != null){
				if (freshVersion < assetVersion){
					updateAvailable = true;
					sdVersion = assetVersion;
				}else{
					// the DB on SD is not older than the DB in the assets folder so we will use it
					sdVersion = freshVersion;
				}
			}else{
				updateAvailable = true;
				sdVersion = assetVersion; 
			}


			// force a one-time database copy from the assets
			SharedPreferences defaultPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The flag is written before the copy, so a failed copy is not forced again on the
			// next start; only the version comparison can trigger it then.
			boolean alreadyMigratedDatabaseV1 = defaultPrefs.getBoolean("dravirex_database_migration_v1", false);
			if (!alreadyMigratedDatabaseV1){
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dravirex_database_migration_v1", true).commit();
				updateAvailable = true;
			}

			if (updateAvailable){
				// Not cancellable while unzipping, so a cancel cannot stop the copy halfway; it
				// becomes cancellable again before the network request.
				progressDialog.setCancelable(false);
				Log.v("UpdaterTask", "CopyDB from Assets Folder, because it's newer than the local version (skipping downloading updates)");
				try { 
					DravirexEngineCoreUtils.decompressZipArchive(
							context.getAssets().open("dravirex_db/dravirex.zip"), 
							DravirexEngineCommon.DRAVIREX_BASIC_DIR);															           

					// Again open to database to get the new update version
					freshVersionString = DravirexEngineDatabaseConnector.getInstance().getLastUpdate();
					// getInstance reopens the file because closeDB cleared the handle. If the
					// version still cannot be read, updateAvailable stays true and the asset
					// update is offered.
					if (freshVersionString != null){
						sdVersion = Long.parseLong(freshVersionString);
						// the asset DB is in place now, so it needs no further update
						updateAvailable = false;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			// Check if the online DB is newer
			Log.v("appdev","DravirexEngineCheckForUpdate: Check if online DB is newer");
			boolean newVersionAvailable = false;
			if(DravirexEngineCoreUtils.checkNetworkState(context)){
				progressDialog.setCancelable(true);
				Log.v("appdev","DravirexEngineCheckForUpdate: network is ok - check online");
				// Any failure inside the request counts as no update.
				newVersionAvailable = new DravirexEngineDatabaseUpdateChecker().isDatabaseUpdateAvailable(sdVersion);
			}else{
				// skipping online check, because no internet anyway
				Log.v("appdev","DravirexEngineCheckForUpdate: no network - skip check!");
			}

			if(newVersionAvailable){
				Log.v("appdev","DravirexEngineCheckForUpdate: Online DB is newer");
				onNewer = true;
				whichDbToUpdate = DravirexEngineCommon.DB_ONLINE;
				// Checked after the network request, which may wait up to the connection timeout.
				if(isCancelled()){
					return false;
				}

				// starting the update to the new online db!
				return true;				
			}else{
				Log.v("appdev","DravirexEngineCheckForUpdate: Check if online DB is not newer");
				// no newer db is online - we need to track that the db is the
				// newest anyway.
				onNewer = false;
			}

			// if we have updated db in assets, we want to track that
			if(updateAvailable){
				whichDbToUpdate = DravirexEngineCommon.DB_ASSET;
				if(isCancelled()){
					return false;
				}

				// starting the update
				return true;
			}
			whichDbToUpdate = DravirexEngineCommon.DB_NONE;

		} catch (Exception e) {
			e.printStackTrace();
			// Every exception above ends here, so a broken asset file is reported the same way as
			// a missing connection.
			cancelNoInternet = true;
			return false;
		}

		return false;
	}

	/**
	 * Whatever happens, hide the dialog if checking for updates is finished. 
	 */
	protected void onPostExecute(Boolean result) {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}

		// The listener's importComplete is reached on every path: below, in onCancelled, through
		// the "later" button, or handed on to DravirexEngineUpdaterTask by the "yes" button.
		if (result) {
			askForUpdate();
		} else {
			// nothing to ask for, so the startup can go on
			if(dravirexInterface != null){
				dravirexInterface.importComplete();
			}
			
			if (cancelNoInternet) {
				try{					
					// Error and info dialogs appear only when the task was started without a
					// listener.
					if(dravirexInterface==null){						
						showDialog(ERROR_NO_INTERNET);
					}
				}catch (Exception e){
				}

			}else {
				if(dravirexInterface==null && onNewer == false){
					// show at this point, no update is available
					showDialog(ERROR_NO_UPDATES);
				}
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// onCancelled replaces onPostExecute after a cancel, so the startup is released here.
		if(dravirexInterface!=null){
			dravirexInterface.importComplete();
		}
		super.onCancelled();
	}

	/**
	 * Shows a dialog asking the user whether to update the DB.
	 */
	private void askForUpdate() {
		Log.v("CheckForUpdateTask", "Asking the user for update");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.UPDATE_ASK_DIALOG))
		.setCancelable(false)
		.setPositiveButton(context.getString(R.string.YES),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
					// if sdk >= 11 we need to run the executeOnExecutor to run 
					// on a separate thread or "asynchronous" instead of sequentially
					new DravirexEngineUpdaterTask(context, whichDbToUpdate, dravirexInterface).
					executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					new DravirexEngineUpdaterTask(context, whichDbToUpdate, dravirexInterface).execute();
				}
				
				// check symbol / marker updates 
				if(DravirexEngineCommon.updateFontAndMarkers){
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						new DravirexEngineFontMarkerUpdater(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
					}else{
						new DravirexEngineFontMarkerUpdater(context).execute();
					}	
				}
				

			}
		})
		.setNegativeButton(context.getString(R.string.NO_LATER),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				if(dravirexInterface!=null){
					dravirexInterface.importComplete();
				}
				
			}
		});
		AlertDialog dialog = builder.create();
		// With back and outside touches disabled, the user must pick a button, so one of the two
		// handlers always runs.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 *  Creates a new alert dialog according to given parameter
	 * @param dialogId
	 */
	private void showDialog(final int dialogId) {
		// An unknown id gives a dialog with only the OK button.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (dialogId == ERROR_NO_INTERNET) {
			builder.setMessage(R.string.LOADING_ERROR);
		}else if(dialogId == ERROR_NO_UPDATES){
			builder.setMessage(R.string.NO_UPDATES_AVAILABLE);
		}

		builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
}
