/*
 * Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (crash reporting).
 * Why: not served by any reachable registry. The app only logs breadcrumbs and caught exceptions
 * through it; here they go to the device log (logcat) instead of a crash-report service.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }
}
