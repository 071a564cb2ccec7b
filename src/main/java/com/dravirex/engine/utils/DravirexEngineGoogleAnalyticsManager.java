/*
 * Sends screen views and events to both Google Analytics and Firebase Analytics through one shared
 * instance. initialize must run with a Context before getInstance, which otherwise returns null.
 * The constructor restores the user's opt-out choice from the "gaprefs" preferences before
 * creating the tracker. optOut stores a new choice under the same key, so the next initialize
 * picks it up, and applies it to the live Google Analytics instance at once.
 */
package com.dravirex.engine.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.torderen.tourguide.R;

/**
 * This class is responsible for sending tracking events to Google Analytics and Firebase Analytics.
 */
public class DravirexEngineGoogleAnalyticsManager {

	private static DravirexEngineGoogleAnalyticsManager instance;
	
	private Tracker tracker;
	
	private FirebaseAnalytics firebaseAnalytics;
	private GoogleAnalytics googleAnalytics;
	/**
	 * Each call replaces the shared instance with a new one built from the given context.
	 */
	public static void initialize(Context context) {
		DravirexEngineGoogleAnalyticsManager.instance = 
				new DravirexEngineGoogleAnalyticsManager(context);
	}
	
	public static DravirexEngineGoogleAnalyticsManager getInstance() {
		return DravirexEngineGoogleAnalyticsManager.instance;
	}
	
	private DravirexEngineGoogleAnalyticsManager(Context context) {
		googleAnalytics = GoogleAnalytics.getInstance(context);
		SharedPreferences prefs = context.getSharedPreferences("gaprefs", Context.MODE_PRIVATE);
		// Defaults to false, so tracking is on until the user opts out.
		boolean optOut = prefs.getBoolean("googleAnalyticsOptOut", false);
        Log.v("GoogleAnalytics", "init with optOut="+optOut);
        googleAnalytics.setAppOptOut(optOut);
        tracker = googleAnalytics.newTracker(context.getString(R.string.ga_trackingId));
        tracker.enableAdvertisingIdCollection(true);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
	
	/**
	 * The same view name is used as the Google Analytics screen name and as Firebase's current
	 * screen for the activity.
	 */
	public void trackView(Activity activity, String view, String className) {
		Log.v("GoogleAnalytics", "trackView: "+view);
		tracker.setScreenName(view);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		firebaseAnalytics.setCurrentScreen(activity, view, className);
	}
	
	public void trackEvent(String category, String action, String label) {
        Log.v("GoogleAnalytics", "sendEvent: category="+category+"; action="+action+"; label="+label);
        tracker.send(new HitBuilders.EventBuilder()
			.setCategory(category)
			.setAction(action)
			.setLabel(label)
			.build());
		Bundle params = new Bundle();
		params.putString("action", action);
		// category becomes the Firebase event name; a null label leaves the "label" key out of the
		// bundle.
		if(label != null) params.putString("label", label);
		firebaseAnalytics.logEvent(category, params);
	}
	
	public void optOut(boolean doOptOut, Context context) {
		Log.v("GoogleAnalytics", "optOut="+doOptOut);
		SharedPreferences prefs = context.getSharedPreferences("gaprefs", Context.MODE_PRIVATE);
		// commit writes the preference synchronously; only Google Analytics is opted out here, and
		// Firebase collection is not changed.
		prefs.edit().putBoolean("googleAnalyticsOptOut", doOptOut).commit();
		googleAnalytics.setAppOptOut(doOptOut);
		
	}
}
