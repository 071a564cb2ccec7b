/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric, which starts kits such as Crashlytics.
 * Why: not served by any reachable registry. Crashlytics here only writes to the device log,
 * so there is no service to start: with() just sets up the one Fabric instance.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /** A component started through {@link #with}. */
    public abstract static class Kit {
    }

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric();
        return singleton;
    }
}
