/*
 * Shows the regions of the current province as a list, filtered either by an app category or by
 * category and subcategory arrays from the intent. The list header offers a whole-province button
 * and an around-me button with a radius picker. onCreate builds the header and starts
 * getRegionsTask, which fills the shared objects list from the database; its onPostExecute binds
 * RegionListAdapter and the row click handler. Every choice starts DravirexEngineFragmentActivity
 * with the info fragment, a selectionType extra and the same category extras. A GPS location
 * listener, registered in onResume and removed in onPause or on the first fix, switches the
 * around-me button between its enabled and dimmed looks.
 */
package com.dravirex.engine.regionactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.VerticalTextView;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;

public class DravirexEngineRegionActivity extends SherlockActivity {

	/**
	 * ListView inflated as the whole content view; the header from getListViewHeader sits at
	 * adapter position 0.
	 */
	private ListView						regionListView;
	/**
	 * Created only in getRegionsTask.onPostExecute, once the database read has finished.
	 */
	private RegionListAdapter				regionListAdapter;
	/**
	 * Assigned in getListViewHeader, so it is null until onCreate has built the header; the enable
	 * and disable helpers check for that.
	 */
	private Button							aroundMeButton;
	/**
	 * Label inside the optional radius button; stays null when the header layout has no radius
	 * button, and every update skips it then.
	 */
	private VerticalTextView				radiusTextView;
	/**
	 * Filled by getRegionFromDatabase and handed by reference to RegionListAdapter, so the adapter
	 * and the click handlers index the same rows.
	 */
	private ArrayList<DravirexEngineRegion>	objects	= new ArrayList<DravirexEngineRegion>();
	/**
	 * Loading dialog shown in onCreate and dismissed in onPostExecute after the adapter is set.
	 */
	private ProgressDialog	progressDialog;
	
	/**
	 * Thumbnail options: stub image while loading, transparent for an empty URI, memory and disc
	 * caching, RGB_565 decoding with in-sample scaling, and a 300 ms fade-in.
	 */
	DisplayImageOptions		options	= new DisplayImageOptions.Builder().showImageForEmptyUri(android.R.color.transparent)
										.resetViewBeforeLoading(true).showStubImage(R.drawable.dravirex_placeholder_thumb)
										.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
										.cacheInMemory(true).displayer(new FadeInBitmapDisplayer(300)).build();
	protected ImageLoader	imageLoader	= ImageLoader.getInstance();
	
	/**
	 * App category passed in the intent extras, -1 if none
	 */
	int			appCategory		= -1;
	/**
	 * Categories and subcategories passed in the intent extras
	 */
	int[]		itemCategory	= null;
	int[]		itemSubcategory	= null;
	
	/**
	 * Waiting-for-GPS dialog from aroundMeClicked; kept in a field so enableHereButton can close
	 * it when the first fix arrives.
	 */
	ProgressDialog	dialog					= null;
	/**
	 * Kept so the choice listener can close the radius dialog right after a valid pick.
	 */
	AlertDialog		radiusChooseDialog	= null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with an OK result and a "click" extra of "selectSubregion" is
		// handled: the same data is passed up to the caller and this screen closes.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (data.getStringExtra("click").equals("selectSubregion")) {
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes this screen instead of navigating to a parent activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the list header: styles the whole-province button and the around-me button, sets the
	 * province-specific label and map icon, and fills the radius label from the stored radius.
	 */
	private LinearLayout getListViewHeader() {
		LinearLayout header = (LinearLayout) View.inflate(this, R.layout.region_layout_header, null);
		
		//Button style
		GradientDrawable grd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { DravirexEngineCommon.DRAVIREX_REGION_BUTTON_DEFAULT_COLOR,
				DravirexEngineCommon.DRAVIREX_REGION_BUTTON_DEFAULT_COLOR });
		// pressed
		ColorDrawable colorDown = new ColorDrawable(Color.rgb(0x63, 0x63, 0x63));
		// nothing pressed
		StateListDrawable statesDrawable = new StateListDrawable();
		// A StateListDrawable uses the first entry that matches, so the selected state is checked
		// before pressed, and the last entry is the idle look.
		statesDrawable.addState(new int[] { android.R.attr.state_selected }, grd);
		statesDrawable.addState(new int[] { android.R.attr.state_pressed }, colorDown);
		statesDrawable.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, grd);
		
		//Button style
		StateListDrawable statesDrawable2 = new StateListDrawable();
		statesDrawable2.addState(new int[] { android.R.attr.state_selected }, grd);
		statesDrawable2.addState(new int[] { android.R.attr.state_pressed }, colorDown);
		statesDrawable2.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, grd);
		
		//Typefaces..
		Typeface myTypeface = DravirexEngineTypefaces.get(DravirexEngineRegionActivity.this, DravirexEngineCommon.SANS_OT);
		Button b = ((Button) header.findViewById(R.id.wholeSouthTyrolButton));
		b.setTypeface(myTypeface);
		b.setBackgroundDrawable(statesDrawable);
		
		// The province name is inserted into the localized WholeProvinceKey format;
		// wholeSTyrolClicked builds the same string for the regionName extra.
		String provinceName = String.format(getString(R.string.WholeProvinceKey), DravirexEngineCoreUtils.getProvinceName(DravirexEngineRegionActivity.this));
		b.setText(provinceName);
		
		// Two province ids get their own map drawable above the button text; any other id keeps
		// the icon from the layout.
		if (DravirexEngineCoreUtils.getProvinceId(DravirexEngineRegionActivity.this) == 1) {
			b.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.map_trentino), null, null);
		}
		if (DravirexEngineCoreUtils.getProvinceId(DravirexEngineRegionActivity.this) == 70) {
			b.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.map_belluno), null, null);
		}
		
		//Typefaces..
		Typeface myTypeface2 = DravirexEngineTypefaces.get(DravirexEngineRegionActivity.this, DravirexEngineCommon.SANS_OT);
		
		aroundMeButton = ((Button) header.findViewById(R.id.aroundMeButton));
		aroundMeButton.setTypeface(myTypeface2);
		aroundMeButton.setBackgroundDrawable(statesDrawable2);
		
		LinearLayout radiusButton = ((LinearLayout) header.findViewById(R.id.radiusButton));
		
		// The radius button is optional in the header layout; without it the radius text is never
		// shown or updated.
		if (radiusButton != null) {
			radiusButton.setBackgroundColor(Color.parseColor("#fed105"));
			VerticalTextView tw = ((VerticalTextView) radiusButton.findViewById(R.id.radiusButtonText));
			tw.setTypeface(myTypeface2);
			tw.setTextColor(Color.BLACK);
			// Label is the stored around-me radius followed by " km"; onResume and the radius
			// dialog rewrite it the same way.
			tw.setText(DravirexEngineCommon.getAroundMeRadius(DravirexEngineRegionActivity.this) + " km");
			radiusTextView = tw;
		}
		
		return header;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// appCategory > 0 selects app-category mode; 0 or the -1 default falls back to the
		// itemCategory and itemSubcategory arrays, which may both stay null.
		super.onCreate(savedInstanceState);
		
		//Read the app category or the categories/subcategories from the extras
		if (getIntent().getExtras() != null) {
			
			appCategory = getIntent().getExtras().getInt("appCategory", -1);
			if (appCategory > 0) {
				String headerTitle = DravirexEngineCoreUtils.getNameForCategory(DravirexEngineRegionActivity.this, appCategory);
				getSupportActionBar().setTitle(headerTitle);
			} else {
				itemCategory = getIntent().getExtras().getIntArray("itemCategory");
				itemSubcategory = getIntent().getExtras().getIntArray("itemSubcategory");
				
				//Set header title ?
				String title = getIntent().getExtras().getString("title");
				if (title != null) {
					getSupportActionBar().setTitle(title);
				}
			}
		}
		
		// The up arrow enabled here is handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(DravirexEngineCommon.displayLogoActionbar);
		// create the list view with its header
		regionListView = (ListView) View.inflate(this, R.layout.region_layout, null);
		
		// The header is added before any adapter is set, and getListViewHeader also assigns
		// aroundMeButton, which the GPS check below needs.
		regionListView.addHeaderView(getListViewHeader());
		
		setContentView(regionListView);
		
		//Check if we show "NEAR ME"
		if (DravirexEngineCommon.gpsActive) {
			// The around-me button and its container are shown only when both GPS and the
			// around-me feature are switched on.
			if (DravirexEngineCommon.aroundMeActive) {
				aroundMeButton.setVisibility(View.VISIBLE);
				
				if (findViewById(R.id.aroundMeButtonContainer) != null) {
					findViewById(R.id.aroundMeButtonContainer).setVisibility(View.VISIBLE);
				}
			}
		}
		
		// The dialog stays up until getRegionsTask.onPostExecute has bound the adapter.
		progressDialog = new ProgressDialog(DravirexEngineRegionActivity.this);
        progressDialog.setMessage(getString(R.string.loadRegions));
        progressDialog.show();
		
		new getRegionsTask().execute();
	}
	
	/**
	 * Opens the results for the whole province; also called with a null view by
	 * getRegionFromDatabase when only one region matches.
	 */
	public void wholeSTyrolClicked(View v) {
		Intent intent = new Intent(DravirexEngineRegionActivity.this, DravirexEngineFragmentActivity.class);
		
		intent.putExtra("fragmentClass", DravirexEngineInfoFragment.class.getName());
		
		intent.putExtra("title", getSupportActionBar().getTitle());
		intent.putExtra("regionName", String.format(getString(R.string.WholeProvinceKey), DravirexEngineCoreUtils.getProvinceName(DravirexEngineRegionActivity.this)));
		intent.putExtra("selectionType", "wholeArea");
		
		// Only when both arrays are null is appCategory passed, which may be -1; otherwise the
		// arrays are passed, either of which may be null.
		if (itemCategory == null && itemSubcategory == null) {
			intent.putExtra("appCategory", appCategory);
		} else {
			
			//Put extra categories and subcategories
			intent.putExtra("categories", itemCategory);
			intent.putExtra("subcategories", itemSubcategory);
		}
		
		// Analytics are sent only when the caller passed a prevTracking path; the action name is
		// appended to it.
		if (getIntent().getStringExtra("prevTracking")!= null)
        {
        	DravirexEngineGoogleAnalyticsManager.getInstance().trackView(DravirexEngineRegionActivity.this, getIntent().getStringExtra("prevTracking")+"/wholeArea","DravirexEngineRegionActivityWholeClicked");
        }
		
		startActivity(intent);
	}
	
	/**
	 * The user clicked on the radius button
	 */
	public void aroundMeRadiusClicked(final View v) {
		
		//Without a GPS location yet, let aroundMeClicked handle the waiting
		if (!hereEnabled) {
			// hereEnabled is false until a fix arrives, so this branch leads to the permission,
			// GPS-off or waiting dialogs instead of the radius picker.
			aroundMeClicked(v);
			return;
		}
		
		if (getIntent().getStringExtra("prevTracking") != null) {
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView(DravirexEngineRegionActivity.this, getIntent().getStringExtra("prevTracking") + "/aroundMe",
					"DravirexEngineRegionActivityAroundMeClicked");
		}
		
		//Build a dialog for choosing the radius
		AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineRegionActivity.this);
		// The stored radius is turned into a list index by radius / 5 - 1, so 10 km preselects
		// index 1 and 25 km index 4; zero, negative or values not divisible by five preselect
		// index 15.
		int selected = DravirexEngineCommon.getAroundMeRadius(DravirexEngineRegionActivity.this);
		
		if (selected % 5 == 0 && selected > 0) {
			selected = (selected / 5) - 1;
		} else {
			selected = 15;
		}
		
		// Picking an entry parses its label, stores the radius, refreshes the header label and
		// starts the around-me search at once.
		builder.setSingleChoiceItems(R.array.around_me_radius_selection, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				try {
					//Get the result..
					String[] items = getResources().getStringArray(R.array.around_me_radius_selection);
					if (which >= 0 && which < items.length) {
						// Letters "km" and spaces are stripped before parsing, so a label "25 km"
						// gives 25; a label that still is not a number throws and is caught below
						// without saving anything.
						int resultValue = Integer.parseInt(items[which].replace("km", "").replace(" ", ""));
						Log.v("breakdevAROUNDME", "selected radius = " + resultValue);
						
						if (radiusChooseDialog != null) {
							radiusChooseDialog.dismiss();
						}
						
						if (radiusTextView != null) {
							radiusTextView.setText(resultValue + " km");
						}
						
						//Save the selected radius to show in the list the next time...
						DravirexEngineCommon.setAroundMeRadius(DravirexEngineRegionActivity.this, resultValue);
						// hereEnabled was true on entry, so this call starts the around-me results
						// with the newly stored radius.
						aroundMeClicked(v);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		builder.setCancelable(true);
		builder.setTitle(R.string.AROUND_ME_RADIUS);
		radiusChooseDialog = builder.create();
		radiusChooseDialog.show();
	}
	
	public void aroundMeClicked(View v) {
		
		// hereEnabled is true only when enableHereButton ran after a fix; otherwise the else
		// branch explains or waits for the location.
		if (hereEnabled) {
			
			//Search for data near by the user
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView(DravirexEngineRegionActivity.this,"/where_what/aroundMe","SentresEngineRegionActivityAroundMeClicked2");
			
			Intent intent = new Intent(DravirexEngineRegionActivity.this, DravirexEngineFragmentActivity.class);
			
			intent.putExtra("fragmentClass", DravirexEngineInfoFragment.class.getName());
			
			intent.putExtra("title", getSupportActionBar().getTitle());
			intent.putExtra("regionName", getString(R.string.NEAR));
			intent.putExtra("selectionType", "aroundMe");
			
			// Same category rule as wholeSTyrolClicked: appCategory when both arrays are null, the
			// arrays otherwise.
			if (itemCategory == null && itemSubcategory == null) {
				intent.putExtra("appCategory", appCategory);
			} else {
				
				//Put extra categories and subcategories
				intent.putExtra("categories", itemCategory);
				intent.putExtra("subcategories", itemSubcategory);
			}
			
			if (getIntent().getStringExtra("prevTracking") != null) {
				DravirexEngineGoogleAnalyticsManager.getInstance().trackView(DravirexEngineRegionActivity.this,
						getIntent().getStringExtra("prevTracking") + "/aroundMe/" + /*RADIUS IN KM*/DravirexEngineCommon.getAroundMeRadius(DravirexEngineRegionActivity.this) + "km", "SentresEngineRegionActivityAroundMeClicked2");
			}
			
			startActivity(intent);
		} else {

			// When the permission check fails the method returns at once and no dialog is shown
			// here.
			if (!DravirexEngineCoreUtils.checkHasPermissionsGPS(this, true)) {
				return;
			}
			
			DravirexEngineGPSModule gpsModule = DravirexEngineGPSModule.getInstance(DravirexEngineRegionActivity.this);
			
			// With location turned off the user is offered the system location settings; the
			// listener from onResume stays registered meanwhile.
			if (!gpsModule.isGPSEnabled()) {
				Log.v("top21", "DravirexEngineRegionActivity: We have GPS disabled....");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.no_gps_enabled).setCancelable(false).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setPositiveButton(getString(R.string.gpssettings), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Log.v("top21", "DravirexEngineRegionActivity: We're searching for GPS, but we didn't got a signal, we have to wait");
				
				// Stored in the dialog field so that enableHereButton dismisses it as soon as
				// locListener receives a fix.
				dialog = new ProgressDialog(DravirexEngineRegionActivity.this);
				dialog.setMessage(getString(R.string.WAITING_FOR_GPS));
				dialog.setCancelable(true);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.gpssettings), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				// The background button only closes the dialog; the listener keeps waiting, and
				// the around-me button lights up once a fix arrives.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.gpsBackground), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		}
	}
	
	/**
	 * Waits for the GPS module to report an updated location, then unregisters itself and enables
	 * the around-me button.
	 */
	LocationListener	locListener	= new LocationListener() {
										
										@Override
										public void onLocationChanged(Location location) {
											
											DravirexEngineGPSModule gpsModule = DravirexEngineGPSModule.getInstance(DravirexEngineRegionActivity.this);
											
											// Only a location the module flags as updated counts;
											// other callbacks keep the listener registered.
											if (gpsModule.currentGPSLocationUpdated()) {
												// dont listen for updates anymore
												gpsModule.removeListener(locListener);
												enableHereButton();
											}
										}
										
										@Override
										public void onProviderDisabled(String provider) {/*nothing to do here*/
										}
										
										@Override
										public void onProviderEnabled(String provider) {/*nothing to do here*/
										}
										
										@Override
										public void onStatusChanged(String provider, int status, Bundle extras) {/*nothing to do here*/
										}
									};
	/**
	 * Starts true but onResume sets it from the GPS module before the user can tap, and the enable
	 * and disable helpers keep it in step with the button look.
	 */
	Boolean					hereEnabled	= true;
	
	/**
	 * Enable the 'here' button once a GPS location is available.
	 */
	private void enableHereButton() {
		Log.v("top21", "RegionActivity: enableHere");
		
		// Without the header button nothing changes, not even hereEnabled, but a waiting dialog is
		// still dismissed below.
		if (aroundMeButton != null) {
			hereEnabled = true;
			aroundMeButton.setEnabled(true);
			aroundMeButton.setTextColor(Color.BLACK);
			
			// One application package uses white text on this button instead of black.
			if (DravirexEngineRegionActivity.this.getApplicationContext() != null && 
				DravirexEngineRegionActivity.this.getApplicationContext().getPackageName() != null &&
				DravirexEngineRegionActivity.this.getApplicationContext().getPackageName().equals("it.bz.smg")) {
				aroundMeButton.setTextColor(Color.WHITE);
			}
			
			// Index 1 of getCompoundDrawables is the top drawable; full alpha shows the icon
			// undimmed.
			if (aroundMeButton.getCompoundDrawables().length >= 1 && aroundMeButton.getCompoundDrawables()[1] != null) {
				aroundMeButton.getCompoundDrawables()[1].setAlpha(255);
			}
		}
		// Failures while dismissing are ignored; the field is cleared so a later fix does not
		// dismiss the dialog again.
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = null;
		} catch (Exception e) {}
	}
	
	private void disableHereButton() {
		Log.v("top21", "RegionActivity: disableHere");
		
		if (aroundMeButton != null) {
			hereEnabled = false;
			// Keeps the button clickable while only its look is dimmed, so aroundMeClicked can
			// still explain why no location is available.
			aroundMeButton.setEnabled(true); //Stays clickable, so a click can show the GPS dialogs
			aroundMeButton.setTextColor(Color.GRAY);
			
			if (aroundMeButton.getCompoundDrawables().length >= 1 && aroundMeButton.getCompoundDrawables()[1] != null) {
				// Half transparency on the top icon matches the gray text of the disabled look.
				aroundMeButton.getCompoundDrawables()[1].setAlpha(125);
			}
		}
	}
	
	@Override
	protected void onResume() {
		
		DravirexEngineGPSModule gpsModule = DravirexEngineGPSModule.getInstance(DravirexEngineRegionActivity.this);
		
		// With an up-to-date fix the button is enabled at once; otherwise it is dimmed and
		// locListener waits for one until onPause or the first fix.
		if (gpsModule.currentGPSLocationUpdated()) {
			enableHereButton();
		} else {
			disableHereButton();
			gpsModule.addListener(DravirexEngineRegionActivity.this, locListener);
		}
		
		// Refreshes the radius label in case the stored radius changed while this screen was in
		// the background.
		if (radiusTextView != null) {
			radiusTextView.setText(DravirexEngineCommon.getAroundMeRadius(DravirexEngineRegionActivity.this) + " km");
		}
		
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		DravirexEngineGPSModule gpsModule = DravirexEngineGPSModule.getInstance(DravirexEngineRegionActivity.this);
		// Pairs with the addListener in onResume so no location updates reach this activity while
		// it is paused.
		gpsModule.removeListener(locListener);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// Closes this screen directly instead of running the default back handling of the
		// superclass.
		finish();
	}
	
	@Override
	public String toString() {
		return "Activity [" + DravirexEngineRegionActivity.class.getSimpleName() + "]";
	}
	
	/**
	 * Read regions from database
	 */
	private void getRegionFromDatabase() throws Exception {

		ArrayList<Integer> arCategories = null;
		// App-category mode uses that category's subcategory ids; otherwise the ids come from the
		// given categories plus the given subcategories.
		if (appCategory > 0) {
			arCategories = DravirexEngineCoreUtils.getSubcategoryArrayForAppCategoryWithID(appCategory);
		} else {
			if (itemCategory != null || itemSubcategory != null) {
				// Starts empty so that subcategories alone can be added; when categories are given
				// this list is replaced by their subcategory ids and the given subcategories are
				// appended to that result.
				arCategories = new ArrayList<Integer>();
				if (itemCategory != null && itemCategory.length > 0) {
					//Add subcategories for this categories....
					arCategories = DravirexEngineCoreUtils.getSubcategoryArrayForCategoriesWithID(itemCategory);
				}
				if (itemSubcategory != null && itemSubcategory.length > 0) {
					//Add the given subcategories....
					for (int i = 0; i < itemSubcategory.length; i++) {
						arCategories.add(new Integer(itemSubcategory[i]));
					}
				}
			}
		}
		
		Log.v("top21", "getRegionsFromDatabase START");
		
		//With subcategories, regions must contain POIs or tours of the selected subcategories
		String regionSQLString;
		
		// A null list means no filter at all: every region of the province is listed.
		if(arCategories!=null){
			String subcatIDS="";
			// Joins the ids with commas and no trailing comma, so [3, 7, 12] becomes "3,7,12" for
			// the IN clauses.
			for (int i=0; i< arCategories.size(); i++){
				subcatIDS+=arCategories.get(i);
				if(i<arCategories.size()-1)
					subcatIDS+=",";
			}
			// A region qualifies when it holds a POI whose primary subcategory is in the list, or
			// a tour whose subcategory is in the list; the UNION below merges both sets of region
			// ids.
			String regionIdSQL = "SELECT REGION_ID FROM DRAVIREX_POI_REGION WHERE POI_ID IN " + 
			"(SELECT poi_id FROM dravirex_poi_subcategory WHERE subcategory_id IN ( "; 
			String tourIdSQL="SELECT region_id FROM dravirex_tour_region WHERE "+
			"tour_id IN (SELECT ID FROM dravirex_tours WHERE tour_subcategory_id IN ( ";
			regionIdSQL+=subcatIDS;
			regionIdSQL+=" ) AND primary_sub_category = 1) GROUP BY region_id";
			tourIdSQL+=subcatIDS;
			tourIdSQL+=" ) GROUP BY subregion_id) GROUP BY region_id";
			// The photo filter lives in the LEFT JOIN condition, so regions with no first-position
			// region photo still appear with null image columns.
			regionSQLString = "SELECT SRT.ID,SRT.TITLE,SP.THUMB_URL as 'IMAGE',SP.THUMB_LARGE_URL from DRAVIREX_REGION_TRANSLATION SRT "
					+ "LEFT JOIN DRAVIREX_PHOTOS SP ON SP.ITEM_ID=SRT.ID AND SP.ITEM_TYPE LIKE 'Region' AND SP.POSITION=1 WHERE SRT.LANG=?";
			regionSQLString+= " AND SRT.ID IN ("+regionIdSQL + " UNION "+ tourIdSQL+") ";
		} else {
			// As in the filtered branch the photo type is tested in the JOIN, so regions without a
			// matching photo row stay with a null image.
			regionSQLString = "SELECT SRT.ID,SRT.TITLE," +
					"SP.THUMB_URL as 'IMAGE', SP.THUMB_LARGE_URL from DRAVIREX_REGION_TRANSLATION SRT  LEFT JOIN DRAVIREX_PHOTOS SP ON SP.ITEM_ID=SRT.ID AND SP.ITEM_TYPE LIKE 'Region' AND SP.POSITION=1";
			regionSQLString+= "  WHERE SRT.LANG=? ";
		}
		// The province placeholder comes after the language placeholder in both branches, which
		// matches the order of the query arguments below.
		String provinceFilter = " AND SRT.ID IN( SELECT ID FROM DRAVIREX_REGION WHERE PROVINCE_ID = ?) ";
		regionSQLString+=provinceFilter;
		regionSQLString+="  ORDER BY TITLE ";
		
		Log.v("top21", "regionSQLString: " + regionSQLString);

		//Get the regions
		Cursor result = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(regionSQLString, DravirexEngineCoreUtils.getSupportedLanguages(),
				Integer.valueOf(DravirexEngineCoreUtils.getProvinceId(DravirexEngineRegionActivity.this)));
		
		DravirexEngineRegion region = null;
		
		int rows = 0;
		while (result.moveToNext()) {
			rows++;
			region = new DravirexEngineRegion();

			// Columns are read by position: 0 id, 1 title, 2 thumbnail URL, 3 large thumbnail URL,
			// both URLs possibly null from the LEFT JOIN.
			region.setId(result.getString(0));
			region.setTitle(result.getString(1));

			region.setImageURL(result.getString(2));
			region.setImageURLLarge(result.getString(3));
			objects.add(region);
		}
		
		result.close();
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		Log.v("top21", "getRegionsFromDatabase END");

		//If we have only one region, we do choose this region if we're in this view.
		if (rows == 1) {
			wholeSTyrolClicked(null);
			finish();
		}
	}
	
	private class getRegionsTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Any query failure is only printed, so onPostExecute still runs and shows whatever
			// rows were added before the failure.
			try {
				getRegionFromDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			//Own array adapter to show picture and title, see below
			regionListAdapter = new RegionListAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, objects);
			
			regionListView.setAdapter(regionListAdapter);
			
			// Set the item click listener
			regionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View v, int pos, long id) {
					
					//Open the results for the selected region; the list header shifts positions by one
					int position = pos - 1;
					if (position < 0 || objects.get(position).isSectionHeader()) {
						return;
					}
					
					String regionID = objects.get(position).getId();
					
					Intent intent = new Intent(DravirexEngineRegionActivity.this, DravirexEngineFragmentActivity.class);
					
					intent.putExtra("fragmentClass", DravirexEngineInfoFragment.class.getName());
					
					intent.putExtra("title", getSupportActionBar().getTitle());
					intent.putExtra("selectionType", "region");
					
					if (itemCategory == null && itemSubcategory == null) {
						intent.putExtra("appCategory", appCategory);
					} else {
						
						//Put extra categories and subcategories
						intent.putExtra("categories", itemCategory);
						intent.putExtra("subcategories", itemSubcategory);
					}
					
					intent.putExtra("regionID", regionID);
					
					// The region title doubles as the regionName extra and as the last part of the
					// tracked analytics path.
					intent.putExtra("regionName", objects.get(position).getTitle());
					
					if (getIntent().getStringExtra("prevTracking") != null) {
						DravirexEngineGoogleAnalyticsManager.getInstance().trackView(DravirexEngineRegionActivity.this,
								getIntent().getStringExtra("prevTracking") + "/" + intent.getStringExtra("regionName"), "DravirexEngineRegionActivityRegionListClicked");
					}
					
					startActivity(intent);
				}
			});
			
			try
			{
				// Dismissal is guarded because the dialog may already be gone; a failure here is
				// only printed.
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Renders objects as region rows or section header rows built in code and finds their children
	 * again by fixed view ids when a row view is reused.
	 */
	private class RegionListAdapter extends ArrayAdapter<DravirexEngineRegion> {
		
		/**
		 * Shadows the activity's list, but receives the same reference, so reads here see the rows
		 * loaded by the task.
		 */
		private ArrayList<DravirexEngineRegion>	objects;
		
		@Override
		public int getCount() {
			// The superclass is built without the list, so the count must come from this field or
			// the list would appear empty.
			return objects.size();
		}
		
		public RegionListAdapter(Context context, int textViewResourceId, ArrayList<DravirexEngineRegion> objects) {
			super(context, textViewResourceId);
			this.objects = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Log.v("EngineRegionActivity", "------------- postition " + position);
			
			//If we don't have a view to re-use, we make a new view
			LinearLayout cell;
			// A new cell gets padding, gravity and white background, then is filled as a region
			// row or a section header according to the row type.
			if (convertView == null) {
				//Create a new _View
				Log.v("EngineRegionActivity", "Create view");
				//Every item in this list is a LinearLayout with an ImageView, a TextView and an optional info button
				cell = new LinearLayout(getApplicationContext());
				cell.setTag("cell_tag_" + position);
				cell.setMinimumHeight(50);
				cell.setMinimumWidth(parent.getWidth());
				cell.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
						DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));
				cell.setGravity(Gravity.CENTER_VERTICAL);
				cell.setBackgroundColor(Color.WHITE);
				
				if (!objects.get(position).isSectionHeader()) {
					createListItem(position, cell);
				} else {
					createHeader(position, cell);
				}
			} else {
				//Reuse view-element!
				cell = (LinearLayout) convertView;
				
				//Row is a region
				if (!objects.get(position).isSectionHeader()) {
					
					// Id 1 is the title set in createListItem; a reused cell without it was built
					// as a header and is rebuilt as a region row.
					TextView textView = (TextView) cell.findViewById(1);
					if (textView != null) {
						textView.setText(objects.get(position).getTitle());
					} else {
						createListItem(position, cell);
						return cell;
					}
					
					// Id 0 is the thumbnail from createListItem; the tag is updated to the URL now
					// shown in it.
					ImageView imageView = (ImageView) cell.findViewById(0);
					
					if (objects.get(position).getImageURL() != null) {
						imageView.setTag(objects.get(position).getImageURL());
						//Load the pic in this view...
						String imgURL = objects.get(position).getImageURL();
						
						imageLoader.displayImage(imgURL, imageView, options);
						
					} else {
						// A row with no image URL shows the placeholder thumbnail instead of any
						// image left in the reused view.
						imageView.setImageDrawable(getDrawable(R.drawable.dravirex_placeholder_thumb));
					}
					
					if (DravirexEngineCommon.regionInfoActive) {
						// Id 88 is the info icon; rebinding its click listener makes a reused cell
						// open the detail of its new row.
						ImageView acView = (ImageView) cell.findViewById(88);
						setOnClickOnAccessoryView(position, acView);
					}
				} else {
					//Row is a header
					
					TextView headerView = (TextView) cell.findViewById(999);
					if (headerView != null) {
						headerView.setText(objects.get(position).getTitle());
					} else {
						createHeader(position, cell);
					}
				}
			}
			
			return cell;
		}
		
		private void createHeader(int position, LinearLayout cell) {
			
			// Clears any region content first, because a reused cell may have been built as a
			// region row.
			cell.removeAllViews();
			
			//Setup the cell, pic and text
			cell.setMinimumHeight(15);
			cell.setBackgroundColor(DravirexEngineCommon.DRAVIREX_HEADER_COLOR); //HEADER COLOR !
			
			TextView headerView = new TextView(getApplicationContext());
			headerView.setId(999);
			headerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			Typeface myTypeface = DravirexEngineTypefaces.get(DravirexEngineRegionActivity.this, DravirexEngineCommon.SANS_OT_BOLD);
			headerView.setTypeface(myTypeface);
			headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			
			headerView.setTextColor(Color.WHITE);
			headerView.setGravity(Gravity.CENTER_VERTICAL);
			
			headerView.setText(objects.get(position).getTitle());
			
			headerView.setLines(1);
			headerView.setEllipsize(TextUtils.TruncateAt.END);
			
			headerView.setShadowLayer(3, 0, 1, Color.BLACK);
			
			cell.addView(headerView);
		}
		
		/**
		 * Rebuilds the cell as a region row: gray pressed and selected backgrounds, a square
		 * thumbnail with id 0, the title with id 1 and, when region info is on, an info icon with
		 * id 88.
		 */
		private void createListItem(int position, LinearLayout cell) {
			
			cell.removeAllViews();
			
			StateListDrawable statesDrawable = new StateListDrawable();
			
			// pressed
			ColorDrawable colorDown = new ColorDrawable(Color.rgb(0xAE, 0xAE, 0xAE));
			// nothing pressed
			statesDrawable.addState(new int[] { android.R.attr.state_selected }, colorDown);
			statesDrawable.addState(new int[] { android.R.attr.state_pressed }, colorDown);
			statesDrawable.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed },
					new ColorDrawable(Color.WHITE));
			cell.setBackgroundDrawable(statesDrawable);
			
			//The ImageView with the picture
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setId(0);
			final float scale = getContext().getResources().getDisplayMetrics().density;
			// Converts 75 dp to pixels with rounding, for example density 1.5 gives 112.5 + 0.5 =
			// 113 pixels.
			int pixels = (int) (75 * scale + 0.5f);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(pixels, pixels));
			imageView.setTag(objects.get(position).getImageURL());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);
			
			String imgURL = objects.get(position).getImageURL();
			if (imgURL != null) {
				//Load the picture for this view
				imageLoader.displayImage(imgURL, imageView, options); 
			} else {
				imageView.setImageDrawable(getDrawable(R.drawable.dravirex_placeholder_thumb));
			}
			cell.addView(imageView);
			
			// text and accessory
			LinearLayout textContainer = new LinearLayout(getApplicationContext());
			textContainer.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), 0, DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), 0);
			textContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textContainer.setGravity(Gravity.CENTER);
			
			TextView textView = new TextView(getApplicationContext());
			textView.setId(1);
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			Typeface myTypeface = DravirexEngineTypefaces.get(DravirexEngineRegionActivity.this, DravirexEngineCommon.SANS_OT);
			textView.setTypeface(myTypeface);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			textView.setTextColor(Color.BLACK);
			
			// One application package uses the standard color, a bold typeface and a smaller 19 dp
			// size for region titles.
			if (DravirexEngineRegionActivity.this.getApplicationContext() != null && 
				DravirexEngineRegionActivity.this.getApplicationContext().getPackageName() != null &&
				DravirexEngineRegionActivity.this.getApplicationContext().getPackageName().equals("it.bz.smg")) {
				textView.setTextColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
				Typeface boldTypeface = DravirexEngineTypefaces.get(DravirexEngineRegionActivity.this, DravirexEngineCommon.SANS_OT_BOLD);
				textView.setTypeface(boldTypeface);
			}
			
			textView.setText(objects.get(position).getTitle());
			
			// Titles longer than two lines are cut with an ellipsis at the end.
			textView.setMaxLines(2);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			
			RelativeLayout textAccessoryContainer = new RelativeLayout(getApplicationContext());
			textAccessoryContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			RelativeLayout.LayoutParams layoutParamsTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			if (DravirexEngineCommon.regionInfoActive) {
				ImageView acView = new ImageView(getApplicationContext());
				acView.setId(88);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				// The icon is pinned to the right edge of the text container, so the text below
				// needs a right margin.
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				acView.setLayoutParams(params);
				
				acView.setImageResource(R.drawable.info_tablecell);
				
				//Open the region detail when the info button is tapped
				setOnClickOnAccessoryView(position, acView);
				textAccessoryContainer.addView(acView);
				
				
					
					layoutParamsTextView.rightMargin = DravirexEngineCoreUtils.getPixelsFromDP(getApplicationContext(), 30);  //Give the text some space, so it doesnt expand over the info button..
			}
			
			textAccessoryContainer.addView(textView, layoutParamsTextView);
			textContainer.addView(textAccessoryContainer);
			
			cell.addView(textContainer);
		}
		
		/**
		 * Opens the detail screen for the region at the given position; the old listener is
		 * cleared first so a reused icon refers only to its current row.
		 */
		private void setOnClickOnAccessoryView(final int position, ImageView acView) {
			acView.setOnClickListener(null);
			
			acView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DravirexEngineRegionActivity.this, DravirexEngineDetailFragmentManager.class);
					intent.putExtra("id", objects.get(position).getId());
					intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.REGION.getCode());
					
					// CLEAR_TOP makes an existing detail activity lower in the task come to the
					// front instead of stacking another one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
	}
}
