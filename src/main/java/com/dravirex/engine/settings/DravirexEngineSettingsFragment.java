/*
 * Shows the app's settings screen as a list of button rows and carries out each row's action:
 * clearing image, content and map caches, choosing the around-me radius, opening map downloads,
 * the impressum or the login screen, starting an update check, downloading every item, and moving
 * the data folder to another storage location. buildList fills a list of beans keyed by the POS_
 * ids, SettingsListViewAdapter renders one row per bean, and ButtonOnClick routes each button
 * press by bean id to the matching dialog, activity or task. setDiskUsage recomputes the cached
 * size and radius texts the rows show and redraws the list; it runs on resume, after each click
 * and after changes. The download-all flow is a chain: FetchAllAppElementsAndDownloadThem fills
 * downloadQueue from the database, then dismissDialogWhenAsyncTaskFinished starts one download at
 * a time, sharing downloadCounter, errCounter and progressDialog until the queue is exhausted.
 */
package com.dravirex.engine.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineCheckForUpdateTask;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.impressum.DravirexEngineImpressumFragment;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.map.downloader.DravirexEngineDownloadManagerActivity;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineDownloadTourAndPOITask;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.StorageUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

public class DravirexEngineSettingsFragment extends SherlockFragment implements DravirexEngineDialogDismissInterface{

	/**
	 * Row ids stored in each DravirexEngineSettingsBean, not list positions. Rows are added
	 * conditionally, so when downloadable tours and POIs are off, the map row sits at index 1
	 * while its id stays 3. The click handler and the adapter both switch on these ids.
	 */
	private static final int POS_DELETE_PICTURE = 0;
	private static final int POS_DELETE_ITEMS =1;
	private static final int POS_DELETE_MAP =3;
	private static final int POS_AROUND_ME =4;
	private static final int POS_OFFLINE_MAPS = 5;
	private static final int POS_DOWNLOAD_ALL = 6;
	private static final int POS_MANUAL_UPDATE = 7;
	private static final int POS_LOGGEDIN_AS = 8;
	private static final int POS_DATA_LOCATION = 9;
	private static final int POS_IMPRESSUM = 10;
	
	/**
	 * Rows in display order, filled once by buildList; ButtonOnClick and the adapter index into
	 * it.
	 */
	private ArrayList<DravirexEngineSettingsBean> list;
	private SettingsListViewAdapter adapter;
	/**
	 * Values cached for the adapter and refreshed by setDiskUsage; itemsSize is the text appended
	 * to the delete-items label, such as " (5.00MB)".
	 */
	private int aroundMeRadius;
	private String itemsSize ="";
	/**
	 * Shared by the download-all flow: created in the confirm handler, then updated and dismissed
	 * by dismissDialogWhenAsyncTaskFinished.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Request code for the login activity; onActivityResult matches it to redraw the login row.
	 */
	int ACTIVITY_RESULT_LOGIN= 1234;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_view, container, false);

		return v;
	}

	/**
	 * Builds the rows before the adapter is set, because getCount reads list. This runs here
	 * because getString needs the fragment attached to its activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		list = new ArrayList<DravirexEngineSettingsBean>();
		buildList();
		ListView lv = (ListView)getView().findViewById(R.id.settings_listview);
		adapter  = new SettingsListViewAdapter();
		lv.setAdapter(adapter);
	}

	/**
	 * Recomputes sizes and radius on every return to the screen, so changes made in another
	 * screen, such as the map download activity, show up.
	 */
	@Override
	public void onResume() {
		//calculate diskusage
		setDiskUsage();

		super.onResume();

		DravirexEngineGoogleAnalyticsManager.getInstance().trackView(getActivity(), "/settings",this.getClass().getSimpleName());
	}

	/**
	 * Holds the row's list index; the bean id is looked up only at click time and chooses the
	 * action.
	 */
	private class ButtonOnClick implements View.OnClickListener {

		int position;

		public ButtonOnClick(int position){
			this.position = position;
		}

		public void onClick(View v) {
			switch (list.get(position).getId()) {
			case POS_DELETE_PICTURE:
				showDeleteDialog(position);				
				break;

			case POS_DELETE_ITEMS:
				showDeleteDialog(position);				
				break;

			case POS_DELETE_MAP:
				showDeleteDialog(position);
				break;
			case POS_AROUND_ME:
				showAroundMeDialog();
				break;
			case POS_OFFLINE_MAPS:
				// Map downloads are handled in their own activity; onResume recomputes the sizes
				// when the user comes back.
				Intent downloadIntent = new Intent(getSherlockActivity(), DravirexEngineDownloadManagerActivity.class);
				startActivity(downloadIntent);

				break;

			// The warning dialog is shown only when the network check passes; the download starts
			// only after the user confirms it.
			case POS_DOWNLOAD_ALL:
				Log.v("appcore", "Download all items from the App");
				if(DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity())){
					AlertDialog.Builder downloadWarningDialog = new AlertDialog.Builder(getSherlockActivity());
					downloadWarningDialog.setTitle(getString(R.string.HINT));
					downloadWarningDialog.setMessage(getString(R.string.ALL_ITEM_DOWNLOAD_WARNING));
					downloadWarningDialog.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Log.v("appcore", "Query and Download all items");

							// Kept in the field so the queue callback can update its message and
							// dismiss it later. It is not cancelable, so the user cannot close it
							// while the chain runs.
							progressDialog = new ProgressDialog(getSherlockActivity());
							progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
							progressDialog.setMessage(getString(R.string.ALL_DOWNLOADING));
							progressDialog.setCancelable(false);
							progressDialog.show();


							// From Honeycomb on, execute runs tasks one after another on a single
							// shared thread, so the thread pool executor is used to keep this task
							// from waiting behind others.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								FetchAllAppElementsAndDownloadThem task = new FetchAllAppElementsAndDownloadThem();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else{
								FetchAllAppElementsAndDownloadThem task = new FetchAllAppElementsAndDownloadThem();
								task.execute();
							}

						}
					});

					downloadWarningDialog.setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {                                        
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					downloadWarningDialog.create().show();
				}else{
					AlertDialog.Builder noNetworkDialog = new AlertDialog.Builder(getSherlockActivity());

					noNetworkDialog.setMessage(getString(R.string.noInternet));							
					noNetworkDialog.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {                                        
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
					noNetworkDialog.create().show();
				}

				break;
			case POS_MANUAL_UPDATE:

				Log.v("appcore", "Manual Update from Settings");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					DravirexEngineCheckForUpdateTask t =   new DravirexEngineCheckForUpdateTask(getSherlockActivity(),null);
					t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else{
					DravirexEngineCheckForUpdateTask t =   new DravirexEngineCheckForUpdateTask(getSherlockActivity(),null);
					t.execute();
				}


				break;

			case POS_LOGGEDIN_AS:
				loginLogout();
				break;

			case POS_DATA_LOCATION:
				showDataStorageChangeDialog();
				break;

			case POS_IMPRESSUM:
				showImpressum();
				break;

			}

			// Runs as soon as the action starts, before any dialog it opened is answered, so it
			// shows the state before a deletion; delete and the radius dialog call it again
			// themselves.
			setDiskUsage();
		}

	}

	/**
	 * Opens the impressum inside the generic DravirexEngineFragmentActivity, which reads the
	 * fragment class, title and tag from the extras.
	 */
	private void showImpressum() {
		Intent impressumIntent = new Intent(getSherlockActivity(), DravirexEngineFragmentActivity.class);
		impressumIntent.putExtra("fragmentClass", DravirexEngineImpressumFragment.class.getName());
		impressumIntent.putExtra("title",  getString(R.string.impressum));
		impressumIntent.putExtra("tag","impressum");
		startActivity(impressumIntent);
	}

	/**
	 * All three delete rows share this confirmation; the index is copied into a final local so the
	 * OK handler can pass it to delete.
	 */
	private void showDeleteDialog(int pos){

		final int position = pos;
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setMessage(getString(R.string.ASK_FOR_DELETE_SETTINGS))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				delete(position);

			}
		});
		builder.setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {                                        
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});


		builder.create().show();
	}

	/**
	 * Chooses what to remove by the row's bean id, then refreshes the sizes and shows the toast
	 * whatever the outcome, since every failure is caught inside.
	 */
	private void delete(int pos){

		//first delete DownloadedFiles
		if(list.get(pos).getId() == POS_DELETE_PICTURE){
			// Deletes only the direct entries of the image cache folder; File.delete fails on a
			// non-empty subfolder, and a null listing throws into the empty catch. The ImageLoader
			// caches are cleared in every case.
			try{
				File dir = new File(DravirexEngineCommon.DRAVIREX_IMAGE_CACHE); //External dir
				File[] osmFiles =  dir.listFiles();
				for (File file : osmFiles) {
					file.delete();
				}
			}catch(Exception ex){

			}
			ImageLoader.getInstance().clearDiscCache();
			ImageLoader.getInstance().clearMemoryCache();

		}else
			if(list.get(pos).getId() == POS_DELETE_ITEMS){
				//Tours
				try{
					File downloadFolder = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath());
					File[] files = downloadFolder.listFiles();
					for (File file : files) {
						if(file.isDirectory()){
							File[] subFiles = file.listFiles();
							for (File subFile : subFiles) {
								subFile.delete();
							}
							file.delete();
						}
					}	
					DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTours();
				}catch(Exception ex){
					ex.printStackTrace();
				}

				//POIs
				try{
					File downloadFolder = new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath());
					File[] files = downloadFolder.listFiles();
					for (File file : files) {
						if(file.isDirectory()){
							File[] subFiles = file.listFiles();
							for (File subFile : subFiles) {
								subFile.delete();
							}
							file.delete();
						}
					}	
					DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedPOIs();
				}catch(Exception ex){
					ex.printStackTrace();
				}	

				//Articles
				try{
					if (DravirexEngineCommon.magazinAvailable) {
						File downloadFolder = new File(DravirexEngineCoreUtils.getDownloadArticleFolderPath());
						File[] files = downloadFolder.listFiles();
						for (File file : files) {
							if(file.isDirectory()){
								File[] subFiles = file.listFiles();
								for (File subFile : subFiles) {
									subFile.delete();
								}
								file.delete();
							}
						}
						DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedArticles();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}	

				// Closes the user database connection once all three sections are done.
				DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			}else if(list.get(pos).getId() == POS_DELETE_MAP){
				try{
					Log.v("mapclient","Delete OSM Tiles "+ OpenStreetMapTileProviderConstants.OSMDROID_PATH);	

					// FileUtils.cleanDirectory removes everything inside the osmdroid folder but
					// keeps the folder itself; errors such as a missing folder are swallowed.
					File dir = OpenStreetMapTileProviderConstants.OSMDROID_PATH;

					try {
						FileUtils.cleanDirectory(dir);
					} catch (Exception e) { }
				}catch(Exception ex){ex.printStackTrace();
				}
			}

		setDiskUsage();
		Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
	}





	/**
	 * Pre-selects the stored radius by treating entry i as (i+1)*5 km, so a radius of 10 gives
	 * index 10/5-1 = 1. A radius of 0, or one not divisible by 5, leaves the index at 15.
	 */
	private void showAroundMeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

		//get current value
		int radius = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());

		int selection = 15;
		if(radius % 5 == 0 && radius > 0){
			selection = radius/5-1;
		}

		// Parses the chosen entry by stripping "km" and spaces, so "10 km" becomes 10. An entry
		// that still does not parse throws into the catch before dismiss, so the dialog stays
		// open.
		builder.setSingleChoiceItems(R.array.around_me_radius_selection, selection, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					String[] items = getResources().getStringArray(R.array.around_me_radius_selection);
					if(which >=0 && which < items.length){
						int selectedRadius = Integer.parseInt(items[which].replace("km", "").replace(" ", ""));

						Log.v("debugAROUNDME","selected radius = "+selectedRadius);
						DravirexEngineCommon.setAroundMeRadius(getSherlockActivity(),selectedRadius);

						// Refreshes aroundMeRadius so the row label shows the new value.
						setDiskUsage();
					}
					dialog.dismiss();
				}catch(Exception ex){
					ex.printStackTrace();
				}

			}
		});
		builder.setCancelable(true);		
		builder.setTitle(R.string.AROUND_ME_RADIUS);		
		builder.create().show();
	}


	/**
	 * Sums the tour and POI download folders, plus the article folder when the magazine is on,
	 * then formats the bytes as megabytes: 5,242,880 bytes gives " (5.00MB)". It also rereads the
	 * radius. The null check covers a call made before onActivityCreated has set the adapter.
	 */
	private void setDiskUsage(){

		//get Disk usage	
		double diskBytes = 0;
		diskBytes+=getTotalDirectorySize(new File (DravirexEngineCoreUtils.getDownloadTourFolderPath()));
		diskBytes+=getTotalDirectorySize(new File (DravirexEngineCoreUtils.getDownloadPOIFolderPath()));

		if(DravirexEngineCommon.magazinAvailable){
			diskBytes+=getTotalDirectorySize(new File (DravirexEngineCoreUtils.getDownloadArticleFolderPath()));
		}
		itemsSize = formatDirectorySize(diskBytes);
		itemsSize = " ("+itemsSize+"MB)";

		aroundMeRadius = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());

		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds the sizes of the files directly in dir and of the entries in its immediate subfolders;
	 * deeper levels are not walked. A null listing throws, which is caught, and the sum gathered
	 * so far is returned.
	 */
	private double getTotalDirectorySize(File dir){

		if(dir == null){
			return 0;
		}

		double diskBytes = 0;
		try{

			File[] dirFiles = dir.listFiles();

			for (File fileElement : dirFiles) {
				if(fileElement.isDirectory()){
					File[] subDirFiles = fileElement.listFiles();
					for (File subFileElement : subDirFiles) {
						if(fileElement.isDirectory()){
							diskBytes += subFileElement.length();
						}

					}
				}else{
					diskBytes+= fileElement.length();
				}
			}
		}catch(Exception ex){ex.printStackTrace();}
		return diskBytes;
	}


	/**
	 * Divides by 1024*1024 and formats with the default locale, so the decimal separator may be a
	 * comma: 1,572,864 bytes gives 1.50.
	 */
	private String formatDirectorySize(double size){
		size = size/(1024*1024);

		return String.format("%.2f", size);
	}

	/**
	 * Appends one bean per row in display order; optional rows depend on static feature flags in
	 * DravirexEngineCommon. The adapter sets both label and button text again from the id, so the
	 * texts passed here are not what the rows show.
	 */
	private void buildList(){

		//Add Listelements
		list.add(new DravirexEngineSettingsBean(POS_DELETE_PICTURE, getString(R.string.DELETE_PICTURES),R.string.DELETE));

		if(DravirexEngineCommon.downloadableToursAndPois){
			list.add(new DravirexEngineSettingsBean(POS_DELETE_ITEMS, getString(R.string.DELETE_ITEMS), R.string.DELETE));
		}

		list.add(new DravirexEngineSettingsBean(POS_DELETE_MAP, getString(R.string.AROUND_ME_RADIUS), R.string.CHANGE));

		if(DravirexEngineCommon.gpsActive && DravirexEngineCommon.aroundMeActive){
			list.add(new DravirexEngineSettingsBean(POS_AROUND_ME, getString(R.string.DELETE_MAP), R.string.DELETE));
		}

		if(DravirexEngineCommon.downloadableMaps){
			list.add(new DravirexEngineSettingsBean(POS_OFFLINE_MAPS, getString(R.string.OFFLINE_MAP), R.string.DOWNLOAD_ITEM));
		}


		if(DravirexEngineCommon.shouldFetchAllToursInListView){
			list.add(new DravirexEngineSettingsBean(POS_DOWNLOAD_ALL, getString(R.string.DRAVIREX_DOWNLOAD_ALL), R.string.DOWNLOAD_ITEM));
		}


		list.add(new DravirexEngineSettingsBean(POS_MANUAL_UPDATE, getString(R.string.DRAVIREX_MANUAL_UPDATE), R.string.DRAVIREX_MANUAL_UPDATE_BUTTON));

		if(DravirexEngineCommon.enableLoginFunction)
		{
			list.add(new DravirexEngineSettingsBean(POS_LOGGEDIN_AS, getString(R.string.login), R.string.login));
		}

		//add button to show currently selected data location & change to another location if available
		list.add(new DravirexEngineSettingsBean(POS_DATA_LOCATION, getString(R.string.DRAVIREX_DATA_STORE), R.string.CHANGE));
		
		//Add: Impressum Button
		list.add(new DravirexEngineSettingsBean(POS_IMPRESSUM, getString(R.string.impressum), R.string.show));
		
	}

	/**
	 * List View Adapter
	 */
	private class SettingsListViewAdapter extends BaseAdapter{

		/**
		 * Rows come straight from list, and item ids are the list positions.
		 */
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled row when one is given, then restyles it, binds a new click listener
		 * for this position and sets both texts from the bean id each time, since a recycled row
		 * may have shown another setting.
		 */
		public View getView(int position, View rowView, ViewGroup parent) {
			LinearLayout rowElement;
			if(rowView == null){
				LayoutInflater inflater = (LayoutInflater)getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowElement = (LinearLayout) inflater.inflate(R.layout.settings_row_button, null);
			}else{
				rowElement = (LinearLayout)rowView;
			}

			TextView settingsName = (TextView)rowElement.findViewById(R.id.settings_title);
			Button settingButton = (Button)rowElement.findViewById(R.id.settings_button);			
			settingButton.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD));

			//manage styling for a special client package
			if(getSherlockActivity().getApplicationContext() != null 
					&& getSherlockActivity().getApplicationContext().getPackageName() != null
					&& getSherlockActivity().getApplicationContext().getPackageName().equals("it.bz.smg")){
				// For one specific application package, the button gets the regular font and a
				// fixed color instead of the default button style.
				settingButton.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));
				DravirexEngineCoreUtils.createDravirexButton(
						settingButton,
						Color.parseColor("#de7000"),
						false);
			} else{
				DravirexEngineCoreUtils.createDravirexButton(settingButton);
			}

			settingButton.setLines(1);

			settingButton.setOnClickListener(new ButtonOnClick(position));			

			int posName = list.get(position).getId();

			if(posName == POS_MANUAL_UPDATE){  

				//Add own touch listener which handles a long press to
				//switch GoogleAnalyticsManager on/off

				settingButton.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Acts only while the view counts as pressed, so a release outside the
						// button does nothing here. On release the hold time decides: more than
						// 5000 ms flips the stored analytics opt-out and shows the new state,
						// while a shorter press calls performClick and returns its result.
						// Returning true consumes the event, so the button does not click a second
						// time.
						if(v.isPressed()){
							//call the normal onClick function, if it's not a longlick
							if(event.getAction() == MotionEvent.ACTION_UP){
								//check longTouch
								long touchDuration = event.getEventTime()-event.getDownTime();
								

								if(touchDuration > 5000){
									
									boolean isCurrentlyOptedOut = getSherlockActivity().getSharedPreferences("gaprefs", Context.MODE_PRIVATE).getBoolean("googleAnalyticsOptOut", false);
									//ga disable
									boolean newOptOut = !isCurrentlyOptedOut;
									DravirexEngineGoogleAnalyticsManager.getInstance().optOut(newOptOut,getSherlockActivity());
									
									
									new AlertDialog.Builder(getSherlockActivity())
									.setTitle("Google Analytics")
									.setMessage(newOptOut?"OptOut YES - Analytics disabled":"OptOut NO - Analytics enabled")
									.setPositiveButton(android.R.string.ok, null)
									.show();
									
									return true;
									
								}else{
									return v.performClick();
								}
							}
							
						}
						return false;
					}
				});

			}

			settingsName.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD));

			switch (posName) {
			case POS_DELETE_PICTURE:				
				settingsName.setText(getString(R.string.DELETE_PICTURES));
				settingButton.setText(R.string.DELETE);			
				break;

			case POS_DELETE_ITEMS:		
				// Appends the size text cached by setDiskUsage.
				settingsName.setText(getString(R.string.DELETE_ITEMS)+itemsSize);
				settingButton.setText(R.string.DELETE);			
				break;

			case POS_AROUND_ME:		
				// Shows the radius cached by setDiskUsage.
				settingsName.setText(getString(R.string.AROUND_ME_RADIUS)+" "+aroundMeRadius+" Km");
				settingButton.setText(R.string.CHANGE);			
				break;

			case POS_DELETE_MAP:
				settingsName.setText(getString(R.string.DELETE_MAP));
				settingButton.setText(R.string.DELETE);			
				break;
			case POS_OFFLINE_MAPS:
				settingsName.setText(getString(R.string.OFFLINE_MAP));
				settingButton.setText(R.string.DOWNLOAD_ITEM);			
				break;
			case POS_DOWNLOAD_ALL:
				settingsName.setText(getString(R.string.DRAVIREX_DOWNLOAD_ALL));
				settingButton.setText(R.string.DOWNLOAD_ITEM);			
				break;

			case POS_MANUAL_UPDATE:
				settingsName.setText(getString(R.string.DRAVIREX_MANUAL_UPDATE));
				settingButton.setText(R.string.DRAVIREX_MANUAL_UPDATE_BUTTON);			
				break;

			case POS_LOGGEDIN_AS:
				String settingsLabel;
				// A stored token longer than two characters counts as logged in; the username is
				// added only when one is stored and non-empty.
				if(getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").length() > 2){
					//is logged in
					settingsLabel = getString(R.string.logged_in);
					String username = getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE).getString("token_username", null);
					if( username != null && username.length() > 0){
						settingsLabel = getString(R.string.logged_in_as) +": " +username;
					}
					settingButton.setText(R.string.logout);

				}else{
					settingsLabel = getString(R.string.not_logged_in);
					settingButton.setText(R.string.login);

				}

				settingsName.setText(settingsLabel);
				break;

			case POS_DATA_LOCATION:
				settingsName.setText(getString(R.string.DRAVIREX_DATA_STORE));
				settingButton.setText(R.string.CHANGE);			
				break;
			//Add: Impressum
			case POS_IMPRESSUM:
				settingsName.setText(getString(R.string.impressum));
				settingButton.setText(R.string.show);
				break;
			default:
				break;
			}

			return rowElement;
		}		
	}

	/**
	 * Redraws the list after the login activity returns, whatever its result, so the login row
	 * reads the token again.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == ACTIVITY_RESULT_LOGIN){
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the same token test as the adapter. When logged in, it asks for confirmation before
	 * logging out; otherwise it starts the login activity for a result.
	 */
	private void loginLogout(){
		Log.v("appcore", "login or logout, depending on state");
		if(getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").length() > 2){
			//should logout
			AlertDialog.Builder reallyLogoutDialog = new AlertDialog.Builder(getSherlockActivity());

			reallyLogoutDialog.setMessage(getString(R.string.really_logout));
			reallyLogoutDialog.setNegativeButton(getString(R.string.NO),new DialogInterface.OnClickListener() {								
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			reallyLogoutDialog.setPositiveButton(getString(R.string.YES),new DialogInterface.OnClickListener() {								
				// Clears every key in the token preferences, username included, and ends the
				// Facebook login session, then redraws so the row shows the logged-out state.
				public void onClick(DialogInterface dialog, int which) {
					//reset token
					getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE).edit().clear().commit();					
					//logout of facebook
					LoginManager.getInstance().logOut();
					adapter.notifyDataSetChanged();
				}
			});
			reallyLogoutDialog.create().show();

		}else{
			//should login
			Intent intent = new Intent(getSherlockActivity(), DravirexEngineLoginActivity.class);
			this.startActivityForResult(intent, ACTIVITY_RESULT_LOGIN);
		}

	}

	/**
	 * Offers the storage folders the app can use and, on confirmation, moves the data folder in a
	 * background task. Each entry ends with a separator, so an entry matches DRAVIREX_BASIC_DIR
	 * only when that path is written the same way.
	 */
	private void showDataStorageChangeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		
		builder.setTitle(getString(R.string.DRAVIREX_DATA_STORE));
		
		final Spinner spinner = new Spinner(getSherlockActivity());
		List<StorageUtils.StorageInfo> availableStorage = StorageUtils.getStorageList();
		
		
		//All folders
		final List<String> list = new ArrayList<String>();
		// From KitKat on, getExternalFilesDirs returns the app folder on each storage volume, with
		// null for a volume that is not available. Earlier versions use the default external
		// folder plus a Dravirex folder on each volume that StorageUtils lists.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			//add all file paths
			
			File[] folder = getSherlockActivity().getExternalFilesDirs("appdata");
			for (File file : folder) {
				if(file != null && file.getAbsolutePath() != null){
					Log.v("appcore", "file="+file.getAbsolutePath());
					list.add(file.getAbsolutePath()+File.separator);					
				}
			}
			
			
			
		}else{
		
			
			//add default file path
			list.add(getSherlockActivity().getExternalFilesDir("appdata").toString()+File.separator);

			
			//add all others
			for (StorageUtils.StorageInfo storageInfo : availableStorage) {
				
				if(storageInfo != null && storageInfo.path !=null){
					list.add(storageInfo.path+File.separator+"Dravirex"+File.separator);
				}
				
			}
		}
							
				
		if(list.size()>0){
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getSherlockActivity(), R.layout.multiplelinedropdown, list);
			spinner.setAdapter(spinnerAdapter);
			
			//preselect current settings, if available in list
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
				if(!list.contains(DravirexEngineCommon.DRAVIREX_BASIC_DIR)){
					list.add(DravirexEngineCommon.DRAVIREX_BASIC_DIR);
				}
			}else{
				if(!list.contains(DravirexEngineCommon.DRAVIREX_BASIC_DIR)){
					Toast.makeText(getSherlockActivity(), getString(R.string.unexpexted_error), Toast.LENGTH_LONG).show();
					return;
				}
			}		
				
			spinner.setSelection(list.indexOf(DravirexEngineCommon.DRAVIREX_BASIC_DIR));
			builder.setView(spinner);
		}else{
			Toast.makeText(getSherlockActivity(), getString(R.string.DRAVIREX_DATA_NO_STORES), Toast.LENGTH_LONG).show();
			return;
		}		
		
		
		
		builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {			
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Result codes for onPostExecute: 1 means the data was moved and the path saved,
				// -1 means the current folder was chosen again so nothing happens, and 0 means the
				// move failed.
				AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>(){
					ProgressDialog _pd = null;
					@Override
					protected Integer doInBackground(Integer... params) {
						try{
							String selectedSavePathString = list.get(spinner.getSelectedItemPosition());
							
							if(!selectedSavePathString.equals(DravirexEngineCommon.DRAVIREX_BASIC_DIR)){
								//get new destination path
								File selectedSavePath = new File(selectedSavePathString);
								if(!selectedSavePath.exists()){
									selectedSavePath.mkdirs();
								}
								
								
								//move all data from current location to new location
								
								Log.v("appcore", "DravirexEngineSettingsFragment: copy directory from " + DravirexEngineCommon.DRAVIREX_BASIC_DIR+ " to "+selectedSavePathString);
								File oldDir = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR);
								// The copy keeps file dates. The old folder is deleted only after
								// the copy succeeded; a file that cannot be deleted stays behind
								// there, and the new path, which now holds all data, is stored.
								FileUtils.copyDirectory(oldDir, selectedSavePath,true);
								
								// Writes the copied entries to the log only.
								for (File f : selectedSavePath.listFiles()) {
									Log.v("appcore", "DravirexEngineSettingsFragment: file= "+f.getAbsolutePath());
								}
																
								Log.v("appcore", "DravirexEngineSettingsFragment: delete directory " + DravirexEngineCommon.DRAVIREX_BASIC_DIR);
								FileUtils.deleteQuietly(oldDir);
								
								//save new setting in shared prefs
								getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putString("app_basic_dir", selectedSavePathString).commit();							
								
								return 1;								
							}else{
								return -1;
							}
							
						}catch(Exception ex){
							ex.printStackTrace();
							// On a failure before the old folder is deleted the target folder is
							// removed again, and the old location and setting stay as they were.
							try {
								String selectedSavePath = list.get(spinner.getSelectedItemPosition());
								FileUtils.deleteDirectory(new File(selectedSavePath));
							} catch (IOException e) {
								e.printStackTrace();
							}
							return 0;
						}
					};
					
					@Override
					protected void onPreExecute() {
						_pd = new ProgressDialog(getSherlockActivity());
						_pd.setTitle(getString(R.string.DRAVIREX_SOUTH));
						_pd.setMessage(getString(R.string.DRAVIREX_DATA_MOVING));
						_pd.setCancelable(false);
						_pd.show();
					}
					
					// Dismisses the progress dialog. On success it asks for a restart so the app
					// starts again with the new path; on -1 it closes silently. Any exception here
					// is caught and logged.
					@Override
					protected void onPostExecute(Integer result) {
						try {
							_pd.dismiss();
							if(result == 1){
								//   reintialize the application with the new path
								restartApp(getString(R.string.DRAVIREX_DATA_PATH_CHANGED));
							}else if(result == 0){
								Toast.makeText(getSherlockActivity(), getString(R.string.DRAVIREX_DATA_CHANGE_ERROR), Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
					
				};
				
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					task.execute();
				}
				
				
			}
		});
		
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	
	}
	
	
	 /**
	  * The restart happens only after the user confirms. Inside DravirexEngineFragmentActivity, it
	  * returns RESULT_OK with the extra "RESTART" so the caller can react; otherwise it finishes
	  * and relaunches the app's launch activity. Both paths then call doRestart.
	  */
	 private void restartApp(String message)
     {
             // The dialog cannot be cancelled, so its only button is the restart.
             AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
             builder.setMessage(message)
                             .setCancelable(false)
                             .setPositiveButton(getString(R.string.restart_app), new DialogInterface.OnClickListener()
                             {
                                     public void onClick(DialogInterface dialog, int id)
                                     {
                                     	
										if (getSherlockActivity() instanceof DravirexEngineFragmentActivity) {
											Intent mStartActivity = new Intent();
											mStartActivity.putExtra("RESTART", true);
											getSherlockActivity().setResult(Activity.RESULT_OK, mStartActivity);
											getSherlockActivity().finish();
											
										}else{
											getSherlockActivity().finish();
											// getLaunchIntentForPackage gives the app's launch
											// activity; FLAG_ACTIVITY_CLEAR_TOP removes activities
											// above it if it is already running.
											Intent mStartActivity = getSherlockActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getSherlockActivity().getBaseContext().getPackageName());

											mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

											startActivity(mStartActivity);

										}
										
                                         
                                         DravirexEngineCoreUtils.doRestart(getSherlockActivity());
                                         
                                     }
                             });
             AlertDialog alert = builder.create();
             alert.show();
     }

	
	/**
	 * Drives the download-all chain one bean at a time through downloadCounter; each download task
	 * is given this fragment as its callback. A failure only raises errCounter, so the remaining
	 * downloads still run.
	 */
	@Override
	public void dismissDialogWhenAsyncTaskFinished(boolean success) {
		// called when a download task finished; starts the next queued download
		//increase counter
		if(!success)errCounter++;		
		
		//get next one
		if(downloadQueue != null && downloadCounter < downloadQueue.size()){
			//still items in the accessList
			try{
				// Shows the count before it is raised: for a queue of 3, the first message ends in
				// 0|3. Errors while updating the dialog are ignored.
				progressDialog.setMessage(getString(R.string.DOWNLOADING_ALL)+"  " + downloadCounter+"|"+downloadQueue.size());
				progressDialog.setCanceledOnTouchOutside(false);
			}catch(Exception ex){}

			DravirexEngineBean bean = downloadQueue.get(downloadCounter);

			// The counter is raised before the task starts, so the next callback picks the
			// following bean. Section headers are passed over by raising the counter and recursing
			// at once with success=true, which leaves the error count unchanged.
			if(!bean.isSectionHeader()){
				downloadCounter ++;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					DravirexEngineDownloadTourAndPOITask t = new DravirexEngineDownloadTourAndPOITask(this);
					t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,bean);
				}else{
					DravirexEngineDownloadTourAndPOITask t =  new  DravirexEngineDownloadTourAndPOITask(this);
					t.execute(bean);
				}
			}else{
				downloadCounter ++;
				//call function again, because of the ondemandState
				dismissDialogWhenAsyncTaskFinished(true);
			}

		}else{
			//done all downloads
			if(progressDialog != null){
				progressDialog.dismiss();
				downloadCounter =0;
			}

			if(errCounter==0){
				showSuccessfulDownloadDialog();
			}else{
				showErrorDownloadDialog();					
			}

			errCounter =0;
		}
	}
	
	/**
	 * Any exception while building or showing the dialog is swallowed.
	 */
	private void showSuccessfulDownloadDialog(){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(getSherlockActivity());
			ad.setMessage(R.string.DOWNLOAD_SUCCESS)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = ad.create();
			alert.show();
		}catch(Exception ex){}
	}

	private void showErrorDownloadDialog(){
		try{
			//error msg for user					
			AlertDialog.Builder ad = new AlertDialog.Builder(getSherlockActivity());
			ad.setMessage(R.string.DOWNLOAD_ERROR)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {							
					dialog.dismiss();
				}
			});

			AlertDialog alert = ad.create();
			alert.show();
		}catch(Exception ex){}
	}

	/**
	 * Queue state for the download-all chain: filled by FetchAllAppElementsAndDownloadThem and
	 * walked by dismissDialogWhenAsyncTaskFinished.
	 */
	private ArrayList<DravirexEngineBean> downloadQueue;
	private int downloadCounter = 0;
	int errCounter =0;

	/**
	 * Reads the ids of every tour and POI, plus every article when the magazine is on, from the
	 * content database into downloadQueue, then starts the chain from onPostExecute on the UI
	 * thread.
	 */
	private class FetchAllAppElementsAndDownloadThem extends AsyncTask<String, Void, String>{

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... args) {
			downloadCounter = 0;
			downloadQueue = new ArrayList<DravirexEngineBean>();

			// UNION drops duplicate id and type pairs, and ORDER BY type sorts alphabetically, so
			// articles come first, then POIs, then tours.
			String query = 	"SELECT ST.ID, 'TOUR' as 'type' FROM DRAVIREX_TOURS ST "
					+" UNION SELECT SP.ID, 'POI' as 'type' FROM DRAVIREX_POIS SP ";

			if(DravirexEngineCommon.magazinAvailable){
				query = query+" UNION SELECT SA.ID, 'ARTICLE' as 'type' FROM DRAVIREX_ARTICLES SA ";
			}

			query = query+ " ORDER BY type";

			try{
				DravirexEngineCoreUtils.getSupportedLanguages();

				ArrayList<String> specialWhereClauseParams = new ArrayList<String>();

				// The parameter array is empty because the query has no placeholders.
				Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(query,specialWhereClauseParams.toArray());
				while(cursor.moveToNext()){

					String id = cursor.getString(0);
					String type = cursor.getString(1);

					// The type column holds only TOUR, POI or ARTICLE from the query; each becomes
					// a bean of the matching class that carries just the id.
					DravirexEngineBean bean = null;


					if(type.equals("TOUR")){
						bean = new DravirexEngineTour();
					}else
						if(type.equals("POI")){
							bean = new DravirexEnginePOI();
						}
						else
							if(type.equals("ARTICLE")){
								bean = new DravirexEngineArticle();
							}
					bean.setId(id);
					Log.v("downloadQueue", "adding Element "+id+", type="+type+" to the queue");
					downloadQueue.add(bean);

				}		

				cursor.close();
				DravirexEngineDatabaseConnector.getInstance().closeDB();					
			}catch(Exception ex){
				// A failure keeps whatever was queued so far; the chain still starts and reports
				// on those items.
				ex.printStackTrace();
			}

			return "Executed";
		}

		protected void onProgressUpdate(Void... values) {

		}

		/**
		 * Calling the callback with success=true starts the first download without counting an
		 * error; an empty queue goes straight to the success dialog.
		 */
		@Override
		protected void onPostExecute(String result) {

			//Start Downloading Tasks
			dismissDialogWhenAsyncTaskFinished(true);
		}
	}


}
