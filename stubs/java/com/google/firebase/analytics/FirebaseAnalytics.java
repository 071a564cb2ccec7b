/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics.
 * Why: Firebase is not served by any reachable registry. Screens and events the app reports are
 * written to the device log instead of being sent to an analytics service.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        String screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        Log.v(TAG, "screen " + screenName + " (" + screenClass + ")");
    }

    /**
     * Names and parameters are not checked, unlike Firebase, which drops invalid events.
     */
    public void logEvent(String name, Bundle params) {
        Log.v(TAG, "event " + name + " " + params);
    }
}
