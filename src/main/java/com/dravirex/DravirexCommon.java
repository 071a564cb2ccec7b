package com.dravirex;

import android.content.Context;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.File;

import org.osmdroid.util.GeoPoint;

/**
 * App-specific overrides of the shared DravirexEngineCommon settings, applied from
 * DravirexApplication.onCreate.
 */
public class DravirexCommon extends DravirexEngineCommon{
	
	public static String adSponsorShopURL = "http://www.sponsor-shop.example/shop/";
	


	/**
	 * Sets storage paths, feature flags, server paths, map bounds and the start point. It must run
	 * before code that reads these static fields.
	 */
	public static void initValuesWhenOverride(Context activityContext) {
		appContext = activityContext;
		
		try {
			// A stored base directory is used only while it still exists. Otherwise the external
			// files directory "appdata" is used.
			DravirexEngineCommon.DRAVIREX_BASIC_DIR = appContext.getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString("app_basic_dir",null);
			if(DravirexEngineCommon.DRAVIREX_BASIC_DIR==null || !new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR).exists()) {
		    	DravirexEngineCommon.DRAVIREX_BASIC_DIR = appContext.getExternalFilesDir("appdata").toString()+File.separator;
			}

			// getExternalCacheDir can return null when external storage is unavailable. The
			// toString call then throws, and the catch below sets both paths to null.
			DravirexEngineCommon.DRAVIREX_CACHE_DIR = appContext.getExternalCacheDir().toString()+File.separator;
	    
			DravirexEngineCommon.updatePathVars();
	    }
		catch(Exception e) {
			// If this catch runs, both directories stay null, and code using them must handle that
			// case.
			DravirexEngineCommon.DRAVIREX_BASIC_DIR = null;
			DravirexEngineCommon.DRAVIREX_CACHE_DIR = null;
		}

		

		//
		// Configs die bei jedem Override gesetzt werden sollte
		//
		alwaysIsPoiCom = false;


		
		// FALLBACK_LANGUAGE is one of SUPPORTED_LANGUAGES.
		SUPPORTED_LANGUAGES = new String[]{"de","it","en"};
		FALLBACK_LANGUAGE = "en";


		// activate / deactivate qr code reader
		enableQRReader = true;
		
		// activate lage layout for listview for nicer grid and borders around items
		useNewExtraLargeLayoutForListView = true;

		
		
        // for loading image
        preLoadDrawableSmall = R.drawable.placeholder_large;
		
        // Set true to show nearby header
        showNearbyHeader = true;
        
		// original colors change if needed
		TOUR_COLOR = DRAVIREX_STANDARD_COLOR;
		MAGAZIN_COLOR = DRAVIREX_STANDARD_COLOR;
		POIS_COLOR = DRAVIREX_STANDARD_COLOR;
		
		
		// ### REGION / Category INFO ###
		categoryInfoActive = false;
		// active / deactivate info for region (regional infos) in app
		regionInfoActive = false;				
		
		// enable or disable combine both sides in weather forecast
		combineTodayAndTomorrowWeather = true;
		

		//CHANGE IF YOU HAVE MORE Regions or other structur
		DRAVIREX_DB_URL = DravirexEngineCommon.DRAVIREX_SERVER+"/api/v3/dravirex-db-all-provinces.zip";
		// The database download uses API v3, but the update check uses v4 and is a path relative
		// to the server.
		ARE_THERE_UPDATES_JSON_PATH = "/api/v4/database_update_all_provinces.json";
		

		// show exit dialog if back pressed and in root dir -> main
		showExitConfirmDialog = true;
		
		
		// enable top image slider
		topImageSliderActive = true;

		

		
		// activate filter by subcategory for pois
		enableSubcatFilterPOI = true;		
		
		shouldFetchAllToursInListView = true;
		enableToursWinterSummerFilter = false;

		
		// separate categories in list view
		enableCategorySeparationForPOI = false;
		enableCategorySeparationForTour = false;

		
		// enable rating and fetch ratings from remote
		ratingFetchFromRemote = true;
		ratingActive = true;
	
		// do magazin rating happen in app ?! deactivate if the app show nothing and is not on phone in list
		enableAppRatingMagazin = false;
		enableAppRatingPoiCOM = false;
		

		enableCustomActionBarForDetailView =  true;
		detailClassName = "com.dravirex.detail.DravirexDetailFragment";
		weatherClassName = "com.dravirex.weather.DravirexWeatherAdSponsorFragment";
		adsponsorClassName = "com.dravirex.DravirexAdSponsorFragmentManager";
		

		
		// activate region filter in region infos
		enableRegionFilter = false;
		
		// activated if list should be filtered by radius
		activateRadiusForListViewFiltering = true;
		
		
		
		
	    //
	    // MAP specific overrides
	    //
		
		TILESERVER = new String[]{"http://tsmap.example/tiles/"};
		DRAVIREX_OSM_TILE_NAME = "dravirex_map_v4";
		DRAVIREX_OSM_FILE_TYPE = ".png";

		MAP_MIN_ZOOMLEVEL = 8;
      
		// Map bounds in degrees. North is greater than south and east is greater than west.
		BOUND_north = 48.1104;
		BOUND_east = 14.00096;
		BOUND_south = 44.848513;
		BOUND_west = 8.92481;	
		
		
		// regions which should access with Settings Item "Regions"
		downloadableRegionalMaps = new int[]{};

	
		// calc again if COMMON fields are set and appcontext is available
		updateMapCenter(activityContext);
   }


	

	/**
	 * Picks the map start point from the province id. Ids 1 and 70 have their own centres, and any
	 * other id, including unknown ones, gets the default.
	 */
	public static void updateMapCenter(Context c) {
		if(DravirexEngineCoreUtils.getProvinceId(c)==1) {
			MAP_START_GEO = new GeoPoint(46.0804561,11.0852507);
		}
		else if(DravirexEngineCoreUtils.getProvinceId(c)==70) {
			MAP_START_GEO = new GeoPoint(46.1476177,12.1341309);
		}
		else {
			MAP_START_GEO = new GeoPoint(46.5067,11.3667);
		}
	}
	

	
}
