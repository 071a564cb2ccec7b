/*
 * Shows tours and points of interest from the local database as markers on an osmdroid map, with a
 * category filter grid, a locate-me button with a coordinate readout, a scale bar and marker
 * detail dialogs. onCreate takes the detail id and type from saved state or the host activity,
 * turning a tour into tourID or a POI into poiID; when both stay empty the map runs in overview
 * mode. onCreateView returns an empty container and flags it. onResume then posts a 50 ms task
 * that builds the MapView once per view and runs either DataBaseRetrieverTask, for a first load or
 * a forced reload, or ReloadMap, which republishes what is already loaded. DataBaseRetrieverTask
 * queries tours and POIs into displayMarkerArrayList and the category lists in the background, and
 * dbPostExecute publishes them and builds the marker overlay. The viewport stored in onPause stops
 * later loads from zooming automatically, and the scale bar views are static, shared by every
 * instance and resized through updateScaleBar.
 */
package com.dravirex.engine.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.map.downloader.DravirexEngineDownloadManagerActivity;
import com.dravirex.engine.map.items.DravirexEngineCategoryFilterItem;
import com.dravirex.engine.map.ovlerays.DravirexEngineCompassAndLocationProxy;
import com.dravirex.engine.map.ovlerays.DravirexEngineItemOverlayFocus;
import com.dravirex.engine.map.ovlerays.DravirexEngineMarkerProxy;
import com.dravirex.engine.map.ovlerays.DravirexEngineMyLocationOverlay;
import com.dravirex.engine.map.ovlerays.DravirexEngineOverlayItem;
import com.dravirex.engine.map.ovlerays.DravirexEnginePoiDialog;
import com.dravirex.engine.map.ovlerays.DravirexEngineScaleBar;
import com.dravirex.engine.map.provider.DravirexEnginePOIProvider;
import com.dravirex.engine.map.provider.DravirexEnginePathProvider;
import com.dravirex.engine.map.provider.DravirexEngineTourProvider;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineFragmentManager;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Implements LocationListener so the location overlay can hand each fix straight to
 * onLocationChanged, which refreshes the coordinate text.
 */
public class DravirexEngineMapFragment extends SherlockFragment implements LocationListener {
	
	
	
	
    //map vars
    private PathOverlay pathOverlay;
    /**
     * Overlay holding every marker; setMarkerOnMapView replaces it on each publish instead of
     * updating it, removing the old one from the map first.
     */
    private DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markerOverlay;
    private MapView mapView;
    /**
     * The MapView's overlay list at first; a path provider hands back a list that replaces it, and
     * ReloadMap sets it from the cached path provider.
     */
    private List<Overlay> mapOverlays;
    private RelativeLayout relativeLayoutMap;
    private DravirexEngineMyLocationOverlay locationOverlay;
    private ImageView locateMeIv;
    private TextView tvCoords;
    private DravirexEngineScaleBar scaleBarOverlay;
    /**
     * Ids of the detail item as strings; both empty means overview mode, and most visibility and
     * menu rules test these two for emptiness.
     */
    private String poiID = "";
    private String tourID = "";
    /**
     * Trip points shared statically by every instance; when non-empty, setMarkerOnMapView adds
     * START and END markers and a polyline, and zooms to the trip.
     */
    public static ArrayList<GeoPoint> showTrip;
    /**
     * All markers of the current load. DataBaseRetrieverTask replaces it with a new list, the
     * filter grid toggles the visibility of its items, and element 0 is treated as the selected or
     * main item in several places.
     */
    private ArrayList<DravirexEngineOverlayItem> displayMarkerArrayList = new ArrayList<DravirexEngineOverlayItem>();
    private Location location;
    /**
     * Marker drawables keyed by subcategory id as a string, filled by initMarkerDrawable before
     * any query so each marker can look up its icon.
     */
    private HashMap<String, Drawable> markerDrawableHashMap = new HashMap<String, Drawable>();
    private AlertDialog poiFilter;
    /**
     * Lists the loading task fills while building markers through addCategoriesShownOnMap;
     * dbPostExecute passes them on to the shown lists.
     */
    private ArrayList<DravirexEngineCategoryFilterItem> subcategories = new ArrayList<DravirexEngineCategoryFilterItem>();
    private ArrayList<DravirexEngineCategoryFilterItem> categories = new ArrayList<DravirexEngineCategoryFilterItem>();
    // What the menu and the filter grid show; dbPostExecute hands them the lists a load has filled.
    private ArrayList<DravirexEngineCategoryFilterItem> shownSubcategories = subcategories;
    private ArrayList<DravirexEngineCategoryFilterItem> shownCategories = categories;
    private FilterAdapter filterAdapter;
    /**
     * Static, so these views outlive a view recreation and are moved between containers by
     * makeLocationBox; updateScaleBar resizes them without needing an instance.
     */
    private static TextView scaleBar;
    private static TextView units;
    private static RelativeLayout.LayoutParams scaleBarParams;
    /**
     * Set by onCreateView and by a forced reload; onResume consumes it to load or republish
     * markers, so a plain pause and resume with the same view does neither.
     */
    private Boolean mapReloadNeeded = false;
    private Boolean showMyLocation = false;
    /**
     * True when the last database load found exactly one marker and it is a tour; read by
     * ReloadMap, dbPostExecute and pathPostExecute.
     */
    private Boolean isSingleT = false;
    /**
     * Tour whose path is shown, or the first marker taken as default by a load; tapping a POI
     * leaves it unchanged.
     */
    DravirexEngineOverlayItem selectedItem;
    private ArrayList<Integer> tourIdsArrayList = new ArrayList<Integer>();
    private ArrayList<Integer> poiIdsArrayList = new ArrayList<Integer>();
    private AlertDialog dialog = null;
    /**
     * Gate for marker info dialogs: each request increments it and a dialog opens only at value 1;
     * cancelling a dialog or pressing Details resets it to 0.
     */
    private int longPressMarkerCount = 0;
    /**
     * Path provider of the last loaded path, kept so ReloadMap can put the same overlay back on a
     * new map view; onMarkerSelected clears it before loading another path.
     */
    DravirexEnginePathProvider currentPathOverlay;
    /**
     * Whether markers were loaded for this fragment; while true, a flagged onResume republishes
     * through ReloadMap instead of querying again. pathPostExecute resets it after a failed path.
     */
    private Boolean fetched = false;
    Polyline _pathOverlay;
	
	
	
    /**
     * Detail id and type, -1 when unknown; type 1 is a tour and 2 a POI. They are stored in
     * onSaveInstanceState and read back in onCreate.
     */
    int detail_id = -1;
    int detail_type = -1;
    /**
     * Comes from the arguments; the value showAll hides every loaded marker and filter entry at
     * first and makes zoomToSpan fall back to the start position.
     */
    String selectionType = "default";
    
	
	
    /**
     * Retaining the instance keeps loaded markers, paths and views across configuration changes,
     * so only the view is rebuilt and ReloadMap can reuse the data. The detail id comes from the
     * host activity on first creation and from the saved bundle afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("breakdev","mapFragment: onCreate");
        setRetainInstance(true);
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        
        //selectionType aus dem Bundle holen
        selectionType = "default";
        // Both a non-null arguments bundle and a non-null value are needed; anything else keeps
        // the default.
        if(getArguments() != null && getArguments().getString("selectionType") != null) {
        	selectionType = getArguments().getString("selectionType");
        }
        
        
		
        try{       
	        if(savedInstanceState == null) {
		        // The host must be a DravirexEngineDetailFragmentManager. If the cast or any other
		        // step fails, both ids stay empty and the map opens in overview mode.
		        DravirexEngineDetailFragmentManager dfm = (DravirexEngineDetailFragmentManager) getSherlockActivity();
		        detail_id= dfm.getID();
		        detail_type=dfm.getDetailType();     	
	        }
			else {
				detail_id = savedInstanceState.getInt("id");
				detail_type = savedInstanceState.getInt("type");
			}
				
		
		
        	// Only types 1 and 2 set an id; any other type, including -1, leaves the map in
        	// overview mode.
        	if(detail_type==1) //tour
        	{
        		tourID = detail_id+"";
        	}
        	else if(detail_type==2) //poi
        	{
        		poiID= detail_id+"";
        	}
        }
        catch(Exception e) {
        	tourID="";
        	poiID="";
        }
			
    }
    
         
    
    /**
     * Item 1 opens the download manager when downloadable maps are enabled. Item 2 opens the
     * filter grid and appears only once a load has published categories: labelled as a filter in
     * overview mode, and as the nearby view in detail mode, where it also needs
     * showNearbyElements. dbPostExecute invalidates the menu so this runs again after a load.
     */
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	
    	if (DravirexEngineCommon.downloadableMaps) 
    	{
    		MenuItem item = menu.add(Menu.NONE, 1, 0, getString(R.string.dlmanager))               
                    .setIcon(R.drawable.button_download);
    		
			item.setShowAsActionFlags( com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if(shownCategories!= null && shownCategories.size()>0) {
		    //poi filter
			if(poiID.equals("") && tourID.equals("")) 
			{				
				MenuItem item = menu.add(Menu.NONE, 2,1, getString(R.string.filtern))
						.setIcon(R.drawable.button_filter);
				
				item.setShowAsAction( com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			else 
			{
				if (DravirexEngineCommon.showNearbyElements) 
	            {
	            	MenuItem item = menu.add(Menu.NONE, 2,1, getString(R.string.IN_NEAR))
	                    .setIcon(R.drawable.button_filter);
	            	
					item.setShowAsAction( com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		} 
    	
       
        super.onCreateOptionsMenu( menu,  inflater);
    }

    /**
     * Request code 10 matches the download manager started from item 1; on return the tile
     * provider refreshes its archive sources. moduleProvider is null until onResume has built the
     * map.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	if (requestCode == 10) {
			Log.v("tourmap","MapFragment: Back From OfflineManager, restore mapsource");
			if(moduleProvider!=null)			
				moduleProvider.updateArchiveProvider();			
		}     
    	super.onActivityResult(requestCode, resultCode, data);
	}
    
  
    
    //handle action bar item clicks here
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 2 shows either a hint dialog or the filter grid and then returns the superclass
		// result; item 1 starts the download manager and returns true.
		switch (item.getItemId()) 
        {           
			case 2: //filter poi/tours
				// The hint appears only when the overlay exists and holds no markers; a null
				// overlay, before the first publish, goes to the filter branch.
				if(markerOverlay != null && markerOverlay.size() == 0){
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setMessage(getString(R.string.map_empty));
					builder.setPositiveButton(getString(R.string.toWhereWhat), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d("tourmap", "switch tab back to Where What");
							// The positive button selects the first tab of the host's action bar.
							getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(0));
						}
					});
					
					builder.setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					builder.create().show();
				}
				else { 
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					GridView gv = new GridView(getSherlockActivity());
					gv.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
					gv.setGravity(Gravity.CENTER);
					gv.setNumColumns(3);
					// A new adapter per dialog; it reads the shown lists on each draw, and
					// dbPostExecute notifies it when they change.
					filterAdapter = new FilterAdapter(getSherlockActivity());			
					gv.setAdapter(filterAdapter); //create filtersection here
			
					builder.setView(gv);
					poiFilter = builder.create();				
					poiFilter.show();
				}
				break;
			
			case 1: //download manager				
				Intent offlineManagerActivity = new Intent(getSherlockActivity(),DravirexEngineDownloadManagerActivity.class);
				// The result comes back in onActivityResult under request code 10.
				startActivityForResult(offlineManagerActivity, 10);					
				return true;
			}
		
		
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Map setup is deferred to a runnable posted 50 ms later, which builds the MapView once per
	 * view, resets the locate-me state, sets the title and starts the marker load. In landscape
	 * the activity is switched to portrait and nothing is set up in that pass.
	 */
	@Override
    public void onResume() 
    {
		super.onResume();
		
		
		Log.v("breakdev", "MapFragment: onResume");
		

		
		if(getSherlockActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
	    	Log.v("tourmap","mapFragment: we're landscape. switch to portrait");
			getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.onResume();
			return;
		}
		
		
		/*
		 * 		 
		 *	GPS-Event Setup
		 * 
		 */
		TimerForGPSLocation task= new TimerForGPSLocation();
		// Refreshes the coordinate text after a 500 ms wait off the UI thread.
		task.execute(new String[1]);
		
    	DravirexEngineGoogleAnalyticsManager.getInstance().trackView(getActivity(), "/map", this.getClass().getSimpleName());
		

		DravirexEngineCoreUtils.checkHasPermissionsStorage(getSherlockActivity(), true);
		
		
		final Handler initialHandler = new Handler();
		initialHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
		
				
				try { //check for layoutInit
					// Set by onCreateView and cleared here before building, so the MapView is
					// built once per view. Any exception in this block is swallowed, which leaves
					// the container without a map for this view.
					if(layoutInitNeeded)
					{
						layoutInitNeeded = false;
						
					
					    relativeLayoutMap.removeAllViews();
					
					    // Tiles are 256 px with the zoom range from the common settings; the
					    // winter flag picks the alternative tile name, file type and server.
					    XYTileSource tileSource;
			    
					    
			    /*
			     * check which source should be used
			     */
				    if(DravirexEngineCommon.dravirexWinterMap)
				        tileSource = new XYTileSource(DravirexEngineCommon.DRAVIREX_OSM_TILE_NAME_WINTER,ResourceProxy.string.mapnik, DravirexEngineCommon.MAP_MIN_ZOOMLEVEL, DravirexEngineCommon.MAP_MAX_ZOOMLEVEL, 256, DravirexEngineCommon.DRAVIREX_OSM_FILE_TYPE_WINTER, DravirexEngineCommon.TILESERVER_WINTER);
				    else	
				        tileSource = new XYTileSource(DravirexEngineCommon.DRAVIREX_OSM_TILE_NAME,ResourceProxy.string.mapnik, DravirexEngineCommon.MAP_MIN_ZOOMLEVEL, DravirexEngineCommon.MAP_MAX_ZOOMLEVEL, 256, DravirexEngineCommon.DRAVIREX_OSM_FILE_TYPE, DravirexEngineCommon.TILESERVER);
			    
				    ResourceProxy proxy = new DefaultResourceProxyImpl(getSherlockActivity());
			    
		        
				    SimpleRegisterReceiver register = new SimpleRegisterReceiver(getSherlockActivity());
				    NetworkAvailabliltyCheck netavl = new NetworkAvailabliltyCheck(getSherlockActivity());
			    
				    // Kept in moduleProvider so onActivityResult can refresh its archives after
				    // downloads.
				    moduleProvider = new DravirexEngineMapTileSource(register, netavl, tileSource);
			    	   	    
				    mapView = new MapView(getSherlockActivity(), 256, proxy, moduleProvider);   
		        
				    //scaling
				    mapView.setTilesScaledToDpi(DravirexEngineCommon.scaleTilesonHighRes);
			    
				    mapView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				    relativeLayoutMap.addView(mapView);			    
		        
				    //scroll restrictions
				    BoundingBoxE6 scrollBound = new BoundingBoxE6(DravirexEngineCommon.BOUND_north, DravirexEngineCommon.BOUND_east, DravirexEngineCommon.BOUND_south, DravirexEngineCommon.BOUND_west);
				    // Panning is limited to the configured bounding box; createInitialDravirexMap
				    // then centers on the middle of the same box.
				    mapView.setScrollableAreaLimit(scrollBound);
			    
				    // Needs mapView, which is attached just above, because it builds overlays and
				    // the location box on top of it.
				    createInitialDravirexMap(); 
					}
					
					
				    // On every resume the locate-me feature is switched off: updates stop, the
				    // icon shows inactive, the overlay leaves the map and the stored fix is
				    // cleared, so the user turns it on again.
				    if(locationOverlay != null)
				    {
				    	locationOverlay.setLocationListener(DravirexEngineMapFragment.this);
	                
				    	locationOverlay.disableCompass();
	                
				    	locationOverlay.disableMyLocation();
				    	locateMeIv.setImageResource(R.drawable.locate_me_android_inaktiv);	                
		                           
				    	if (mapView != null && mapView.getOverlays() != null && mapView.getOverlays().contains(locationOverlay)) {
				    		mapView.getOverlays().remove(locationOverlay);		                	
				    	}
	               
				    	location = null;
				    	showMyLocation = false;
				    }
				    // Refreshes the coordinate text, which is emptied when the block above has
				    // cleared the location.
				    updateCurrentLocation();
				}
				catch(Exception e) {
					
				}
		    
		        // title from the arguments, else the saved list name, default app name
		        if(poiID.equals("") && tourID.equals("")) { 
		        	// Only in overview mode: the title argument wins, then the list name saved in
		        	// the dravirex preferences, then the app name.
		        	String defaultTitle = getString(R.string.app_name);
		        	String savedTitle = getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("current_list", defaultTitle);
		        	String title = savedTitle;
		        	if(getArguments() != null && getArguments().getString("title") != null) {
		        		title = getArguments().getString("title");		        			
		        	}
		        	
		        	getSherlockActivity().getSupportActionBar().setTitle(title);
		        }
	    
		        
		        
		        //check for forced map reload. mapFragment remains alive, so we need some force!
		        try {
			        // The host can request a reload. Because the fragment is retained, the flag
			        // resets fetched and the saved viewport so markers are queried again and the
			        // map zooms to them, and clearing the flag makes this happen once. A host of
			        // another type throws into the catch and is only logged.
			        if(((DravirexEngineFragmentManager) getSherlockActivity()).getForceReloadMap()) {
			        	mapReloadNeeded = true;
			        	fetched = false;
			        	onPauseCenter = null;
			        	onPauseZoom = 9;
			        	((DravirexEngineFragmentManager) getSherlockActivity()).delForceReloadMap();
			        }
		        }
		        catch (Exception e) {
					e.printStackTrace();
				}
		    
		    
		        // Each flagged resume publishes markers once and clears the flag.
		        if(mapReloadNeeded)
		        {
		        	// The first load queries the database; on Honeycomb and later it goes to the
		        	// thread pool executor, because plain execute there runs tasks one at a time
		        	// on a serial executor.
		        	if(!fetched) {
		        		dbrt = new DataBaseRetrieverTask();
		        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        			dbrt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        		else 
		        			dbrt.execute();
		        		
		        			        			
		        		// Set as soon as the task starts, so a flagged resume during the load
		        		// republishes instead of starting a second query.
		        		fetched = true;
		        	}
		        	else {
		        		// The data is already in memory; ReloadMap only republishes it onto the
		        		// current map view.
		        		new ReloadMap().execute();
		        	}
		        		        		
		        	mapReloadNeeded = false;
		        }
		        
				
			}
		}, 50);
    }
    
    /**
     * Saves center and zoom so the next view restores them and later loads skip automatic zoom;
     * when reading them fails, for example with no map yet, the save is reset to null and 9 so
     * automatic zoom applies again. Location and compass updates are then stopped.
     */
    @Override
    public void onPause() 
    {
    	super.onPause();
    	
    	Log.v("tourmap","MapFragment: onPause");
    	
    	try {
	    	onPauseCenter = mapView.getBoundingBox().getCenter();
	    	onPauseZoom = mapView.getZoomLevel();
    	}
    	catch(Exception e) {
    		onPauseCenter = null;
    		onPauseZoom = 9;
    	}
    	
    	//disable location and compass updates
        if(locationOverlay != null)
        {
        	locationOverlay.disableMyLocation();
        	locationOverlay.disableCompass();
        }
        
    }
     
    /**
     * Stores the detail type and id for onCreate to read back when the fragment is recreated from
     * a bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        outstate.putInt("type", detail_type);
        outstate.putInt("id", detail_id);
   
        super.onSaveInstanceState(outstate);

    }

    //initialisations   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        Log.v("tourmap", "MapFragment: onCreateView");
        
        // A new view needs a new MapView and a republish of markers, both done in onResume.
        layoutInitNeeded=mapReloadNeeded=true;
        // Returned empty; the MapView, location box and markers are added to it from onResume.
        relativeLayoutMap = new RelativeLayout(getSherlockActivity());
        relativeLayoutMap.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return relativeLayoutMap;
    }
    
    /**
     * Sets start zoom and center, creates the path and location overlays, builds the location box
     * and adds the scale bar overlay. The center is then replaced by the middle of the scroll
     * bounds, and a viewport saved in onPause replaces both.
     */
    private void createInitialDravirexMap() {
    	Log.v("tourmap", "MapFragment: createInitialDravirexMap");
    	
        mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(DravirexEngineCommon.MAP_START_ZOOM_LEVEL);
		mapView.getController().setCenter(DravirexEngineCommon.MAP_START_GEO);
		
		mapView.invalidate();
		
		// Live overlay list of this MapView; a path provider may later replace this reference.
		mapOverlays = mapView.getOverlays();
	
		// Path
		pathOverlay = new PathOverlay(0, getSherlockActivity());      
        
	 	 // The location overlay is created with updates off and is not added to the map here;
	 	 // locate-me adds it.
	 	 compassAndLocationOverlay();
	 	locationOverlay.disableCompass();
	 	locationOverlay.disableMyLocation();
        
        makeLocationBox(relativeLayoutMap);
       		
       
        //Skalenbar
        scaleBarOverlay = new DravirexEngineScaleBar(getSherlockActivity());
        mapView.getOverlays().add(scaleBarOverlay);
  
        //map center
        BoundingBoxE6 scrollBound = new BoundingBoxE6(DravirexEngineCommon.BOUND_north, DravirexEngineCommon.BOUND_east, DravirexEngineCommon.BOUND_south, DravirexEngineCommon.BOUND_west);
        // Overrides the start center set above with the middle of the scroll bounds.
        mapView.getController().setCenter(scrollBound.getCenter());
		// A viewport saved in onPause wins, so returning to the map keeps the user's position and
		// zoom.
		if(onPauseCenter	!= null) {
			mapView.getController().setCenter(onPauseCenter);
			mapView.getController().setZoom(onPauseZoom);       
		}
        
    }  
        
    
    //helper for longitude
    static double tile2lon(int x, int z) {
        			// Standard slippy-map tile formula: tile column x at zoom z gives its west
        			// edge longitude. For z=1, x=0 gives -180 and x=1 gives 0.
        			return x / Math.pow(2.0, z) * 360.0 - 180;
    		}
    //helper for latitude
    static double tile2lat(int y, int z) {
    				// Inverse Web Mercator for tile row y at zoom z: y=0 gives about 85.05 degrees
    				// north and y equal to 2 to the power z-1 gives 0.
    				double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
    				return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
    
    private void compassAndLocationOverlay() {
        Log.v("tourmap", "MapFragment: compassAndLocationOverlay");
        
        Log.v("tourmap","MapFragment: compassAndLocationOverlay");
        
	   	 // The proxy supplies location and compass data; registering the fragment as listener
	   	 // makes each fix update the coordinate text.
	   	 locationOverlay = new DravirexEngineMyLocationOverlay(getSherlockActivity(),mapView,new DravirexEngineCompassAndLocationProxy(getSherlockActivity().getApplicationContext()));
         locationOverlay.setLocationListener(DravirexEngineMapFragment.this);
    }
    
    /*
     * Location Box-Aufbau
     */
    private void makeLocationBox(RelativeLayout rl) {
        // Builds the translucent box along the bottom of the map: locate-me button and coordinates
        // on the left, scale bar and unit text on the right, plus a zoom button at the top when a
        // tour is shown. Views that already exist are detached from their old parent and reused,
        // because the fragment is retained and Android refuses to add a view that still has a
        // parent.
        Log.v("tourmap", "MapFragment: makeLocationBox");

        Log.v("tourmap", "MapFragment: makeLocationBox2");        
        // Relative Layout für die Location Box
        RelativeLayout locationBox = new RelativeLayout(getSherlockActivity());
        // Full width, pinned to the bottom with 10 dp margins on the sides and the bottom.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),10), 0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),10));
        locationBox.setLayoutParams(lp);
        // Black at alpha 120 of 255, a little over half transparent.
        locationBox.setBackgroundColor(Color.argb(120, 0, 0, 0));

        //Layout für die Skalenbar + footline
        RelativeLayout scaleLayout = new RelativeLayout(getSherlockActivity());
        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        slp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        slp.setMargins(0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),5), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),5), 0);

        scaleLayout.setLayoutParams(slp);
        /*
         * SCALEBAR
         */
        Log.v("tourmap", "ActionBarHeight: " + getSherlockActivity().getSupportActionBar().getHeight());
 
        // Created once across all instances; its width starts at 0 and is set by updateScaleBar.
        if (scaleBar == null) {
            scaleBar = new TextView(getSherlockActivity());
            // Fixed id so the unit text can be placed under the bar with the BELOW rule.
            scaleBar.setId(42);
            scaleBarParams = new RelativeLayout.LayoutParams(0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),2));
            scaleBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            scaleBar.setPadding(0, 0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),15));
            scaleBar.setLayoutParams(scaleBarParams);
            scaleBar.setBackgroundColor(Color.WHITE);
        } else {
            // A reused bar is detached from its previous parent; any failure, as when it has none,
            // is ignored.
            try {
                ((ViewGroup) scaleBar.getParent()).removeView(scaleBar);
            } catch (Exception ex) {
            }
        }

        if (units == null) {
            units = new TextView(getSherlockActivity());

            RelativeLayout.LayoutParams lt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lt.addRule(RelativeLayout.BELOW, 42);
            units.setTextColor(Color.WHITE);
            units.setLayoutParams(lt);
        } else {
            try {
                ((ViewGroup) units.getParent()).removeView(units);
            } catch (Exception ex) {
            }

        }
        //Eigenes LinearLayout für icon + Coordinatend
	       LinearLayout coordLayout = new LinearLayout(getSherlockActivity());
	      
	       RelativeLayout.LayoutParams coordParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	       coordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	       coordParams.addRule(RelativeLayout.CENTER_VERTICAL);
	      
	       coordLayout.setLayoutParams(coordParams);
     
        
        /*
         * LOCATE ME
         */
        if (locateMeIv == null) 
        {
        	//LinearLayout location image
            locateMeIv = new ImageView(getSherlockActivity());
            
            // Created once, together with its click listener, for the fragment's lifetime; on a
            // new view it is only detached and re-added.
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            locateMeIv.setLayoutParams(ll);
            locateMeIv.setImageResource(R.drawable.locate_me_android_inaktiv);
           
            locateMeIv.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),5), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),5), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),5), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),5));
            
            // Toggles the location display. Turning it off stops updates, clears the fix and
            // removes the overlay. Turning it on needs GPS permission and enabled GPS, adds the
            // overlay once, seeds it with the last known location when allowed, and animates to
            // the first fix.
            locateMeIv.setOnClickListener(new View.OnClickListener() 
            {
        		
                @Override
                public void onClick(View v) 
                {
                	if(mapView != null && mapView.getController() != null && locationOverlay != null)
                	{
                		if(showMyLocation)
                		{
                			showMyLocation = false;
                			
                			locateMeIv.setImageResource(R.drawable.locate_me_android_inaktiv);
                    		locationOverlay.disableMyLocation();
                    		locationOverlay.disableCompass();
                    		
                    		location = null;
                    		if(mapView.getOverlays().contains(locationOverlay))
                    			mapView.getOverlays().remove(locationOverlay);
                		}
                		else
                		{
                			// Without permission the button stays off.
                			if(!DravirexEngineCoreUtils.checkHasPermissionsGPS(getSherlockActivity(), true))
	                			return;
                			
                			DravirexEngineGPSModule gpsModule = DravirexEngineGPSModule.getInstance(getSherlockActivity());
                            Location currentLocation = gpsModule.getLastKnownLocation();

                            // With GPS disabled the button stays off and a dialog offers the
                            // location settings screen.
                            if (!gpsModule.isGPSEnabled()) 
                            {
                            	//GPS not enabled. Ask user to open settings to enable GPS
				                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				                builder.setMessage(R.string.no_gps_enabled)
				                        .setCancelable(false)
				                        .setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

				                            @Override
				                            public void onClick(DialogInterface dialog, int which) {
				                                dialog.dismiss();
				                            }
				                        })
				                        .setPositiveButton(getString(R.string.gpssettings), new DialogInterface.OnClickListener() {

				                            @Override
				                            public void onClick(DialogInterface dialog, int which) {
				                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				                            }
				                        });

				                AlertDialog alert = builder.create();
				                alert.show();	
				                
				                return;
                             
                            }
                            
                    		showMyLocation = true;
                    		
                    		locateMeIv.setImageResource(R.drawable.locate_me_android_aktiv);                	
                			
                			// Checked so repeated toggling does not add the overlay twice.
                			if(!mapView.getOverlays().contains(locationOverlay))
                		    {
                				mapView.getOverlays().add(locationOverlay);
                		    }
                			
                			// The last known location is used only when the GPS module reports it
                			// updated; otherwise the display waits for the first fix.
                			if(currentLocation != null && gpsModule.currentGPSLocationUpdated()) //set last known location
                			{
            					location = currentLocation;
            					locationOverlay.onLocationChanged(currentLocation);
                			}
                			
                    		locationOverlay.enableMyLocation();
                    		locationOverlay.enableCompass();
                    		// Runs once on the first fix and moves the map there.
                    		locationOverlay.runOnFirstFix(new Runnable() 
                    		{
                                public void run() 
                                {
                                	if(mapView != null && mapView.getController() != null)
                                		mapView.getController().animateTo(locationOverlay.getMyLocation());
                                }
                            });
            		
                    		// Centers at once on a seeded location, before the first fix arrives.
                    		if(location != null) //map is moved also when location is known
                    			mapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
                		}
            		
                		
                		
                		// Refreshes the coordinate text for either state.
                		updateCurrentLocation();
                	}
            	}
            });
        } 
        else 
        {
            ((ViewGroup) locateMeIv.getParent()).removeView(locateMeIv);
        }
        
        // Created once like the button; on a new view it is only detached and re-added.
        if (tvCoords == null) 
        {
            tvCoords = new TextView(getSherlockActivity());
            tvCoords.setTextColor(Color.WHITE);
            tvCoords.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tvCoords.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 5), 0, 0, 0);
            tvCoords.setGravity(Gravity.CENTER_VERTICAL);
            tvCoords.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity().getApplicationContext(), DravirexEngineCommon.SANS_MED));            
        } 
        else 
        {
            ((ViewGroup) tvCoords.getParent()).removeView(tvCoords);
        }
        
        //erst mal dummy standard string
        tvCoords.setText("0" + "\u00B0" + " 0' 0''"+ "   0" + "\u00B0" + " 0' 0''");
        
        
        scaleLayout.addView(scaleBar);
        scaleLayout.addView(units);

        coordLayout.addView(locateMeIv);
        coordLayout.addView(tvCoords);
        coordLayout.setGravity(Gravity.CENTER_VERTICAL);
        
        // The coordinate row, including the locate-me button, appears only when GPS is active; the
        // scale row is always added.
        if(DravirexEngineCommon.gpsActive)
      	  locationBox.addView(coordLayout);
        
        locationBox.addView(scaleLayout);
        
        
        rl.addView(locationBox);
        
        //add start marker imageview
		
		if (detail_type == 1) {
			// Only for tours: a button at the top right that calls zoomToSpan.
			ImageView zoomToSpanMarker = new ImageView(getSherlockActivity());
			RelativeLayout.LayoutParams zoomToSpanParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			zoomToSpanParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			zoomToSpanParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			zoomToSpanMarker.setLayoutParams(zoomToSpanParams);
			zoomToSpanMarker.setPadding(0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), 0);
			zoomToSpanMarker.setImageResource(R.drawable.startposition);
			zoomToSpanMarker.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					zoomToSpan();
				}
			});
			
			
		
			rl.addView(zoomToSpanMarker);
		}
        
        updateCurrentLocation();
      }
    
    /**
     * Fits the map to the markers. With no markers, in showAll mode or under another host it
     * centers on the start position and leaves the zoom unchanged. Otherwise it fits the visible
     * markers around the first one and, when offline, applies the highest downloaded zoom level.
     */
    public void zoomToSpan()  {
		if (displayMarkerArrayList.size() < 1) {
			mapView.getController().setCenter(DravirexEngineCommon.MAP_START_GEO);
		} else if(selectionType.equals("showAll")) {
			mapView.getController().setCenter(DravirexEngineCommon.MAP_START_GEO);
		}else {
			if(getSherlockActivity() instanceof DravirexEngineDetailFragmentManager || getSherlockActivity() instanceof DravirexEngineFragmentActivity){
				
				// The first marker seeds the bounds even when it is hidden, because
				// zoomToSpanBoundingBox starts from the point it is given.
				IGeoPoint zoomToPoint = displayMarkerArrayList.get(0).getPoint();
				GeoPoint centerPoint = new GeoPoint(zoomToPoint.getLatitude(), zoomToPoint.getLongitude());
				centerPoint = zoomToSpanBoundingBox(centerPoint);
                
				zoomToAvailableDownloadedZoomLevel(mapView, centerPoint);
		
			}
			else {
				mapView.getController().setCenter(DravirexEngineCommon.MAP_START_GEO);
			}
		}
		mapView.invalidate();
	}

	/**
	 * Builds bounds from the given point plus every visible marker, zooms to their span and
	 * centers on their midpoint, which it returns. Example: markers at latitude 47.0 and 47.2 give
	 * E6 bounds 47000000 and 47200000 and a center latitude of 47.1.
	 */
	private GeoPoint zoomToSpanBoundingBox(GeoPoint centerPoint) {
		Log.v("tourmap", "MapFragment: zoomToSpanBoundingBox");
		// Bounds are tracked in E6 units, millionths of a degree, and converted back to degrees
		// when the box is built.
		double maxLatitude = centerPoint.getLatitudeE6();
		double minLatitude = centerPoint.getLatitudeE6();
		double maxLongitude = centerPoint.getLongitudeE6();
		double minLongitude = centerPoint.getLongitudeE6();
		
		for(DravirexEngineOverlayItem overlayItem: displayMarkerArrayList) {
			if(overlayItem.isVisible()) {
				if(overlayItem.getPoint().getLatitudeE6()>maxLatitude)
					maxLatitude = overlayItem.getPoint().getLatitudeE6();
				if(overlayItem.getPoint().getLatitudeE6()<minLatitude)
					minLatitude = overlayItem.getPoint().getLatitudeE6();
				if(overlayItem.getPoint().getLongitudeE6()>maxLongitude)
					maxLongitude = overlayItem.getPoint().getLongitudeE6();
				if(overlayItem.getPoint().getLongitudeE6()<minLongitude)
					minLongitude = overlayItem.getPoint().getLongitudeE6();
			}
			
		}
		
		// When all points coincide, each bound is moved by 0.01 E6 units so they are no longer
		// equal.
		if(maxLatitude == minLatitude && maxLongitude==minLongitude) {
			double aVeryCloseBound = 0.01;
			maxLatitude= maxLatitude-aVeryCloseBound;
			minLatitude = minLatitude+aVeryCloseBound;
			maxLongitude = maxLongitude-aVeryCloseBound;
			minLongitude = minLongitude+aVeryCloseBound;
		}
		
		// BoundingBoxE6 takes north, east, south and west in degrees.
		BoundingBoxE6 boundbox = new BoundingBoxE6(maxLatitude/1E6, maxLongitude/1E6, minLatitude/1E6, minLongitude/1E6);	
		
		// Without a controller, zoom and centering are skipped but the midpoint is still returned.
		if(mapView != null && mapView.getController() != null)
		{
			mapView.getController().zoomToSpan(boundbox.getLatitudeSpanE6(), boundbox.getLongitudeSpanE6());
		}
	
		GeoPoint newCenterGeoPoint = new GeoPoint(((maxLatitude/1E6) + (minLatitude/1E6))/2, ((maxLongitude/1E6) + (minLongitude/1E6))/2);
		
        if(mapView != null && mapView.getController() != null)
        	mapView.getController().setCenter(newCenterGeoPoint);
		return newCenterGeoPoint;
	}
    
    /**
     * Acts only offline: it scans zoom levels from the map's maximum down to its minimum and
     * applies the first one flagged true in the per-language tiledownload preferences, then
     * recenters. Example: with flags at 12 and 14 and a maximum of 18, zoom becomes 14. With no
     * flag set the map is left as is.
     */
    private void zoomToAvailableDownloadedZoomLevel(MapView aMapView, GeoPoint centerPoint) 
	{
		Log.v("tourmap", "MapFragment: zoomToAvailableDownloadedZoomLevel");
		if (!DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity())) {
			SharedPreferences prefs = getSherlockActivity().getSharedPreferences("tiledownload_" + Locale.getDefault().getLanguage(), Context.MODE_PRIVATE);
			for (int i = aMapView.getMaxZoomLevel(); i >= aMapView.getMinZoomLevel(); i--) {
				if (prefs.getBoolean(String.valueOf(i), false)) {
					aMapView.getController().setZoom(i);
					aMapView.getController().setCenter(centerPoint);
					break;
				}
			}
		}
	}
    
    /**
     * Shows the stored fix in degrees, minutes and seconds, or clears the text without a fix. The
     * shared coordinate separator is a space only for this call and is set back to the dash form
     * afterwards; if the conversion throws, the space stays.
     */
    private void updateCurrentLocation() {
    	
        String coords = "";
        if (location != null) {
        	DravirexEngineCommon.COORDS_SEPARATOR = " ";
        	coords = DravirexEngineCoreUtils.locationToDMS(location, getSherlockActivity());
        	DravirexEngineCommon.COORDS_SEPARATOR = " - ";
        } 
        else
        	coords = "";
        
        if (tvCoords != null) 
        {
            tvCoords.setText(coords);
        }
        
        updateLocateMeButton();
    }
    
    /**
     * Only ever hides the button; nothing here shows it again. It reads locateMeIv, so that view
     * has to exist whenever GPS is inactive.
     */
    private void updateLocateMeButton() {
        /* If GPS is disabled, hide locate me button */

        if (!DravirexEngineCommon.gpsActive) 
        {
            locateMeIv.setVisibility(View.GONE);
        }
    }
    
    /**
     * Static entry point for scale updates: it sets the white bar to the given pixel width and a 2
     * dp height, aligned right, and the unit text to scaleText. The overlay argument serves only
     * to reach an activity for the dp conversion, and the static views are changed wherever they
     * are attached.
     */
    public static void updateScaleBar(int width, String scaleText, DravirexEngineScaleBar scaleBar) {
        scaleBarParams = new RelativeLayout.LayoutParams(width, DravirexEngineCoreUtils.getPixelsFromDP(scaleBar.getActivity(),2));
        scaleBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (DravirexEngineMapFragment.scaleBar != null) {
            DravirexEngineMapFragment.scaleBar.setLayoutParams(scaleBarParams);
        }
        if (units != null) {
            units.setText(scaleText);
        }
    }
    

    /**
     * Runs on the loader's background thread before any query, so markers can find their
     * drawables. Each row maps a subcategory id string to a drawable built for its category and
     * subcategory; when a subcategory belongs to several categories the last row read wins. After
     * an exception the map keeps whatever was already added.
     */
    private void initMarkerDrawable()
    {
    	Log.v("tourmap", "MapFragment: initMarkerDrawable");
    	markerDrawableHashMap.clear();
    	
    	try
    	{
    		Cursor markerCursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT CATEGORY_ID, SUBCATEGORY_ID FROM DRAVIREX_CATEGORY_SUBCATEGORY",new String[] {});    
    		    	
	    	while(markerCursor.moveToNext())
	    	{
	    		Drawable markerDrawable = DravirexEngineCoreUtils.getDravirexMarker(getSherlockActivity(),markerCursor.getInt(0),markerCursor.getInt(1));
	    		markerDrawableHashMap.put(markerCursor.getString(1), markerDrawable);  
	    		Log.v("breakdevSpeed", "added marker drawable "+markerCursor.getString(1));
	    	}  
	    	Log.v("breakdevSpeed", "added marker drawables "+markerDrawableHashMap.size());
	    	
	    		    	
	    	// Cursor and connector are closed before the marker queries run through the same
	    	// connector.
	    	markerCursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
      
    
    /**
     * Called by the location overlay with each fix; keeps it for centering and refreshes the
     * coordinate text.
     */
    @Override
    public void onLocationChanged(Location location) 
    {
        Log.v("tourmap", "DravirexEngineMapFragment: onLocationChanged");
        this.location = location;

        updateCurrentLocation();
    }
    
    @Override
    public void onProviderDisabled(String provider) 
    {
        // not needed
    }
    
    @Override
    public void onProviderEnabled(String provider) 
    {
        // not needed
    }
    
    /**
     * Status changes only refresh the text from the stored fix.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) 
    {
        updateCurrentLocation();
    }
    //---------------------------------------------//
   ///------------Items on the Map-----------------//
  //---------------------------------------------//
    

    private class PathTask extends AsyncTask<String, Integer, String> {
		/**
		 * The task's own path overlay, shadowing the fragment field of the same name; it is what
		 * the path provider draws into.
		 */
		PathOverlay pathOverlay;
    	String color;
		Context context;
    	ProgressDialog pdpath;
		int id;
		DravirexEnginePathProvider pathProvider;
		
		public PathTask(Context context, PathOverlay pathOverlay, String color, int id) {
			super();
			this.context = context;
			this.pathOverlay = pathOverlay;
			this.color = color;
			this.id = id;
			
		}

		@Override
		protected String doInBackground(String... params) 
        {
			// Subcategories 7 and 8 get no path; the task then hands a null provider to
			// pathPostExecute, which zooms to the markers instead.
			if (selectedItem != null
					&& (selectedItem.getSubCategory() != 7 && selectedItem.getSubCategory() != 8)) {
				try {
					// The provider receives the overlay list and returns the list to use
					// afterwards; it is kept as currentPathOverlay so ReloadMap can re-add it.
					// Failures are only logged.
					pathProvider = new DravirexEnginePathProvider(context, mapOverlays, pathOverlay, color, id);					
					mapOverlays = pathProvider.getPath();
					currentPathOverlay = pathProvider;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        	
			return null;
        	
        }
        	
        @Override
        public void onPreExecute() 
        {
        	//add progress dialog for path
        	pdpath = new ProgressDialog(getSherlockActivity());
			// Not cancellable, so the user waits until the path is loaded.
			pdpath.setCancelable(false);
        	pdpath.setMessage(getString(R.string.loadingPath));
        	pdpath.show();
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
        	//remove progress dialog when finished
        	if(pdpath != null)
        	{
        		try 
        		{
	        		pdpath.dismiss();
		        } 
        		catch (IllegalArgumentException iae) 
		        {
        			iae.printStackTrace();
		        }
        	}
        	
        	// Runs on the UI thread after the dialog is dismissed; an IllegalArgumentException
        	// from dismissing is only logged.
        	pathPostExecute(pathProvider);
        } 
	};
	
	
	
	/**
	 * Handles one chosen marker. For a tour whose path is not showing, the previous path is hidden
	 * and cleared, the tour becomes selectedItem and, only under the detail activity, its path
	 * loads in the background. Every selection, POI or tour, then opens the info dialog.
	 */
	private void onMarkerSelected(ArrayList<Object> data) {
		 
		 DravirexEngineOverlayItem selectedOverlayItem = (DravirexEngineOverlayItem) data.get(0);
		 
		 if(!selectedOverlayItem.isPathVisible() && !selectedOverlayItem.isPoi()) {
			
			 
			 //hide path of last selection and clear pathOverlay
				 if(selectedItem!=null)
					 selectedItem.setPathVisible(false);
				 
				 // Clears the shared path overlay before the next path is drawn into it.
				 pathOverlay.clearPath();
				 currentPathOverlay= null;
				 mapView.invalidate();
				 
			 selectedItem = selectedOverlayItem;
			 if(getSherlockActivity() instanceof DravirexEngineDetailFragmentManager) {
					new PathTask(getSherlockActivity(),	pathOverlay, selectedOverlayItem.getColor(), selectedOverlayItem.getId()).execute();

					selectedOverlayItem.setPathVisible(true);
				}
		 } 
		 
		showMarkerInfoDialog(selectedOverlayItem);
		
	}
	
	
	/**
	 * Opens the info dialog for a marker unless one is already open. POI dialogs hide the tour
	 * table; tour dialogs show altitude, elevation, distance and duration.
	 */
	private void showMarkerInfoDialog(final DravirexEngineOverlayItem temp){

		// A second call while a dialog is open raises the count to 2 and shows nothing; only
		// cancelling or the Details button bring it back to 0.
		longPressMarkerCount++;
		if(longPressMarkerCount <=1) {


			if (temp.isPoi()) {
				DravirexEnginePoiDialog poiDialog = dialog(temp).create();
				poiDialog.setCancelable(true);
				poiDialog.dismissTable();
				poiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						longPressMarkerCount = 0;
						dialog.dismiss();
					}
				});
				poiDialog.show();
			} else {
				DravirexEnginePoiDialog poiDialog = dialog(temp).create();
				poiDialog.setCancelable(true);
				poiDialog.setAltitude(temp.getAltitude());
				if (temp.getElevation() != null) {
					// A one-character elevation gets a leading zero, so 5 becomes 05; a null
					// elevation shows 0.
					if (temp.getElevation().length() == 1) {
						poiDialog.setElevation("0" + temp.getElevation());
					} else {
						poiDialog.setElevation(temp.getElevation());
					}
				} else {
					poiDialog.setElevation("0");
				}
				poiDialog.setTrack(temp.getDistance());
				poiDialog.setDuration(temp.getTimeReq());
				poiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						longPressMarkerCount = 0;
						dialog.dismiss();
					}
				});
				poiDialog.show();
			}
		}
	}
       
    
/**
 * Base builder shared by tap and long press: subcategory title as heading, marker title as
 * message, and a Details button that resets the dialog gate and opens the detail activity.
 */
public DravirexEnginePoiDialog.Builder dialog(final DravirexEngineOverlayItem temp) {
		
		DravirexEnginePoiDialog.Builder builder = new DravirexEnginePoiDialog.Builder(getSherlockActivity());		
		
        builder.setTitle(temp.getSubCategoryTitle());
        builder.setMessage(temp.getTitle());  
                
        builder.setPositiveButton(getSherlockActivity().getString(R.string.details), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					longPressMarkerCount=0;
					Intent intent = new Intent(getSherlockActivity(), DravirexEngineDetailFragmentManager.class);						
					// The id is passed as a string and the type as the POI or TOUR enum code.
					intent.putExtra("id", String.valueOf(temp.getId()));
					
					if(temp.isPoi())
						intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
					else
						intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode());
					
					dialog.dismiss();	
							
					startActivity(intent);					
				}
			});
        
        return builder;
    }

	/**
	 * Lets the user choose among overlapping markers. A click selects the marker as a single tap
	 * would, loading a tour path; a long press opens its info dialog directly without loading a
	 * path. The dialog is kept in the dialog field so the list listeners can dismiss it.
	 */
	private void createMultipleObjectSelectionDialog(ArrayList<Object> foundItems) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

		builder.setTitle(getSherlockActivity().getString(R.string.chooseMarker));
		builder.setInverseBackgroundForced(true);
		// Cancelling redraws the map around the dismissal.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				mapView.invalidate();
				dialog.dismiss();
				mapView.invalidate();
			}
		});

		LayoutInflater li = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout view = (LinearLayout) li.inflate(R.layout.multiple_marker_dialog, null);
		
		ListView markerListView = (ListView) view.findViewById(R.id.marker_lv);
		
		// The adapter keeps this same list, so the listeners read the items the rows show.
		final MultipleMarkerAdapter adapter = new MultipleMarkerAdapter(foundItems);
		
		markerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object data = adapter.getItem(position);
				if (data instanceof DravirexEngineOverlayItem) {
					DravirexEngineOverlayItem temp = (DravirexEngineOverlayItem) data;

					ArrayList<Object> selectedItems = new ArrayList<Object>();
					selectedItems.add(temp);
					
					onMarkerSelected(selectedItems);

					// The field is assigned below before show, so it is set by the time an entry
					// can be clicked.
					dialog.dismiss();
					mapView.invalidate();
				}
			}
		});
		markerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object data = adapter.items.get(position);
				if (data instanceof DravirexEngineOverlayItem) {
					DravirexEngineOverlayItem temp = (DravirexEngineOverlayItem) data;
					longPressMarkerCount++;
					// Same gate as showMarkerInfoDialog: only a request while no info dialog is
					// open shows one.
					if (longPressMarkerCount <= 1) {

						// As in showMarkerInfoDialog, cancelling the dialog lets the next one show.
						DialogInterface.OnCancelListener resetCount = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								longPressMarkerCount = 0;
								dialog.dismiss();
							}
						};
						if (temp.isPoi()) {
							DravirexEnginePoiDialog poiDialog = dialog(temp).create();
							poiDialog.setCancelable(true);
							poiDialog.dismissTable();
							poiDialog.setOnCancelListener(resetCount);
							poiDialog.show();
						} else {
							DravirexEnginePoiDialog poiDialog = dialog(temp).create();
							poiDialog.setCancelable(true);
							poiDialog.setAltitude(temp.getAltitude());
							poiDialog.setElevation(temp.getElevation());
							poiDialog.setTrack(temp.getDistance());
							poiDialog.setDuration(temp.getTimeReq());
							poiDialog.setOnCancelListener(resetCount);
							poiDialog.show();
						}

					}

					// The chooser closes whether or not an info dialog opened.
					dialog.dismiss();
					mapView.invalidate();
				}
				// Consumed, so the press does not also count as a click on the entry.
				return true;
			}
		});
		markerListView.setAdapter(adapter);

		// Stored in the field, replacing any earlier chooser reference.
		dialog = builder.create();
		dialog.setView(view);
		dialog.show();
	}
	
	/**
	 * List adapter over the candidates of a tap; entries that are not overlay items leave the row
	 * unfilled and report id -1.
	 */
	private class MultipleMarkerAdapter extends BaseAdapter {

		private ArrayList<Object> items = new ArrayList<Object>();
		
		
		
		public MultipleMarkerAdapter(ArrayList<Object> foundItems) {
			super();
			items = foundItems;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LinearLayout markerLayout;
			// A given recycled row is reused; a new row is inflated only when none is given.
			if(convertView == null) {
				LayoutInflater l = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				markerLayout = (LinearLayout) l.inflate(R.layout.multiple_marker_row, null);
			} else {
				markerLayout = (LinearLayout)convertView;
				
			}
			
			if(items.get(position) instanceof DravirexEngineOverlayItem) {
				DravirexEngineOverlayItem temp = (DravirexEngineOverlayItem) items.get(position);
				ImageView icon = (ImageView) markerLayout.findViewById(R.id.marker_icon);
				// The marker drawable has to be a BitmapDrawable, since its bitmap is taken
				// directly.
				icon.setImageBitmap(((BitmapDrawable)temp.getDrawable()).getBitmap());
				TextView title = (TextView) markerLayout.findViewById(R.id.marker_tv);
				title.setText(temp.getTitle());
				title.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_MED));				
			} 
			
			
			return markerLayout;
		}

		@Override
		public long getItemId(int position) {
			if(items.get(position) instanceof DravirexEngineOverlayItem) {
				return ((DravirexEngineOverlayItem)items.get(position)).getId();
			}
			return -1;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {			
			return items.size();
		}
		
	}

	
/**
 * Finishes a path load on the UI thread. A provider with non-zero spans counts as success: without
 * a saved viewport the map zooms to the path box, centers on the provider's getlatspan and
 * getlonspan values and applies an offline zoom. Otherwise subcategories 7 and 8 zoom to all
 * markers, and other items center on the selection and show an error dialog.
 */
private void pathPostExecute(DravirexEnginePathProvider pathProvider) {
		
		// Returns when no map view exists yet.
		if(mapView==null) {
			return;
		}
        	if (pathProvider != null && pathProvider.getlatspan() != 0 && pathProvider.getlonspan() != 0){
        		 
        		 BoundingBoxE6 bb = pathProvider.getBox();
        		 
        		
        		 
        		 if(onPauseCenter == null) {
        			 mapView.getController().zoomToSpan(bb.getLatitudeSpanE6(), bb.getLongitudeSpanE6());
        			 mapView.getController().setCenter(new GeoPoint(pathProvider.getlatspan(), pathProvider.getlonspan()));
        			 zoomToAvailableDownloadedZoomLevel(mapView, new GeoPoint(pathProvider.getlatspan(), pathProvider.getlonspan()));
        		 }
				// After a single-tour load the selected tour is marked as showing its path, which
				// stops onMarkerSelected from loading it again.
				if (isSingleT) {
					if (selectedItem != null && !selectedItem.isPoi()) {
						selectedItem.setPathVisible(true);
					}
				}
        	}		
        	else 
    		{
				if (selectedItem != null) {
					// For subcategories 7 and 8, which get no path, the map zooms to all markers.
					if (selectedItem.getSubCategory() == 7 || selectedItem.getSubCategory() == 8) {
						zoomToSpan();
					} else 
        		 {
						
        			 // A saved viewport is kept; only without one does the map move to the
        			 // selected item.
        			 if(onPauseCenter == null) {
        				 IGeoPoint mapCenter = selectedItem.getPoint();
        				 GeoPoint centerPoint = new GeoPoint(mapCenter.getLatitude(), mapCenter.getLongitude());
        				 centerPoint = zoomToSpanBoundingBox(centerPoint);
        				 zoomToAvailableDownloadedZoomLevel(mapView, centerPoint);
        			 }
                    

					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setMessage(getString(R.string.json_error_map));
					builder.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					AlertDialog a = builder.create();
					a.show();
					
					// Lets a later flagged resume query again instead of republishing.
					fetched = false;
        			
    			} 
        	}
        	}
        	
        	mapView.invalidate();
        		       		        		        		      		     
		}    

    
    /**
     * Loads markers for the current mode off the UI thread behind a non-cancellable progress
     * dialog, then publishes them and, for a single tour, zooms to its path. In detail mode the
     * ids come from tourID or poiID, in overview mode from the arguments or the tab-change
     * preferences.
     */
    private class DataBaseRetrieverTask extends AsyncTask<String, String, Boolean>{
		ProgressDialog pdia;
		DravirexEnginePathProvider pathProvider;

		@Override
		protected void onPreExecute() {
			Log.v("tourmap", "onPreExecute DatabaseRetrieverTask");
			pdia = new ProgressDialog(getSherlockActivity());
	        pdia.setMessage(getSherlockActivity().getString(R.string.loadingMap));
	        pdia.setCancelable(false);
	        pdia.show();
						
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Log.v("DBRetriever","doInBackground");			
			
			Log.v("breakdevSpeed", "start do in background "+System.currentTimeMillis());
			
			// Drawables first, because the tour and POI queries look markers up in
			// markerDrawableHashMap.
			initMarkerDrawable();
			Log.v("breakdevSpeed", "end init marker drawable "+System.currentTimeMillis());
			
			// The id lists are reused and cleared; the marker list and category lists are replaced
			// with new objects.
			tourIdsArrayList.clear();
			poiIdsArrayList.clear();
			// Fresh lists, so the markers and the filter grid shown meanwhile keep the old ones
			// until dbPostExecute hands these on.
			categories = new ArrayList<DravirexEngineCategoryFilterItem>();
			subcategories = new ArrayList<DravirexEngineCategoryFilterItem>(); 
			Boolean showAll = false;
			//showAll, single tour/poi OR circle mode
			if(!tourID.equals("") || !poiID.equals("")) {
				// Detail mode queries only the given ids.
				showAll = false;
			
				String tourIDList = tourID;
				String poiIDList = poiID;
				
				Log.v("EngineMapActivity","Cirlce mode or single displayed item!");
				Log.v("EngineMapActivity","touridList "+tourIDList);
				Log.v("EngineMapActivity","poiIDList "+poiIDList);
				if(tourIDList.trim().length() > 0) {
					// In detail mode these hold the single id set in onCreate.
					for (String id : tourIDList.split(",")){					
						tourIdsArrayList.add(Integer.valueOf(id));
					}					
				}
				
				if(poiIDList.trim().length() > 0) {					
					for (String id : poiIDList.split(",")){					
						poiIdsArrayList.add(Integer.valueOf(id));
					}					
				}
				
				
				
			}
			else {
				Bundle b = getArguments();
				
				// get Arguments
				String tourIDList;
				String poiIDList;
				// Under the main activity the lists come from the arguments; otherwise from the
				// preferences written at tab change, where a missing key gives an empty string.
				if(getSherlockActivity() instanceof DravirexEngineFragmentActivity)
				{
					tourIDList = b.getString("tourList");
					poiIDList = b.getString("poiList");
				}
				else
				{
					tourIDList = getSherlockActivity().getSharedPreferences(DravirexEngineCommon.TAB_CHANGE_PREFERENCE_NAME, Context.MODE_PRIVATE).getString("list_tour_ids", "");
					poiIDList = getSherlockActivity().getSharedPreferences(DravirexEngineCommon.TAB_CHANGE_PREFERENCE_NAME, Context.MODE_PRIVATE).getString("list_poi_ids", "");
				}
				
				
				Log.v("EngineMapActivity","touridList "+tourIDList);
				Log.v("EngineMapActivity","poiIDList "+poiIDList);
				
				// Only both lists missing means show everything; on the preferences path the
				// empty-string defaults keep showAll false.
				if(tourIDList == null && poiIDList == null)
					showAll = true;
				
				if(tourIDList ==null)
					tourIDList = "";
				if(poiIDList == null)
					poiIDList = "";
				
				if(tourIDList.trim().length() > 0) {
					for (String id : tourIDList.split(",")){
						// Empty entries are skipped, so 3,,7 gives [3, 7].
						if(id.trim().length()>0)
							tourIdsArrayList.add(Integer.valueOf(id));
					}					
				}
				
				if(poiIDList.trim().length() > 0) {					
					for (String id : poiIDList.split(",")){	
						if(id.trim().length()>0)
							poiIdsArrayList.add(Integer.valueOf(id));
					}					
				}
				
			}	
			
			// A new list, so the overlay shown meanwhile keeps the old one until dbPostExecute.
			displayMarkerArrayList = new ArrayList<DravirexEngineOverlayItem>();
			
			Log.v("breakdevSpeed", "start fetching tours "+tourIdsArrayList.size());
			// Tours are added before POIs, so the first marker is a tour whenever any tour was
			// found.
			getDravirexTourByID(tourIdsArrayList, showAll);
			Log.v("breakdevSpeed", "got tours...");
			Log.v("breakdevSpeed", "start fetching pois "+poiIdsArrayList.size());
			getDravirexPOISByID(poiIdsArrayList, showAll);
			Log.v("breakdevSpeed", "got pois...");
		
			Boolean isSingle = false;
			// Exactly one marker makes it the main marker; isSingle then means that marker is a
			// tour.
			if(displayMarkerArrayList.size()==1) { //circle mode, set mainMarker and find if poi or tour
				DravirexEngineOverlayItem thisItem = displayMarkerArrayList.get(0);
				thisItem.setMainMarker(true);
				if (thisItem.isPoi()) {
					isSingle = false;
				}else{
					isSingle = true;
				}
			}
			
			// Nearby mode, only in detail mode with exactly one match: the main marker's category
			// is dropped from the filter list, then related POIs and tours are added around it. A
			// tour always counts as single here.
			if(DravirexEngineCommon.showNearbyElements && (!tourID.equals("") ||!poiID.equals("")) && displayMarkerArrayList.size()==1) //detail mode and circle size not empty
			{
				
				DravirexEngineOverlayItem thisItem = displayMarkerArrayList.get(0);
				thisItem.setMainMarker(true);
				
				//remove category of main marker from filter list
				DravirexEngineCategoryFilterItem cf = new DravirexEngineCategoryFilterItem(thisItem.getMainCategoryID(), thisItem.getMainCategoryTitle(), thisItem.getColor(), thisItem.getMainCategoryIcon());
				// Relies on the filter item's equality; nothing is removed when none matches.
				if(categories.contains(cf)) {
					categories.remove(cf);
				}
				
				DravirexEngineCategoryFilterItem csf = new DravirexEngineCategoryFilterItem(thisItem.getSubCategory(), thisItem.getSubCategoryTitle(), thisItem.getColor(), thisItem.getSubCategoryIcon());
				if(categories.contains(csf)) {
					categories.remove(csf);
				}
				//fetch nearby places here 
				
				if(thisItem.isPoi()) 
				{
					//get locs for poi 
					DravirexEnginePOIProvider poiProvider = new DravirexEnginePOIProvider(getSherlockActivity());
					// For a POI, related POIs and tours come from the POI provider's lookups for
					// its id.
					getDravirexPOISByID(poiProvider.getPOIComsForID(poiIdsArrayList.get(0)), showAll);
					getDravirexTourByID(poiProvider.getTourPOIComForID(poiIdsArrayList.get(0)), false);
					poiProvider.closeDBConnection();
				}
				else //nearby places of the tour
				{
					DravirexEngineTourProvider tourProvider = new DravirexEngineTourProvider(getSherlockActivity());
					if(tourIdsArrayList != null && tourIdsArrayList.size() != 0) {
						getDravirexPOISByID(tourProvider.getPoicomsForID(tourIdsArrayList.get(0)), showAll);
					}					
					tourProvider.closeDBConnection();
					isSingle = true;		
				}				
			}
			
			
			//important: get the default swiped MarkerItem
			try {
				// The first marker becomes the default selection; an empty list leaves it null.
				selectedItem = displayMarkerArrayList.get(0);
			} catch (Exception e) {
				selectedItem = null;
			}
			
			//load the path when a single tour is shown
			if (selectedItem != null && isSingle) { 
				// For a single tour outside subcategories 7 and 8 the path is built here in the
				// background, so onPostExecute only has to zoom to it.
				if (displayMarkerArrayList.get(0) != null && (selectedItem.getSubCategory() != 7 && selectedItem.getSubCategory() != 8)) {
					try {
						pathProvider = new DravirexEnginePathProvider(getSherlockActivity(), mapOverlays, pathOverlay, displayMarkerArrayList.get(0).getColor(),
								displayMarkerArrayList.get(0).getId());					
						mapOverlays = pathProvider.getPath();
						currentPathOverlay = pathProvider;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
			
			return isSingle;
		}
		
		protected void onPostExecute(Boolean isSingle) {
			// Stored before dbPostExecute, which reads it to choose between selecting the tour and
			// zooming to all markers.
			isSingleT = isSingle;						
			dbPostExecute();
			
			// Only single-tour loads zoom to a path; other loads were already zoomed by
			// dbPostExecute.
			if(isSingle) 
			{
				pathPostExecute(pathProvider);
			}  
			
				
			try
			{
				// Dismiss failures, such as a window already gone, are ignored.
				pdia.dismiss();
			}
			catch(Exception e) {}
		}
		
    }
    
    /**
     * Republishes markers already in memory onto the current map view without touching the
     * database; doInBackground does nothing. For a single tour it also re-adds the cached path
     * overlay and marks the tour's path as shown.
     */
    private class ReloadMap extends AsyncTask<String, String, Boolean>{
		ProgressDialog pdia;

		@Override
		protected void onPreExecute() {
			pdia = new ProgressDialog(getSherlockActivity());
	        pdia.setMessage(getSherlockActivity().getString(R.string.loadingMap));
	        pdia.setCancelable(false);
	        pdia.show();
	        super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean isSingle) {
			
			dbPostExecute();
			
			//re-add the path overlay of the single shown tour
			if(isSingleT && currentPathOverlay != null && currentPathOverlay.getOverlay()!= null && mapOverlays!=null && selectedItem!=null && currentPathOverlay.getBox()!=null) {
				
				// Adds the overlay kept by the last path provider to the new view, and points
				// pathOverlay and mapOverlays back at the provider's state.
				Log.v("tourmap","Readded the PathOverlay: "+currentPathOverlay.toString());
				mapView.getOverlays().add(currentPathOverlay.getOverlay());
				pathOverlay = currentPathOverlay.getOverlay();
				mapOverlays = currentPathOverlay.getPath();
				selectedItem.setPathVisible(true);
				// Zooms only without a saved viewport, as pathPostExecute does.
				if(onPauseCenter == null) {
					BoundingBoxE6 bb = currentPathOverlay.getBox();
					mapView.getController().zoomToSpan(bb.getLatitudeSpanE6(), bb.getLongitudeSpanE6());
					mapView.getController().setCenter(new GeoPoint(currentPathOverlay.getlatspan(), currentPathOverlay.getlonspan()));
					zoomToAvailableDownloadedZoomLevel(mapView, new GeoPoint(currentPathOverlay.getlatspan(), currentPathOverlay.getlonspan()));
	    		 }
			}
			
			
			Log.v("tourmap","location: "+location+";");
			
			//update coord textview
			updateCurrentLocation();
			
			
			pdia.dismiss();
			super.onPostExecute(isSingle);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return null;
		}
    	
    }

	/**
	 * Publishes the last load on the UI thread: swaps the shown category lists in, refreshes an
	 * open filter grid and rebuilds the menu when categories exist so the filter item appears.
	 * With markers it puts them on the map and either selects the single tour or, without a saved
	 * viewport, zooms to all markers.
	 */
	private void dbPostExecute() {
		shownCategories = categories;
		shownSubcategories = subcategories;
		if(filterAdapter != null) {
			filterAdapter.notifyDataSetChanged();
		}
		if(categories!= null && categories.size()>0) {		
			getSherlockActivity().supportInvalidateOptionsMenu();
		}
		if (displayMarkerArrayList != null && displayMarkerArrayList.size() != 0) {
			Log.v("tourmap","MapFragment: displayMarkerArrayList:"+displayMarkerArrayList.toString());
			DravirexEngineOverlayItem selectedOverlayItem = null;

			try {
				if (displayMarkerArrayList.size() != 0) {
					selectedOverlayItem = displayMarkerArrayList.get(0);
				}

				// add items to mapView Overlay
				setMarkerOnMapView();

				// single tour: select it, otherwise zoom to all markers
				if (isSingleT && selectedOverlayItem != null) {
					// The first marker is taken before setMarkerOnMapView, which may put other
					// markers in front of it.
					selectedItem = selectedOverlayItem;
				} else {	
					if(onPauseCenter	== null)  
						zoomToSpan();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.v("tourmap","MapFragment: displayMarkerArrayList is empty or null");
		}
	}
    
	/**
	 * Builds the marker overlay from displayMarkerArrayList and puts it on the map, with a tap
	 * handler, plus trip start and end markers and a trip polyline when showTrip holds points.
	 */
	private void setMarkerOnMapView() {
		
       
    	// Hotel apps move the current hotel, found by POI id, to the front with the hotel icon;
    	// the other markers follow in their order. With one marker or none nothing is reordered.
    	if(DravirexEngineCommon.appType.equals("hotel")) {
    		if(displayMarkerArrayList != null && displayMarkerArrayList.size() >1) {
        		ArrayList<DravirexEngineOverlayItem> listItems = new ArrayList<DravirexEngineOverlayItem>();
        		DravirexEngineOverlayItem currentHotel = null;
        		
        		for(int i=0; i<displayMarkerArrayList.size(); i++) {
        			DravirexEngineOverlayItem temp = displayMarkerArrayList.get(i);
        			if(temp.isPoi() && temp.getId() == DravirexEngineCommon.currentPOI) {
        				Drawable iconMarker = getSherlockActivity().getResources().getDrawable(R.drawable.marker_hotel);
        				temp.setMarker(iconMarker);
        				currentHotel = temp;
        			}
        			else {
        				listItems.add(temp);
        			}
        		}

        		displayMarkerArrayList.clear();
        		if(currentHotel != null)
        			displayMarkerArrayList.add(currentHotel);
        		displayMarkerArrayList.addAll(listItems);

        	}
    	}
        	
        	
        Drawable launcherIcon =  getResources().getDrawable(R.drawable.ic_launcher);
        
        // Taps arrive as a list of markers under the finger; the handler filters them and then
        // selects one or shows the chooser.
        DravirexEngineItemOverlayFocus.OnItemGestureListener<DravirexEngineOverlayItem> tapListener = new DravirexEngineItemOverlayFocus.OnItemGestureListener<DravirexEngineOverlayItem>() {

        	@Override
        	public boolean onItemsSingleTapUp(final ArrayList<Object> data) {
        		
        		Log.v("tourmap","onItemsSingleTapUp: "+data.size());

        		//remove duplicates in dataset
        		ArrayList<Object> dataCopy = new ArrayList<Object>();
        		for(Object temp:data) {
        			DravirexEngineOverlayItem poiItem = (DravirexEngineOverlayItem) temp;
        			// Non-clickable markers, such as trip START and END, and hidden markers that
        			// are not the main marker cannot be chosen.
        			if(!poiItem.isClickable || (!poiItem.isVisible() && !poiItem.isMainMarker())){ 
        				continue;
        			}
        				
        			Boolean alreadyInDataCopy = false;
	        		for(Object tempCopy:dataCopy) {
	        			// Duplicates are judged by title only: of two markers with the same title
	        			// at different places, just the first is kept.
	        			if(((DravirexEngineOverlayItem) temp).getTitle().equals( ((DravirexEngineOverlayItem)tempCopy).getTitle() )) {
	        				alreadyInDataCopy = true;
	        			}
	        		}
	        		if(!alreadyInDataCopy)
	        			dataCopy.add(temp);
        		}
        		
        		// The caller's list is overwritten with the filtered one and passed on.
        		data.clear();
        		data.addAll(dataCopy);
        		
        		
        		
        		
        		// Several candidates open the chooser through runOnUiThread; one candidate goes
        		// straight to onMarkerSelected.
        		if (data.size() > 1) {
        			getSherlockActivity().runOnUiThread(new Runnable() {
        				
        				@Override
        				public void run() {
        					createMultipleObjectSelectionDialog(data);
        				}
        			});
        			
        		} else if (data.size() == 1) {
        			onMarkerSelected(data);
        		}
        		
        		
        		// Returns true in every case, including when filtering left nothing.
        		return true;
        	}
        	
        	// The single-item callbacks return false; taps are handled only by the grouped
        	// callback above.
        	@Override
        	public boolean onItemSingleTapUp(int index, DravirexEngineOverlayItem item) {
        		return false;
        	}
        	
        	@Override
        	public boolean onItemLongPress(int index, DravirexEngineOverlayItem item) {
        		return false;
        	}
        };
        
        //add start and endpoint on trip path
       if(showTrip != null && showTrip.size()>0)
       {
    	   // Trip markers get category ids 0 and cannot be tapped.
    	   DravirexEngineOverlayItem startPoiMarker = new DravirexEngineOverlayItem("START", "", showTrip.get(0));
    	   Drawable iconMarkerS = getSherlockActivity().getResources().getDrawable(R.drawable.marker_start);
    	   startPoiMarker.setMarker(iconMarkerS);
    	   startPoiMarker.setVisible(true);
    	   startPoiMarker.setMainCategoryID(0);
    	   startPoiMarker.setSubCategory(0);
    	   startPoiMarker.isClickable = false;
    	   DravirexEngineOverlayItem endPoiMarker = new DravirexEngineOverlayItem("END", "", showTrip.get(showTrip.size()-1));
    	   Drawable iconMarkerE = getSherlockActivity().getResources().getDrawable(R.drawable.marker_end);
    	   
    	   endPoiMarker.setMarker(iconMarkerE);
    	   endPoiMarker.setVisible(true);
    	   endPoiMarker.setMainCategoryID(0);
    	   endPoiMarker.isClickable = false;
    	   endPoiMarker.setSubCategory(0);
    	   // Both are inserted at index 0, so END ends up first and START second, ahead of all
    	   // other markers.
    	   displayMarkerArrayList.add(0,startPoiMarker);
    	   displayMarkerArrayList.add(0,endPoiMarker);
       }
        
       // The previous overlay holds the previous list, so the new one replaces it on the map.
       if (mapView != null && markerOverlay != null) {
       	mapView.getOverlays().remove(markerOverlay);
       }
       markerOverlay = new DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem>(getSherlockActivity(), displayMarkerArrayList,
				launcherIcon, launcherIcon, -1, tapListener, new DravirexEngineMarkerProxy(getSherlockActivity())) {


        	@Override
        	protected void onDrawItem(Canvas canvas, DravirexEngineOverlayItem item, Point curScreenCoords, float aOrientation) {
        		// Hidden markers are skipped while drawing, except the main marker, which is
        		// always drawn.
        		if (item.isVisible() || item.isMainMarker())
        		   super.onDrawItem(canvas, item, curScreenCoords, aOrientation);
        	}
        };


        // insert data to MapView
        if (mapView != null && markerOverlay != null) {
        	mapView.getOverlays().add(markerOverlay);
        	mapView.invalidate();
        }
       
        if(showTrip!= null && showTrip.size()>0) {
			
        	//zoom to trip
			double minLatitude = showTrip.get(0).getLatitudeE6();
			// Trip bounds in E6 units over every point, starting from the first.
			double maxLatitude = showTrip.get(0).getLatitudeE6();
			double minLongitude = showTrip.get(0).getLongitudeE6();
			double maxLongitude = showTrip.get(0).getLongitudeE6();
			final ArrayList<GeoPoint> zoomPoints = showTrip;
			for(int i=0; i<zoomPoints.size(); i++) {
				GeoPoint temp = zoomPoints.get(i);
				if(temp.getLatitudeE6() > maxLatitude)
					maxLatitude = temp.getLatitudeE6();
				if(temp.getLatitudeE6() < minLatitude)
					minLatitude = temp.getLatitudeE6();
				if(temp.getLongitudeE6() > maxLongitude)
					maxLongitude = temp.getLongitudeE6();
				if(temp.getLongitudeE6() < minLongitude)
					minLongitude = temp.getLongitudeE6();
			}
			// Back in degrees for the box and center; points at longitude 11.0 and 11.4, for
			// example, center on 11.2.
			final BoundingBoxE6 bb = new BoundingBoxE6(maxLatitude/1E6, maxLongitude/1E6, minLatitude/1E6, minLongitude/1E6);
			
			final double lonFinal = ((maxLongitude/1E6) + (minLongitude/1E6))/2;
			final double latFinal = ((maxLatitude/1E6) + (minLatitude/1E6))/2;
			
			
			// Queued on the map view so the polyline swap and zoom run on the UI thread after the
			// current work.
			mapView.post(new Runnable() {					
				@Override
				public void run() 
				{
					// The path overlay is removed and the trip is drawn instead as a 3 dp
					// polyline.
					mapView.getOverlays().remove(pathOverlay);
					 _pathOverlay = new Polyline(getSherlockActivity());
					_pathOverlay.setPoints(zoomPoints);
					_pathOverlay.setColor(Color.parseColor("#1fa0e3"));
					
					_pathOverlay.setWidth(DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 3));
					// Index 0 puts the polyline first in the overlay list, so it is drawn beneath
					// the markers.
					mapView.getOverlays().add(0,_pathOverlay);
					
					
					mapView.invalidate();
					
					
					
					mapView.getController().zoomToSpan(bb.getLatitudeSpanE6(), bb.getLongitudeSpanE6());
					mapView.getController().setCenter(new GeoPoint(latFinal, lonFinal));
					
					zoomToAvailableDownloadedZoomLevel(mapView, new GeoPoint(latFinal, lonFinal));
				}
			});
			
		}
        
	}

    
    /**
     * Adds the marker's category and subcategory to the filter lists once each, by the filter
     * item's equality, skipping the main marker. New entries are made visible in overview mode and
     * hidden in showAll mode, which wins; in detail mode their visibility is left as constructed.
     */
    private void addCategoriesShownOnMap(DravirexEngineOverlayItem item) {
    	
    	DravirexEngineCategoryFilterItem cf = new DravirexEngineCategoryFilterItem(item.getMainCategoryID(), item.getMainCategoryTitle(), item.getColor(), item.getMainCategoryIcon());
		if (!categories.contains(cf) && !item.isMainMarker()) {
			if(tourID.equals("") && poiID.equals(""))
				cf.setVisible(true);
			if(selectionType.equals("showAll"))
				cf.setVisible(false);
			categories.add(cf);
		}
		DravirexEngineCategoryFilterItem csf = new DravirexEngineCategoryFilterItem(item.getSubCategory(), item.getSubCategoryTitle(), item.getColor(), item.getSubCategoryIcon());
		if (!subcategories.contains(csf) && !item.isMainMarker()) {
			if(tourID.equals("") && poiID.equals(""))
				csf.setVisible(true);
			if(selectionType.equals("showAll"))
				csf.setVisible(false);
			subcategories.add(csf);
		}
    }
    
    /**
     * Queries POIs with their primary subcategory, category, translations and icons, one row per
     * POI, and turns each row with coordinates into a marker and filter entries. With showAll the
     * id list is ignored; otherwise it limits the query, and a null list throws inside the try, so
     * nothing is added and the error is only logged.
     */
    private void getDravirexPOISByID(ArrayList<Integer> ids, Boolean showAll){
    	try {
	    	String query = "SELECT  SP.ID,SPT.TITLE,SCT.TITLE AS CAT , 'no-photo', SP.LAT, SP.LNG, SPOIS.SUBCATEGORY_ID, SCS.CATEGORY_ID, SCAT.ICON_TEXT, SCAT.ICON_COLOR, SCTA.TITLE, SS.ICON_TEXT  FROM DRAVIREX_POIS SP  JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID  JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID ";
			query += " JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID  JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID  JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = SS.ID  JOIN DRAVIREX_CATEGORY SCAT ON SCAT.ID = SCS.CATEGORY_ID "; 
			query += " JOIN DRAVIREX_CATEGORY_TRANSLATION SCTA ON SCTA.ID = SCS.CATEGORY_ID ";
			// The same language value fills all three placeholders.
			query += " WHERE SCT.LANG = ? AND SPT.LANG = ? AND SCTA.LANG = ? ";
			// Only the primary subcategory row joins, so a POI in several subcategories appears
			// once.
			query += "AND SPOIS.PRIMARY_SUB_CATEGORY = 1  ";
			
	    	
			if(!showAll) { //single marker or circle mode
				query +=" AND SP.ID IN (";
				int size = ids.size();
				int counter = 0;
				// Builds a comma list from the ids; for [4, 9, 12] the clause reads SP.ID IN
				// (4,9,12).
				for (Integer id : ids) {
					if(size == 1) {
						query += id;
					}
					else if(counter == size-1) {
						query += id;
					} else {
						query += id +",";
					}
					counter++;
				}
				query += ")";
				
			}
	
			// GROUP BY keeps one row per POI when the joins yield several.
			query += " GROUP BY SP.ID";			
			Log.v("EngineMapActivity", "------->"+query);			
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();			
			Cursor poiComCur = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(query,new String[] { lang, lang, lang });	
			
			while (poiComCur.moveToNext()) {
				// Rows without a latitude or longitude string are skipped entirely.
				if(poiComCur.getString(4)!=null && poiComCur.getString(4).trim().length()!=0 && poiComCur.getString(5) != null && poiComCur.getString(5).trim().length() != 0){
					double lat = Double.valueOf(poiComCur.getString(4));
					double lng = Double.valueOf(poiComCur.getString(5));
								
					GeoPoint point = new GeoPoint(lat, lng);
					DravirexEngineOverlayItem polItem = new DravirexEngineOverlayItem(poiComCur.getString(1), "" ,point);
					polItem.setId(Integer.valueOf(poiComCur.getString(0)));
					polItem.setPoi(true);
					polItem.setSubCategoryTitle(poiComCur.getString(2));
					polItem.setSubCategory(Integer.valueOf(poiComCur.getString(6)));
					// A subcategory without a prepared drawable gets the fallback marker.
					if (markerDrawableHashMap.get(poiComCur.getString(6)) == null)
						polItem.setMarker(getSherlockActivity().getResources().getDrawable(R.drawable.marker_fallback));
					else 
						polItem.setMarker(markerDrawableHashMap.get(poiComCur.getString(6)));
					
					polItem.setMainCategoryID(Integer.valueOf(poiComCur.getString(7)));
					
					// Color precedence: subcategory override, then category override, then the
					// category color column.
					String color = DravirexEngineCommon.override_subcat_color.get("color_"+polItem.getSubCategory());
					if(color==null) {
						color = DravirexEngineCommon.override_cat_color.get("color_"+polItem.getMainCategoryID());
						if(color==null)
							color = poiComCur.getString(9);
					}
					
					// The icon text uses only the category override, else the column.
					String icon = DravirexEngineCommon.override_cat_color.get("text_"+polItem.getMainCategoryID());
					if(icon==null)
						icon = poiComCur.getString(8);
					polItem.setMainCategoryIcon(icon);
					
					
					polItem.setColor(color);
					polItem.setMainCategoryTitle(poiComCur.getString(10));
					polItem.setSubCategoryIcon(poiComCur.getString(11));
					
					// Visibility rules run in order and later ones win. Example: in detail mode
					// with SHOW_NEARBYTOURS_ON_DETAIL_MAP set, a POI ends up visible even when
					// selectionType is showAll.
					if(tourID.equals("") && poiID.equals(""))
						polItem.setVisible(true);
					else
						polItem.setVisible(false);
					if(selectionType.equals("showAll"))
						polItem.setVisible(false);
					if(DravirexEngineCommon.SHOW_NEARBYTOURS_ON_DETAIL_MAP && (!poiID.equals("")||!tourID.equals("")))
						polItem.setVisible(true);
					if(DravirexEngineCommon.SHOW_NEARBYTOURS_ON_MAIN_MAP && poiID.equals("") && tourID.equals(""))
						polItem.setVisible(true);
					displayMarkerArrayList.add(polItem);
					
					addCategoriesShownOnMap(polItem);
				}
			}	
			poiComCur.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Same pattern as the POI query for tours, adding duration, distance, altitude and elevation
     * texts with units. Outside showAll a null or empty list returns at once.
     */
    private void getDravirexTourByID(ArrayList<Integer> ids, boolean showAll) {
    	if(!showAll) {
    		if(ids == null) {
    			return;
    		}
    		if(ids.size()== 0) {
    			return;
    		}
    	}
    	
	    try {
		    //get tours 
		    String query = "SELECT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE,ST.ELEVATION_MAX, SCT.TITLE AS CAT_TITLE, ST.LAT,ST.LNG, ST.TOUR_SUBCATEGORY_ID, SC.ICON_COLOR, SCS.CATEGORY_ID, SC.ICON_TEXT, SCTA.TITLE, SS.ICON_TEXT FROM DRAVIREX_TOURS ST JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID =  ST.TOUR_SUBCATEGORY_ID JOIN DRAVIREX_CATEGORY SC ON SC.ID =  SCS.CATEGORY_ID JOIN DRAVIREX_CATEGORY_TRANSLATION SCTA ON SCTA.ID = SCS.CATEGORY_ID WHERE SCT.LANG = ? AND STS.LANG = ? AND SCTA.LANG=? ";
		   
			if(!showAll) {  //single marker or circle mode				
				query +=" AND ST.ID IN (";
				int size = ids.size();
				int counter = 0;
				for (Integer id : ids) {
					if(size == 1) {
						query += id;
					}
					else if(counter == size-1) {
						query += id;
					} else {
						query += id +",";
					}
					counter++;
				}
				query += ")";
				
			}
			query += " GROUP BY ST.ID ";
			Log.v("EngineMapActivity", "------->"+query);
					
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();
			Cursor tourCur = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(query,new String[] { lang, lang, lang });
					
			while (tourCur.moveToNext()) {
										
				if(tourCur.getString(7)!=null && tourCur.getString(7).trim().length()!=0 && tourCur.getString(8)!=null && tourCur.getString(8).trim().length()!=0){
					double lat = Double.valueOf(tourCur.getString(7));
					double lng = Double.valueOf(tourCur.getString(8));
					GeoPoint aPoint = new GeoPoint(lat, lng);
					
					DravirexEngineOverlayItem polItem = new DravirexEngineOverlayItem(tourCur.getString(0), "" ,aPoint);
					
					polItem.setId(Integer.valueOf(tourCur.getString(1)));
						
					String timeString = "0:00";	
					// Minutes become h:mm. For example, 135 becomes "2:15" and 120 becomes "2:00",
					// and 5 becomes "0:05". Values that
					// already contain ":" are shown as "0:00".
					if(tourCur.getString(2).trim().length() != 0 && !tourCur.getString(2).trim().contains(":")) {
						int time = Integer.valueOf(tourCur.getString(2));
						int hours = time / 60;
						int minutes = time % 60;
						timeString = hours + ":" + (minutes < 10 ? "0" + minutes : minutes);
					}
							
					// Distance and altitude are the column text with a unit appended, not
					// converted.
					polItem.setTimeReq(timeString + getSherlockActivity().getString(R.string.tour_duration_unit));
					polItem.setDistance(tourCur.getString(3)+ getSherlockActivity().getString(R.string.tour_distance_unit));							
					polItem.setAltitude(tourCur.getString(4)+ getSherlockActivity().getString(R.string.tour_height_unit));
					// An empty elevation shows 0 with its unit; a null one leaves the elevation
					// unset.
					if (tourCur.getString(5) != null) {
						if (tourCur.getString(5).length() < 1) {
							polItem.setElevation("0" + getSherlockActivity().getString(R.string.tour_elevation_unit));
						} else {
							polItem.setElevation(tourCur.getString(5)+ getSherlockActivity().getString(R.string.tour_elevation_unit));
						}
					}
					polItem.setPoi(false);

					polItem.setSubCategoryTitle(tourCur.getString(6));
					polItem.setSubCategory(Integer.valueOf(tourCur.getString(9)));
					if (markerDrawableHashMap.get(tourCur.getString(9)) == null)
						polItem.setMarker(getSherlockActivity().getResources().getDrawable(R.drawable.marker_fallback));
					else 
						polItem.setMarker(markerDrawableHashMap.get(tourCur.getString(9)));
					polItem.setMainCategoryID(Integer.valueOf(tourCur.getString(11)));
						
					// Same color and icon precedence as for POIs.
					String color = DravirexEngineCommon.override_subcat_color.get("color_"+polItem.getSubCategory());
					if(color==null) {
						color = DravirexEngineCommon.override_cat_color.get("color_"+polItem.getMainCategoryID());
						if(color==null)
							color = tourCur.getString(10);
					}
					
					String icon = DravirexEngineCommon.override_cat_color.get("text_"+polItem.getMainCategoryID());
					if(icon==null)
						icon = tourCur.getString(12);
					polItem.setMainCategoryIcon(icon);
					
					
					polItem.setColor(color);
						
					polItem.setMainCategoryTitle(tourCur.getString(13));
					polItem.setSubCategoryIcon(tourCur.getString(14));
					
					// Same visibility rules as for POIs.
					if(tourID.equals("") && poiID.equals(""))
						polItem.setVisible(true);
					else
						polItem.setVisible(false);
					if( selectionType.equals("showAll"))
						polItem.setVisible(false);
					if(DravirexEngineCommon.SHOW_NEARBYTOURS_ON_DETAIL_MAP && (!poiID.equals("")||!tourID.equals("")))
						polItem.setVisible(true);
					
					if(DravirexEngineCommon.SHOW_NEARBYTOURS_ON_MAIN_MAP && poiID.equals("") && tourID.equals(""))
						polItem.setVisible(true);
					displayMarkerArrayList.add(polItem);
					
					addCategoriesShownOnMap(polItem);
				}
			}
					
					
			tourCur.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		}catch (Exception e) {
			Log.v("ArrayList ids", "got EXCeption asdfg");
			e.printStackTrace();
		}
    }
    
    
	/**
	 * Grid adapter for the filter dialog over the shown lists. When exactly one main category is
	 * shown it lists the subcategories instead, and a click then matches markers by subcategory
	 * rather than main category.
	 */
	private class FilterAdapter extends BaseAdapter
    {
    	/**
    	 * The context is not kept; the adapter uses the fragment's activity.
    	 */
    	public FilterAdapter(Context context)
    	{    
    	}
    	
    	private boolean shouldShowSubcategories()
		{
			return shownCategories.size() == 1;	
		}
		
		@Override
		public int getCount() 
		{
			return shouldShowSubcategories() ? shownSubcategories.size() : shownCategories.size();
		}

		@Override
		public DravirexEngineCategoryFilterItem getItem(int position) 
		{
			return shouldShowSubcategories() ? shownSubcategories.get(position) : shownCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Fonts of a new cell are set once; a recycled cell keeps them, including the icon
			// font chosen for the item it was first made for.
			View v = convertView;
			if (v == null)
			{
				
				Typeface symbolTypeFace = DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.POI_SYMBOL_FONT);			
				Typeface buttonFace = DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT);								 
				v = getSherlockActivity().getLayoutInflater().inflate(R.layout.griditem, null);
				
				TextView gridBackground = (TextView) v.findViewById(R.id.grid_item_icon_background);
				gridBackground.setTypeface(symbolTypeFace);
				// Icon font: category override first, else the POI symbol font; the disable flag
				// forces the FontAwesome font.
				String iconFont = DravirexEngineCommon.override_cat_color.get("icon_font_"+getItem(position).getCategoryID());
				if(iconFont==null)
					iconFont = DravirexEngineCommon.POI_SYMBOL_FONT;
				if(DravirexEngineCommon.disablePoiTourIconsFilter)
					iconFont = DravirexEngineCommon.FONTAWESOME_SYMBOL_FONT;
				Typeface grayIconFace = DravirexEngineTypefaces.get(getSherlockActivity(), iconFont);
				
				TextView grayIcon = (TextView) v.findViewById(R.id.grid_item_icon);
				grayIcon.setTypeface(grayIconFace);
				grayIcon.setTextColor(Color.BLACK);
				
				TextView gridTitle = (TextView) v.findViewById(R.id.grid_item_text);
				gridTitle.setTypeface(buttonFace);
				
			}
			TextView gridTitle = (TextView) v.findViewById(R.id.grid_item_text);
	    	gridTitle.setText(getItem(position).getTitle());
	    	gridTitle.setLines(2);
	    	
	    	// Icon text: category override, else the item's icon; with the disable flag a fixed
	    	// glyph at 20 dp is used.
	    	String categoryIcon = DravirexEngineCommon.override_cat_color.get("icon_text_"+getItem(position).getCategoryID());
			if(categoryIcon==null)
				categoryIcon = getItem(position).getIcon();
			if(DravirexEngineCommon.disablePoiTourIconsFilter) {
				TextView grayIcon = (TextView) v.findViewById(R.id.grid_item_icon);
				grayIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				grayIcon.setPadding(0,0,0, DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));
				categoryIcon = "\uf00c";
			}
				
	    	
	    	TextView categoryIconTF = (TextView) v.findViewById(R.id.grid_item_icon);
	    	categoryIconTF.setText(categoryIcon);
	    	
	    	 
	    	
	    	// The cell id is set to its position so the click listener can look the item up again.
	    	v.setId(position);
	    	
	    	// Visible entries show their color, or fixed green with the disable flag; hidden ones
	    	// are light gray.
	    	if (getItem(position).isVisible()) {	    	
		    	int colorInt = Color.parseColor(getItem(position).getColor());
		    	if(DravirexEngineCommon.disablePoiTourIconsFilter) {
		    		colorInt = Color.rgb(0, 128, 0);
		    	}
		    	
		    	TextView gridBackground = (TextView) v.findViewById(R.id.grid_item_icon_background);
				gridBackground.setTextColor(colorInt);
			} else if (!getItem(position).isVisible()) {				
				TextView gridBackground = (TextView) v.findViewById(R.id.grid_item_icon_background);
				gridBackground.setTextColor(Color.LTGRAY);				
			}
	    	
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {   	
	    		TextView gridBackground = (TextView) v.findViewById(R.id.grid_item_icon_background);
	    		gridBackground.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    		TextView gridIcon = (TextView) v.findViewById(R.id.grid_item_icon);
	    		gridIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    	}
	    	
			// A click flips the entry and every marker in its category, matched by subcategory in
			// subcategory mode and by main category otherwise, then redraws the grid and the map.
			// The state lives on the marker items, so onDrawItem picks it up on the redraw.
			v.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					 
					if(getItem(v.getId()).isVisible() ) { //hide corresponding items
						for (int i = 0; i < displayMarkerArrayList.size(); i++) {
							if(shouldShowSubcategories()) {
								if(displayMarkerArrayList.get(i).getSubCategory()==getItem(v.getId()).getCategoryID()) {
									 displayMarkerArrayList.get(i).setVisible(false);
								 }
							}
							else if (displayMarkerArrayList.get(i).getMainCategoryID()==getItem(v.getId()).getCategoryID()) {		
								 displayMarkerArrayList.get(i).setVisible(false);										
							}
						}
						getItem(v.getId()).setVisible(false);
					} else if (!getItem(v.getId()).isVisible()) { //show items
						Log.v("tourmap", "poi sichtbar machen");
						Log.v("tourmap", "marker array list size: "+displayMarkerArrayList.size());
						for(int i=0; i<displayMarkerArrayList.size(); i++)
						{
							if(shouldShowSubcategories()) {
								if (getItem(v.getId()).getCategoryID() == displayMarkerArrayList.get(i).getSubCategory()) {
									displayMarkerArrayList.get(i).setVisible(true);
								}
							}
							else if (getItem(v.getId()).getCategoryID() == displayMarkerArrayList.get(i).getMainCategoryID()) {
								displayMarkerArrayList.get(i).setVisible(true);
							}
						}
						getItem(v.getId()).setVisible(true);
					}
					
					filterAdapter.notifyDataSetChanged();					
					mapView.invalidate();
					
				}
			});
			
			return v;
		}
    	
    }
   

	/**
	 * Waits 500 ms on a background thread, then updates the coordinate text on the UI thread.
	 * Nothing notifies the monitor, so the wait lasts the full timeout unless interrupted.
	 */
	private class TimerForGPSLocation extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			try 
			{
				//wait 500 ms before the coordinate display is updated
				synchronized (this) 
				{
					wait(500);
				}
				
			} 
			catch (InterruptedException e) {}		
			
			return null;
		}

		@Override
	    protected void onPostExecute(String result) 
		{
			
			updateCurrentLocation();
		}
	}
	
	// on Pause map center & zoom
	GeoPoint onPauseCenter = null;
	/**
	 * Viewport saved in onPause; a null center lets loads zoom to their content, and 9 is the zoom
	 * used whenever the save is reset.
	 */
	int onPauseZoom = 9;
	/**
	 * Tile provider built in onResume; null until then.
	 */
	DravirexEngineMapTileSource moduleProvider = null;

	/**
	 * Set by onCreateView and cleared when onResume builds the MapView.
	 */
	Boolean layoutInitNeeded = false;
	/**
	 * Most recently started loader task.
	 */
	DataBaseRetrieverTask dbrt = null;
	Boolean locationBoxCreated = false;
	
    
}
