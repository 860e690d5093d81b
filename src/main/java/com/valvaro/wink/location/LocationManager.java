/*
 * Single shared wrapper around Android's location service that requests updates from GPS, network
 * and passive providers and hands each fix to registered listeners. init must run before any other
 * call, since it sets the system service and main handler. startLocating requests updates and
 * schedules a 5 second timeout; if no fix has arrived by then, the newest last-known location is
 * used, otherwise only the most recently added listener gets an error reason naming the providers
 * to enable. lastLocation is shared, so a listener added later gets it through the handler.
 */
package com.valvaro.wink.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

import com.valvaro.wink.R;
import com.valvaro.wink.WinkApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 地理位置管理器
 */
public class LocationManager implements LocationListener {

	/**
	 * Eager singleton; getInstance never returns null, but the instance cannot work until init
	 * runs.
	 */
	private final static LocationManager instance = new LocationManager();

	public interface LocationStateListener {
		void onLocationAvailable(Location location);

		void onLocationError(LocationErrorReason reason);
	}

	private android.location.LocationManager locationManager;
	private Handler handler;
	/**
	 * Order matters: the error fallback goes only to the last element.
	 */
	private ArrayList<LocationStateListener> listeners = new ArrayList<LocationManager.LocationStateListener>();
	private Location lastLocation;
	/**
	 * Wall-clock time of the latest startLocating, used to tell whether a fix came inside the
	 * timeout window.
	 */
	private long lastRequestTime;

	public static LocationManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.handler = WinkApplication.getMainHandler();
		this.locationManager = (android.location.LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}
	
	private void notifyListenersWithFallback() {
		// Only the newest listener gets the error; earlier ones hear nothing.
		if(!listeners.isEmpty()) {
			listeners.get(listeners.size() -1).onLocationError(resolveErrorReason());
		}
	}

	/**
	 * Passive is used for updates and last-known fixes but not counted by hasEnabledProvider,
	 * which checks activeProviders.
	 */
	final String[] allProviders = new String[] {
			android.location.LocationManager.GPS_PROVIDER,
			android.location.LocationManager.NETWORK_PROVIDER,
			android.location.LocationManager.PASSIVE_PROVIDER };
	final String[] activeProviders = new String[] {
			android.location.LocationManager.GPS_PROVIDER,
			android.location.LocationManager.NETWORK_PROVIDER };

	private LocationErrorReason resolveErrorReason() {
		boolean isNetworkEnable = locationManager
				.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
		boolean isGpsEnable = locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		int stringId = 0;
		// Both off gives the general message; GPS off alone asks for GPS; network off alone asks
		// for network; both on gives NoErrorReason even though no fix was found.
		if (!(isNetworkEnable || isGpsEnable)) {
			stringId = R.string.message_open_location_source;
		} else if (!isGpsEnable) {
			stringId = R.string.message_open_gps;
		} else if (!isNetworkEnable) {
			stringId = R.string.message_open_network;
		}

		return stringId == 0 ? new NoErrorReason() : new StringErrorReason(
				stringId);
	}

	private Location getBestLastKnownLocation() {
		ArrayList<Location> locations = new ArrayList<Location>();
		for (String provider : allProviders) {
			Location location = getLastKnownLocation(provider);
			if (location != null) {
				locations.add(location);
			}
		}

		Location result = null;
		if (!locations.isEmpty()) {
			Collections.sort(locations, new Comparator<Location>() {
				@Override
				public int compare(Location lhs, Location rhs) {
					return compareByTime(lhs, rhs);
				}

				public int compareByTime(Location lhs, Location rhs) {
					// Reversed arguments sort newest first, so index 0 is the most recent fix
					// whatever its accuracy; e.g. times 200 and 500 order as 500, 200.
					return Long.compare(rhs.getTime(), lhs.getTime());
				}
			});
			result = locations.get(0);
		}
		return result;
	}

	private Location getLastKnownLocation(String providerName) {
		Location location = null;
		// Disabled providers contribute no cached fix.
		if (locationManager.isProviderEnabled(providerName)) {
			location = locationManager.getLastKnownLocation(providerName);
		}
		return location;
	}

	public void startLocating() {
		lastRequestTime = System.currentTimeMillis();
		for (String providerName : allProviders) {
			try {
				// At least 10 s and 100 m between updates; a provider that throws, e.g. one absent
				// on the device, is skipped so the others still register.
				locationManager.requestLocationUpdates(providerName,
						10 * 1000, 100, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Each call posts the timeout again, so repeated calls can leave several pending.
		handler.postDelayed(timeoutRunnable, 5 * 1000);
	}

	public boolean hasEnabledProvider() {
		return !getEnabledProviders(activeProviders).isEmpty();
	}
	
	private ArrayList<String> getEnabledProviders(String... providers) {
		ArrayList<String> allEnableProviders = new ArrayList<String>();
		for (String provider : providers) {
			if (locationManager.isProviderEnabled(provider)) {
				allEnableProviders.add(provider);
			}
		}
		return allEnableProviders;
	}

	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Acts only if no fix has ever been stored; once lastLocation is set, later timeouts
			// do nothing.
			if (lastLocation == null) {
				Location location = getBestLastKnownLocation();
				if (location != null) {
					// Going through onLocationChanged stores and dispatches the cached fix like a
					// live one.
					onLocationChanged(location);
				} else {
					notifyListenersWithFallback();
				}
			}
		}
	};

	@Override
	public void onLocationChanged(Location loc) {

		// Only a fix within 5 s of startLocating cancels pending timeouts, e.g. a fix at 3 s
		// removes them and one at 7 s does not.
		if (System.currentTimeMillis() - lastRequestTime < 5 * 1000) {
			handler.removeCallbacks(timeoutRunnable);
		}

		// Every fix, from any provider, replaces lastLocation without comparing accuracy or age.
		lastLocation = loc;
		dispatchLocation(lastLocation);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	private void dispatchLocation(Location loc) {
		for (LocationStateListener listener : listeners) {
			listener.onLocationAvailable(loc);
		}
	}

	public void addListener(final LocationStateListener listener) {
		listeners.add(listener);
		// The replay runs later on the main handler, not inside addListener; it is skipped when no
		// fix exists yet, and such a listener waits for the next dispatch.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (lastLocation != null) {
					listener.onLocationAvailable(lastLocation);
				}
			}
		});
	}
	public void removeListener(LocationStateListener listener) {
		listeners.remove(listener);
		// The last listener gone, the providers stop until the next startLocating.
		if (listeners.isEmpty()) {
			locationManager.removeUpdates(this);
		}
	}
}
