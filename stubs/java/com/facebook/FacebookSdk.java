/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk (sign-in service).
 * Why: the served SDK throws from LoginManager and AccessToken unless it is started with the
 * maker's app id, which this build does not have. The app's facebook_app_id is "", so its own check
 * never starts Facebook; this stand-in keeps the service off even if it is called.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        Log.i("FacebookSdk", "Facebook sign-in is not available in this build");
    }
}
