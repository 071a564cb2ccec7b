/*
 * Saves a tour, POI or article for offline use. Each download method prepares a folder named after
 * the item id and reads the item's photo URLs from the content database; tours also get their GPX
 * URLs. It saves every image through download, then records the item in the user database and
 * closes both databases. download fetches one URL, decodes it as a bitmap and writes it as PNG
 * under the md5 of the URL, so the same URL always maps to the same file name. The two getters
 * return the first GPX URL or GPX image URL for an item id, or null.
 */
package com.dravirex.engine.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DravirexEngineDownloadTourPOIUtil {
	/**
	 * Reuses or creates the tour folder, then saves every landscape image, one thumbnail, and each
	 * GPX track with its image. Any exception from a fetch propagates before the item is recorded,
	 * so the tour stays unrecorded and a later call fills the folder again.
	 */
	public static void downloadTour(DravirexEngineBean currentItem) throws Exception, MalformedURLException, IOException {
		File directory = null;
		String destinationPath = DravirexEngineCoreUtils
				.getDownloadTourFolderPath() + "/" + currentItem.getId();
		directory = new File(destinationPath);
		boolean mkdirsResult = false;
		// A downloaded item's folder is kept as it is. A folder left over from an interrupted run
		// (the item is not recorded) is filled again, and one that cannot be created fails the
		// download.
		if (!directory.exists()) {
			mkdirsResult = directory.mkdirs();
		} else if (!DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(1, currentItem.getId())) {
			// An existing path counts only if it is a directory; a plain file with that name
			// leaves mkdirsResult false, which ends in the IOException below.
			mkdirsResult = directory.isDirectory();
		} else {
			return;
		}
		if (mkdirsResult) {
			Log.v("EngineDownloadTourAndPOIUtil", "Successful creation of '"
					+ currentItem.getId() + "' folder");
			// Fetch Landscape Image URLs
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery("SELECT LANDSCAPE_URL,RETINA_URL "
							+ "FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'Tour' AND ITEM_ID = ?",
							new String[] { currentItem.getId() });
			// Only column 0 (LANDSCAPE_URL) is read, and each row's image goes to its own
			// md5-named file.
			while (cursor.moveToNext()) {
				String landscapeUrl = cursor.getString(0);
				download(landscapeUrl, destinationPath);
			}
			cursor.close();
			// ORDER BY POSITION with LIMIT 1 keeps just the photo with the lowest POSITION as the
			// list thumbnail.
			cursor = DravirexEngineDatabaseConnector
					.getInstance()
					.executeRawQuery("SELECT THUMB_URL, THUMB_LARGE_URL FROM DRAVIREX_PHOTOS WHERE "
							+ "ITEM_TYPE = 'Tour' AND ITEM_ID = ? ORDER BY POSITION ASC LIMIT 1",
							new String[] { currentItem.getId() });
			while (cursor.moveToNext()) {
				String thumbnailUrl = cursor.getString(0);
				// When the extra-large list layout flag is set, THUMB_LARGE_URL replaces THUMB_URL
				// for that single thumbnail.
				if (DravirexEngineCommon.useNewExtraLargeLayoutForListView) {
					thumbnailUrl = cursor.getString(1);
				}
				download(thumbnailUrl, destinationPath);
			}
			cursor.close();
			// Fetch GPX URLs
			cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery("SELECT URL, IMAGE_URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?",
									 new String[] { currentItem.getId() });
			// The JSON goes to a file named after the id inside the item folder, so id "42" writes
			// ".../42/42.json"; the id must parse as an int or parseInt throws
			// NumberFormatException.
			while (cursor.moveToNext()) {
				String gpxUrl = cursor.getString(0);
				DravirexEngineCoreUtils.downloadJSONFromServer(gpxUrl, 
						destinationPath + "/" + currentItem.getId() + ".json", 
						Integer.parseInt(currentItem.getId()));
				String gpxImageUrl = cursor.getString(1);
				download(gpxImageUrl, destinationPath);
			}
			cursor.close();
			// Recording happens only after every fetch has returned, which is what lets the
			// existence check at the top tell a finished download from an interrupted one.
			DravirexEngineUserDatabaseConnector.getInstance()
					.addTourPOIWhenDownloaded(currentItem);
			DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} else {
			// mkdirs returns false when the folder cannot be created, and isDirectory returns
			// false when the path is a file; both cases land here.
			throw new IOException("cannot create folder " + destinationPath);
		}
	}

	/**
	 * Same flow as downloadTour against the POI download folder and ITEM_TYPE 'POI', passing 2 to
	 * the downloaded check and with no GPX step.
	 */
	public static void downloadPOI(DravirexEngineBean currentItem) throws Exception, MalformedURLException, IOException {
		File directory = null;
		String destinationPath = DravirexEngineCoreUtils
				.getDownloadPOIFolderPath() + "/" + currentItem.getId();
		directory = new File(destinationPath);
		boolean mkdirsResult = false;
		if (!directory.exists()) {
			mkdirsResult = directory.mkdirs();
		} else if (!DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(2, currentItem.getId())) {
			mkdirsResult = directory.isDirectory();
		} else {
			return;
		}
		// As in downloadTour, the item is recorded only when both photo queries and all their
		// downloads finish without an exception.
		if (mkdirsResult) {
			Log.v("EngineDownloadTourPOIUtil", "Successful creation of '"
					+ currentItem.getId() + "' folder");
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery("SELECT LANDSCAPE_URL,RETINA_URL "
							+ "FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='POI' AND ITEM_ID = ?",
							new String[] { currentItem.getId() });
			while (cursor.moveToNext()) {
				String landscapeUrl = cursor.getString(0);
				download(landscapeUrl, destinationPath);
			}
			cursor.close();
			cursor = DravirexEngineDatabaseConnector
					.getInstance()
					.executeRawQuery("SELECT THUMB_URL, THUMB_LARGE_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'POI' AND "
							+ "ITEM_ID = ? ORDER BY POSITION ASC LIMIT 1",
							new String[] { currentItem.getId() });
			while (cursor.moveToNext()) {
				String thumbnailUrl = cursor.getString(0);
				if (DravirexEngineCommon.useNewExtraLargeLayoutForListView) {
					thumbnailUrl = cursor.getString(1);
				}
				download(thumbnailUrl, destinationPath);
			}
			cursor.close();
			DravirexEngineUserDatabaseConnector.getInstance()
					.addTourPOIWhenDownloaded(currentItem);
			DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} else {
			throw new IOException("cannot create folder " + destinationPath);
		}
	}

	/**
	 * Same flow as downloadPOI against the article download folder and ITEM_TYPE 'Article',
	 * passing 3 to the downloaded check.
	 */
	public static void downloadArticle(DravirexEngineBean currentItem) throws Exception, MalformedURLException, IOException {
		File directory = null;
		String destinationPath = DravirexEngineCoreUtils
				.getDownloadArticleFolderPath() + "/" + currentItem.getId();
		directory = new File(destinationPath);
		boolean mkdirsResult = false;
		if (!directory.exists()) {
			mkdirsResult = directory.mkdirs();
		} else if (!DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(3, currentItem.getId())) {
			mkdirsResult = directory.isDirectory();
		} else {
			return;
		}
		if (mkdirsResult) {
			Log.v("EngineDownloadTourPOIUtil", "Successful creation of '"
					+ currentItem.getId() + "' folder");
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery("SELECT LANDSCAPE_URL,RETINA_URL "
							+ "FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Article' AND ITEM_ID = ?",
							new String[] { currentItem.getId() });
			while (cursor.moveToNext()) {
				String landscapeUrl = cursor.getString(0);
				download(landscapeUrl, destinationPath);
			}
			cursor.close();
			cursor = DravirexEngineDatabaseConnector
					.getInstance()
					.executeRawQuery("SELECT THUMB_URL, THUMB_LARGE_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'Article' AND "
							+ "ITEM_ID = ? ORDER BY POSITION ASC LIMIT 1",
							new String[] { currentItem.getId() });
			while (cursor.moveToNext()) {
				String thumbnailUrl = cursor.getString(0);
				if (DravirexEngineCommon.useNewExtraLargeLayoutForListView) {
					thumbnailUrl = cursor.getString(1);
				}
				download(thumbnailUrl, destinationPath);
			}
			cursor.close();
			DravirexEngineUserDatabaseConnector.getInstance()
					.addTourPOIWhenDownloaded(currentItem);
			DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} else {
			throw new IOException("cannot create folder " + destinationPath);
		}
	}

	/**
	 * Blank URLs are skipped, and every path that does not throw returns true, so failures show
	 * only as exceptions; a null url throws NullPointerException at trim.
	 */
	public static boolean download(String url, String destinationPath) throws MalformedURLException, IOException {
		if (url.trim().length() != 0) {
			// Naming the file by the md5 of the whole URL means a repeated URL writes to the same
			// file rather than adding a copy.
			String md5Name = String.valueOf(DravirexEngineCoreUtils.md5(url));
			Log.v("EngineDownloadTourPOIUtil", "--- download url " + url);
			Log.v("EngineDownloadTourPOIUtil", "--- download url md5 " + md5Name);
			File file = new File(destinationPath, md5Name);
			URL imageUrl = new URL(url);
			URLConnection connection = imageUrl.openConnection();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap;
			try {
				// decodeStream returns null for data it cannot decode as an image, and then
				// nothing is written; the finally block closes the network stream even if decoding
				// throws.
				myBitmap = BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}

			if (myBitmap != null) {
				// The bitmap is re-encoded as PNG whatever the source format, and the output
				// stream is closed in finally.
				FileOutputStream out = new FileOutputStream(file);
				try {
					myBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
				} finally {
					out.close();
				}
			}
		}
		return true;
	}

	/**
	 * Returns URL from the first DRAVIREX_GPX row for the id. It returns null when no row matches
	 * or any exception occurs, which is logged rather than thrown.
	 */
	public static String getUrlFromDB(int tourOrPoiID) {
		String url = null;
		try {
			Cursor urlCursor = DravirexEngineDatabaseConnector
					.getInstance().executeRawQuery(
							"SELECT URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?",
							tourOrPoiID);
			if (urlCursor.moveToNext()) {
				url = urlCursor.getString(0);
			}
			urlCursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} catch (Exception e) {
			Log.e("EngineDownloadTourPOIUtil", "DB Error");
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Same lookup as getUrlFromDB but returns the IMAGE_URL column, with null on no row or on any
	 * exception.
	 */
	public static String getImageUrlFromDB(int tourOrPoiID) {
		String url = null;
		try {
			Cursor urlCursor = DravirexEngineDatabaseConnector
					.getInstance().executeRawQuery(
							"SELECT IMAGE_URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?",
							tourOrPoiID);
			if (urlCursor.moveToNext()) {
				url = urlCursor.getString(0);
			}
			urlCursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} catch (Exception e) {
			Log.e("EngineDownloadTourPOIUtil", "DB Error");
			e.printStackTrace();
		}

		return url;
	}
}
