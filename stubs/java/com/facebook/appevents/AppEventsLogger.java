/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (app-launch statistics).
 * Why: the served SDK throws unless started with the maker's app id (see com.facebook.FacebookSdk).
 * Facebook is off in this build, so activating the app sends nothing; it is only logged.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
        Log.v("AppEventsLogger", "Facebook is off; app activation for " + applicationId + " not sent");
    }
}
