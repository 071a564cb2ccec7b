/*
 * Shows the items a user has put in the backpack and keeps that list in step with the user's
 * account on the server. The fragment reads the STATUS 1 rows of the user database's
 * DRAVIREX_BACKPACK table and looks up each tour or POI in the content database. It hands the two
 * groups to a list adapter, which calls back here to wire taps and long presses. The nested sync
 * task talks to the server and then marks the list stale through the static firstRun flag, which
 * onResume checks before rebuilding the list.
 */
package com.dravirex.engine.backpack;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineListViewTourPOIItem;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter.DravirexEngineTourListAdapterInterface;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * The user's backpack: the DRAVIREX_BACKPACK rows with STATUS 1, resolved against the content
 * database and shown like the result lists.
 */
public class DravirexEngineBackpackFragment extends SherlockFragment implements DravirexEngineTourListAdapterInterface {

	/** Set whenever the backpack table changes; the next display reloads the list. */
	public static boolean firstRun = true;

	private ListView listView;
	private DravirexEngineTourListAdapter adapter;
	/**
	 * Set when a row's context menu opens, because the menu item itself carries only id 0; cleared
	 * again after the removal.
	 */
	private DravirexEngineBean selectedItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.backpack_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.backpack_list);
		listView.setEmptyView(view.findViewById(R.id.backpack_empty));
		// A rebuilt view has a new ListView with no adapter, so the adapter is dropped here and
		// onResume then builds a fresh one.
		adapter = null;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads when a sync or removal marked the table as changed, or when the view was
		// rebuilt; otherwise the existing list is kept as it is.
		if (firstRun || adapter == null) {
			reload();
		}
	}

	private void reload() {
		// Cleared before loading, so a sync that finishes during or after this load sets it again
		// and the next onResume reloads.
		firstRun = false;
		adapter = new DravirexEngineTourListAdapter(getSherlockActivity(), loadBackpack());
		adapter.setInterface(this);
		listView.setAdapter(adapter);
	}

	/**
	 * Tours and POIs of the backpack, newest first, in the groups the list adapter reads.
	 */
	private HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> loadBackpack() {
		ArrayList<DravirexEngineBean> tours = new ArrayList<DravirexEngineBean>();
		ArrayList<DravirexEngineBean> pois = new ArrayList<DravirexEngineBean>();
		String lang = DravirexEngineCoreUtils.getSupportedLanguages();
		try {
			// STATUS 0 rows are removals not yet synced, so only STATUS 1 rows are shown;
			// MODIFIED_AT DESC keeps the newest first within each group.
			Cursor rows = DravirexEngineUserDatabaseConnector.getInstance().executeRawQuery(
					"SELECT TOUR_ID, ITEM_TYPE FROM DRAVIREX_BACKPACK WHERE STATUS = 1 ORDER BY MODIFIED_AT DESC");
			while (rows.moveToNext()) {
				// An ITEM_TYPE of exactly "Tour" loads a tour; any other value is looked up as a
				// POI.
				DravirexEngineBean bean = "Tour".equals(rows.getString(1))
						? loadTour(rows.getString(0), lang) : loadPOI(rows.getString(0), lang);
				// The lookup gives null when the content database has no matching row in the
				// current language, and the entry is then left out.
				if (bean != null) {
					(bean instanceof DravirexEngineTour ? tours : pois).add(bean);
				}
			}
			rows.close();
		} catch (Exception e) {
			// On any error the list shows whatever was collected before it.
			e.printStackTrace();
		}
		// The labelled bean goes in front only when the group has items, so an empty group adds no
		// rows at all.
		if (tours.size() > 0) {
			tours.add(0, new DravirexEngineTour(getString(R.string.tours), true));
		}
		if (pois.size() > 0) {
			pois.add(0, new DravirexEnginePOI(getString(R.string.pois), true));
		}
		// Both outer keys are always present, even when a group is empty.
		HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> models = new HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>>();
		models.put("Touren", new TreeMap<String, ArrayList<DravirexEngineBean>>());
		models.put("POI", new TreeMap<String, ArrayList<DravirexEngineBean>>());
		models.get("Touren").put("default", tours);
		models.get("POI").put("0", pois);
		return models;
	}

	private DravirexEngineTour loadTour(String id, String lang) {
		// The inner joins need a translation in lang and a category mapping, or no row comes back
		// and null is returned; the photo is a left join on POSITION 1, so a tour without a photo
		// still loads with null image URLs.
		Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(
				"SELECT STS.TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE, ST.ELEVATION_MAX, SP.THUMB_URL, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, SP.THUMB_LARGE_URL, ST.DIFFICULTY_LEVEL "
				+ "FROM DRAVIREX_TOURS ST JOIN DRAVIREX_TOURS_TRANSLATION STS ON STS.ID = ST.ID "
				+ "LEFT JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'Tour' AND SP.POSITION = 1 "
				+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID "
				+ "WHERE STS.LANG = ? AND ST.ID = ?", lang, id);
		DravirexEngineTour tour = null;
		if (c.moveToFirst()) {
			tour = new DravirexEngineTour();
			tour.setTitle(c.getString(0));
			tour.setId(c.getString(1));
			// minutes as "h:mm", as in the result lists
			int minutes = c.getInt(2);
			// For example, 125 minutes gives "2:05" and 60 gives "1:00"; the "0" pad keeps two
			// minute digits.
			tour.setTimeRequired(minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60);
			tour.setDistance(c.getString(3));
			tour.setAltitude(c.getString(4));
			tour.setMaxElevation(c.getString(5));
			tour.setImageURL(c.getString(6));
			tour.setSubCategory(c.getString(7));
			tour.setCategory(c.getString(8));
			tour.setImageURLLarge(c.getString(9));
			tour.setDifficultyLevel(c.getInt(10));
		}
		c.close();
		return tour;
	}

	private DravirexEnginePOI loadPOI(String id, String lang) {
		// The first lang fills the subregion join and the second the POI translation filter. A POI
		// in several subcategories can yield several rows, and only the first one is read.
		Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(
				"SELECT STS.TITLE, ST.ID, STS.TEASER_STRING, SRT.TITLE, ST.ALTITUDE, SP.THUMB_URL, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.WINTER_OPERATION, SP.THUMB_LARGE_URL, ST.OVERNIGHT_ACCOMMODATION "
				+ "FROM DRAVIREX_POIS ST JOIN DRAVIREX_POIS_TRANSLATION STS ON STS.ID = ST.ID "
				+ "LEFT JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'POI' AND SP.POSITION = 1 "
				+ "LEFT JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = ST.SUBREGION_ID AND SRT.LANG = ? "
				+ "JOIN DRAVIREX_POI_SUBCATEGORY SPS ON ST.ID = SPS.POI_ID "
				+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID "
				+ "WHERE STS.LANG = ? AND ST.ID = ?", lang, lang, id);
		DravirexEnginePOI poi = null;
		if (c.moveToFirst()) {
			poi = new DravirexEnginePOI();
			poi.setTitle(c.getString(0));
			poi.setId(c.getString(1));
			poi.setDescription(c.getString(2));
			// A missing subregion title gives "", so an altitude of 1200 alone yields " (1200)",
			// while a title plus that altitude yields "Title (1200)".
			String position = c.getString(3) == null ? "" : c.getString(3);
			if (c.getString(4) != null && !c.getString(4).equals("")) {
				position = position + " (" + c.getString(4) + ")";
			}
			poi.setPosition(position);
			poi.setImageURL(c.getString(5));
			poi.setSubCategory(c.getString(6));
			poi.setCategory(c.getString(7));
			// Only a stored 1 counts as true; any other value is false.
			poi.setWinterOperation(c.getInt(8) == 1);
			poi.setImageURLLarge(c.getString(9));
			poi.setOvernightAccommodation(c.getInt(10) == 1);
		}
		c.close();
		return poi;
	}

	/**
	 * Left empty, so the accessory view stays as the adapter sets it up.
	 */
	@Override
	public void tourList_setOnClickOnAccessoryView(DravirexEngineBean selectedItem, ImageView toSetOn) {
	}

	/**
	 * A tap opens the detail screen, a long press offers removal from the backpack.
	 */
	@Override
	public void tourList_createContextMenuAndClickListener(final DravirexEngineBean object, DravirexEngineListViewTourPOIItem item) {
		item.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				selectedItem = object;
				menu.setHeaderTitle(object.getTitle());
				// Group 0, item id 0, order 0; onContextItemSelected matches the id 0.
				menu.add(0, 0, 0, getString(R.string.DELETE_FROM_BACKPACK));
			}
		});
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getSherlockActivity(), DravirexEngineDetailFragmentManager.class);
				intent.putExtra("id", object.getId());
				intent.putExtra("detail_type", object instanceof DravirexEngineTour
						? DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode()
						: DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
				// If a detail screen is already in the task, the standard CLEAR_TOP behaviour
				// closes it and everything above it before the new one starts.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The selectedItem check keeps this from acting on a menu that was not opened by this
		// list.
		if (item.getItemId() == 0 && selectedItem != null) {
			DravirexEngineUserDatabaseConnector.getInstance().deleteFromBackpackSync(selectedItem);
			selectedItem = null;
			// The list is rebuilt at once instead of waiting for the next onResume.
			reload();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Syncs the backpack with the user's account: all local rows (STATUS 1 kept, 0 removed) go to
	 * the server, which answers with the account's list. The sent rows are then replaced by that
	 * list; rows added meanwhile stay. Does nothing without a stored token.
	 */
	public static class BackpackBackgroundPortalSyncTask extends AsyncTask<Void, Void, Boolean> {

		private Context context;

		public BackpackBackgroundPortalSyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A missing token reads as "", and anything of two characters or fewer counts as no
			// token.
			String token = context.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
			// Without a token or network the table is not touched.
			if (token.length() <= 2 || !DravirexEngineCoreUtils.checkNetworkState(context)) {
				return false;
			}
			try {
				DravirexEngineUserDatabaseConnector udb = DravirexEngineUserDatabaseConnector.getInstance();
				List<String[]> sent = new ArrayList<String[]>();
				JSONArray local = new JSONArray();
				Cursor c = udb.executeRawQuery("SELECT TOUR_ID, ITEM_TYPE, MODIFIED_AT, STATUS FROM DRAVIREX_BACKPACK");
				while (c.moveToNext()) {
					// Holds id, type and status in the order of the three placeholders in the
					// later delete.
					sent.add(new String[] { c.getString(0), c.getString(1), c.getString(3) });
					local.put(new JSONObject().put("id", c.getString(0)).put("type", c.getString(1))
							.put("modified_at", c.getString(2)).put("status", c.getInt(3)));
				}
				c.close();

				// Basic credentials are offered for any host and port, in addition to the
				// auth_token form field.
				DefaultHttpClient client = new DefaultHttpClient();
				client.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD));
				HttpPost post = new HttpPost(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v4/user/backpack.json");
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("auth_token", token));
				pairs.add(new BasicNameValuePair("backpack", local.toString()));
				post.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse response = client.execute(post);
				String body = EntityUtils.toString(response.getEntity(), "UTF-8");
				// On a non-200 answer nothing has been deleted yet, so the local rows stay as they
				// were.
				if (response.getStatusLine().getStatusCode() != 200) {
					Log.v("top21", "backpack sync refused: " + response.getStatusLine().getStatusCode());
					return false;
				}
				// A body without a "backpack" array throws and reports false, again before any
				// local change.
				JSONArray remote = new JSONObject(body).getJSONArray("backpack");

				SQLiteDatabase db = udb.getDB();
				for (String[] row : sent) {
					// Each delete matches id, type and status, so a row whose status changed after
					// the snapshot, e.g. removed from 1 to 0, no longer matches and survives.
					db.delete("DRAVIREX_BACKPACK", "TOUR_ID=? AND ITEM_TYPE=? AND STATUS=?", row);
				}
				for (int i = 0; i < remote.length(); i++) {
					JSONObject o = remote.getJSONObject(i);
					// A remote item is inserted only when no local row of that id and type exists,
					// whatever its status, so a local removal made during the request is not
					// undone.
					Cursor exists = udb.executeRawQuery("SELECT 1 FROM DRAVIREX_BACKPACK WHERE TOUR_ID = ? AND ITEM_TYPE = ?",
							o.getString("id"), o.getString("type"));
					boolean present = exists.getCount() > 0;
					exists.close();
					if (!present) {
						ContentValues cv = new ContentValues();
						cv.put("TOUR_ID", o.getString("id"));
						cv.put("ITEM_TYPE", o.getString("type"));
						// Stored as "" when the server sends no modified_at.
						cv.put("MODIFIED_AT", o.optString("modified_at", ""));
						cv.put("STATUS", 1);
						db.insert("DRAVIREX_BACKPACK", null, cv);
					}
				}
				// Marks the list stale; an open fragment refreshes only on its next onResume.
				firstRun = true;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
