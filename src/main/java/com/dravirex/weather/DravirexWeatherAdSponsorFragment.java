/*
 * Extends the engine weather fragment with sponsored article items chosen for today's and
 * tomorrow's forecast. parsingXML runs the parent parser first, then queries the local database
 * for each day's symbol code and stores the picks in adItemsToday and adItemsTomorrow.
 * normalLayout runs after the parent has built a day's layout. It greys the date and forecast
 * headers and inserts a sponsor block built from that day's list. The lists must therefore be
 * filled before layout; a null list just leaves the day without sponsors. Tapping a sponsor item
 * opens the article in the engine detail screen.
 */
package com.dravirex.weather;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dravirex.R;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineListViewTourPOIItem;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.weather.DravirexEngineWeatherFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Weather fragment that adds sponsored article items, picked from the local database by weather symbol code and current month.
 */

public class DravirexWeatherAdSponsorFragment extends DravirexEngineWeatherFragment {
	/**
	 * Shared image options for every thumbnail. An empty URI shows a transparent image, and
	 * RGB_565 uses half the memory per pixel of ARGB_8888. Images are cached on disc and fade in
	 * over 300 ms.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(android.R.color.transparent).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.resetViewBeforeLoading(true).showStubImage(DravirexEngineCommon.preLoadDrawableSmall).cacheOnDisc(true).displayer(new FadeInBitmapDisplayer(300)).build();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Stays null until parsingXML finds a non-empty symbol code for the day. Null means
	 * normalLayout adds no block.
	 */
	ArrayList<DravirexEngineArticle> adItemsToday = null;
	ArrayList<DravirexEngineArticle> adItemsTomorrow = null;

	/**
	 * Walks the tree depth-first. Plain views are removed, and nested groups are emptied
	 * recursively but kept in place. The first AdapterView found is removed and stops the loop for
	 * this level, leaving any later siblings. For children [TextView, LinearLayout], the TextView
	 * is removed and i drops back to 0, so the LinearLayout, now at index 0, is still visited.
	 */
	private void removeAllChildViews(ViewGroup layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ViewGroup) {
				if (child instanceof AdapterView) {
					layout.removeView(child);
					break;
				} else {
					removeAllChildViews((ViewGroup) child);
				}
			} else {
				layout.removeView(child);
				// The next child moved into this index.
				i--;
			}
		}
	}

	@Override
	protected void normalLayout(View layout, boolean isToday) {
		super.normalLayout(layout, isToday);

		// error is set by the parent. When it is set, only the parent's layout is shown, without
		// restyling or sponsors.
		if (error) {
			return;
		}

		TextView dateField = (TextView) layout.findViewById(R.id.weather_dateField);
		dateField.setBackgroundColor(Color.rgb(230, 230, 230));
		dateField.setTextColor(Color.rgb(99, 99, 99));

		// The forecast title is looked up on the fragment's root view, not on this day's layout,
		// so the same view is restyled on every call.
		TextView forecastText = (TextView) getView().findViewById(R.id.weather_forecast_title);
		forecastText.setBackgroundColor(Color.rgb(230, 230, 230));
		forecastText.setTextColor(Color.rgb(99, 99, 99));

		if (isToday) {
			if (adItemsToday != null) {
				// Index 2 inserts the sponsor block as the third child of the day layout. The
				// layout must be a LinearLayout for this cast.
				layoutAddSponsor(adItemsToday, (LinearLayout) layout, 2);
			}

		} else {
			if (adItemsTomorrow != null) {
				layoutAddSponsor(adItemsTomorrow, (LinearLayout) layout, 2);
			}
		}

	}

	/**
	 * Removes any block left by an earlier call, found by its id, before building a new one, so
	 * repeated layouts don't stack blocks. A null or empty list leaves the day with no block at
	 * all.
	 */
	private void layoutAddSponsor(ArrayList<DravirexEngineArticle> adSponsorItems, LinearLayout layout, int index) {
		LinearLayout adSponsorItemsLl = (LinearLayout) layout.findViewById(R.id.adsponsor_items);
		if (adSponsorItemsLl != null) {
			layout.removeView(adSponsorItemsLl);
			removeAllChildViews(adSponsorItemsLl);
		}

		if (adSponsorItems != null && adSponsorItems.size() > 0) {
			LinearLayout llParent = new LinearLayout(getSherlockActivity());
			llParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			llParent.setOrientation(LinearLayout.VERTICAL);
			// Giving the block this id is what lets the next call find and remove it.
			llParent.setId(R.id.adsponsor_items);
			LayoutInflater inflater = getLayoutInflater(null);
			// Inflating with a null root discards the header root's XML layout params, so it gets
			// the default ones of llParent.
			LinearLayout header = (LinearLayout) inflater.inflate(R.layout.adsponsor_header, null);
			header.setBackgroundColor(Color.rgb(180, 180, 180));
			TextView adsTitle = (TextView) header.findViewById(R.id.adSponsorHeaderTitleText);
			adsTitle.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

			llParent.addView(header);

			for (int i = 0; i < adSponsorItems.size(); i++) {
				// Declared final so the click listener below can capture it.
				final DravirexEngineArticle article = adSponsorItems.get(i);
				DravirexEngineListViewTourPOIItem adsponsorItem = new DravirexEngineListViewTourPOIItem(getSherlockActivity());
				// tour poi item selector
				StateListDrawable stateListDrawable = new StateListDrawable();
				int pressedColor = Color.rgb(190, 190, 190);
				// The first matching state wins. Selected and pressed items show grey 190, and
				// idle items show the lighter grey 234.
				stateListDrawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(pressedColor));
				stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
				stateListDrawable.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, new ColorDrawable(Color.rgb(234, 234, 234)));

				adsponsorItem.setBackgroundColor(Color.TRANSPARENT);
				adsponsorItem.setPadding(0, 0, 0, 0);

				adsponsorItem.setBackgroundDrawable(stateListDrawable);

				adsponsorItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Articles without an id are shown but do nothing when tapped.
						if (article.getId() == null) {
							return;
						}

						Intent intent = new Intent(getSherlockActivity(), DravirexEngineDetailFragmentManager.class);
						intent.putExtra("id", article.getId());
						intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode());
						startActivity(intent);
					}
				});

				adsponsorItem.findViewById(R.id.separatorLine).setVisibility(View.VISIBLE);
				adsponsorItem.findViewById(R.id.separatorLine).setBackgroundColor(Color.rgb(190, 190, 190));

				adsponsorItem.findViewById(R.id.tour_poi_content_tourDetails).setVisibility(View.GONE);
				adsponsorItem.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.GONE);
				adsponsorItem.findViewById(R.id.tour_poi_content_description).setVisibility(View.VISIBLE);
				adsponsorItem.setDescriptionText(article.getDescription());
				adsponsorItem.setTitleText(article.getTitle());
				adsponsorItem.getMarkerImageView().setImageDrawable(null);

				ImageView thumView = adsponsorItem.getThumImageView();

				String imageUrl = article.getImageURL();
				// Only articles with a non-empty small image URL load a thumbnail. With the
				// extra-large layout flag set, the large URL is used instead.
				if (imageUrl != null && imageUrl.length() > 0) {
					if (DravirexEngineCommon.useNewExtraLargeLayoutForListView) {
						imageUrl = article.getImageURLLarge();
					}
					// The tag records the web URL before it may be replaced by a local path below.
					thumView.setTag(imageUrl);
					String articleId = article.getId();
					String destPath = DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + articleId + "/";
					File destFolder = new File(destPath);
					// If the article's download folder exists, the image is read from the file in
					// that folder whose name is the MD5 of the URL, e.g. "<downloads>/42/<md5>".
					if (destFolder.exists()) {
						String imageUrlMD5String = "" + imageUrl;
						imageUrlMD5String = DravirexEngineCoreUtils.md5(imageUrlMD5String);
						String path = destPath + imageUrlMD5String;
						imageUrl = path;
					}
					if (!imageUrl.startsWith("http")) {
						imageUrl = "file://" + imageUrl;
					}
					imageLoader.displayImage(imageUrl, thumView, options);
				}

				llParent.addView(adsponsorItem);
			}

			layout.addView(llParent, index);

		}
	}

	// fetch adItems
	@Override
	protected void parsingXML() {
		// The parent parse fills symbolCodeToday, symbolCodeTomorrow and error, which are all
		// checked after it.
		super.parsingXML();

		if (error) {
			return;
		}

		if (symbolCodeToday != null && !symbolCodeToday.equals("")) {
			adItemsToday = fetchAdsForSymbolCode(symbolCodeToday);
		}
		if (symbolCodeTomorrow != null && !symbolCodeTomorrow.equals("")) {
			adItemsTomorrow = fetchAdsForSymbolCode(symbolCodeTomorrow);
		}
	}

	private ArrayList<DravirexEngineArticle> fetchAdsForSymbolCode(String symbolCode) {

		if (symbolCode == null || symbolCode.length() == 0) {
			return null;
		}

		try {
			Log.v("top21", "fetch adSponsorItems for symbol code: " + symbolCode);
			// The month column is chosen by name at run time, so column 4 of each row holds the
			// current month's value. A value of 1 counts as matching the current month.
			String query = "" + "SELECT DISTINCT SA.ID, SAT.TITLE, SAT.TEASER_STRING, SP.RETINA_URL, SA."
					+ DravirexEngineCoreUtils.getCurrentMonthName() + ", SAWI.WEATHER_CHAR, SP.THUMB_LARGE_URL"
					+ " FROM DRAVIREX_ARTICLES SA"
					+ " JOIN DRAVIREX_ARTICLE_TRANSLATIONS SAT ON SAT.ID = SA.ID"
					+ " JOIN DRAVIREX_PHOTOS SP ON SA.ID = SP.ITEM_ID"
					+ " JOIN DRAVIREX_ARTICLE_WEATHER_ICONS SAWI ON SAWI.ARTICLE_ID = SA.ID"
					+ " WHERE SP.ITEM_TYPE = 'Article'"
					+ " AND SAT.LANG = ?"
					+ " AND SP.position=1"
					+ " AND SA.ARTICLE_TYPE='adSponsor'" + " ORDER BY SA.ID ASC";

			Log.v("top21", "adSponsorItems sql = " + query);
			String langCodes = DravirexEngineCoreUtils.getSupportedLanguages();
			// The supported-languages string is bound to the single LANG placeholder.
			Cursor cr = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(query, new String[] { langCodes });

			ArrayList<DravirexEngineArticle> allAdsArray = new ArrayList<DravirexEngineArticle>();
			ArrayList<DravirexEngineArticle> allAdsArrayWithCurrentWeather = new ArrayList<DravirexEngineArticle>();
			ArrayList<DravirexEngineArticle> allAdsArrayWithCurrentMonth = new ArrayList<DravirexEngineArticle>();
			ArrayList<DravirexEngineArticle> allAdsArrayWithCurrentWeatherAndCurrentMonth = new ArrayList<DravirexEngineArticle>();

			// The joins yield one row per weather icon of an article, so an article can come back
			// several times. contains(), which relies on the article's equals, keeps each list
			// free of duplicates. Example: article 5 has icon rows 'a' then 'b', the symbol is
			// 'b', and the month value is 0. The first row adds it only to allAdsArray; the second
			// adds it to the weather list.
			while (cr.moveToNext()) {
				DravirexEngineArticle ad = new DravirexEngineArticle();
				ad.setId(cr.getString(0));
				ad.setTitle(cr.getString(1));
				ad.setDescription(cr.getString(2));
				ad.setImageURL(cr.getString(3));
				ad.setImageURLLarge(cr.getString(6));
				String weatherCode = cr.getString(5);
				int monthValue = cr.getInt(4);

				if (!allAdsArray.contains(ad)) {
					allAdsArray.add(ad);
				}
				if (!allAdsArrayWithCurrentWeather.contains(ad) && weatherCode.equals(symbolCode)) {
					allAdsArrayWithCurrentWeather.add(ad);
				}
				if (!allAdsArrayWithCurrentMonth.contains(ad) && monthValue == 1) {
					allAdsArrayWithCurrentMonth.add(ad);
				}
				if (!allAdsArrayWithCurrentWeatherAndCurrentMonth.contains(ad) && weatherCode.equals(symbolCode) && monthValue == 1) {
					allAdsArrayWithCurrentWeatherAndCurrentMonth.add(ad);
				}
			}
			cr.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			ArrayList<DravirexEngineArticle> toReturn = new ArrayList<DravirexEngineArticle>();
			// Falls back from the narrowest to the widest match: weather and month, then weather
			// only, then month only, then any sponsor. Only the first non-empty list is passed to
			// getTwoRandomItemsFromArray.
			if (allAdsArrayWithCurrentWeatherAndCurrentMonth.size() > 0) {
				toReturn.addAll(DravirexEngineCoreUtils.getTwoRandomItemsFromArray(allAdsArrayWithCurrentWeatherAndCurrentMonth));
			} else if (allAdsArrayWithCurrentWeather.size() > 0) {
				toReturn.addAll(DravirexEngineCoreUtils.getTwoRandomItemsFromArray(allAdsArrayWithCurrentWeather));
			} else if (allAdsArrayWithCurrentMonth.size() > 0) {
				toReturn.addAll(DravirexEngineCoreUtils.getTwoRandomItemsFromArray(allAdsArrayWithCurrentMonth));
			} else if (allAdsArray.size() > 0) {
				toReturn.addAll(DravirexEngineCoreUtils.getTwoRandomItemsFromArray(allAdsArray));
			}
			// Only the temporary lists are cleared. toReturn was filled with addAll, so it keeps
			// its own references.
			allAdsArray.clear();
			allAdsArrayWithCurrentWeather.clear();
			allAdsArrayWithCurrentMonth.clear();
			allAdsArrayWithCurrentWeatherAndCurrentMonth.clear();

			Log.v("top21", "got " + toReturn.size() + " adSponsorItems for symbol code " + symbolCode);
			return toReturn;
		} catch (Exception e) {
			// Any failure in the query or while reading rows ends here and yields null, so that
			// day shows no sponsor block.
			e.printStackTrace();
		}
		return null;
	}

}
