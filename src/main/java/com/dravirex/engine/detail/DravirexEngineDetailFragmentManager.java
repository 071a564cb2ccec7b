/*
 * Shows one item's detail screen, taking its id, detail type and QR flag from intent extras on
 * first creation and from saved state after recreation. A detail tab is always built, using the
 * fragment class named in DravirexEngineCommon.detailClassName or DravirexEngineDetailFragment
 * when that fails. Detail types 1 and 2 add a map tab, and type 1 adds a height profile tab unless
 * its subcategory, looked up in DRAVIREX_TOURS, is 7 or 8. With a single tab the detail fragment
 * is placed straight into the content view without tab navigation; otherwise tab mode is used and
 * DravirexTabListener attaches and detaches one fragment per tag. onSaveInstanceState writes the
 * values that onCreate reads back.
 */
package com.dravirex.engine.detail;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.heightprofile.DravirexEngineHeightProfileFragment;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.ParentSherlockActivity;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DravirexEngineDetailFragmentManager extends ParentSherlockActivity {



	/**
	 * Parsed from the "id" string extra; -1 when restored state lacks it.
	 */
	int id;
	/**
	 * Compared with DetailViewTypeEnum codes and with the literals 1 and 2 when the tabs are
	 * built.
	 */
	int detailType;
	boolean fromQR;

	public int getID() {
		return id;
	}

	public int getDetailType() {
		return detailType;
	}

	public boolean fromQR(){
		return fromQR;
	}

	/**
	 * The home (up) button acts as Back; returning false for other items lets other handlers
	 * process them.
	 */
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared on every creation, before any tab or fragment is built.
		DravirexEngineMapFragment.showTrip=null;

		if (savedInstanceState != null) {
			Log.v("acmeguide", "onCreate, savedInstance: "+savedInstanceState.toString());
			id = savedInstanceState.getInt("id", -1);
			detailType = savedInstanceState.getInt("type", 0);
			fromQR = savedInstanceState.getBoolean("qr_code");
		} else {
			// A missing or non-numeric "id" extra throws NumberFormatException here, which is not
			// caught, so the activity fails to start.
			id = Integer.parseInt(getIntent().getStringExtra("id"));
			detailType = getIntent().getIntExtra("detail_type", 0);
			fromQR = getIntent().getBooleanExtra("qr_code", false);
		}

		Log.v("acmeguide", "open DetailFragmentManager with id ="+id +" and detail_type="+detailType);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(getResources().getString(R.string.app_name));

		actionBar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(DravirexEngineCommon.displayLogoActionbar);

		// The custom bar is used only in portrait with the flag on. The rating counter is hidden
		// unless ratingActive is set and the flag for this detail type is on. The null checks
		// allow custom layouts that lack these views.
		if (DravirexEngineCommon.enableCustomActionBarForDetailView
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getSupportActionBar().setDisplayOptions(
					ActionBar.DISPLAY_SHOW_CUSTOM
							| ActionBar.DISPLAY_HOME_AS_UP
							| ActionBar.DISPLAY_SHOW_HOME);
			getSupportActionBar().setCustomView(
					R.layout.custom_menu_detailfragment);

			boolean enableAppRating = false;

			if (DravirexEngineCommon.ratingActive) {
				if (detailType == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode()
						&& DravirexEngineCommon.enableAppRatingMagazin) {
					enableAppRating = true;
				}

				if (detailType == DravirexEngineCommon.DetailViewTypeEnum.POI.getCode()
						&& (DravirexEngineCommon.enableAppRatingPoi || DravirexEngineCommon.enableAppRatingPoiCOM)
						) {
					enableAppRating = true;
				}

				if (detailType == DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode()
						&& DravirexEngineCommon.enableAppRatingTour) {
					enableAppRating = true;
				}
			}

			if (!enableAppRating) {
				RelativeLayout ratingCounterLayout = (RelativeLayout) findViewById(R.id.ratingCounterLayout);
				if(ratingCounterLayout!=null)
					ratingCounterLayout.setVisibility(View.GONE);
			} else {
				TextView tv_ratingCounter = (TextView) findViewById(R.id.tv_ratingCounter);
				if(tv_ratingCounter!=null){
					tv_ratingCounter.setTypeface(DravirexEngineTypefaces.get(
							this, DravirexEngineCommon.RATING_TEXT_FONT));
				}
			}
		}

		ActionBar.Tab tab = actionBar.newTab().setText(getString(R.string.details));

		try{
			// A null or unloadable class name falls back to DravirexEngineDetailFragment.
			if(DravirexEngineCommon.detailClassName==null)
				throw new Exception("detailClassName not set");
			Class<?> clazz = Class.forName(DravirexEngineCommon.detailClassName);

			tab.setTabListener(new DravirexTabListener<Fragment>(this, "detail",
					clazz ) );

		}catch(Exception e){
			tab.setTabListener(new DravirexTabListener<Fragment>(this, "detail",
					DravirexEngineDetailFragment.class ) );

		}
		

		actionBar.addTab(tab);

		// Types 2 and 1 fall through to the same case, so both get a map tab and other types get
		// none.
		switch (detailType) {
		case 2:
		case 1:
			actionBar
					.addTab(actionBar
							.newTab()
							.setText(getString(R.string.map))
							.setTabListener(
									new DravirexTabListener<Fragment>(this,
											"karte", DravirexEngineMapFragment.class)));
			break;
		}

		// Runs for every detail type, not only type 1, and returns -1 when no row is found.
		int subcat = getTourType(this.id+"");

		// A subcategory of -1 (no row or a failed lookup) still shows the height profile tab.
		if(detailType==1 && (subcat!=8&&subcat!=7)){

			actionBar
					.addTab(actionBar
							.newTab()
							.setText(getString(R.string.heightprofile))
							.setTabListener(
									new DravirexTabListener<Fragment>(this,
											"hoehenprofil", DravirexEngineHeightProfileFragment.class)));
			}

		// With only the detail tab, the fragment is added under the "detail" tag. If one was
		// restored, it is attached again, because the DravirexTabListener constructor has just
		// detached it.
		if (actionBar.getTabCount() == 1) {
			Fragment f = getSupportFragmentManager().findFragmentByTag("detail");

			if (f == null) {
				
				try{
					if(DravirexEngineCommon.detailClassName==null)
						throw new Exception("detailClassName not set");
					Class<?> clazz = Class.forName(DravirexEngineCommon.detailClassName);
					f = Fragment.instantiate(this, clazz.getName());
				}catch(Exception e){
					f = Fragment.instantiate(this, DravirexEngineDetailFragment.class.getName());
				}				
				
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(android.R.id.content, f, "detail");
				ft.commit();
			} else {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.attach(f);
				ft.commit();
			}

		} else {
			// The saved "tab" index restores the tab that was selected before recreation.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			if (savedInstanceState != null) {
				actionBar.setSelectedNavigationItem(savedInstanceState.getInt(
						"tab", 0));
			}
		}

	}

	/**
	 * The last row read wins, and -1 stays when there is no row or the value is null or
	 * non-numeric. The finally block closes both the cursor and the shared connector's database.
	 */
	protected int getTourType(String id) {
		DravirexEngineDatabaseConnector conn;
		int subcat = -1;
		try {
			conn = DravirexEngineDatabaseConnector.getInstance();
			Cursor cursor = conn
					.executeRawQuery(
							"SELECT TOUR_SUBCATEGORY_ID FROM DRAVIREX_TOURS WHERE ID = ?",
							new String[]{id});
			try {
				while (cursor.moveToNext()) {
					subcat = Integer.parseInt(cursor.getString(0));
				}
			} finally {
				cursor.close();
				conn.closeDB();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return subcat;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys "tab", "id", "type" and "qr_code" mirror what onCreate reads from saved state;
		// the detail type is stored as "type", not as the intent key "detail_type".
		outState.putInt("tab", getSupportActionBar()
				.getSelectedNavigationIndex());
		outState.putInt("id", id);
		outState.putInt("type", detailType);
		outState.putBoolean("qr_code", fromQR);
	}

	/**
	 * Tracks one fragment per tag. The constructor picks up any fragment the manager restored
	 * under that tag and detaches it if attached, so only the selected tab's fragment ends up
	 * shown.
	 */
	private class DravirexTabListener<T extends Fragment> implements
	ActionBar.TabListener {
		private Fragment mFragment;
		private final SherlockFragmentActivity mActivity;
		private final String mTag;
		private final Class<?> mClass;

		public DravirexTabListener(SherlockFragmentActivity activity,
				String tag, Class<?> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;

			Fragment preInitializedFragment = mActivity
					.getSupportFragmentManager().findFragmentByTag(mTag);
			mFragment = preInitializedFragment;

			if (preInitializedFragment != null
					&& !preInitializedFragment.isDetached()) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager()
						.beginTransaction();
				ft.detach(preInitializedFragment);
				ft.commit();
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// On first selection the tag is searched again, since a fragment may have been added
			// after construction; only if none exists is one created and added. The transaction
			// passed in is committed by the action bar, so it is not committed here.
			if (mFragment == null) {
				Log.v("acmeguide", mTag+": Fragment Add");

				mFragment = mActivity.getSupportFragmentManager()
						.findFragmentByTag(mTag);

				if (mFragment == null) {					
					mFragment = Fragment.instantiate(mActivity,
							mClass.getName());
					ft.add(android.R.id.content, mFragment, mTag);
				} else {
					Log.v("acmeguide","Fragment Restored and Attached");
					ft.attach(mFragment);
				}
			} else {
				Log.v("acmeguide", mTag+": Fragment Attach");
				ft.attach(mFragment);
			}

			// Keeps the collapsed tab spinner in step with the selected tab.
			selectInSpinnerIfPresent(tab.getPosition(), true);
		}

		// Selects the tab in the collapsed tab spinner of the action bar via reflection
		private void selectInSpinnerIfPresent(int position,
				boolean invokeTabSelectedListener) {
			// Looks up the action bar view by its ActionBarSherlock id, then by the platform
			// "action_bar" id. It reads the private fields mTabScrollView and mTabSpinner and
			// returns quietly when either is null. It then calls setSelection(int, boolean) and
			// requestLayout, which must be declared on the spinner's direct superclass.
			try {
				View actionBar = findViewById(R.id.abs__action_bar);
				if (actionBar == null) {
					int resId = getResources().getIdentifier("action_bar",
							"id", "android");
					actionBar = findViewById(resId);
				}

				Field mTabScrollViewField = actionBar.getClass()
						.getDeclaredField("mTabScrollView");
				mTabScrollViewField.setAccessible(true);
				Object mTabScrollView = mTabScrollViewField.get(actionBar);
				if (mTabScrollView == null) {
					return;
				}

				Field mTabSpinnerField = mTabScrollView.getClass()
						.getDeclaredField("mTabSpinner");
				mTabSpinnerField.setAccessible(true);
				Object mTabSpinnerObject = mTabSpinnerField
						.get(mTabScrollView);
				if (mTabSpinnerObject == null) {
					return;
				}

				Method setSelectionMethod = mTabSpinnerObject
						.getClass()
						.getSuperclass()
						.getDeclaredMethod("setSelection", int.class,
								boolean.class);
				setSelectionMethod.invoke(mTabSpinnerObject, new Object[] {
						position, invokeTabSelectedListener });

				Method requestLayoutMethod = mTabSpinnerObject.getClass()
						.getSuperclass()
						.getDeclaredMethod("requestLayout");
				requestLayoutMethod.invoke(mTabSpinnerObject);
			} catch (IllegalArgumentException e) {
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
			// The fragment stays cached in mFragment, so selecting the tab again attaches the same
			// instance with its state.
			Log.v("acmeguide",mTag +": OnTabUnselected");
			if (mFragment != null) {
				Log.v("acmeguide",mTag+": Fragment Detach");
				ft.detach(mFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
