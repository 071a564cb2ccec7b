/*
 * Runs once when the process starts: it starts crash reporting, gives the engine settings the app
 * context and applies the app's overrides, then cancels notification 1 and resets stored
 * preferences.
 */
package com.dravirex;

import android.app.NotificationManager;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.MainApplication;

import io.fabric.sdk.android.Fabric;

public class DravirexApplication extends MainApplication{



	@Override
	public void onCreate() {				
		super.onCreate();
		
		Log.v("top21","DravirexApplication: onCreate");
		Fabric.with(this, new Crashlytics());
		DravirexEngineCommon.appContext = getApplicationContext();
		
		DravirexCommon.initValuesWhenOverride(this);
		
		DravirexCommon.updateLanguage();

		DravirexCommon.renameMainFolder();
		
		// Notification löschen
		((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
		
		// Every start sets sort_key back to NAME_ASC, overwriting any earlier choice.
		getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putString("sort_key","NAME_ASC").commit();
		
		// last current list
		getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().remove("current_list").commit();
    }
	
}
