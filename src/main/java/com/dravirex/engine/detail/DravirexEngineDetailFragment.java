package com.dravirex.engine.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineTourPOIPhotoBean;
import com.dravirex.engine.gallery.DravirexEngineGalleryActivity;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.rating.DravirexEngineRatingQueueTask;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineCustomListView;
import com.dravirex.engine.utils.DravirexEngineListViewTourPOIItem;
import com.dravirex.engine.utils.DravirexEngineRatingCountGetter;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter.DravirexEngineTourListAdapterInterface;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * The "detail" tab of DravirexEngineDetailFragmentManager. fetchData loads the item in the
 * background and fills an HTML page from assets/dravirex_templates/detail.html; generateUI shows
 * that page with the cover photo above the nearby items.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DravirexEngineDetailFragment extends SherlockFragment implements DravirexEngineRatingCountInterface, DravirexEngineTourListAdapterInterface {

	/** Indexed by the DetailViewTypeEnum code; null means the type has no detail page. */
	private static final String[] TRANSLATION_TABLES = {"DRAVIREX_REGION_TRANSLATION", "DRAVIREX_TOURS_TRANSLATION", "DRAVIREX_POIS_TRANSLATION", null, null, "DRAVIREX_ARTICLE_TRANSLATIONS", "DRAVIREX_SUBREGION_TRANSLATION"};
	/** ITEM_TYPE values of DRAVIREX_PHOTOS, by type code. */
	private static final String[] PHOTO_TYPES = {"Region", "Tour", "POI", null, null, "Article", "Subregion"};
	/** First path segment of the votes API, by type code; only these types can be rated. */
	private static final String[] RATING_TYPES = {null, "tours", "pois", null, null, "articles", null};
	// Base URL for the page, so relative references in the template resolve inside
	// assets/dravirex_templates.
	private static final String TEMPLATE_BASE = "file:///android_asset/dravirex_templates/";

	protected int detail_id;
	protected int detail_type;
	protected String localizedTitle;
	/** The filled HTML page; null until fetchData succeeded. */
	protected String resultAfterInsertIntoTemplate;
	/** True when the page is ready and the views built by generateUI must be filled from it. */
	protected boolean forceUpdateUI = false;
	/** Keys "Touren" and "POI" (always present after fetchData), each mapping a section key to an ArrayList of beans. */
	protected HashMap<String, TreeMap<String, Object>> nearbyItems = new HashMap<String, TreeMap<String, Object>>();

	private ArrayList<String> photoURLs = new ArrayList<String>();
	private DetailTask task;
	private WebView webView;
	private ImageView photoView;
	private DravirexEngineTourListAdapter nearbyAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation id and type come from the host activity, which must be a
		// DravirexEngineDetailFragmentManager; after recreation they come from the saved state.
		if (savedInstanceState == null) {
			DravirexEngineDetailFragmentManager activity = (DravirexEngineDetailFragmentManager) getSherlockActivity();
			detail_id = activity.getID();
			detail_type = activity.getDetailType();
		} else {
			detail_id = savedInstanceState.getInt("id");
			detail_type = savedInstanceState.getInt("type");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("id", detail_id);
		outState.putInt("type", detail_type);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return generateUI();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A view rebuilt after a tab switch is filled from the page already loaded; otherwise the
		// load starts once.
		if (forceUpdateUI) {
			forceUpdateUI = false;
			updateUI();
		} else if (task == null) {
			task = new DetailTask();
			// The thread pool lets the load run alongside other AsyncTasks instead of waiting
			// behind them on the serial default executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Builds the list whose header holds the cover photo and the page; its rows are the nearby
	 * items.
	 */
	protected ListView generateUI() {
		Context context = getSherlockActivity();
		ListView listView = new DravirexEngineCustomListView(context);
		listView.setBackgroundColor(Color.WHITE);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		photoView = new ImageView(context);
		photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		photoView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DravirexEngineCoreUtils.getPixelsFromDP(context, 200)));
		// Stays hidden until updateUI has at least one photo.
		photoView.setVisibility(View.GONE);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getSherlockActivity(), DravirexEngineGalleryActivity.class);
				// Passes all photos of the item, in the order fetchData found them.
				intent.putStringArrayListExtra("images", photoURLs);
				startActivity(intent);
			}
		});
		header.addView(photoView);

		webView = new WebView(context);
		// Links in the page (e.g. the shop link of an article) open outside the app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true keeps the WebView from loading the link itself, also when no app
				// can open it.
				return true;
			}
		});
		header.addView(webView);
		// The header is not selectable, so taps on the page do not count as list item clicks.
		listView.addHeaderView(header, null, false);

		// Starts without data; updateUI supplies the nearby items.
		nearbyAdapter = new DravirexEngineTourListAdapter(context, null);
		nearbyAdapter.setInterface(this);
		listView.setAdapter(nearbyAdapter);

		// Set when the page loaded before this view was built (e.g. after a tab switch), so
		// onActivityCreated fills the view instead of loading again.
		forceUpdateUI = resultAfterInsertIntoTemplate != null;
		return listView;
	}

	/**
	 * Runs in the background: loads title, text, key figures, photos and nearby items, and fills
	 * the template. On failure resultAfterInsertIntoTemplate stays null; nearbyItems always holds
	 * "Touren" and "POI".
	 */
	protected void fetchData() {
		// A new map on every run, with both keys present even when the run ends early or fails.
		nearbyItems = new HashMap<String, TreeMap<String, Object>>();
		nearbyItems.put("Touren", new TreeMap<String, Object>());
		nearbyItems.put("POI", new TreeMap<String, Object>());
		ArrayList<String> photos = new ArrayList<String>();
		try {
			// Codes outside the table or without a translation table end the run; the page stays
			// null and the finally block still runs.
			String table = detail_type >= 0 && detail_type < TRANSLATION_TABLES.length ? TRANSLATION_TABLES[detail_type] : null;
			if (table == null) {
				return;
			}
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();
			DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
			Cursor c = conn.executeRawQuery("SELECT TITLE, TEASER_STRING FROM " + table + " WHERE ID = ? AND LANG = ?", detail_id, lang);
			// Without a translation row the getString below throws, and the catch leaves the page
			// null.
			c.moveToFirst();
			String title = c.getString(0);
			String text = c.getString(1);
			c.close();
			// Articles take their body from getArticleDetail, which turns a NULL text into "".
			if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode()) {
				text = getArticleDetail();
			}

			StringBuilder facts = new StringBuilder();
			if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode()) {
				c = conn.executeRawQuery("SELECT DISTANCE, TIME_REQUIRED, ALTITUDE, ELEVATION_MAX FROM DRAVIREX_TOURS WHERE ID = ?", detail_id);
				if (c.moveToFirst()) {
					addFact(facts, R.string.DISTANCE_TITLE, c.getString(0), R.string.tour_distance_unit);
					addFact(facts, R.string.DURATION_TITLE, timeString(c.getInt(1)), R.string.tour_duration_unit);
					addFact(facts, R.string.ALTITUDE_TITLE_CAP, c.getString(2), R.string.tour_height_unit);
					addFact(facts, R.string.ELEVATION_MAX_TITLE, c.getString(3), R.string.tour_elevation_unit);
				}
				c.close();
				// A tour lists the POIs on it; a POI lists linked POIs and the tours that include
				// it.
				addNearbyPOIs(conn, lang, "SELECT POI_ID FROM DRAVIREX_TOURS_POIS WHERE TOUR_ID = ?");
			} else if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.POI.getCode()) {
				c = conn.executeRawQuery("SELECT ALTITUDE FROM DRAVIREX_POIS WHERE ID = ?", detail_id);
				if (c.moveToFirst()) {
					addFact(facts, R.string.ALTITUDE_TITLE_CAP, c.getString(0), R.string.tour_height_unit);
				}
				c.close();
				addNearbyPOIs(conn, lang, "SELECT POI_ID_2 FROM DRAVIREX_POIS_POIS WHERE POI_ID_1 = ?");
				addNearbyTours(conn, lang);
			}

			// PHOTO_TYPES has an entry wherever TRANSLATION_TABLES has one, so the type is never
			// null here.
			ArrayList<DravirexEngineTourPOIPhotoBean> photoBeans = conn.getPhotosForTourPOI("" + detail_id, PHOTO_TYPES[detail_type]);
			if (photoBeans != null) {
				for (DravirexEngineTourPOIPhotoBean photo : photoBeans) {
					String url = photoURL(photo);
					if (url != null) {
						photos.add(url);
					}
				}
			}

			InputStream is = getSherlockActivity().getAssets().open("dravirex_templates/detail.html");
			// The delimiter "\\A" makes the whole file a single token; an empty file gives "".
			Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
			String template = scanner.hasNext() ? scanner.next() : "";
			scanner.close();

			// Set together with the page, so updateUI never shows a page with an older title.
			localizedTitle = title;
			// Title and figures are escaped; the text is stored as HTML and inserted as it is.
			resultAfterInsertIntoTemplate = template.replace("{{TITLE}}", TextUtils.htmlEncode(title == null ? "" : title))
					.replace("{{FACTS}}", facts.toString())
					.replace("{{TEXT}}", text == null ? "" : text);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Set even on failure, so the gallery and updateUI always get a list, holding whatever
			// photos were found before the error.
			photoURLs = photos;
			// Runs after every load, also after an early return or an error.
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		}
	}

	/**
	 * The article body (its TEASER_STRING) in the current language; "" when it is empty.
	 */
	public String getArticleDetail() throws Exception {
		Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT TEASER_STRING FROM DRAVIREX_ARTICLE_TRANSLATIONS WHERE ID = ? AND LANG = ?", detail_id, DravirexEngineCoreUtils.getSupportedLanguages());
		try {
			// Without a row the cursor access throws; fetchData's catch handles it.
			c.moveToFirst();
			return c.isNull(0) ? "" : c.getString(0);
		} finally {
			c.close();
		}
	}

	private void addFact(StringBuilder facts, int labelRes, String value, int unitRes) {
		// Blank values are skipped, so no table row shows only a unit.
		if (value == null || value.trim().equals("")) {
			return;
		}
		facts.append("<tr><td>").append(TextUtils.htmlEncode(getString(labelRes))).append("</td><td>")
				.append(TextUtils.htmlEncode(value + " " + getString(unitRes))).append("</td></tr>");
	}

	/** Minutes as h:mm, e.g. 125 gives "2:05". */
	private static String timeString(int minutes) {
		// Locale.US keeps ASCII digits whatever the device locale is.
		return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * Prefers the downloaded copy (named by the md5 of LANDSCAPE_URL in the item's download
	 * folder), then the retina and landscape URLs.
	 */
	private String photoURL(DravirexEngineTourPOIPhotoBean photo) {
		String folder = null;
		if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode()) {
			folder = DravirexEngineCoreUtils.getDownloadTourFolderPath();
		} else if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.POI.getCode()) {
			folder = DravirexEngineCoreUtils.getDownloadPOIFolderPath();
		} else if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode()) {
			folder = DravirexEngineCoreUtils.getDownloadArticleFolderPath();
		}
		// The local copy is tried only for tours, POIs and articles, and only when the photo has a
		// landscape URL to hash.
		if (folder != null && photo.getLandscape_url() != null) {
			File local = new File(folder + "/" + detail_id + "/" + DravirexEngineCoreUtils.md5(photo.getLandscape_url()));
			if (local.exists()) {
				return "file://" + local.getAbsolutePath();
			}
		}
		if (photo.getRetina_url() != null && !photo.getRetina_url().trim().equals("")) {
			return photo.getRetina_url();
		}
		if (photo.getLandscape_url() != null && !photo.getLandscape_url().trim().equals("")) {
			return photo.getLandscape_url();
		}
		// Null drops the photo from the list.
		return null;
	}

	/** Adds the POIs whose ids the given one-parameter subquery returns. */
	private void addNearbyPOIs(DravirexEngineDatabaseConnector conn, String lang, String idQuery) {
		if (!DravirexEngineCommon.showNearbyElements) {
			return;
		}
		// idQuery must take exactly one parameter, bound to detail_id after lang; GROUP BY keeps
		// one row per POI when the joins match several rows.
		Cursor c = conn.executeRawQuery("SELECT SPT.TITLE, SP.ID, SPT.TEASER_STRING, SPS.SUBCATEGORY_ID, SCS.CATEGORY_ID, SPH.THUMB_URL, SPH.THUMB_LARGE_URL "
				+ "FROM DRAVIREX_POIS SP "
				+ "JOIN DRAVIREX_POIS_TRANSLATION SPT ON SPT.ID = SP.ID "
				+ "JOIN DRAVIREX_POI_SUBCATEGORY SPS ON SPS.POI_ID = SP.ID AND SPS.PRIMARY_SUB_CATEGORY = 1 "
				+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = SPS.SUBCATEGORY_ID "
				+ "LEFT JOIN DRAVIREX_PHOTOS SPH ON SPH.ITEM_ID = SP.ID AND SPH.ITEM_TYPE = 'POI' AND SPH.POSITION = 1 "
				+ "WHERE SPT.LANG = ? AND SP.ID IN (" + idQuery + ") GROUP BY SP.ID ORDER BY SPT.TITLE", lang, detail_id);
		ArrayList<DravirexEngineBean> items = new ArrayList<DravirexEngineBean>();
		while (c.moveToNext()) {
			DravirexEnginePOI poi = new DravirexEnginePOI();
			poi.setTitle(c.getString(0));
			poi.setId(c.getString(1));
			poi.setDescription(c.getString(2));
			poi.setSubCategory(c.getString(3));
			poi.setCategory(c.getString(4));
			poi.setImageURL(c.getString(5));
			poi.setImageURLLarge(c.getString(6));
			items.add(poi);
		}
		c.close();
		if (items.size() > 0) {
			nearbyItems.get("POI").put("0", items);
		}
	}

	/** Adds the tours linked to this POI. */
	private void addNearbyTours(DravirexEngineDatabaseConnector conn, String lang) {
		if (!DravirexEngineCommon.showNearbyElements) {
			return;
		}
		// GROUP BY keeps one row per tour when several photo or category rows match.
		Cursor c = conn.executeRawQuery("SELECT STS.TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE, ST.ELEVATION_MAX, ST.TOUR_SUBCATEGORY_ID, SCS.CATEGORY_ID, SPH.THUMB_URL, SPH.THUMB_LARGE_URL, ST.DIFFICULTY_LEVEL "
				+ "FROM DRAVIREX_TOURS ST "
				+ "JOIN DRAVIREX_TOURS_TRANSLATION STS ON STS.ID = ST.ID "
				+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID "
				+ "LEFT JOIN DRAVIREX_PHOTOS SPH ON SPH.ITEM_ID = ST.ID AND SPH.ITEM_TYPE = 'Tour' AND SPH.POSITION = 1 "
				+ "WHERE STS.LANG = ? AND ST.ID IN (SELECT TOUR_ID FROM DRAVIREX_TOURS_POIS WHERE POI_ID = ?) GROUP BY ST.ID ORDER BY STS.TITLE", lang, detail_id);
		ArrayList<DravirexEngineBean> items = new ArrayList<DravirexEngineBean>();
		while (c.moveToNext()) {
			DravirexEngineTour tour = new DravirexEngineTour();
			tour.setTitle(c.getString(0));
			tour.setId(c.getString(1));
			tour.setTimeRequired(timeString(c.getInt(2)));
			tour.setDistance(c.getString(3));
			tour.setAltitude(c.getString(4));
			tour.setMaxElevation(c.getString(5));
			tour.setSubCategory(c.getString(6));
			tour.setCategory(c.getString(7));
			tour.setImageURL(c.getString(8));
			tour.setImageURLLarge(c.getString(9));
			tour.setDifficultyLevel(c.getInt(10));
			items.add(tour);
		}
		c.close();
		if (items.size() > 0) {
			nearbyItems.get("Touren").put("0", items);
		}
	}

	/** Fills the views of generateUI from the loaded page; runs on the UI thread. */
	private void updateUI() {
		if (resultAfterInsertIntoTemplate == null) {
			return;
		}
		getSherlockActivity().getSupportActionBar().setTitle(localizedTitle);
		// The base URL lets the page load its stylesheets and images from the template folder.
		webView.loadDataWithBaseURL(TEMPLATE_BASE, resultAfterInsertIntoTemplate, "text/html", "UTF-8", null);
		if (photoURLs.size() > 0) {
			photoView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(photoURLs.get(0), photoView);
		}
		// Without any nearby item the list stays empty, so no lone "near" header is shown.
		boolean hasNearby = nearbyItems.size() > 2 || !nearbyItems.get("Touren").isEmpty() || !nearbyItems.get("POI").isEmpty();
		nearbyAdapter.setObjectsWithCategoryData(hasNearby ? (HashMap) nearbyItems : null);
		nearbyAdapter.notifyDataSetChanged();
		setUpRating();
	}

	/**
	 * The detail fragment manager shows ratingCounterLayout in the action bar when rating is on
	 * for this type; the counter then gets the item's vote count and a tap casts a vote.
	 */
	private void setUpRating() {
		View ratingLayout = getSherlockActivity().findViewById(R.id.ratingCounterLayout);
		final String ratingType = detail_type >= 0 && detail_type < RATING_TYPES.length ? RATING_TYPES[detail_type] : null;
		// Nothing is set up when the action bar has no counter, the counter is hidden, or the type
		// cannot be rated.
		if (ratingLayout == null || ratingLayout.getVisibility() != View.VISIBLE || ratingType == null) {
			return;
		}
		fetchRatingCount();
		ratingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The queue holds "<type>/<id>" so the vote goes to the same resource the count
				// comes from; an item already voted for or queued is not added again.
				String ratingID = ratingType + "/" + detail_id;
				SharedPreferences pref = getSherlockActivity().getSharedPreferences("rating", Context.MODE_PRIVATE);
				String queue = pref.getString("ratingQueue", "");
				// Splitting "" gives [""], so an empty queue or vote list never contains an id.
				if (!Arrays.asList(queue.split(",")).contains(ratingID)
						&& !Arrays.asList(pref.getString("alreadyVoted", "").split(",")).contains(ratingID)) {
					// commit writes at once, so the task started below already sees the new entry.
					pref.edit().putString("ratingQueue", queue.equals("") ? ratingID : queue + "," + ratingID).commit();
				}
				// Runs on every tap, also when nothing new was queued, so earlier queued votes get
				// another send.
				new DravirexEngineRatingQueueTask(getSherlockActivity()) {
					@Override
					protected void onPostExecute(Boolean result) {
						// The task can end after the fragment was detached; the count is then not
						// fetched.
						if (isAdded()) {
							fetchRatingCount();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	private void fetchRatingCount() {
		if (DravirexEngineCommon.ratingFetchFromRemote) {
			// setUpRating only calls this for types with a non-null RATING_TYPES entry.
			new DravirexEngineRatingCountGetter(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RATING_TYPES[detail_type], "" + detail_id);
		}
	}

	@Override
	public void ratingCountFetchedFromRemote(int ratingCount) {
		// The count can arrive after the fragment was detached, when there is no activity to look
		// up the view in.
		if (!isAdded()) {
			return;
		}
		TextView counter = (TextView) getSherlockActivity().findViewById(R.id.tv_ratingCounter);
		if (counter != null) {
			counter.setText("" + ratingCount);
		}
	}

	@Override
	public void ratingCountFetchFailedFromRemote() {
		// The counter keeps what it showed before.
	}

	@Override
	public void tourList_setOnClickOnAccessoryView(DravirexEngineBean selectedItem, ImageView toSetOn) {
		// Downloads are offered in the result lists, not among the nearby items.
		toSetOn.setVisibility(View.GONE);
	}

	/** A tap on a nearby item opens its own detail screen on top of this one. */
	@Override
	public void tourList_createContextMenuAndClickListener(final DravirexEngineBean object, DravirexEngineListViewTourPOIItem item) {
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getSherlockActivity(), DravirexEngineDetailFragmentManager.class);
				intent.putExtra("id", object.getId());
				// Only exact classes are matched; every other bean opens as a POI.
				if (object.getClass().equals(DravirexEngineTour.class)) {
					intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode());
				} else if (object.getClass().equals(DravirexEngineArticle.class)) {
					intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode());
				} else {
					intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
				}
				startActivity(intent);
			}
		});
	}

	/** Runs fetchData off the UI thread and fills the views when the fragment still shows them. */
	private class DetailTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			fetchData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (resultAfterInsertIntoTemplate == null) {
				// A failed load is tried again the next time the view is built.
				task = null;
			} else if (isAdded() && getView() != null) {
				updateUI();
			}
		}
	}
}
