/*
 * A tab-based main screen that builds seven action-bar tabs. Each tab is driven by a
 * GeneralTabListener that creates or reattaches its fragment in android.R.id.content when selected
 * and detaches it when unselected. The selected tab index is saved in onSaveInstanceState and
 * restored in onCreate after all tabs exist. Back and the home button both finish this activity
 * and start DravirexEngineHotelMainMenu with "fromBack" set to true. A location listener is
 * registered in onCreate only when the GPS module has no updated fix yet. It is removed once a fix
 * arrives, or in onPause.
 */
package com.dravirex.engine.hotel.fragmentmanager;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.sbstrm.appirater.Appirater;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.emergency.DravirexEngineEmergencyFragment;
import com.dravirex.engine.hotel.main.DravirexEngineHotelMainMenu;
import com.dravirex.engine.impressum.DravirexEngineImpressumFragment;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.settings.DravirexEngineSettingsFragment;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineFragmentManager;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;
import com.dravirex.engine.weather.DravirexEngineWeatherFragment;

import de.torderen.tourguide.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class DravirexEngineHotelMainFragmentManager extends DravirexEngineFragmentManager {

	@Override
	public void onBackPressed() {

		// Finishing before starting the menu removes this activity from the back stack.
		this.finish();
		Intent i = new Intent(this, DravirexEngineHotelMainMenu.class);
		Bundle b = new Bundle();
		b.putBoolean("fromBack", true);
		i.putExtras(b);
		startActivity(i);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		// The up button takes the same path as Back; the item is still passed on to super.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);

	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The static showTrip of the map fragment is reset before any tab is built.
		DravirexEngineMapFragment.showTrip = null;

		if (savedInstanceState != null) {
			Log.v("top21", "onCreate, savedInstance: " + savedInstanceState.toString());
		}

		// call Appirater to give info
		if (savedInstanceState == null && DravirexEngineCommon.enableAppRating) {
			Appirater.appLaunched(this);
		}

		final ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setTitle(R.string.app_name);
		bar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(DravirexEngineCommon.displayLogoActionbar);

		// Each tag serves both as the fragment-manager tag and as the fragment's "tag" argument.
		// The first two tabs use the same fragment class and differ only by "pois" and
		// "tours_season". The order of the addTab calls fixes the positions 0 to 6 that the saved
		// index refers to.
		ActionBar.Tab tab = bar.newTab().setText(getString(R.string.POIS_PLURAL))
				.setTabListener(new GeneralTabListener<DravirexEngineInfoFragment>(this, "pois", DravirexEngineInfoFragment.class));
		tab.setTag("pois");
		bar.addTab(tab);

		tab = bar.newTab().setText(getString(R.string.tours))
				.setTabListener(new GeneralTabListener<DravirexEngineInfoFragment>(this, "tours_season", DravirexEngineInfoFragment.class));
		tab.setTag("tours_season");
		bar.addTab(tab);

		bar.addTab(bar.newTab().setText(getString(R.string.map)).setTabListener(
				new GeneralTabListener<DravirexEngineMapFragment>(this, "karte", DravirexEngineMapFragment.class)));

		bar.addTab(bar.newTab().setText(getString(R.string.weather)).setTabListener(
				new GeneralTabListener<DravirexEngineWeatherFragment>(this, "wetter", DravirexEngineWeatherFragment.class)));

		bar.addTab(bar.newTab().setText(getString(R.string.emergency)).setTabListener(
				new GeneralTabListener<DravirexEngineEmergencyFragment>(this, "emergency", DravirexEngineEmergencyFragment.class)));

		bar.addTab(bar.newTab().setText(getString(R.string.SETTINGS)).setTabListener(
				new GeneralTabListener<DravirexEngineSettingsFragment>(this, "settings", DravirexEngineSettingsFragment.class)));

		bar.addTab(bar.newTab().setText(getString(R.string.impressum)).setTabListener(
				new GeneralTabListener<DravirexEngineImpressumFragment>(this, "impressum", DravirexEngineImpressumFragment.class)));

		if (savedInstanceState != null) {
			// Restored only after all tabs are added, because the index is a position among them;
			// the default is 0.
			bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		}

		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(this);
		if (!gps.currentGPSLocationUpdated()) {
			gps.addListener(this, locListener);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as "tab".
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v("top21", "onPause");

		// unregister gps listener
		DravirexEngineGPSModule.getInstance(this).removeListener(locListener);

		try {
			Log.v("top21", "manual dispatch done");

		} catch (Exception e) {
			Log.v("top21", "error dispatching");
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.v("top21", "onDestroy");
		super.onDestroy();
	}

	/**
	 * Each listener owns one fragment class and tag. mFragment caches the instance between
	 * selections.
	 */
	private class GeneralTabListener<T extends Fragment> implements ActionBar.TabListener {
		private Fragment mFragment;
		private final SherlockFragmentActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;

		public GeneralTabListener(SherlockFragmentActivity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;

			// After recreation the fragment manager may already hold a fragment under this tag.
			// Detaching it here leaves only the selected tab's fragment attached once
			// onTabSelected runs.
			mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);

			if (mFragment != null && !mFragment.isDetached()) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}

		}

		
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

			getSupportActionBar().setTitle(R.string.app_name);

			if (mFragment == null) {
				Log.v("top21", mTag + ": Fragment Add");

				// A second lookup by tag reuses a fragment restored by the system instead of
				// adding a duplicate.
				mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
				if (mFragment == null) {
					// Fragment.instantiate needs a public no-argument constructor on the class.
					mFragment = Fragment.instantiate(mActivity, mClass.getName());
					Bundle b = new Bundle();
					b.putString("tag", mTag);

					mFragment.setArguments(b);
					ft.add(android.R.id.content, mFragment, mTag);
				} else {
					Log.v("top21", "Fragment Restored and Attached");
					ft.attach(mFragment);
				}

			} else {
				Log.v("top21", mTag + ": Fragment Attach");
				ft.attach(mFragment);
			}

			// Keeps the spinner shown for collapsed tabs in step with the selected tab.
			selectInSpinnerIfPresent(tab.getPosition(), true);
		}

		/**
		 * HACK: This is a hack to ensure that the navbar selection is who you expect.
		 */

		private void selectInSpinnerIfPresent(int position, boolean animate) {
			// Reflection reads the private mTabScrollView and then its mTabSpinner, and calls
			// setSelection on it. If either field is null, the method returns without change.
			// Reflection errors are printed and ignored.
			try {
				View view = findViewById(R.id.abs__action_bar);
				// Fallback to the native one
				if (view == null) {
					// If the ActionBarSherlock view is absent, the platform's own "action_bar" id
					// is looked up.
					int id = getResources().getIdentifier("action_bar", "id", "android");
					view = findViewById(id);
				}
				Field mTabScrollViewField = view.getClass().getDeclaredField("mTabScrollView");
				mTabScrollViewField.setAccessible(true);
				Object mTabScrollView = mTabScrollViewField.get(view);
				if (mTabScrollView == null)
					return;

				Field mTabSpinnerField = mTabScrollView.getClass().getDeclaredField("mTabSpinner");
				mTabSpinnerField.setAccessible(true);
				Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);
				if (mTabSpinner == null)
					return;

				// getDeclaredMethod only sees methods declared on that exact class, so the lookup
				// uses the spinner's superclass.
				java.lang.reflect.Method setSelectionMethod = mTabSpinner.getClass().getSuperclass()
						.getDeclaredMethod("setSelection", new Class[] { int.class, boolean.class });
				setSelectionMethod.invoke(mTabSpinner, new Object[] { position, animate });
				java.lang.reflect.Method requestLayoutMethod = mTabSpinner.getClass().getSuperclass()
						.getDeclaredMethod("requestLayout");
				requestLayoutMethod.invoke(mTabSpinner);
			}
			 catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} 
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Log.v("top21", mTag + ": OnTabUnselected");
			if (mFragment != null) {
				Log.v("top21", mTag + ": Fragment Detach");
				// Detaching rather than removing keeps the fragment in the manager, so the next
				// selection reattaches the same instance.
				ft.detach(mFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

	}
	
	
	/**
	 * Only onLocationChanged acts. It removes the listener once the GPS module reports an updated
	 * location.
	 */
	LocationListener locListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(DravirexEngineHotelMainFragmentManager.this);
			if (gps.currentGPSLocationUpdated()) {
				gps.removeListener(locListener);
			}
		}
	};
}
