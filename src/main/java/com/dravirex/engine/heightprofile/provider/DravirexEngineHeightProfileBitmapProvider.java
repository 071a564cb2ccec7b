package com.dravirex.engine.heightprofile.provider;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class DravirexEngineHeightProfileBitmapProvider {

	/**
	 * The image URL, the tour folder and the cached file name (md5 of the URL) of this
	 * provider's tour.
	 */
	private String pictureURL;
	private String tourFolder;
	private String md5;

	/**
	 * Constructor for HeightProfileBitmapProvider
	 * 
	 * @param id
	 *            the itemId for the specific Tour
	 */
	public DravirexEngineHeightProfileBitmapProvider(int id) {

		tourFolder = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + id + "/";

		// Reset so a tour with no image row does not reuse the previous tour's URL.
		pictureURL = null;
		try {
			String sql = "SELECT IMAGE_URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?";

			Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, id);

			if (c.moveToNext()) {
				pictureURL = c.getString(0);
			}

			c.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			Log.v("HeightProfileBitmapProvider", "pictureUrl is: " + pictureURL);

			// The cached file is named by the md5 of the image URL. With no URL, md5 stays null
			// and there is no cached file.
			if (pictureURL != null) {
				md5 = DravirexEngineCoreUtils.md5(pictureURL);
			}

			Log.v("HeightProfileBitmapProvider", "pictureUrl is: " + pictureURL);
			Log.v("HeightProfileBitmapProvider", "md5 is: " + md5);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getBitmap method loads a bitmap of a LocalPath, if is not in the LocalPath it is loaded from
	 * the server.
	 * 
	 * @return returns a bitmap for a specific tour
	 */
	public Bitmap getBitmap() {

		Log.v("HeightProfileBitmapProvider", "md5 is: " + md5);
		Log.v("HeightProfileBitmapProvider", "tourFolder is: " + tourFolder);

		// With no image URL there is no cached file; the download below then fails and gives null.
		File f = md5 == null ? null : new File(tourFolder, md5);
		if (f != null && f.exists()) {

			return BitmapFactory.decodeFile(f.getAbsolutePath());
		} else {

			try {
				// A download result is returned but not written to the cache, so the next call
				// downloads again.
				URL url = new URL(pictureURL);

				// The returned connection is discarded; openStream opens its own.
				url.openConnection();

				InputStream in = url.openStream();
				BufferedInputStream bis = new BufferedInputStream(in);

				Bitmap b = BitmapFactory.decodeStream(bis);

				return b;

			} catch (Exception e) {
				Log.e("top21", "Error Downloading HeightProfile Bitmap");
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * getOffline Bitmap returns a local Bitmap
	 * 
	 * @return returns a bitmap or null if there is no bitmap
	 */
	public Bitmap getOfflineBitmap() {

		File f = md5 == null ? null : new File(tourFolder, md5);
		if (f != null && f.exists()) {
			return BitmapFactory.decodeFile(f.getAbsolutePath());
		}
		return null;
	}

	/**
	 * getOnlinebitmap returns the bitmap from online to save it after to a local path
	 * 
	 * @return returns the bitmap from server if online for a specific tour
	 */
	public Bitmap getOnlineBitmap() {
		try {
			URL url = new URL(pictureURL);

			url.openConnection();

			InputStream in = url.openStream();
			BufferedInputStream bis = new BufferedInputStream(in);

			Bitmap b = BitmapFactory.decodeStream(bis);

			return b;

		} catch (Exception e) {
			Log.e("top21", "Error Downloading HeightProfile Bitmap");
			e.printStackTrace();
		}
		return null;
	}
}
