/*
 * Holds the engine's process-wide configuration as mutable static fields: feature flags, colours,
 * fonts, server and tile URLs, map bounds and zoom limits, preference and extra key strings, and
 * storage paths. The storage paths hang off DRAVIREX_BASIC_DIR and DRAVIREX_CACHE_DIR, which start
 * unset and are filled in at run time. defaultAfterActions reads the saved base directory from
 * preferences or falls back to the app's external files directory, sets the cache directory, calls
 * updatePathVars to rebuild every derived path, then applies a fixed set of flag and colour
 * values. appContext must be assigned before defaultAfterActions, updateLanguage or
 * renameMainFolder, and renameMainFolder does nothing until the base directory is set.
 */
package com.dravirex.engine.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Environment;

import com.dravirex.engine.map.MapDownload;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * The class has only static members and is abstract, so it is not instantiated directly; every
 * field is one shared value for the whole process.
 */
public abstract class DravirexEngineCommon {

    /**
     * Read by updateLanguage, renameMainFolder and defaultAfterActions. In defaultAfterActions a
     * null appContext throws inside the try block, so both directories end up null instead of the
     * call failing.
     */
    public static android.content.Context appContext;
    public static Class<?> mainApplicationClassName;

    public static boolean disableABCSorting = true;
    public static boolean forceShowDifficultyLevel = false;

    /**
     * The trailing slash lets this be appended straight onto a directory that already ends with
     * File.separator, as the cache directory set in defaultAfterActions does, giving a path like
     * "<cache>/json/".
     */
    public static String JSON_DIR_NAME = "json/";

    /**
     * DRAVIREX_BASIC_DIR is declared further down, so during static initialisation it is still null
     * here and Java string concatenation yields "nulljson/". The value is only usable after
     * updatePathVars() has run.
     */
    public static String JSON_LOCAL_PATH = DravirexEngineCommon.DRAVIREX_BASIC_DIR
            + DravirexEngineCommon.JSON_DIR_NAME;

    public static boolean detailViewIconsAtTop = false;
    public static boolean updateFontAndMarkers = true;
    public static boolean showNearbyHeader = false;

    public static String DRAVIREX_USERNAME = "appuser";
    public static String DRAVIREX_PASSWORD = "YOUR_PASSWORD";

    public static String DRAVIREX_SERVER = "https://tourdata.example";

    /**
     * Built once from DRAVIREX_SERVER at class load, and updatePathVars does not rebuild it, so a
     * later change to DRAVIREX_SERVER alone leaves this URL on the old host.
     */
    public static String DRAVIREX_DB_URL = DRAVIREX_SERVER + "/api/v3/dravirex-db.zip";
    /**
     * Holds only a path beginning with "/" and no host, unlike DRAVIREX_DB_URL, which already
     * includes the server.
     */
    public static String ARE_THERE_UPDATES_JSON_PATH = "/api/v4/database_update.json";

    public static String COORDS_SEPARATOR = " ";

    public static int DEFAULT_SUBREGION_ID = 0;
    /**
     * Color.rgb packs the three channels into an ARGB int with full alpha. defaultAfterActions
     * later overwrites this with STANDARD_COLOR, which starts with the same channels.
     */
    public static int DRAVIREX_STANDARD_COLOR = Color.rgb(38, 152, 210);

    public static int DRAVIREX_COLORED_BUTTON_COLOR = Color.rgb(38, 152, 210);

    public static int DRAVIREX_REGION_BUTTON_DEFAULT_COLOR = Color.rgb(176, 176, 176);
    public static int CAT_SUBCAT_ICON_COLOR = Color.BLACK;

    public static int DRAVIREX_HEADER_COLOR = Color.LTGRAY;

    /**
     * defaultAfterActions copies this one value into DRAVIREX_STANDARD_COLOR, TOUR_COLOR,
     * POIS_COLOR and MAGAZIN_COLOR, so after that call it is the single source for all four.
     */
    public static int STANDARD_COLOR = Color.rgb(38, 152, 210);
    public static int TOUR_COLOR = Color.rgb(139, 162, 118);
    public static int POIS_COLOR = Color.rgb(130, 68, 89);
    public static int MAGAZIN_COLOR = Color.rgb(137, 172, 191);

    public static boolean enableCategorySeparationForPOI = true;
    public static boolean enableCategorySeparationForTour = true;
    public static boolean enableCategorySeparationForMagazin = false;

    public static boolean enableCustomActionBarForDetailView = false;

    /**
     * These are resource ids from the app's generated R class, not drawables themselves.
     */
    public static int preLoadDrawableSmall = R.drawable.dravirex_placeholder_thumb;
    public static int preLoadDrawableBig = R.drawable.placeholder_big;

    /**
     * This copies a reference that is still null at this point, so the field is null rather than
     * the text "null" until updatePathVars assigns it; only the concatenations below turn the null
     * into a "null" prefix.
     */
    public static String DRAVIREX_DB_PATH = DravirexEngineCommon.DRAVIREX_BASIC_DIR;
    public static String DRAVIREX_DB_FILENAME = "dravirex.sqlite";
    /**
     * This is built once from the path and file name. If either is reassigned later, DRAVIREX_DB
     * stays stale until updatePathVars() recomputes it.
     */
    public static String DRAVIREX_DB = DRAVIREX_DB_PATH + DRAVIREX_DB_FILENAME;

    public static String SENTERS_USER_DB_FILENAME = "dravirex_user.sqlite";
    /**
     * This is built from DRAVIREX_DB_PATH, so it also holds a "null" prefix until updatePathVars()
     * runs.
     */
    public static String DRAVIREX_USER_DB = DRAVIREX_DB_PATH + SENTERS_USER_DB_FILENAME;

    /**
     * DRAVIREX_BASIC_DIR is still null at class load, so this starts as "nullimage_cache".
     */
    public static String DRAVIREX_IMAGE_CACHE = DravirexEngineCommon.DRAVIREX_BASIC_DIR + "image_cache";

    /**
     * Like the other paths built from DRAVIREX_BASIC_DIR at load time, this starts as
     * "nulldownload/" and becomes real only when updatePathVars runs.
     */
    public static String DRAVIREX_DOWNLOAD = DravirexEngineCommon.DRAVIREX_BASIC_DIR + "download/";

    /**
     * This is derived from DRAVIREX_DOWNLOAD at load time. Changing DRAVIREX_DOWNLOAD alone does not
     * update it; updatePathVars() does.
     */
    public static String DRAVIREX_DOWNLOAD_TOURS = DRAVIREX_DOWNLOAD + "tours";
    public static String DRAVIREX_DOWNLOAD_POIS = DRAVIREX_DOWNLOAD + "pois";
    public static String DRAVIREX_DOWNLOAD_ARTICLE = DRAVIREX_DOWNLOAD + "articles";

    public static Boolean SHOW_WINTER_OPERATION = false;
    public static Boolean SHOW_OVERNIGHT_ACCOMMODATION = false;
    public static Integer CATEGORY_WINTER = 4;

    /**
     * Each entry is a base URL ending in "/", so tile path segments can be appended directly.
     */
    public static String[] TILESERVER = {"http://tiles.tourdata.example/tiles/"};
    public static String[] TILESERVER_WINTER = {"http://mt0.toursprung.com/tiles/dravirex-winter/"};

    /**
     * Bounds are in decimal degrees with north above south and east above west. MAP_START_GEO
     * below falls inside them: 45.4553 ≤ 46.5067 ≤ 48.1104 and 8.99996 ≤ 11.3667 ≤ 14.00096.
     */
    public static double BOUND_north = 48.1104;
    public static double BOUND_east = 14.00096;
    public static double BOUND_south = 45.4553;
    public static double BOUND_west = 8.99996;

    /**
     * The start zoom of 10 lies between the minimum of 9 and the maximum of 15; a new start value
     * should stay inside that range.
     */
    public static int MAP_START_ZOOM_LEVEL = 10;
    public static int MAP_MIN_ZOOMLEVEL = 9;
    public static int MAP_MAX_ZOOMLEVEL = 15;
    public static GeoPoint MAP_START_GEO = new GeoPoint(46.5067,
            11.3667);
    public static boolean scaleTilesonHighRes = true;

    /**
     * Fragment and logger classes are named by fully qualified strings rather than Class
     * references, so a renamed or moved class is not caught at compile time.
     */
    public static String detailClassName = "com.dravirex.engine.detail.DravirexEngineDetailFragment";
    public static String weatherClassName = "com.dravirex.engine.weather.DravirexEngineWeatherFragment";

    public static String adsponsorClassName = null;

    public static String remoteLogClassName = "com.dravirex.engine.utils.DravirexRemoteLogger";

    public static String WEATHER_FONT = "sentreswettera-webfont.ttf";
    public static String WEATHER_ICON_COLOR = "#000000";
    public static String WEATHER_TITLE_BACKGROUND_COLOR = "#C4C4C4";
    public static String WEATHER_TITLE_COLOR = "#000000";

    public static String SANS_OT_BOLD = "ChambersSansOT-Bld.ttf";
    public static String LAUNCH_MENU_FONT = SANS_OT_BOLD;
    public static String SANS_OT = "ChambersSansOT.ttf";
    public static String POI_SYMBOL_FONT = "sentrespoi-webfont.otf";
    public static String FONTAWESOME_SYMBOL_FONT = "fontawesome-webfont.ttf";
    public static String SANS_BLK = "ChambersSansOT-Blk.ttf";
    public static String SANS_MED = "ChambersSansOT-Med.ttf";
    public static String SUEDTIRO = "SUEDTIRO.ttf";

    public static String MAIN_SPLASH_TITLE_FONT = "ChambersSansOT-Med.ttf";
    public static String WHERE_WHAT_BUTTON_FONT = "ChambersSansOT-Bld.ttf";
    public static String WHERE_WHAT_BUTTON_FONT_RIGHT = "ChambersSansOT-Bld.ttf";
    public static String WHERE_WHAT_START_SEARCH_BUTTON_FONT = "ChambersSansOT-Bld.ttf";
    public static String RATING_TEXT_FONT = "ChambersSansOT-Bld.ttf";
    public static String FILTER_LISTVIEW_FONT = null;

    public static boolean enableAppRating = true;
    public static boolean enableAppRatingPoi = true;
    public static boolean enableAppRatingPoiCOM = true;
    public static boolean enableAppRatingTour = true;
    public static boolean enableAppRatingMagazin = true;
    public static boolean showExitConfirmDialog = false;

    public static boolean topImageSliderActive = false;

    /**
     * Three distinct int codes that tell apart database sources; being static final constants,
     * they are inlined into any class that uses them.
     */
    public static final int DB_NONE = 0;
    public static final int DB_ASSET = 1;
    public static final int DB_ONLINE = 2;

    public static boolean downloadableMaps = true;
    public static boolean downloadableToursAndPois = true;
    public static boolean backpackActive = true;
    public static boolean regionInfoActive = true;
    public static boolean categoryInfoActive = true;
    public static boolean impressumActive = true;
    public static boolean emergencyActive = true;
    public static boolean shouldFetchAllToursInListView = false;
    public static boolean useNewLayoutForListView = false;
    public static boolean useNewExtraLargeLayoutForListView = false;
    public static boolean magazinAvailable = false;
    public static boolean disableSectionGroupForNearbyElements = false;
    public static String magazinArticleType = "magazin";
    public static int filterActive = 0;
    public static boolean onlyOneFilter = false;
    public static boolean ratingActive = false;
    public static boolean ratingFetchFromRemote = false;

    /**
     * Eighteen entries, the consecutive values 0 through 17.
     */
    public static int[] downloadableRegionalMaps = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            13, 14, 15, 16, 17};
    public static ArrayList<MapDownload> override_mapdownload = null;

    /**
     * Both maps start empty and are shared, mutable HashMaps, so entries added anywhere are seen
     * everywhere in the process.
     */
    public static Map<String, String> override_cat_color = new HashMap<>();
    public static Map<String, String> override_subcat_color = new HashMap<>();

    public static boolean activateRadiusForListViewFiltering = false;

    public static boolean useSpecialDrawableForNearbyItems = false;

    public static boolean addNativeTitleToDetailView = false;

    public static boolean showNearbyElements = true;

    public static String appType = "normal";

    public static int currentPOI = -1;

    public static boolean dravirexWinterMap = false;

    public static boolean gpsActive = true;
    public static boolean aroundMeActive = true;
    public static boolean enableLoginFunction = true;

    public static boolean enableQRReader = false;

    public static String DRAVIREX_OSM_TILE_NAME = "dravirex_map";
    public static String DRAVIREX_OSM_FILE_TYPE = ".jpg";

    public static String DRAVIREX_OSM_TILE_NAME_WINTER = "dravirex_map_winter";
    public static String DRAVIREX_OSM_FILE_TYPE_WINTER = ".png";

    public static int tracker_update_intervall = 60;

    public static int downloadFiles = 0;

    public static final int CONNECTION_TIMEOUT = 3000;

    /**
     * Evaluates to 300000. As a static final int with a constant initialiser it is inlined at
     * compile time, so callers in other classes must be recompiled to see a change.
     */
    public static final int GPS_EXPIRATION_THRESHOLD = 5 * 60 * 1000;

    public static final boolean LOG_V_ACTIVE = true;
    public static final boolean USE_RETINA_PICS = false;
    /**
     * FALLBACK_LANGUAGE is one of the entries in SUPPORTED_LANGUAGES; keep it in the list if
     * either is edited.
     */
    public static String[] SUPPORTED_LANGUAGES = new String[]{"de", "it"};
    public static String FALLBACK_LANGUAGE = "it";

    public static final String STANDARD_FONT_ID = "standard";

    public static final String SELECTED_TOUR_SEARCH = "selected_tour_search";
    public static final String SELECTED_POI_SEARCH = "selected_poi_search";

    public static final String SELECTED_CATEGORY_FOR_WHERE = "selected_category_id_where";
    public static final String SELECTED_WHOLE_TYROL_FROM_WHERE = "select_whole_tyrol_from_where";
    public static final String SELECTED_REGION_FOR_SUBREGION_VIEW = "select_region_for_subregion_view";
    public static final String SELECTED_POI_CATEGORY_FOR_SUBCATEGORY_VIEW = "selected_poi_category_for_subcategory_view";
    public static final String SELECTED_SUBCATEGORY_FOR_WHERE = "selected_subcategory_id_where";
    public static final String SELECTED_SUBREGION_FOR_WHERE = "selected_sub_region_id_where";

    public static final String SELECTED_ITEM_FOR_DETAIL_VIEW = "selected_item_for_detail_view";

    public static final String SELECTED_ALL_CATEGORIES_AND_POIS = "selecte_all_categories";
    public static final String SELECTED_SUB_POI_ID = "selected_sub_poi_id";
    public static final String SEARCH_VALUE = "search_value";
    public static final String SEARCH_BUTTON_CLICKED = "dravirex_search_button_clicked";

    public static final String SORT_KEY = "sort_key";
    public static final String REGION_KEY = "region_key";
    public static final String CATEGORY_KEY = "category_key";
    public static final String AROUND_ME = "around_me";
    /**
     * Private and used only by setAroundMeRadius and getAroundMeRadius. Changing its text makes
     * any radius already saved under the old key unreadable, so the default comes back.
     */
    private static final String AROUND_ME_RADIUS = "arround_me_radius_settings";
    public static final String MONTH_KEY = "month_key";

    public static final String DRAVIREX_CURRENT_LANGUAGE = "dravirex_current_languge";
    public static final String TAB_CHANGE_PREFERENCE_NAME = "tab_change";
    public static final String DRAVIREX_SELECTED_POI_ID = "selected_poi_id";

    public static final String FROM_SORT_VIEW = "from_sort_view";

    public static final String DRAVIREX_CIRCLE_IS_ACTIVE = "dravirex_circle_is_active";

    public static final String DRAVIREX_POI = "POI";
    public static final String DRAVIREX_TOUR= "Tour";
    public static final String DRAVIREX_ARTICLE = "Article";

    public static final String DRAVIREX_SELECTED_TOUR_ID = "selected_tour_id";
    public static final String DRAVIREX_BACKPACK_TOURS_IDS = "backpack_tour_ids";
    public static final String DRAVIREX_BACKPACK_POIS_IDS = "backpack_poi_ids";

    public static final String DRAVIREX_FORCE_MAP_TO_RELOAD = "force_reload";

    public static final String DRAVIREX_TAB_CHANGED_FORCE_RELOAD_MAP = "dravirex_tab_changed";

    public static final String DRAVIREX_LIST_POI_IDS = "list_poi_ids";
    public static final String DRAVIREX_LIST_TOUR_IDS = "list_tour_ids";
    public static final String DRAVIREX_LIST_MAGAZIN_IDS = "list_magazin_ids";

    /**
     * Declared after the field initialisers that read it, so they all see null during class
     * loading. defaultAfterActions sets it to the saved preference value or to the external files
     * directory plus a trailing separator, and sets it back to null if that fails.
     */
    public static String DRAVIREX_BASIC_DIR;

    public static String DRAVIREX_LEGACY_BASIC_FOLDER;

    public static final int HEADER_TEXT_VIEW_ID = 565678;

    public static final String SP_LAST_UPDATE_GOOD = "splugd";

    public static int HOTELMAIN_HOTELNAME_COLOR = Color.WHITE;

    public static boolean SHOW_NEARBYTOURS_ON_DETAIL_MAP = false;
    public static boolean SHOW_NEARBYTOURS_ON_MAIN_MAP = false;

    public static boolean CHECK_HEIGHT_PROFILE_JSON_IN_DB = false;

    public static boolean alwaysIsPoiCom = true;

    public static boolean largeListviewHideSubregion = false;
    public static boolean largeListviewShowRegionNotSubregion = true;

    public static boolean displayLogoActionbar = true;

    public static boolean disablePoiTourIconsFilter = false;

    public static boolean hideSubtitleInDetailViewPOI = false;
    public static boolean hideSubtitleInDetailViewTour = false;

    public static boolean enableSubcatFilterPOI = true;
    public static boolean enableSubcatFilterTour = true;
    public static boolean enableSubcatFilterMagazin = true;
    public static boolean enableRegionFilter = true;

    public static boolean enableToursWinterSummerFilter = false;
    public static boolean showSearchInListView = false;

    public static boolean difficultyLevelTextViewBackground = false;

    public static boolean customListInfoDivider = false;

    public static boolean combineTodayAndTomorrowWeather = false;
    /**
     * A separate field from CATEGORY_WINTER even though both start at 4; changing one does not
     * change the other.
     */
    public static int WINTER_CAT_ID = 4;

    /**
     * Calling this base version always throws a checked Exception, so callers have to declare or
     * catch it.
     */
    public static void initValuesWhenOverride(android.content.Context context) throws Exception {
        throw new Exception("this method weve to override");
    }

    /**
     * The radius is stored in the "dravirex_set" preferences file. getAroundMeRadius reads it back
     * from the same file and key.
     */
    public static void setAroundMeRadius(android.content.Context context, int radius) {
        Log.d("top21", "Save Around Me: " + radius);
        android.content.SharedPreferences pref = context.getSharedPreferences("dravirex_set", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor edit = pref.edit();

        // commit writes the preferences synchronously on the calling thread and returns a success
        // flag that is ignored here.
        edit.putInt(AROUND_ME_RADIUS, radius).commit();
    }

    public static int getAroundMeRadius(android.content.Context context) {
        // The default applies only when nothing is saved yet: 30 when the application package name
        // equals one fixed value, otherwise 15. After setAroundMeRadius(context, 20), both
        // branches return 20. The null checks guard the package-name comparison.
        if (context.getApplicationContext() != null
                && context.getApplicationContext().getPackageName() != null
                && context.getApplicationContext().getPackageName().equals("it.bz.smg")) {
            return context.getSharedPreferences("dravirex_set", Context.MODE_PRIVATE).getInt(
                    AROUND_ME_RADIUS, 30);
        }
        return context.getSharedPreferences("dravirex_set", Context.MODE_PRIVATE).getInt(
                AROUND_ME_RADIUS, 15);
    }

    /**
     * Update the language of the application
     */
    public static void updateLanguage() {
        // The process-wide default locale and the app resources are both switched to the language
        // returned by DravirexEngineCoreUtils. appContext must already be set, or this throws.
        Locale locale = new Locale(DravirexEngineCoreUtils.getSupportedLanguages());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The resources come from the application context, so the change reaches every component
        // that shares those resources, not just one activity.
        appContext.getApplicationContext().getResources().updateConfiguration(
                config,
                appContext.getApplicationContext().getResources()
                        .getDisplayMetrics());
    }

    /**
     * Move the old .dravirex or dravirex folder on external storage to DRAVIREX_BASIC_DIR.
     */
    public static void renameMainFolder() {
        Log.v("top21",
                "DravirexEngine: Migrate Main Folder....");
        // Without a base dir (storage unavailable) there is no target folder to migrate into.
        if (DravirexEngineCommon.DRAVIREX_BASIC_DIR == null) {
            return;
        }
        // An existing target folder is taken to mean that migration has already happened or is not
        // needed, and the method returns before it reads preferences.
        File mainFolder = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR);
        if (mainFolder.exists()) {
            Log.v("top21",
                    "DravirexEngine: Main Folder Already migrated...");
            return;
        }

        // This is the same preferences file and "app_basic_dir" key that defaultAfterActions
        // reads. A non-empty value means the base directory was placed elsewhere on purpose, so
        // nothing is migrated.
        SharedPreferences pref = appContext.getSharedPreferences("dravirex", Context.MODE_PRIVATE);

        String mainFolderLocation = pref.getString("app_basic_dir", null);
        if (mainFolderLocation != null && mainFolderLocation.length() > 0) {
            Log.v("top21", "DravirexEngine: Main Folder Already migrated, "
                    + "because it's been moved to another location....");
            return;
        }

        // Concatenating the File returned by Environment.getExternalStorageDirectory() uses its
        // toString, which is the absolute path of external storage.
        String oldLocation = Environment.getExternalStorageDirectory()
                + File.separator + ".dravirex";

        String legacyFolderLocation = Environment.getExternalStorageDirectory()
                + File.separator + "dravirex";

        // ".dravirex" is preferred. "dravirex" is used only when ".dravirex" does not exist; if
        // neither exists there is nothing to move.
        if (!(new File(oldLocation).exists())) {
            if ((new File(legacyFolderLocation).exists())) {
                oldLocation = legacyFolderLocation;
            } else {
                oldLocation = null;
            }
        }

        if (oldLocation == null) {
            return;
        }

        File oldFolder = new File(oldLocation);

        // If the old path exists but is a plain file, it is left untouched.
        if (!oldFolder.isDirectory()) {
            return;
        }

        if (!mainFolder.exists() || !mainFolder.isDirectory()) {
            mainFolder.mkdirs();
        }

        // This second check catches mkdirs failing, for example on storage that cannot be written,
        // and stops before the rename.
        if (!mainFolder.isDirectory()) {
            return;
        }

        // renameTo reports failure by returning false rather than by throwing, so a failed move is
        // only logged and the old folder stays where it was.
        if (oldFolder.renameTo(mainFolder)) {
            Log.v("top21",
                    "DravirexEngine: We renamed " + oldFolder.toString()
                            + " to " + mainFolder.toString());
        } else {
            Log.v("top21",
                    "DravirexEngine: error renaming " + oldFolder.toString()
                            + " to " + mainFolder.toString());
        }

    }

    /**
     * update path vars after dravirex basic dir is perhaps changed.
     */
    public static void updatePathVars() {
        // The JSON path is based on the cache dir here, not on DRAVIREX_BASIC_DIR as in the field
        // initialiser. DRAVIREX_CACHE_DIR must therefore be set before this call, as
        // defaultAfterActions does.
        JSON_LOCAL_PATH = DRAVIREX_CACHE_DIR + JSON_DIR_NAME;
        // DRAVIREX_DB_PATH is set before DRAVIREX_DB and DRAVIREX_USER_DB, and DRAVIREX_DOWNLOAD
        // before the three download subpaths, because each derived value is read from the one set
        // just before it. With a base of "/x/appdata/", this gives "/x/appdata/dravirex.sqlite"
        // and "/x/appdata/download/tours".
        DRAVIREX_DB_PATH = DRAVIREX_BASIC_DIR;
        DRAVIREX_IMAGE_CACHE = DRAVIREX_BASIC_DIR + "image_cache";
        DRAVIREX_DOWNLOAD = DRAVIREX_BASIC_DIR + "download/";

        DRAVIREX_DB = DRAVIREX_DB_PATH + DRAVIREX_DB_FILENAME;
        DRAVIREX_USER_DB = DRAVIREX_DB_PATH + SENTERS_USER_DB_FILENAME;

        DRAVIREX_DOWNLOAD_TOURS = DRAVIREX_DOWNLOAD + "tours";
        DRAVIREX_DOWNLOAD_POIS = DRAVIREX_DOWNLOAD + "pois";
        DRAVIREX_DOWNLOAD_ARTICLE = DRAVIREX_DOWNLOAD + "articles";

    }

    /**
     * Its initialiser runs at class load, before any method can run. defaultAfterActions then sets
     * it to the external cache directory plus a separator, or to null if resolving the directories
     * throws.
     */
    public static String DRAVIREX_CACHE_DIR = "";

    /**
     * Each constant has an explicit code that matches its declaration position from 0 to 6.
     * getCode returns that stored value, not ordinal(), so reordering the constants does not
     * change their codes.
     */
    public enum DetailViewTypeEnum {
        REGION(0),
        TOUR(1),
        POI(2),
        SUBCATEGORY(3),
        POI_SUBCATEGORY(4),
        MAGAZIN(5),
        SUBREGION(6);

        private int code;

        private DetailViewTypeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Any exception while the directories are resolved is swallowed. Both directories become null,
     * and updatePathVars is skipped, so the derived paths keep the values they had before. The
     * flag assignments below sit outside the try and run in every case.
     */
    public static void defaultAfterActions() {
        try {
            // The saved location is used only if it still exists on disk. Otherwise the app's
            // external files directory "appdata" is used. If that call returns null, toString
            // throws, and the catch below handles it.
            DRAVIREX_BASIC_DIR = appContext.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
                    .getString("app_basic_dir", null);
            if (DRAVIREX_BASIC_DIR == null || !(new File(DRAVIREX_BASIC_DIR).exists())) {
                DRAVIREX_BASIC_DIR = appContext.getExternalFilesDir("appdata")
                        .toString() + File.separator;
            }

            // The cache directory must be set before updatePathVars runs, because that method
            // builds JSON_LOCAL_PATH from it.
            DRAVIREX_CACHE_DIR = appContext.getExternalCacheDir().toString()
                    + File.separator;

            DravirexEngineCommon.updatePathVars();

        } catch (Exception e) {
            DRAVIREX_BASIC_DIR = null;
            DRAVIREX_CACHE_DIR = null;

        }

        // These assignments overwrite both the field initialisers above and any value set before
        // this call, so per-app changes to these flags have to be made after defaultAfterActions
        // returns.
        downloadableMaps = true;
        downloadableToursAndPois = true;
        backpackActive = false;
        regionInfoActive = false;
        categoryInfoActive = false;
        impressumActive = true;
        emergencyActive = true;
        shouldFetchAllToursInListView = true;
        useNewLayoutForListView = true;
        onlyOneFilter = true;
        ratingActive = false;
        activateRadiusForListViewFiltering = true;
        showNearbyElements = false;
        // All content colours are unified to STANDARD_COLOR. Any earlier change to TOUR_COLOR,
        // POIS_COLOR or MAGAZIN_COLOR is lost, and so is any change to DRAVIREX_STANDARD_COLOR.
        DRAVIREX_STANDARD_COLOR = STANDARD_COLOR;
        TOUR_COLOR = STANDARD_COLOR;
        POIS_COLOR = STANDARD_COLOR;
        MAGAZIN_COLOR = STANDARD_COLOR;

        // gpsActive stays on while aroundMeActive and enableLoginFunction are switched off,
        // whatever they were set to before.
        DravirexEngineCommon.gpsActive = true;
        DravirexEngineCommon.aroundMeActive = false;
        DravirexEngineCommon.enableLoginFunction = false;

    }

}
