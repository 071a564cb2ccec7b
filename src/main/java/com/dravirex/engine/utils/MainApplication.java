/*
 * Runs once per process when the application is created, on a multidex-enabled base. It first
 * initialises the image loader with a weak-reference memory cache and MD5-named disk cache files.
 * It then starts the Facebook SDK only when the facebook_app_id resource is non-empty, initialises
 * the analytics manager, and finally loads the native sqliteX library.
 */
package com.dravirex.engine.utils;

import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.torderen.tourguide.R;

public class MainApplication extends MultiDexApplication {
	
	@Override
	public void onCreate() {
        super.onCreate();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();

        // The image loader must be initialised before any component asks it to display or load an
        // image.
        ImageLoader.getInstance().init(config);
		
		String facebookAppId = this.getString(R.string.facebook_app_id);
		if ( facebookAppId != null && !facebookAppId.equals("") )
		{
			FacebookSdk.sdkInitialize(getApplicationContext());
		}
		
		DravirexEngineGoogleAnalyticsManager.initialize(this.getApplicationContext());

        // This maps to libsqliteX.so and throws UnsatisfiedLinkError if the library cannot be
        // found.
        System.loadLibrary("sqliteX");
    }
}
