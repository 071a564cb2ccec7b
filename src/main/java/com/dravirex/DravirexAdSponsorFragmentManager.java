/*
 * Builds a sponsor screen with three action bar tabs, each bound to a listener that creates,
 * attaches and detaches its own fragment in the activity's content view. onCreate builds the tabs
 * and restores the selected index that onSaveInstanceState stores under "tab". Each listener first
 * looks up its fragment by tag, so a fragment the system restored is reused rather than added
 * twice, and it stays detached until its tab is selected. When their tab is left, web view
 * fragments are removed rather than detached, so they are rebuilt on the next selection. Each
 * selection also updates the collapsed tab spinner through reflection.
 */
package com.dravirex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineFragmentManager;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.webview.DravirexEngineWebViewFragment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Each tab listener receives this instance as a SherlockFragmentActivity, so the base class must
 * be one.
 */
public class DravirexAdSponsorFragmentManager extends DravirexEngineFragmentManager {


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
		{
            // The up button enabled in onCreate arrives here and acts as the back key; returning
            // true stops the default handling.
            case android.R.id.home:
                super.onBackPressed();
				return true;
		}
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The bundle is non-null only when the activity is being recreated, for example after a
		// rotation; here it is only logged.
		if(savedInstanceState!=null)
		{
			Log.v("top21","onCreate, savedInstance: "+savedInstanceState.toString());
		}
		
		// indeterminate progress feature
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The indeterminate progress feature is requested before the action bar is touched,
		// because window features must be requested before the window decor exists;
		// onTabUnselected hides that indicator later.
		getSupportActionBar().setIcon(R.drawable.adsponsor_logo);
	    final ActionBar bar = getSupportActionBar();
	    // The tabs added below only show in tab navigation mode.
	    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    bar.setDisplayHomeAsUpEnabled(true);
	    bar.setDisplayShowTitleEnabled(false);
	    getSupportActionBar().setDisplayUseLogoEnabled(DravirexEngineCommon.displayLogoActionbar);
	    
	    // TAB 1
	    bar.addTab(bar.newTab()
	            .setText(getString(R.string.adSponsor_products))
	            .setTabListener(new AdSponsorTabListener<DravirexEngineInfoFragment>(
	                    this, "products", DravirexEngineInfoFragment.class)));
	    
	    // TAB 2
	    bar.addTab(bar.newTab()
	            .setText(getString(R.string.adSponsor_stores))
	            .setTabListener(new AdSponsorTabListener<DravirexEngineInfoFragment>(
	                    this, "stores", DravirexEngineInfoFragment.class)));
	    
	    // TAB 3
	    bar.addTab(bar.newTab()
	            .setText(getString(R.string.adSponsor_videos))
	            .setTabListener(new AdSponsorTabListener<DravirexEngineWebViewFragment>(
	                    this, "videos", DravirexEngineWebViewFragment.class)));
	    
	    
	    // The tabs are added first so a restored index points at an existing tab: a saved 2
	    // reselects "videos", and a missing key gives 0. On a fresh start the action bar selects
	    // the first tab added, which fires onTabSelected for "products".
	    if (savedInstanceState != null) {
	        bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
	    }
	    
	    	    	    
	}
	
	  @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        // Stores the tab position that onCreate reads back, for example 1 for "stores".
	        super.onSaveInstanceState(outState);
	        // Serialize the current tab position.
	        outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	    }
	

	  /**
	   * Holds one tab's fragment in mFragment; its callbacks change that fragment only through the
	   * transaction the action bar passes in.
	   */
	  private class AdSponsorTabListener<T extends Fragment> implements ActionBar.TabListener {

	        /**
	         * Null until the first selection or lookup, and set back to null when a web view
	         * fragment is removed.
	         */
	        private Fragment mFragment;
	        private final SherlockFragmentActivity mActivity;
	        /**
	         * Serves both as the fragment manager tag and as the key that chooses the argument
	         * bundle in onTabSelected.
	         */
	        private final String mTag;
	        private final Class<T> mClass;

	        /** Constructor used each time a new tab is created.
	          * @param activity  The host Activity, used to instantiate the fragment
	          * @param tag  The identifier tag for the fragment
	          * @param clz  The fragment's Class, used to instantiate the fragment
	          */
	        public AdSponsorTabListener(SherlockFragmentActivity activity, String tag, Class<T> clz) {
	            mActivity = activity;
	            mTag = tag;
	            mClass = clz;
	            // These constructors run in onCreate before any tab is selected, so this lookup
	            // finds fragments that the fragment manager restored after recreation.
	            mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);	
	            // AFTER INIT MAKE A DETACH ... to avoid visibility for inactive tabs!
	            // Check if the fragment is already initialized
	            if (mFragment != null && !mFragment.isDetached()) {
	                // If it is already initialized and attached, detach from the UI

	                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	                
	                // Detaching in a separate committed transaction stops restored fragments of
	                // unselected tabs from showing together; onTabSelected attaches only the
	                // chosen one.
	                ft.detach(mFragment);
	                ft.commit();
	            }
	        }

	        /* The following are each of the ActionBar.TabListener callbacks */

	        @Override
	        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        	DravirexAdSponsorFragmentManager.this.getSupportActionBar().setTitle(R.string.app_name);
	            // Check if the fragment is already initialized
	            if (mFragment == null) {
	            	Log.v("top21",mTag+": Fragment Add");
			    	// mFragment is null on the first selection and after a web view fragment was
			    	// removed, so the manager is checked for a fragment under this tag before a
			    	// new one is made.
			    	mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
			    	// if fragment null restor from activity ... e.g. after orientation change			    	
			    	if(mFragment == null) {
			    		// The class is created through its no-argument constructor, and mTag then
			    		// chooses the arguments, which must be set before the fragment is added.
			    		mFragment = Fragment.instantiate(mActivity, mClass.getName());
			            if(mTag.equals("products")) {              
				            Bundle fragmentargs = new Bundle();
				            // Appending "" turns the tab's CharSequence into a String.
				            fragmentargs.putString("title", tab.getText() + "");
				            fragmentargs.putString("selectionType", "magazin");
				            fragmentargs.putString("selectionObjectType", "adSponsor");
				            fragmentargs.putString("tag", mTag);
				            mFragment.setArguments(fragmentargs);
				            
				            // google analytics
				            DravirexEngineGoogleAnalyticsManager.getInstance().trackView(mActivity,"/sponsor/products","DravirexAdSponsorFragmentManagerProducts");
			            }
			            
			            else if(mTag.equals("stores")) {
				            Bundle fragmentargs = new Bundle();
				            fragmentargs.putString("title", tab.getText() + "");
				            fragmentargs.putString("selectionType", "pois");
				            fragmentargs.putString("selectionObjectType", "adSponsor");
				            // The fragment's own "tag" argument is "pois", while the manager still
				            // registers it under "stores".
				            fragmentargs.putString("tag", "pois");
				            fragmentargs.putBoolean("showMapButton", true);
				            mFragment.setArguments(fragmentargs);
				            
				            // google analytics
				            DravirexEngineGoogleAnalyticsManager.getInstance().trackView(mActivity,"/sponsor/stores","DravirexAdSponsorFragmentManagerProducts");
			            }
			            
			            else if(mTag.equals("onlinestore")) {
				            Bundle fragmentargs = new Bundle();
				            fragmentargs.putString("title", tab.getText() + "");
				            fragmentargs.putString("webviewURL", DravirexCommon.adSponsorShopURL);
				            mFragment.setArguments(fragmentargs);
				            
				            // google analytics
				            DravirexEngineGoogleAnalyticsManager.getInstance().trackView(mActivity,"/sponsor/onlineshop","DravirexAdSponsorFragmentManagerProducts");
			            }
	
			            else if(mTag.equals("videos")) {
	
				            // The only tab built from the web view class; its bundle carries a
				            // fixed page address and the disableNew flag.
				            Bundle fragmentargs = new Bundle();
				            fragmentargs.putString("title", tab.getText() + "");
				            fragmentargs.putBoolean("disableNew", true);
				            
				            fragmentargs.putString("webviewURL", "https://www.youtube.com/user/SponsorChannel");
	
				            mFragment.setArguments(fragmentargs);
				            
				            // google analytics
				            DravirexEngineGoogleAnalyticsManager.getInstance().trackView(mActivity,"/sponsor/videos","DravirexAdSponsorFragmentManagerProducts");

			            }
			            
			            // Adding under mTag lets later findFragmentByTag calls find it. A tag that
			            // matches no branch above adds the fragment without arguments.
			            ft.add(android.R.id.content, mFragment, mTag);
			        }
	
			    	else {  	
			    		Log.v("top21", "Fragment Restored and Attached");
			    		// The manager already holds this fragment, so it is reattached; adding it
			    		// again would put a second copy in the container.
			    		ft.attach(mFragment);
			    	}
	            	          
	            } else {
	            	Log.v("top21",mTag+": Fragment Attach");
	                // The instance detached by onTabUnselected is reattached and keeps its state.
	                ft.attach(mFragment);
	            }
	            
	            // Keeps the action bar's tab spinner, if the tabs are shown that way, in step with
	            // the selected tab.
	            selectInSpinnerIfPresent(tab.getPosition(),true);
	        }

	        /**
	         * Reads the bar view's mTabScrollView and its mTabSpinner by reflection, then calls
	         * setSelection(position, smoothScroll) and requestLayout on the spinner. A missing
	         * field or method is only printed, so on such layouts nothing changes.
	         */
	        private void selectInSpinnerIfPresent(int position, boolean smoothScroll) {
	        	// ASHERLOCK only
	        	try {
	        		
	        		// Tries the ActionBarSherlock bar id first, then the platform's "action_bar"
	        		// id looked up by name, for devices that use the native bar.
	        		View ababs = DravirexAdSponsorFragmentManager.this.findViewById(R.id.abs__action_bar);
	    		    if(ababs==null) {
	    		            int resource = DravirexAdSponsorFragmentManager.this.getResources().getIdentifier("action_bar", "id", "android");
	    		            ababs = DravirexAdSponsorFragmentManager.this.findViewById(resource);
	    		    }
	    		    	
					// uses reflection to reach the tab spinner of the action bar
					Field mTabScrollViewField = ababs.getClass()
							.getDeclaredField("mTabScrollView");
					// Lets the field be read even when it is not public.
					mTabScrollViewField.setAccessible(true);
					Object mTabScrollView = mTabScrollViewField.get(ababs);
			
					// A null value means there is nothing to update, so the method returns early.
					if (mTabScrollView == null) {
						// only do something if spinner is used
						return;
					}
					
					Field mTabSpinnerField = mTabScrollView.getClass().getDeclaredField("mTabSpinner");
					mTabSpinnerField.setAccessible(true);
					Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);
					if (mTabSpinner == null) {
						return;
					}
					
					
					// getDeclaredMethod only sees methods declared on that exact class, so the
					// lookup uses the spinner's superclass; if the method is not there, the catch
					// below prints it.
					Method setSelectionMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("setSelection", int.class,boolean.class);
					setSelectionMethod.invoke(mTabSpinner, position,smoothScroll);
					
					// Requests a new layout so the spinner shows the new selection.
					Method requestLayoutMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("requestLayout");
					requestLayoutMethod.invoke(mTabSpinner);
			
				} catch (IllegalArgumentException e) {
					// Every reflection failure is printed and ignored, so the tab change itself
					// still goes through.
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
	            // Check if the fragment is initialized
	            if (mFragment != null) {
	                // If it is already initialized, detach from the UI
	            	Log.v("top21",mTag+": Fragment Detach");
	            	// wenn webview visible, dann remove und mFragment auf NULL setzen
	            	if(mFragment instanceof DravirexEngineWebViewFragment) {
	            		// The web view fragment is removed and mFragment cleared, so the next
	            		// selection builds a fresh one; other fragments are only detached and keep
	            		// their state.
	            		ft.remove(mFragment);
	            		mFragment = null;
	            	}
	            	else {
	            		ft.detach(mFragment);
	            	}
	            }
	            
	            // Hides the progress indicator requested in onCreate so it does not stay visible
	            // for the next tab.
	            DravirexAdSponsorFragmentManager.this.setSupportProgressBarIndeterminateVisibility(false);
	        }

	        /* Do nothing */
	        @Override
	        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        }

	    }

}
