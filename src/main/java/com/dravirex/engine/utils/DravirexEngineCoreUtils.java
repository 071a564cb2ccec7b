package com.dravirex.engine.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Static helpers shared by the whole engine: preferences, language, storage paths, network,
 * permissions, unit conversion, small SQL lookups and view builders.
 */
public final class DravirexEngineCoreUtils {

	private static final String TAG = "top21";
	
	/**
	 * Request codes of the permission helpers; 100 is taken by the camera request of the launch
	 * tiles, whose result opens the QR scanner.
	 */
	private static final int REQUEST_ON_START = 101;
	private static final int REQUEST_GPS = 102;
	private static final int REQUEST_STORAGE = 103;
	
	/**
	 * This array is indexed by Calendar.MONTH, which is 0 for January, so the order must stay
	 * January to December.
	 */
	private static final String[] MONTH_COLUMNS = new String[]{"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE",
		"JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};

	private DravirexEngineCoreUtils(){
	}
	
	/* ---------------- preferences and language ---------------- */
	
	/**
	 * The province chosen by the user; 7 (the picker's default entry) until one is chosen.
	 */
	public static int getProvinceId(Context c){
		return c.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getInt("PROVINCE_ID", 7);
	}
	
	/**
	 * The stored province name, in the language active when it was chosen; never null.
	 */
	public static String getProvinceName(Context c){
		return c.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("PROVINCE_NAME", "");
	}
	
	/**
	 * One two-letter code: the device language when it is in SUPPORTED_LANGUAGES, otherwise
	 * FALLBACK_LANGUAGE.
	 */
	public static String getSupportedLanguages(){
		// Only the language part is compared, so a device set to "de_AT" matches "de".
		String language = Locale.getDefault().getLanguage();
		for (String supported : DravirexEngineCommon.SUPPORTED_LANGUAGES) {
			if (supported.equals(language)) {
				return supported;
			}
		}
		return DravirexEngineCommon.FALLBACK_LANGUAGE;
	}
	
	/**
	 * The map tiles no longer depend on the language, so there is nothing to switch.
	 */
	public static void setOSMLanguage(){
		Log.v(TAG, "setOSMLanguage: tiles are language independent, language " + getSupportedLanguages());
	}
	
	/* ---------------- storage and files ---------------- */
	
	public static String getDownloadTourFolderPath(){
		return DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS;
	}
	
	public static String getDownloadPOIFolderPath(){
		return DravirexEngineCommon.DRAVIREX_DOWNLOAD_POIS;
	}
	
	public static String getDownloadArticleFolderPath(){
		return DravirexEngineCommon.DRAVIREX_DOWNLOAD_ARTICLE;
	}
	
	public static boolean isSDCardMounted(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Unpacks every entry of the archive under its own name into targetDir, overwriting existing
	 * files, and closes the stream.
	 */
	public static void decompressZipArchive(InputStream in, String targetDir) throws IOException {
		decompressZipArchive(in, targetDir, null);
	}
	
	/**
	 * With a fileName, only the first file entry is unpacked, as targetDir/fileName. Throws when
	 * the stream holds no file entry (e.g. it is no zip), so callers can fall back.
	 */
	public static void decompressZipArchive(InputStream in, String targetDir, String fileName) throws IOException {
		File dir = new File(targetDir);
		dir.mkdirs();
		ZipInputStream zis = new ZipInputStream(in);
		boolean unpacked = false;
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					if (fileName == null) {
						new File(dir, entry.getName()).mkdirs();
					}
					continue;
				}
				// With a fileName, the first file entry is written under that name and the loop
				// stops after it. Entry names may contain subfolders, whose parents are created
				// next.
				File out = new File(dir, fileName != null ? fileName : entry.getName());
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				try {
					int read;
					// read returns -1 at the end of the current entry, not of the archive.
					// getNextEntry then moves on to the next entry.
					while ((read = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, read);
					}
				} finally {
					fos.close();
				}
				Log.v(TAG, "decompressZipArchive: " + out.getAbsolutePath());
				unpacked = true;
				if (fileName != null) {
					break;
				}
			}
		} finally {
			// Closing the zip stream also closes in.
			zis.close();
		}
		// An empty or non-zip stream simply yields no entries and raises no error, so this check
		// is the only failure signal.
		if (!unpacked) {
			throw new ZipException("no file in the archive");
		}
	}
	
	/**
	 * Removes a folder with all its content; errors are only logged.
	 */
	public static void deleteFolderWithRuntimeCommand(String path){
		try {
			// waitFor blocks the calling thread until rm ends. The path is one argument with no
			// shell involved, so spaces need no quoting.
			Runtime.getRuntime().exec(new String[]{"rm", "-r", path}).waitFor();
		} catch (Exception e) {
			Log.e(TAG, "deleteFolderWithRuntimeCommand: " + path + " " + e);
		}
	}
	
	/**
	 * 32 lowercase hex digits; used as file name of downloaded images.
	 */
	public static String md5(String s){
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "& 0xff" maps the signed byte to 0..255, and "%02x" keeps the leading zero (0x0a
				// gives "0a"), so the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "md5: " + e);
			return null;
		}
	}
	
	/* ---------------- network ---------------- */
	
	public static boolean checkNetworkState(Context c){
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no default network, and this counts as
		// offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	/**
	 * Fetches url with the server credentials and stores the body at localPath. Returns false on
	 * any failure; a file already at localPath is then left as it was.
	 */
	public static boolean downloadJSONFromServer(String url, String localPath, int id){
		File file = new File(localPath);
		// The body is written to ".part" first, so a failed or cut download never replaces the
		// file at localPath.
		File part = new File(localPath + ".part");
		try {
			URL u = new URL(url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, DravirexEngineCommon.CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, DravirexEngineCommon.CONNECTION_TIMEOUT);
			// getPort is -1 when the URL names no port. ANY_PORT then lets the credentials apply
			// to the scheme's default port.
			int port = u.getPort() == -1 ? AuthScope.ANY_PORT : u.getPort();
			client.getCredentialsProvider().setCredentials(new AuthScope(u.getHost(), port),
					new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD));
			// DefaultHttpClient sends these credentials only when the host answers with an
			// authentication challenge.
			HttpResponse response = client.execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				part.getParentFile().mkdirs();
				InputStream in = response.getEntity().getContent();
				FileOutputStream out = new FileOutputStream(part);
				try {
					IOUtils.copy(in, out);
				} finally {
					out.close();
					in.close();
				}
				// renameTo does not replace an existing target on every platform, so the old file
				// is removed first.
				file.delete();
				if (part.renameTo(file)) {
					Log.v(TAG, "downloadJSONFromServer: item " + id + " saved to " + localPath);
					return true;
				}
			}
			Log.e(TAG, "downloadJSONFromServer: item " + id + " status " + status + " for " + url);
		} catch (Exception e) {
			Log.e(TAG, "downloadJSONFromServer: item " + id + " " + url + " " + e);
		}
		// This runs on every failure path, removing any partial ".part" file.
		part.delete();
		return false;
	}
	
	/* ---------------- permissions and process ---------------- */
	
	private static boolean granted(Context c, String permission){
		return ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * True when fine location is granted; otherwise the request is started (if asked) and the user
	 * taps again afterwards.
	 */
	public static boolean checkHasPermissionsGPS(Activity a, boolean request){
		if (granted(a, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return true;
		}
		if (request) {
			// The answer arrives in the activity's onRequestPermissionsResult with REQUEST_GPS.
			ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
		}
		return false;
	}
	
	/**
	 * True when external storage is writable by permission. A request also asks for a missing
	 * location permission, because the map needs both.
	 */
	public static boolean checkHasPermissionsStorage(Activity a, boolean request){
		ArrayList<String> missing = new ArrayList<String>();
		boolean storage = granted(a, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!storage) {
			missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!granted(a, Manifest.permission.ACCESS_FINE_LOCATION)) {
			missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (request && !missing.isEmpty()) {
			ActivityCompat.requestPermissions(a, missing.toArray(new String[missing.size()]), REQUEST_STORAGE);
		}
		// The result reflects storage only. A missing location permission is requested but does
		// not make this false.
		return storage;
	}
	
	public static void requestPermissionsOnStart(Activity a){
		ArrayList<String> missing = new ArrayList<String>();
		for (String p : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
			if (!granted(a, p)) {
				missing.add(p);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(a, missing.toArray(new String[missing.size()]), REQUEST_ON_START);
		}
	}
	
	/**
	 * Takes the app up again from the stored data folder without ending the process: the caller
	 * (restartApp or the home screen it returns to) starts the launch intent, and this rebuilds the
	 * static paths and closes both database connectors so they reopen in the new folder.
	 */
	public static void doRestart(Context c){
		// The folder is set before the paths are rebuilt, so they derive from it. Without a stored
		// value the current folder stays.
		DravirexEngineCommon.DRAVIREX_BASIC_DIR = c.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
				.getString("app_basic_dir", DravirexEngineCommon.DRAVIREX_BASIC_DIR);
		DravirexEngineCommon.updatePathVars();
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();
	}
	
	/* ---------------- units, colour, geometry ---------------- */
	
	public static float dpToPixelConverter(Context c, float dp){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
	}
	
	public static int getPixelsFromDP(Context c, int dp){
		// Adding 0.5 rounds to the nearest pixel: 36 dp at density 2.625 is 94.5, which becomes 95
		// px.
		return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * The same colour with its alpha multiplied by factor.
	 */
	public static int adjustColorAlpha(int color, float factor){
		// Example: opaque alpha 255 with factor 0.7 gives 178.5, which rounds to 179.
		return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
	}
	
	/**
	 * Great-circle destination from (lat, lon) after distanceKm on the given bearing (degrees);
	 * returns {lat, lon} in degrees.
	 */
	public static double[] computeDestinationGivenCourseAndDistance(double lat, double lon, double bearing, double distanceKm){
		// 6371 km is the mean Earth radius, so delta is the angular distance in radians (1 km
		// gives about 0.000157).
		double delta = distanceKm / 6371.0;
		double theta = Math.toRadians(bearing);
		double phi1 = Math.toRadians(lat);
		double lambda1 = Math.toRadians(lon);
		double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta));
		// The longitude is not wrapped, so near the antimeridian the result can fall outside
		// -180..180.
		double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
				Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
		return new double[]{Math.toDegrees(phi2), Math.toDegrees(lambda2)};
	}
	
	/**
	 * Latitude and longitude as D° M' S'' joined by COORDS_SEPARATOR.
	 */
	public static String locationToDMS(Location l, Context c){
		return toDMS(l.getLatitude()) + DravirexEngineCommon.COORDS_SEPARATOR + toDMS(l.getLongitude());
	}
	
	private static String toDMS(double value){
		// Total seconds are rounded before splitting, so 12.99999° gives 46800 s and prints as
		// "13° 0' 0''", not "12° 59' 60''".
		long seconds = Math.round(Math.abs(value) * 3600);
		return (value < 0 ? "-" : "") + (seconds / 3600) + "° " + (seconds % 3600 / 60) + "' " + (seconds % 60) + "''";
	}
	
	/* ---------------- SQL helpers and database lookups ---------------- */
	
	/**
	 * ORDER BY expression for an alphabetical, case-insensitive sort of a title column.
	 */
	public static String getSqliteSortName(String column){
		// NOCASE in SQLite folds only ASCII letters, so letters such as umlauts still sort by code
		// point.
		return column + " COLLATE NOCASE";
	}
	
	/**
	 * "1,2,3" without spaces, for IN(...) and the stored id lists.
	 */
	public static String createCommaSeparatedListOfIds(List<String> ids){
		// An empty list gives an empty string.
		return TextUtils.join(",", ids);
	}
	
	public static String getNameForCategory(Context c, int appCategory){
		try {
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(
					"SELECT TITLE FROM DRAVIREX_CATEGORY_TRANSLATION WHERE ID = ? AND LANG = ?",
					appCategory, getSupportedLanguages());
			// With no translation for the current language the title is "".
			String title = cursor.moveToFirst() ? cursor.getString(0) : "";
			cursor.close();
			return title;
		} catch (Exception e) {
			Log.e(TAG, "getNameForCategory: " + e);
			return "";
		}
	}
	
	public static ArrayList<Integer> getSubcategoryArrayForAppCategoryWithID(int appCategory){
		return getSubcategoryArrayForCategoriesWithID(new int[]{appCategory});
	}
	
	/**
	 * The subcategory ids of the given categories; a new, mutable list (empty on error).
	 */
	public static ArrayList<Integer> getSubcategoryArrayForCategoriesWithID(int[] categoryIds){
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (categoryIds == null || categoryIds.length == 0) {
			return result;
		}
		StringBuilder placeholders = new StringBuilder();
		Object[] args = new Object[categoryIds.length];
		for (int i = 0; i < categoryIds.length; i++) {
			// One placeholder is made per id, e.g. {3, 5, 8} gives "?,?,?". The ids are bound as
			// arguments, not written into the SQL.
			placeholders.append(i == 0 ? "?" : ",?");
			args[i] = categoryIds[i];
		}
		try {
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(
					"SELECT SUBCATEGORY_ID FROM DRAVIREX_CATEGORY_SUBCATEGORY WHERE CATEGORY_ID IN (" + placeholders + ")", args);
			while (cursor.moveToNext()) {
				// There is no DISTINCT, so a subcategory linked to two of the given categories
				// appears twice.
				result.add(cursor.getInt(0));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getSubcategoryArrayForCategoriesWithID: " + e);
		}
		return result;
	}
	
	public static Drawable getDravirexMarker(Context c, int categoryId, int subcategoryId){
		return getDravirexMarker(c, categoryId, subcategoryId, "map");
	}
	
	/**
	 * The marker of a subcategory: DRAVIREX_BASIC_DIR/marker/<subcategoryId>.png when the marker set
	 * holds it, else a circle in the category colour with the subcategory glyph. Null when the
	 * pair is unknown. The shared database connection stays open, as the map iterates on it.
	 */
	public static Drawable getDravirexMarker(Context c, int categoryId, int subcategoryId, String variant){
		// "marker/" is appended directly, so DRAVIREX_BASIC_DIR must end with a separator.
		File markerFile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + "marker/" + subcategoryId + ".png");
		if (markerFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(markerFile.getAbsolutePath());
			// An unreadable file decodes to null and falls through to the drawn circle.
			if (bitmap != null) {
				return new BitmapDrawable(c.getResources(), bitmap);
			}
		}
		try {
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(
					"SELECT SS.ICON_TEXT, SC.ICON_COLOR FROM DRAVIREX_SUBCATEGORY SS, DRAVIREX_CATEGORY SC WHERE SS.ID = ? AND SC.ID = ?",
					subcategoryId, categoryId);
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			String iconText = cursor.getString(0);
			String color = cursor.getString(1);
			cursor.close();
			
			// Precedence is the subcategory override, then the category override, then the
			// database colour. Keys take the form "color_<id>".
			String override = DravirexEngineCommon.override_subcat_color.get("color_" + subcategoryId);
			if (override == null) {
				override = DravirexEngineCommon.override_cat_color.get("color_" + categoryId);
			}
			if (override != null) {
				color = override;
			}
			
			// Markers are 30 dp in lists and 36 dp everywhere else.
			int size = getPixelsFromDP(c, "list".equals(variant) ? 30 : 36);
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// A null or unparsable colour throws here, and the catch below returns null.
			paint.setColor(Color.parseColor(color));
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
			if (iconText != null) {
				paint.setColor(Color.WHITE);
				paint.setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.POI_SYMBOL_FONT));
				paint.setTextSize(size * 0.7f);
				paint.setTextAlign(Paint.Align.CENTER);
				// ascent is negative and descent positive, so this centres the glyph vertically.
				// For example, ascent -20 and descent 5 put the baseline 7.5 px below the centre.
				float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
				canvas.drawText(iconText, size / 2f, baseline, paint);
			}
			return new BitmapDrawable(c.getResources(), bitmap);
		} catch (Exception e) {
			Log.e(TAG, "getDravirexMarker: " + categoryId + "/" + subcategoryId + " " + e);
			return null;
		}
	}
	
	/* ---------------- dates and random ---------------- */
	
	/**
	 * yyyyMMddHHmmss, digits only, comparable with the server's LAST_UPDATE.
	 */
	public static String getDateInZweitagFormat(Date d){
		// Locale.US keeps ASCII digits whatever the device locale. The time is in the device's
		// default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);
	}
	
	/**
	 * The month-flag column of DRAVIREX_ARTICLES for today, "JANUARY" to "DECEMBER".
	 */
	public static String getCurrentMonthName(){
		return MONTH_COLUMNS[Calendar.getInstance().get(Calendar.MONTH)];
	}
	
	/**
	 * 1 for January to 12 for December.
	 */
	public static int getCurrentMonthNumber(){
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}
	
	/**
	 * Up to two items of the list in random order; the list itself is not changed.
	 */
	public static <T> ArrayList<T> getTwoRandomItemsFromArray(List<T> items){
		ArrayList<T> copy = new ArrayList<T>(items);
		// Only the copy is shuffled. A list with fewer than two items comes back whole, and an
		// empty list gives an empty result.
		Collections.shuffle(copy);
		return new ArrayList<T>(copy.subList(0, Math.min(2, copy.size())));
	}
	
	/* ---------------- view builders ---------------- */
	
	/**
	 * Fills a category row with the icon (id 1234) and the title (id 1); the callers set text,
	 * font and colours afterwards.
	 */
	public static void createCategoryListItem(int position, LinearLayout row, Context c){
		// Rows may be reused, so old children are removed to avoid stacking duplicates.
		row.removeAllViews();
		
		TextView icon = new TextView(c);
		// Callers look up the icon and title by these ids (1234 and 1), so they must not change.
		icon.setId(1234);
		icon.setLayoutParams(new LinearLayout.LayoutParams(getPixelsFromDP(c, 50), getPixelsFromDP(c, 50)));
		icon.setGravity(Gravity.CENTER);
		icon.setTextColor(Color.WHITE);
		icon.setLines(1);
		icon.setIncludeFontPadding(false);
		row.addView(icon);
		
		TextView title = new TextView(c);
		title.setId(1);
		title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		title.setPadding(getPixelsFromDP(c, 10), 0, 0, 0);
		title.setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT_BOLD));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		title.setTextColor(Color.BLACK);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setMaxLines(2);
		title.setEllipsize(TruncateAt.END);
		row.addView(title);
	}
	
	public static void createDravirexButton(Button b){
		createDravirexButton(b, DravirexEngineCommon.DRAVIREX_COLORED_BUTTON_COLOR, true);
	}
	
	/**
	 * Coloured background (pressed state lighter) and white text; roundCorners false gives the flat
	 * square style.
	 */
	@SuppressWarnings("deprecation")
	public static void createDravirexButton(Button b, int color, boolean roundCorners){
		float radius = roundCorners ? 10f : 0f;
		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setColor(color);
		normalDrawable.setCornerRadius(radius);
		GradientDrawable pressedDrawable = new GradientDrawable();
		// Example: an opaque colour becomes alpha 179, so the pressed state shows lighter.
		pressedDrawable.setColor(adjustColorAlpha(color, .7f));
		pressedDrawable.setCornerRadius(radius);
		
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first matching entry. With selected listed before pressed, a
		// selected button stays in its normal colour while pressed.
		states.addState(new int[] {android.R.attr.state_selected}, normalDrawable);
		states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		states.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, normalDrawable);
		b.setBackgroundDrawable(states);
		b.setTextColor(Color.WHITE);
	}
	
	public static void createDravirexButtonNoRoundCorner(Context c, Button b){
		// The typeface is set only here, because the three-argument variant leaves it untouched.
		b.setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT_BOLD));
		createDravirexButton(b, DravirexEngineCommon.DRAVIREX_STANDARD_COLOR, false);
	}
}
