/*
 * Downloads, in the background, the images and route data of tours and POIs into one folder per
 * item, then asks the result list to refresh. For each id the URLs come from the content database,
 * and each file is saved under the MD5 hash of its URL in the folder held in folderDir. Only an
 * item whose folder had to be newly created is fetched, so items that are already on disk are
 * skipped. A failure stops the whole run and deletes the folder of the item that was being
 * fetched.
 */
package com.dravirex.engine.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DravirexEngineDownloadResultListTask extends AsyncTask<Void, String, Boolean> {

	private ArrayList<Integer> tourIds;
	private ArrayList<Integer> poiIds;

	/**
	 * The folder of the item now being fetched; download saves files here, and the error handler
	 * deletes it, so it must be set before each item's downloads.
	 */
	private String folderDir;

	/**
	 * Called back on the UI thread after the background work is done.
	 */
	private DravirexEngineRefreshResultTableList refreshResultTableList;

	/** Konstruktor */
	public DravirexEngineDownloadResultListTask(
			DravirexEngineRefreshResultTableList refreshResultTableList,
			ArrayList<Integer> tourIds, ArrayList<Integer> poiIds) {

		this.refreshResultTableList = refreshResultTableList;
		this.tourIds = tourIds;
		this.poiIds = poiIds;

		Log.v("EngineDownloadResultListTask", "tourIds " + this.tourIds
				+ " poiIds " + this.poiIds);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		Cursor assignedPhotos;
		Cursor gpxExists;

		try {

			// für alle IDs wird der Folderpfad gesetzt und dann die entsprechenden Images gefetcht
			for (int id : tourIds) {

				// For tour id 12 the folder is the tour download folder followed by "/12".
				folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath()
						+ "/" + id;

				File folder = new File(folderDir);

				boolean success = false;
				// success stays false if the folder already exists or could not be created, and in
				// both cases the item is skipped.
				if (!folder.exists()) {
					success = folder.mkdirs();
				}

				// nur neu angelegte Ordner werden befüllt
				if (success) {

					Log.v("EngineDownloadResultListTask", "Successful creation of '" + id + "' folder");

					assignedPhotos = DravirexEngineDatabaseConnector
							.getInstance()
							.executeRawQuery(
									"SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'Tour' AND ITEM_ID = ?",
									id);

					while (assignedPhotos.moveToNext()) {

						// Only the landscape column is fetched; the retina URL is selected but not
						// used.
						download(assignedPhotos.getString(0));
					}

					assignedPhotos.close();
					// END Image Fetching
					// GET THUMBS IMAGES ++++++++++++++++++++++++++++++++++++++++++
					assignedPhotos = DravirexEngineDatabaseConnector
							.getInstance()
							.executeRawQuery(
									"SELECT THUMB_URL, THUMB_LARGE_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE LIKE 'Tour' AND ITEM_ID = ? ORDER BY ID LIMIT 1",
									id);

					while (assignedPhotos.moveToNext()) {

						// LIMIT 1 keeps only the photo with the lowest ID, and the flag chooses
						// the large thumbnail (column 1) or the normal one (column 0).
						if(DravirexEngineCommon.useNewExtraLargeLayoutForListView){
							
							download(assignedPhotos.getString(1));
							
						} else {
							
							download(assignedPhotos.getString(0));
						}
						

					}

					assignedPhotos.close();

					// check if Table Dravirex_GPX has an value for involved item
					gpxExists = DravirexEngineDatabaseConnector
							.getInstance()
							.executeRawQuery(
									"SELECT URL, IMAGE_URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?",
									id);

					// if id of item exists
					while (gpxExists.moveToNext()) {

						// The route file is saved as "<id>.json" inside the item's folder, and the
						// row's image URL is fetched next to it.
						DravirexEngineCoreUtils.downloadJSONFromServer(gpxExists.getString(0), folderDir + "/" + id
								+ ".json", id);

						download(gpxExists.getString(1));
					}

					gpxExists.close();
					// END gpx exists File download
					DravirexEngineDatabaseConnector.getInstance().closeDB();
				}
			}

			// für alle IDs wird der Folderpfad gesetzt und dann die entsprechenden Images gefetcht
			for (int id : poiIds) {

				// POIs get the same photo and thumbnail steps as tours, but no route data.
				folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath()
						+ "/" + id;

				File folder = new File(folderDir);

				boolean success = false;
				if (!folder.exists()) {
					success = folder.mkdirs();
				}

				// nur neu angelegte Ordner werden befüllt
				if (success) {

					Log.v("EngineDownloadResultListTask", "Successful creation of '" + id + "' folder");

					assignedPhotos = DravirexEngineDatabaseConnector
							.getInstance()
							.executeRawQuery(
									"SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE ='POI' AND ITEM_ID = ?",
									id);

					while (assignedPhotos.moveToNext()) {

						download(assignedPhotos.getString(0));
					}

					assignedPhotos.close();
					// END Image Fetching

					// GET THUMBS IMAGES ++++++++++++++++++++++++++++++++++++++++++
					assignedPhotos = DravirexEngineDatabaseConnector
							.getInstance()
							.executeRawQuery(
									"SELECT THUMB_URL, THUMB_LARGE_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'POI' AND ITEM_ID = ? ORDER BY ID LIMIT 1",
									id);

					while (assignedPhotos.moveToNext()) {

			              if(DravirexEngineCommon.useNewExtraLargeLayoutForListView){
							
							download(assignedPhotos.getString(1));
							
						} else {
							
							download(assignedPhotos.getString(0));
						}

					}

					assignedPhotos.close();
					DravirexEngineDatabaseConnector.getInstance().closeDB();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			// Only the folder of the item that failed is removed; items already done keep their
			// files, and the remaining ids are not processed.
			deleteFolderAndSubFilesOnError(folderDir);
		}

		// The result is true even after a failure, so the list is refreshed either way.
		return true;
	}

	/**
	 * Methode zum Löschen der bereits erstellten Ordner und Dateien im Falle
	 * eines Fehlers 
	 **/
	private void deleteFolderAndSubFilesOnError(String subFolderName) {

		File folder = new File(subFolderName);

		if (folder.exists()) {
			// Only the files directly in the folder are deleted first, since File.delete cannot
			// remove a folder that still has entries.
			File[] files = folder.listFiles();

			for (File f : files) {
				f.delete();
			}

			folder.delete();
		}
	}

	private boolean download(String imageUrl) throws MalformedURLException,
			IOException {
		boolean state = false;

		// Hashing the URL gives a file name that does not depend on the characters in the URL and
		// is the same each time the URL is fetched.
		String imageNameURL = String.valueOf(DravirexEngineCoreUtils.md5(imageUrl));

		URL aURL = new URL(imageUrl);

		File myFileName = new File(folderDir, imageNameURL);

		URLConnection conn = aURL.openConnection();
		InputStream input = conn.getInputStream();
		Bitmap bitmap;
		try {
			// The bytes are decoded into a Bitmap and written again as PNG, so every file is
			// stored as PNG whatever format was downloaded.
			bitmap = BitmapFactory.decodeStream(input);
		} finally {
			input.close();
		}
		// Data that is no image fails like an unreachable one, before its file is made.
		if (bitmap == null) {
			throw new IOException("No image at " + imageUrl);
		}

		FileOutputStream fileOutputStream = new FileOutputStream(myFileName);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
		} finally {
			fileOutputStream.close();
		}

		// Any failure throws, so this method only ever returns true.
		state = true;

		return state;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.v("EngineDownloadResultListTask", "Finished with '" + result + "'");

		// Runs on the UI thread, so the list can be updated safely here.
		refreshResultTableList.refreshResultTableListWhenAsyncTaskFinished();

		super.onPostExecute(result);
	}

}
