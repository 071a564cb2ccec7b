/*
 * Extends the engine's detail screen with sponsor recommendations. For a tour, fetchData matches
 * the tour's twelve month flags against those of each adSponsor article in the current language.
 * It picks items from the best-matching group, prepends a header bean, and stores the list under
 * "adSponsorItems" in nearbyItems. generateUI sets the action bar title once template output
 * exists, and getArticleDetail turns the ADSPONSOR_LINK marker into a shop link.
 */
package com.dravirex.detail;

import android.database.Cursor;
import android.widget.ListView;

import com.dravirex.R;
import com.dravirex.DravirexCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragment;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class DravirexDetailFragment extends DravirexEngineDetailFragment {

	/**
	 * Picked sponsor items with a header bean at index 0. It is set to null when fetching throws,
	 * and keeps its previous value when no article is picked.
	 */
	ArrayList<DravirexEngineBean> adsArray = null;
	
	protected ListView generateUI() {
		ListView view = super.generateUI();
		// The title is applied, and forceUpdateUI is set, only when the template produced
		// non-empty output.
		if(resultAfterInsertIntoTemplate != null && !resultAfterInsertIntoTemplate.equals("")) { 
			getSherlockActivity().getSupportActionBar().setTitle(localizedTitle);
			forceUpdateUI = true;
		}
		return view;
	}

	protected void fetchData() {
		super.fetchData();
		try {
			// detail type 1 is a tour
			if(detail_type == 1) {
				// Column 0 is ID, so columns 1 to 12 are January to December. If no tour row
				// exists, reading a column throws and the catch below clears adsArray.
				Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT SA.ID, SA.JANUARY, SA.FEBRUARY, SA.MARCH, SA.APRIL, SA.MAY, SA.JUNE, SA.JULY, SA.AUGUST, SA.SEPTEMBER, SA.OCTOBER, SA.NOVEMBER, SA.DECEMBER FROM DRAVIREX_TOURS SA WHERE SA.ID = ? LIMIT 1",detail_id);			
				c.moveToFirst();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				for(int i=0;i<12;i++) {
					ids.add(c.getInt(i+1));
				}
				c.close();
				String currentLanguage = DravirexEngineCoreUtils.getSupportedLanguages();
				
				// Article month flags start at column 4, after ID, title, teaser and image URL;
				// only each article's photo at position 1 is joined.
				String sqlQuery = "SELECT DISTINCT SA.ID, SAT.TITLE, SAT.TEASER_STRING, SP.RETINA_URL, SA.JANUARY, SA.FEBRUARY, SA.MARCH, SA.APRIL, SA.MAY, SA.JUNE, SA.JULY, SA.AUGUST, SA.SEPTEMBER, SA.OCTOBER, SA.NOVEMBER, SA.DECEMBER FROM DRAVIREX_ARTICLES SA "   
						+"JOIN DRAVIREX_ARTICLE_TRANSLATIONS SAT "   
						+"ON SAT.ID = SA.ID " 
						+"JOIN DRAVIREX_PHOTOS SP "   
						+"ON SA.ID = SP.ITEM_ID "
						+"WHERE SP.ITEM_TYPE = 'Article' " 
						+"AND SAT.LANG = ? "
						+"AND SP.position=1 "
						+"AND SA.ARTICLE_TYPE='adSponsor' "
						+"ORDER BY SA.ID";
				
				Cursor articleCursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlQuery,new String[]{currentLanguage});
				ArrayList<DravirexEngineArticle> localItems = new ArrayList<DravirexEngineArticle>();
				ArrayList<DravirexEngineArticle> oneMonthItems = new ArrayList<DravirexEngineArticle>();
				ArrayList<DravirexEngineArticle> currentMonthItems = new ArrayList<DravirexEngineArticle>();
				while(articleCursor.moveToNext()) {
					DravirexEngineArticle anArticle = new DravirexEngineArticle();
					anArticle.setId(articleCursor.getString(0));
					anArticle.setTitle(articleCursor.getString(1));
					anArticle.setDescription(articleCursor.getString(2));
					anArticle.setImageURL(articleCursor.getString(3));
					// contains skips an article already collected, judged by
					// DravirexEngineArticle's equals, so rows repeated by the joins do not add
					// extra entries.
					if(!localItems.contains(anArticle)) {
						localItems.add(anArticle);
					}
					int index = 0;
					ArrayList<Integer> monthIDS = new ArrayList<Integer>();
					for(int i=0;i<12;i++) {
						monthIDS.add(articleCursor.getInt(i+4));
					}
					Iterator<Integer> it = monthIDS.iterator();
					int monthCount = 0;
					while(it.hasNext()) {
						Integer nextID = it.next();
						Integer monthID = ids.get(index);
						// A month counts only when both the article and the tour have flag 1 for
						// it. For example, if the tour is flagged January and March and an article
						// only March, it joins oneMonthItems at index 2. It also joins
						// currentMonthItems when the current month number is 3 (index 2 + 1).
						if(nextID == 1 && monthID == 1) {
							if(!oneMonthItems.contains(anArticle)) {											
								oneMonthItems.add(anArticle);
							}
							if(DravirexEngineCoreUtils.getCurrentMonthNumber() == monthCount+1) {
								if(!currentMonthItems.contains(anArticle)) {
									currentMonthItems.add(anArticle);
								}
							}
						}
						index++;
						monthCount++;
					}
				}
				articleCursor.close();
				DravirexEngineDatabaseConnector.getInstance().closeDB();

				ArrayList<DravirexEngineBean> randomArray = new ArrayList<DravirexEngineBean>();
				// Priority is articles matching the current month, then any shared month, then all
				// sponsor articles; if every group is empty, randomArray stays empty and adsArray
				// is not replaced.
				if(currentMonthItems.size() > 0) {
					randomArray.addAll(DravirexEngineCoreUtils.getTwoRandomItemsFromArray(currentMonthItems));
				} else if(oneMonthItems.size() > 0) {
					randomArray.addAll(DravirexEngineCoreUtils.getTwoRandomItemsFromArray(oneMonthItems));
				} else if(localItems.size() > 0) {
					randomArray.addAll(DravirexEngineCoreUtils.getTwoRandomItemsFromArray(localItems));
				}
				currentMonthItems.clear();
				oneMonthItems.clear();
				localItems.clear();

				if(randomArray.size() > 0) {
					adsArray = randomArray;
				}

			}
		} catch(Exception e) {
			e.printStackTrace();
			adsArray = null;
		}
		// The header bean is inserted at index 0 so it renders above the picked items, and the
		// list is stored under "items" in a fresh map for "adSponsorItems".
		if(adsArray != null) {
			HashMap<String,Object> newMap = new HashMap<String, Object>();
			DravirexEngineBean dealOfTheWeekBean = new DravirexEngineBean(getString(R.string.dravirexTourAdSponsorRecom),true);
			dealOfTheWeekBean.setExtraLargeHeader();
			dealOfTheWeekBean.setImageRes(R.drawable.adsponsor_logo_white);
			adsArray.add(0,dealOfTheWeekBean);
			newMap.put("items", adsArray);
			nearbyItems.put("adSponsorItems",new TreeMap<String, Object>());
			nearbyItems.get("adSponsorItems").putAll(newMap);
		}
	}
	
	@Override
	public String getArticleDetail() throws Exception, IOException {
		// The \b word boundaries replace ADSPONSOR_LINK only as a whole word, each occurrence
		// becoming a bold underlined link to DravirexCommon.adSponsorShopURL.
		return super.getArticleDetail().replaceAll("\\bADSPONSOR_LINK\\b", "<br><br><a style='font-weight:bold;text-decoration:underline;' href='"+DravirexCommon.adSponsorShopURL+"'>"+getString(R.string.adsponsor_shop_link_text)+"</a>");
	}
	
}
