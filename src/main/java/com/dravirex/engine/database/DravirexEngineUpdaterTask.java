package com.dravirex.engine.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs on a background thread; doInBackground returns null on success (and for unknown modes),
 * otherwise an error code shown in a dialog by onPostExecute.
 */
public class DravirexEngineUpdaterTask extends AsyncTask<Short, DravirexEngineUpdateBean, Short> {
	
	private final int ERROR_DOWNLOADING_DB = 13;
	private final int ERROR_COPYING_DB = 14;
	
	Context c;
	int whichDbToUpdate;
	DravirexEngineStartupListener dravirexInterface;
	ProgressDialog pd;
	
	/**
	 * Updater to import the database and refresh the pictures and GPX files of the downloaded Tours, POIs and Articles.
	 * @param c context
	 * @param whichDbToUpdate whichDbToUpdate
	 * @param dravirexInterface listener notified when the import is complete
	 */
	public DravirexEngineUpdaterTask(Context c,int whichDbToUpdate,DravirexEngineStartupListener dravirexInterface){
		this.c = c;
		this.whichDbToUpdate = whichDbToUpdate;
		this.dravirexInterface = dravirexInterface;
	
	}
	
	@Override
	protected void onPreExecute(){	
		
		if(c instanceof Activity) {
			((Activity) c).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		pd = new ProgressDialog(c);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(c.getString(R.string.preparing));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();		 
		super.onPreExecute();
	}
	
	@Override
	protected Short doInBackground(Short... param) {
		
		DravirexEngineUpdateBean bean = new DravirexEngineUpdateBean();
		
		// 2 downloads from the server and falls back to the bundled archive, 1 copies the bundled
		// archive only; any other value does nothing and reports success.
		switch(whichDbToUpdate){
		
			// download the db from the server,
			// fall back to assets-dravirex_db-dravirex.zip
			case DravirexEngineCommon.DB_ONLINE: {
				
				try {

					UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME,DravirexEngineCommon.DRAVIREX_PASSWORD);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URL dbUrl = new URL(DravirexEngineCommon.DRAVIREX_DB_URL);
					// URL.getPort returns -1 when the URL names no port, so credentials then apply
					// to any port on that host.
					int dbPort = dbUrl.getPort() == -1 ? AuthScope.ANY_PORT : dbUrl.getPort();
					httpClient.getCredentialsProvider().setCredentials(new AuthScope(dbUrl.getHost(),dbPort),creds);
					
					HttpGet httpRequest = new HttpGet(DravirexEngineCommon.DRAVIREX_DB_URL);
					Log.v("top21","DravirexEngineUpdaterTask: download online database file " + DravirexEngineCommon.DRAVIREX_DB_URL);
					HttpResponse response = httpClient.execute(httpRequest);

					InputStream in = response.getEntity().getContent();

					FileOutputStream out = new FileOutputStream(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR,"dravirex-db.zip"));

					// getContentLength is -1 when the server sends no length, making the
					// percentage negative; values above 2 GB overflow the int cast.
					int max = (int) response.getEntity().getContentLength();
					Log.v("top21","DravirexEngineUpdaterTask: max " + max);

					//byte buffer
					byte[] b = new byte[1024];
					int read=0;
					int total = 0;
					while ((read=in.read(b)) > 0) {
						out.write(b,0,read);	

						total += read;
						// Example: 512000 of 1024000 bytes gives 50.
						bean.value = (int)((total/(float)max)*100);
						bean.text = c.getString(R.string.downloadingUpdates);
						publishProgress(bean);
					}
					out.close();
					
					//Unpack
					FileInputStream fis= new FileInputStream(DravirexEngineCommon.DRAVIREX_BASIC_DIR + "/dravirex-db.zip");					
					// The zip is read from disk after the stream is closed so a partial download
					// never replaces the database mid-write.
					DravirexEngineCoreUtils.decompressZipArchive(fis, DravirexEngineCommon.DRAVIREX_BASIC_DIR,DravirexEngineCommon.DRAVIREX_DB_FILENAME);
					
					// no need for archive anymore
					File f = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + "/dravirex-db.zip");
					f.delete();
					
					fis.close();
					
				}catch(Exception e){
					//if no internet is available
					e.printStackTrace();		
					
					// Even when the fallback copy succeeds, the download error code is still
					// returned, so the user is told the online update failed.
					try {
						DravirexEngineCoreUtils.decompressZipArchive(c.getAssets().open("dravirex_db/dravirex.zip"),DravirexEngineCommon.DRAVIREX_BASIC_DIR);
					} catch (Exception e1) {
						e1.printStackTrace();
						return ERROR_DOWNLOADING_DB;
					}
					return ERROR_DOWNLOADING_DB;
				}
				
			}break;
			// copy the db from assets-dravirex_db-dravirex.zip
			case DravirexEngineCommon.DB_ASSET:{	
				
				Log.v("UpdaterTask","CopyDB from Assets Folder");
				
				 try {
					DravirexEngineCoreUtils.decompressZipArchive(c.getAssets().open("dravirex_db/dravirex.zip"),DravirexEngineCommon.DRAVIREX_BASIC_DIR);
				} catch (Exception e) {
					e.printStackTrace();
					return ERROR_COPYING_DB;
				}
				
			}break;		
			default:
				return null;
		
		}
				
		ArrayList<DravirexEngineTourPOIBean> tourBeanList = null;
			
			
			// Reads the downloaded items before the user database is closed; the list stays usable
			// after closeDB.
			tourBeanList = DravirexEngineUserDatabaseConnector.getInstance().getDownloadedToursPOIs();// only the downloaded ones
			
			DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			
			if(tourBeanList!=null){		
			
			bean.text = c.getString(R.string.updatingToursAndPOIs);
			publishProgress(bean);
			// From here the dialog shows a determinate bar for the per-item loop.
			bean.intermediate = false;
			int imax = tourBeanList.size();				
			
		for(int i=0;i<imax;i++){
			
			DravirexEngineTourPOIBean b = tourBeanList.get(i);
						
			// An exception or a failed GPX download affects only this item; the loop continues and
			// the item keeps its old date, so the next run fetches its files again.
			boolean itemFailed = false;
			try{
				String path = null;
				//Depends on Type
				if(b.getType().equals("Tour")){
					path = DravirexEngineCoreUtils.getDownloadTourFolderPath()+"/"+b.getiD();					
					
				}else if(b.getType().equals("Article")){
					path = DravirexEngineCoreUtils.getDownloadArticleFolderPath()+"/"+b.getiD();
									
					
				}else if(b.getType().equals("POI")){
					path = DravirexEngineCoreUtils.getDownloadPOIFolderPath()+"/"+b.getiD();
									
				}else{
					// other types are skipped
					continue;
				}
			
			//Depends on Type, download the pics
			Cursor cu = DravirexEngineDatabaseConnector.getInstance().getDB().rawQuery("SELECT LANDSCAPE_URL, RETINA_URL, LAST_UPDATE FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = ? AND ITEM_ID = ?", new String[]{b.getType(),b.getiD()} );
			
			while (cu.moveToNext()) {				
			
				String last_up = cu.getString(2);			
				
				/*
				 * Skip pictures not updated since the last download.
				 */
				if(last_up!=null && b.getLastDownloaded()!=null){		
					// Values of length 0 or 1 are treated as unset and force a download; both must
					// parse as long or the item aborts.
					if(b.getLastDownloaded().length()>1 && last_up.length()>1){											
						if(Long.parseLong(b.getLastDownloaded())>= Long.parseLong(last_up)){
							continue;
						}					
					}
				}
				download(cu.getString(0),path);
			}
			cu.close();
						
			 // Only the first photo by position is used as the list thumbnail.
			 cu = DravirexEngineDatabaseConnector.getInstance().getDB().rawQuery("SELECT THUMB_URL,THUMB_LARGE_URL, LAST_UPDATE FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = ? AND ITEM_ID = ? ORDER BY POSITION ASC LIMIT 1", new String[]{b.getType(),b.getiD()} );
			
			SharedPreferences preferences = c.getSharedPreferences("dravirex",Context.MODE_PRIVATE);
			// Until the migration flag is set, every thumbnail is fetched again regardless of
			// dates, so the large thumbnail exists on disk.
			boolean migrated = preferences.getBoolean("large_thumb_migration", false);			
		
			while (cu.moveToNext()) {				
			
				String last_up = cu.getString(2);			
				/*
				 * Skip thumbs not updated since the last download,
				 * unless the large thumb image has not been migrated yet.
				 */
				if(migrated&&last_up!=null && b.getLastDownloaded()!=null){		
					if(b.getLastDownloaded().length()>1 && last_up.length()>1){											
						if(Long.parseLong(b.getLastDownloaded())>= Long.parseLong(last_up)){
							continue;
						}					
					}
				}
				// The layout flag picks which thumbnail size is saved.
				if(!DravirexEngineCommon.useNewExtraLargeLayoutForListView){
				download(cu.getString(0),path);
				}else{
					download(cu.getString(1),path);
				}
			}
			
			cu.close();
			
			
			//Depending on Type, download the GPX file and the Image
			if(b.getType().equals("Tour")){
				
				cu = DravirexEngineDatabaseConnector.getInstance().getDB().rawQuery("SELECT URL, IMAGE_URL, LAST_UPDATE FROM DRAVIREX_GPX WHERE ITEM_ID = ?", new String[]{b.getiD()});
				
				while (cu.moveToNext()) {				
					String last_up = cu.getString(2);
					
					
					/*
					 * Skip GPX data not updated since the last download.
					 */
					if(last_up!=null && b.getLastDownloaded()!=null){		
						if(b.getLastDownloaded().length()>1 && last_up.length()>1){											
							if(Long.parseLong(b.getLastDownloaded())>= Long.parseLong(last_up)){
								continue;
							}					
						}
					}
					//download GPX	
					if(!DravirexEngineCoreUtils.downloadJSONFromServer(cu.getString(0), path+"/"+b.getiD()+".json", Integer.parseInt(b.getiD()))){
						itemFailed = true;
					}
					//download GPX Image
					download(cu.getString(1),path);
				}
				cu.close();
				
			}
			
			DravirexEngineDatabaseConnector.getInstance().closeDB();
								
			}catch (Exception e) {
				e.printStackTrace();
				itemFailed = true;
			}
							
			//add now a date to the downloaded content
			Date now = new Date();
			now.setTime(System.currentTimeMillis());
			// Recorded only when the item's downloads succeeded, so later runs skip photos older
			// than this date.
			if(!itemFailed){
				DravirexEngineUserDatabaseConnector.getInstance().addDateToDownloadedTourPOI(b.getiD(), b.getType(), DravirexEngineCoreUtils.getDateInZweitagFormat(now));
			}
			
			bean.value = (int)(((i+1)/(float)imax)*100);			
			publishProgress(bean);
			
		}//end for
		// Set after every item was processed, so all of them fetched their large thumbnail in
		// this run.
		c.getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putBoolean("large_thumb_migration", true).commit();
		
		//close only on end/exit
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		
		} //End if TourBeans !- null
		
			
		return null;		
	
	}

	@Override
	protected void onProgressUpdate(DravirexEngineUpdateBean... values) {
		// Only the latest published bean is applied.
		DravirexEngineUpdateBean b = values[0];
		pd.setMessage(b.text);		
		pd.setIndeterminate(b.intermediate);
		pd.setProgress(b.value);
		super.onProgressUpdate(values);
	}
	
	/**
	 * Saves the image at url as a JPEG named by the url's md5 in path; a blank url or undecodable
	 * image saves nothing, and true is returned either way.
	 */
	private boolean download(String url,String path)throws MalformedURLException, IOException{
		
		if(url.trim().length()!=0){
		
		String namePhoto = String.valueOf(DravirexEngineCoreUtils.md5(url));
				
		File file = new File(path,namePhoto);
					
			    Bitmap b = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
				
			    if(b!=null){
				//Save the Bitmap to the download folder
				FileOutputStream out = new FileOutputStream(file);
				// Re-encodes at quality 80 whatever format the server sent.
				b.compress(Bitmap.CompressFormat.JPEG, 80 , out);
				out.close();
				if(b!=null)
					b.recycle();
			    }
		
			
		}
	
		return true;
		
	}

	@Override
	protected void onPostExecute(Short result) {
	
		// Undoes the keep-screen-on flag set in onPreExecute.
		if(c instanceof Activity) {
			((Activity) c).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		try {
			if (pd!=null) {
				pd.dismiss();
			}
			
			// A non-null result is one of the error codes; null means the import finished.
			if (result != null) {
				//error occured
				showDialog(result);
			}else{
				//success here
				if(dravirexInterface!=null)
					dravirexInterface.importComplete();
			}
			
		} catch (Exception e) {}					
		super.onPostExecute(result);
	}
	
	/**
	 * 
	 * @param errorCode The errorcode we use to display the error.
	 */
	private void showDialog(int errorCode){
		
		// The failure string is a format whose placeholder takes the internet hint for download
		// errors and an empty string for copy errors.
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		String sdMessage = c.getString(R.string.makeSureSDMount);
		
		if(errorCode==ERROR_DOWNLOADING_DB){
			builder.setMessage(String.format(c.getString(R.string.dBupdatedFailed) + sdMessage,c.getString(R.string.andInternetIsAvailable)));
		}else if (errorCode==ERROR_COPYING_DB){
			builder.setMessage(String.format(c.getString(R.string.dBupdatedFailed) + sdMessage,""));
		}
		

		builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}
}
