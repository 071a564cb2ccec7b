package com.dravirex.engine.utils.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 *         GPS Utility Class. Inform Listeners when location update is
 *         available, updates get only if listener was added, Listeners can be
 *         removed again so GPS will be stopped if no listeners are here to get
 *         informed.
 */
public class DravirexEngineGPSModule {

	private static DravirexEngineGPSModule singletonInstance;
	private LocationManager mlocManager;
	private LocationListener mlocListener;
	private HashSet<LocationListener> listeners = new HashSet<LocationListener>();
	private boolean started = false;
	private boolean isAvailable = false;
	private List<String> availableProviderList;

	private Location lastKnownLocation = null;

	private ArrayList<Location> locs;

	/**
	 * When gpsActive is false, the manager, listener, provider list and location buffer all stay
	 * null, so every method that touches them relies on gpsActive being checked first.
	 */
	private DravirexEngineGPSModule(Context ctx) {
		if (DravirexEngineCommon.gpsActive) {
			/* Use the LocationManager class to obtain GPS locations */
			mlocManager = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);

			availableProviderList = mlocManager.getProviders(false);

			/* Define a listener that responds to location updates */
			mlocListener = new GPSLocationListener();
			
			// Providers are walked from last to first, and the first non-null last known fix wins,
			// so a fix from a later provider in the list takes precedence.
			for(int i = availableProviderList.size() - 1; i >= 0; i--) {
				lastKnownLocation = mlocManager.getLastKnownLocation(availableProviderList.get(i));
				if(lastKnownLocation != null)
					break;
			}
				
			locs = new ArrayList<Location>();
		}
	}

	public Boolean isGPSEnabled() {
		if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return true;
		else
			return false;
	}

    
    /**
     * The first caller's context fixes the instance; later contexts are ignored. Creation is not
     * synchronized.
     */
    public static DravirexEngineGPSModule getInstance(Context ctx) {
        if (singletonInstance == null)
            singletonInstance = new DravirexEngineGPSModule(ctx);
        return singletonInstance;
    }

    
    private void startGPS(Context ctx) {
        if(DravirexEngineCommon.gpsActive && !started) {
            // Every provider, enabled or not, is registered with zero minimum time and distance,
            // so updates arrive as often as each provider delivers them.
            for(int i = availableProviderList.size() - 1; i >= 0; i--)
                mlocManager.requestLocationUpdates(availableProviderList.get(i), 0, 0, mlocListener);
            started = true;
        }
    }

    private void stopGPS() {
        if(started) {
            mlocManager.removeUpdates(mlocListener);
            started = false;
            // Reporting a non-available status clears isAvailable after notifying listeners, so
            // the next received fix announces availability again.
            mlocListener.onStatusChanged(null, 1, null);
        }
    }

    public boolean isRunning() {
        return started;
    }

    //checks, if the last known location is no older than five minutes and if there was one at all
    public boolean currentGPSLocationUpdated() {
        // Example: a fix taken 301 seconds ago gives delta 301000, above the 300000 limit, so this
        // returns false.
        if(lastKnownLocation != null) {
            long delta = System.currentTimeMillis() - lastKnownLocation.getTime();
            Log.v("top21", "GPSModule: lastKnownLocation was before: " + (delta / 1000) + "sek, at " + new Date(lastKnownLocation.getTime()).toGMTString());

            if (delta <= 5 * 60000)
                return true;
        }
        return false;
    }
    
    
	/**
	 * Always true, regardless of whether any fix exists.
	 */
	public boolean currentGPSLocationAvailable() {
		return true;
	}

	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	/**
	 * Only the first listener starts updates; adding a listener that is already present changes
	 * nothing.
	 */
	public void addListener(Context ctx, LocationListener listener) {
		if (DravirexEngineCommon.gpsActive) {
			if (!listeners.contains(listener)) {
				this.listeners.add(listener);
				if (listeners.size() == 1)
					this.startGPS(ctx);
			}
		}
	}

	/**
	 * Removing the last listener stops updates. Removing a listener that was never added on an
	 * empty set still calls stopGPS, which does nothing unless updates were started.
	 */
	public void removeListener(LocationListener listener) {
		this.listeners.remove(listener);
		if (listeners.size() == 0)
			this.stopGPS();
	}

	
	public Boolean isAvailable() {
		return isAvailable;
	}

	
	/**
	 * The Location Listener is stored inside this module and forwards
	 * updates to the registered listeners.
	 */
	private class GPSLocationListener implements LocationListener {

		/**
		 * Newer by more than five minutes always wins; older by more than five minutes always
		 * loses. Within that window, accuracy decides, where a larger accuracy value means a worse
		 * fix.
		 */
		protected boolean isBetterLocation(Location location,
				Location currentBestLocation) {
			if (currentBestLocation == null) {
				// A new location is always better than no location
				return true;
			}

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 5;
			boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 5;
			boolean isNewer = timeDelta > 0;

			// If it's been more than five minutes since the current location,
			// use the new location
			if (isSignificantlyNewer) {
				return true;
				// If the new location is more than five minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				return false;
			}

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
					.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isMuchLessAccurate = accuracyDelta > 200;

			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = isSameProvider(location.getProvider(),
					currentBestLocation.getProvider());

			// Determine location quality using a combination of timeliness and
			// accuracy
			if (isMoreAccurate) {
				return true;
			} else if (isNewer && !isLessAccurate) {
				return true;
			} else if (isNewer && !isMuchLessAccurate && isFromSameProvider) {
				// A newer fix from the same provider is still accepted when it is up to 200 m less
				// accurate.
				return true;
			}
			return false;
		}

		/**
		 * Checks whether two providers are the same
		 */
		private boolean isSameProvider(String provider1, String provider2) {
			if (provider1 == null) {
				return provider2 == null;
			}
			return provider1.equals(provider2);
		}

		
		/**
		 * Listeners receive the best fix kept, which may be the previous one. The ten-location
		 * buffer, by contrast, records every raw fix.
		 */
		@Override
		public void onLocationChanged(Location location) {
			// a received location marks the provider as available
			onStatusChanged(location.getProvider(),
					LocationProvider.AVAILABLE, null);

			if (isBetterLocation(location, lastKnownLocation)) {
				lastKnownLocation = location;
			}
			Iterator<LocationListener> it = new ArrayList<>(listeners).iterator();

			while (it.hasNext()) {
				LocationListener listener = it.next();
				listener.onLocationChanged(lastKnownLocation);
			}
			addToTenLastLocations(location);
		}

		
		@Override
		public void onProviderDisabled(String provider) {
			Iterator<LocationListener> it = listeners.iterator();
			while (it.hasNext()) {
				LocationListener listener = it.next();
				listener.onProviderDisabled(provider);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			Iterator<LocationListener> it = listeners.iterator();
			while (it.hasNext()) {
				LocationListener listener = it.next();
				listener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

			// Listeners are notified only on a change between available and not available;
			// repeated statuses of the same kind are swallowed, regardless of provider.
			if (status == LocationProvider.AVAILABLE) {
				if (isAvailable)
					return;
				Iterator<LocationListener> it = listeners.iterator();
				while (it.hasNext()) {
					LocationListener listener = it.next();
					listener.onStatusChanged(provider, status, extras);
				}
				isAvailable = true;
			} else {

				if (!isAvailable)
					return;
				Iterator<LocationListener> it = listeners.iterator();
				while (it.hasNext()) {
					LocationListener listener = it.next();
					listener.onStatusChanged(provider, status, extras);
				}

				isAvailable = false;
			}
		}

	}

	public ArrayList<Location> getTenLastLocations() {
		return locs;
	}

	/**
	 * The buffer keeps at most ten fixes, oldest first; once ten are held, the oldest is dropped
	 * before the new one is appended.
	 */
	public void addToTenLastLocations(Location loc) {
		if (locs.size() >= 10)
			locs.remove(0);
		locs.add(loc);
	}

}
