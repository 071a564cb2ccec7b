/*
 * Lists downloadable offline maps, taken either from a configured override list or from a
 * background server request, and lets the user download or delete each one through a dialog. A map
 * counts as downloaded only when its preference flag is set and its file exists. The list rows,
 * the dialog and the delete step all rely on isDownloaded, mapFile and prefs. MapListTask fills
 * the adapter on success. MapDownloadTask streams the file with progress and sets the flag and
 * refreshes the rows only after a successful rename. Map ids name both the file and the preference
 * key.
 */
package com.dravirex.engine.map.downloader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.map.MapDownload;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the offline maps offered for the current province, downloads one as .mbtiles into
 * DRAVIREX_BASIC_DIR/map/ (where DravirexEngineMapTileSource picks it up) and deletes it again.
 * A downloaded map is recorded as "offlinemap_region_&lt;id&gt;" in the "dravirex" preferences.
 */
public class DravirexEngineDownloadManagerActivity extends SherlockActivity {

	private ArrayAdapter<DravirexEngineMapDownloadModel> adapter;
	private TextView emptyView;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.dlmanager);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(
				DravirexEngineCommon.displayLogoActionbar);

		setContentView(R.layout.dlmanager_activity);

		// super.getView fills text1 with the model's toString, but the override below then
		// replaces both lines.
		adapter = new ArrayAdapter<DravirexEngineMapDownloadModel>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// Each row reads the preferences and checks the file on every bind, so after
				// notifyDataSetChanged the second line shows the current download state.
				DravirexEngineMapDownloadModel map = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(map.getName());
				((TextView) row.findViewById(android.R.id.text2)).setText(readableSize(map.size)
						+ (isDownloaded(map) ? " - " + getString(R.string.offlinemap_downloaded) : ""));
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.dlmanager_list);
		emptyView = (TextView) findViewById(R.id.dlmanager_empty);
		list.setEmptyView(emptyView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				askForAction(adapter.getItem(position));
			}
		});

		// A non-null override, even an empty one, skips the server request; an empty override
		// shows the no-maps text.
		if (DravirexEngineCommon.override_mapdownload != null) {
			// configured maps replace the server list
			int i = 0;
			for (MapDownload md : DravirexEngineCommon.override_mapdownload) {
				DravirexEngineMapDownloadModel map = new DravirexEngineMapDownloadModel();
				// Ids are list positions 0, 1, 2 and so on, so file names and preference keys
				// follow the order of the configured list; reordering it points entries at other
				// files and flags.
				map.id = i++;
				// The German name falls back to the plain name, while the Italian and English
				// names may stay null.
				map.name_de = md.name_de != null ? md.name_de : md.name;
				map.name_it = md.name_it;
				map.name_en = md.name_en;
				map.province_id = DravirexEngineCoreUtils.getProvinceId(this);
				// A null size becomes empty text and a number becomes its digits, e.g. 12345678,
				// which readableSize then formats as bytes.
				map.size = md.size == null ? "" : "" + md.size;
				map.url = md.url;
				adapter.add(map);
			}
			// Set directly because no loading task runs in this branch to replace the layout's
			// text.
			emptyView.setText(R.string.offlinemap_none);
		} else {
			new MapListTask().execute();
		}
	}

	static File mapFile(DravirexEngineMapDownloadModel map) {
		// For example, id 7 gives DRAVIREX_BASIC_DIR/map/region_7.mbtiles. deleteMap and
		// MapDownloadTask use this same path.
		return new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "map" + File.separator + "region_" + map.id + ".mbtiles");
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("dravirex", Context.MODE_PRIVATE);
	}

	private boolean isDownloaded(DravirexEngineMapDownloadModel map) {
		// A file without the flag, or a flag whose file is gone, both count as not downloaded.
		return prefs().getBoolean("offlinemap_region_" + map.id, false) && mapFile(map).exists();
	}

	/** Sizes given in bytes are shown as e.g. "12 MB"; any other text is shown as it is. */
	private String readableSize(String size) {
		// Only all-digit text is parsed, so "1048576" is shown as about 1 MB while "12 MB" is
		// shown unchanged.
		if (size != null && size.matches("\\d+")) {
			return Formatter.formatShortFileSize(this, Long.parseLong(size));
		}
		return size == null ? "" : size;
	}

	private void askForAction(final DravirexEngineMapDownloadModel map) {
		// Read once when the dialog opens; it decides both the button label and the action taken
		// on click.
		final boolean downloaded = isDownloaded(map);
		new AlertDialog.Builder(this).setTitle(map.getName()).setMessage(readableSize(map.size))
				.setNegativeButton(R.string.ABBRECHEN, null)
				.setPositiveButton(downloaded ? R.string.DELETE : R.string.DOWNLOAD_ITEM, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (downloaded) {
							deleteMap(map);
						} else if (!DravirexEngineCoreUtils.checkNetworkState(DravirexEngineDownloadManagerActivity.this)) {
							showMessage(getString(R.string.NO_INTERNET_WARN));
						} else {
							new MapDownloadTask(map).execute();
						}
					}
				}).create().show();
	}

	void deleteMap(DravirexEngineMapDownloadModel map) {
		// The result of delete is ignored, and the flag is removed either way, so the row then
		// shows the map as not downloaded.
		mapFile(map).delete();
		prefs().edit().remove("offlinemap_region_" + map.id).commit();
		adapter.notifyDataSetChanged();
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.okay, null).create().show();
	}

	/**
	 * A new client is built for each request, with the fixed server credentials for any host and
	 * port, which also covers the map URL's host.
	 */
	private static DefaultHttpClient httpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		client.getCredentialsProvider().setCredentials(
				new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD));
		return client;
	}

	/**
	 * Fetches the maps the server offers (a JSON array of id, name_de/it/en, province_id, size,
	 * url) and keeps those of the current province.
	 */
	class MapListTask extends AsyncTask<Void, Void, ArrayList<DravirexEngineMapDownloadModel>> {

		/**
		 * Read when the task is created on the UI thread, and used both in the query and to filter
		 * the answer.
		 */
		private int provinceId = DravirexEngineCoreUtils.getProvinceId(DravirexEngineDownloadManagerActivity.this);

		protected void onPreExecute() {
			emptyView.setText(R.string.isloading);
		}

		@Override
		protected ArrayList<DravirexEngineMapDownloadModel> doInBackground(Void... params) {
			if (!DravirexEngineCoreUtils.checkNetworkState(DravirexEngineDownloadManagerActivity.this)) {
				// null makes onPostExecute show the no-internet text.
				return null;
			}
			try {
				HttpResponse response = httpClient().execute(new HttpGet(DravirexEngineCommon.DRAVIREX_SERVER
						+ "/api/v4/offline_maps.json?province_id=" + provinceId));
				// An answer that is not a JSON array throws, and the task returns null.
				JSONArray array = new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
				ArrayList<DravirexEngineMapDownloadModel> maps = new ArrayList<DravirexEngineMapDownloadModel>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					DravirexEngineMapDownloadModel map = new DravirexEngineMapDownloadModel();
					// getInt and getString throw when id, province_id or url is missing, which
					// fails the whole list; the names and size fall back to defaults instead.
					map.id = o.getInt("id");
					map.name_de = o.optString("name_de", "");
					map.name_it = o.optString("name_it", null);
					map.name_en = o.optString("name_en", null);
					map.province_id = o.getInt("province_id");
					map.size = o.optString("size", "");
					map.url = o.getString("url");
					// Entries of other provinces are dropped here even though the query already
					// names this province.
					if (map.province_id == provinceId) {
						maps.add(map);
					}
				}
				return maps;
			} catch (Exception e) {
				Log.e("top21", "(DravirexEngineDownloadManagerActivity) map list failed: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<DravirexEngineMapDownloadModel> maps) {
			// Any failure, network or parse, shows the no-internet text and leaves the adapter as
			// it was.
			if (maps == null) {
				emptyView.setText(R.string.NO_INTERNET_WARN);
				return;
			}
			emptyView.setText(R.string.offlinemap_none);
			// Clearing first keeps a repeated load from adding duplicate rows.
			adapter.clear();
			for (DravirexEngineMapDownloadModel map : maps) {
				adapter.add(map);
			}
		}
	}

	/**
	 * Downloads one map with a progress dialog; the file only gets its .mbtiles name once it is
	 * complete, so the map never reads a partial archive.
	 */
	class MapDownloadTask extends AsyncTask<Void, Integer, Boolean> {

		private DravirexEngineMapDownloadModel map;
		private ProgressDialog dialog;

		MapDownloadTask(DravirexEngineMapDownloadModel map) {
			this.map = map;
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(DravirexEngineDownloadManagerActivity.this);
			dialog.setMessage(map.getName());
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File target = mapFile(map);
			// Writing goes to a separate .part file so that mapFile only names a complete archive.
			File part = new File(target.getPath() + ".part");
			try {
				// The result of mkdirs is ignored; a missing directory shows up as an exception
				// from FileOutputStream.
				target.getParentFile().mkdirs();
				HttpResponse response = httpClient().execute(new HttpGet(map.url));
				HttpEntity entity = response.getEntity();
				// A non-200 answer has its body drained and fails before any part file is created.
				if (response.getStatusLine().getStatusCode() != 200) {
					EntityUtils.consume(entity);
					return false;
				}
				// The length is -1 when unknown; then no progress is published and the bar stays
				// at 0.
				long total = entity.getContentLength();
				long done = 0;
				InputStream in = entity.getContent();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						if (total > 0) {
							// The multiplication is done in long, so large files cannot overflow
							// an int; e.g. 5,000,000 of 20,000,000 bytes gives 25.
							publishProgress((int) (done * 100 / total));
						}
					}
				} finally {
					// The streams are closed in finally, so a read or write error leaves no open
					// file before the catch deletes the part.
					out.close();
					in.close();
				}
				// An existing target is removed first so the rename can take its name; a false
				// rename reaches onPostExecute as a download error.
				target.delete();
				return part.renameTo(target);
			} catch (Exception e) {
				Log.e("top21", "(DravirexEngineDownloadManagerActivity) download failed: " + e);
				// A failed download removes its partial file, so the next attempt starts fresh.
				part.delete();
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			dialog.dismiss();
			if (success) {
				// The flag is set only after the rename succeeded, so isDownloaded never reports a
				// partial file as downloaded.
				prefs().edit().putBoolean("offlinemap_region_" + map.id, true).commit();
				adapter.notifyDataSetChanged();
			} else {
				// Covers a non-200 status, an exception and a failed rename alike.
				showMessage(getString(R.string.DOWNLOAD_ERROR));
			}
		}
	}
}
