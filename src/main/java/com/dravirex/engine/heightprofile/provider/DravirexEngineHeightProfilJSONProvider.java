/*
 * Loads one tour's height-profile JSON and keeps it as a string, then parses it on demand for the
 * height view. The constructor reads the JSON from the GPX_DATA column of the tours table or from
 * a per-tour file, and downloads it when the file is missing and that is allowed. Each getter
 * parses jsonString again on every call and returns null when parsing fails. The constructor
 * therefore decides everything the getters see.
 */
package com.dravirex.engine.heightprofile.provider;

import android.database.Cursor;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.heightprofile.objects.DravirexEngineLocateMePoint;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DravirexEngineHeightProfilJSONProvider {

	/**
	 * The JSON of this provider's tour, and that tour's folder.
	 */
	private String jsonString;
	private String tourFolder;

	/**
	 * 
	 * @return Returns the string representation of the jsonfile
	 */
	public String getJsonString() {
		return jsonString;
	}

	/**
	 * The id selects the tour. downloadIfMissing only matters in file mode. For example, id 42
	 * looks for "<download folder>/42/42.json".
	 */
	public DravirexEngineHeightProfilJSONProvider(int id, boolean downloadIfMissing) {

		if (DravirexEngineCommon.CHECK_HEIGHT_PROFILE_JSON_IN_DB) {
			
			String sql = "SELECT TOURS.GPX_DATA FROM DRAVIREX_TOURS TOURS WHERE TOURS.ID = ?";
			Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, id);
			// In database mode jsonString starts as "" and stays "" when no row matches.
			jsonString = "";
			// Only the first matching row is used.
			if (c.moveToNext()) {
				jsonString = c.getString(0);
			}
			c.close();
			// The shared connection is closed after each query here, and again in downloadJson.
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		}
		else{
			tourFolder = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + id + "/";
			File f = new File(tourFolder + id + (".json"));
			// Reset first, so a missing file without download gives null, not another tour's JSON.
			jsonString = null;
			// With no file and no download allowed, jsonString stays null.
			if(!f.exists()){
				if(downloadIfMissing){
					jsonString = downloadJson(id); 
				}
			}
			else{
				jsonString = jsonToString(f);
			}
		}
	}

	/**
	 * 
	 * @return Returns a list of points with latitude, longitude and height per pixel
	 */
	public ArrayList<DravirexEngineLocateMePoint> getHeightPerPixel() {
		try {
			JSONObject rootJSONObject = new JSONObject(jsonString);
			JSONArray jsonArray;

			jsonArray = rootJSONObject.getJSONArray("elevation_per_pixel");
			ArrayList<DravirexEngineLocateMePoint> pxToGeoLoc = new ArrayList<DravirexEngineLocateMePoint>();
			// Each entry is an array of latitude, longitude and hhm. For example, [47.1, 11.2,
			// 830] becomes a point at 47.1/11.2 with hhm 830.
			for (int i = 0; i < jsonArray.length(); i += 1) {
				JSONArray templocation = jsonArray.getJSONArray(i);
				pxToGeoLoc.add(new DravirexEngineLocateMePoint(templocation.getDouble(0), templocation.getDouble(1),
						templocation.getInt(2)));
			}

			return pxToGeoLoc;
		} catch (JSONException e) {
			Log.e("top21", "Error Parsing json for HeightProfile");
			e.printStackTrace();
		}
		// Reached only after a JSONException, so callers must handle null.
		return null;
	}
	
	/**
	 * @return array of Strings with [graphPointValue, distance in km]
	 */
	public String[][] getdistanceKm() {
		try {
			int[] size = new int[2];
			JSONObject json = new JSONObject(jsonString);
			// The points are read from axis.km.x.
			JSONArray jsonArray = json.getJSONObject("axis").getJSONObject("km").getJSONArray("x");
			size[0] = jsonArray.length();
			size[1] = 2;

			String[][] distInKm = new String[size[0]][size[1]];

			for (int i = 0; i < jsonArray.length(); i++) {
				// getString on an inner array gives its JSON text, such as "[0,1.5]". Stripping
				// the brackets and splitting on commas yields "0" and "1.5". Only the first two
				// parts are kept. An entry with fewer than two parts throws, and the method then
				// returns null.
				String tmp = jsonArray.getString(i);
				tmp = tmp.replaceAll("\\[", "");
				tmp = tmp.replaceAll("\\]", "");

				String[] tmpArray = tmp.split(",");
				distInKm[i][0] = tmpArray[0];
				distInKm[i][1] = tmpArray[1];
			}
			return distInKm;
		} 
		catch (Exception e) {
			Log.e("top21", "Error getdistanceKm");
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * @return array of Strings with [graphPointValue, height]
	 */
	public String[][] getHeightMeter() {

		try {
			int[] size = new int[2];
			JSONObject json = new JSONObject(jsonString);
			// This uses the same parsing as getdistanceKm, but reads axis.km.y.
			JSONArray jsonArray = json.getJSONObject("axis").getJSONObject("km").getJSONArray("y");
			size[0] = jsonArray.length();
			size[1] = 2;

			String[][] heightInMeter = new String[size[0]][size[1]];

			for (int i = 0; i < jsonArray.length(); i++) {
				String tmp = jsonArray.getString(i);
				tmp = tmp.replaceAll("\\[", "");
				tmp = tmp.replaceAll("\\]", "");

				String[] tmpArray = tmp.split(",");
				heightInMeter[i][0] = tmpArray[0];
				heightInMeter[i][1] = tmpArray[1];
			}
			return heightInMeter;
		} 
		catch (Exception e) {
			Log.e("top21", "(HeightProfileJSONProvider) Error getHeightMeter");
			e.printStackTrace();
			return null;
		}

	}

	// download the json from the server
	private String downloadJson(int id) {
		try {

			String sql = "SELECT URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?";

			String adresse = null;
			// adresse stays null when the item has no URL row.
			Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, id);

			
			if (c.moveToNext()) {
				
				adresse = c.getString(0);
			}
			c.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			File fJsonPath = new File(DravirexEngineCommon.JSON_LOCAL_PATH);

			// This only logs. The download is still attempted.
			if (!fJsonPath.exists()) {
				Log.v("debugJSON", "JSON_LOCALPATH DOES NOT EXIST");
			}

			// The downloaded copy is written under JSON_LOCAL_PATH as <id>.json, not in the tour
			// folder the constructor checks.
			String localPath = DravirexEngineCommon.JSON_LOCAL_PATH + id + ".json";
			Log.v("top21", "adresse: " + adresse + "; localPath: " + localPath);

			// download and write onto a local path
			DravirexEngineCoreUtils.downloadJSONFromServer(adresse, localPath, id);

			// read the json from the local path
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(localPath));
			BufferedReader r = new BufferedReader(new InputStreamReader(bis));

			StringBuilder total = new StringBuilder();

			String line;
			while ((line = r.readLine()) != null) {
				// readLine drops line ends, so they are added back.
				total.append(line + "\n");
			}
			r.close();
			return total.toString(); // jsonfile as string

		} catch (Exception e) {

			Log.e("top21", "HeightProfilProvider: Error downloading or opening json");
			// Any failure gives null, which the constructor stores as jsonString.
			return null;
		}
	}

	// convert local file to string
	private String jsonToString(File f) {
		// Returns null on a read error. Errors while closing are ignored.
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}
		return text.toString();
	}
}
