package de.caldero.nightlife;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import helper.JQuery;

import java.util.List;

/**
 * Finds the device's location: the newest last known fix of the enabled providers and, unless that
 * fix is recent, the first update any of them sends. Each fix goes to the listener on the main
 * thread; after the update the updater stops listening. Without a provider or the location
 * permission nothing is reported.
 */
public class LocationUpdater implements LocationListener {

	/** A last known fix younger than this (ms) is taken as where the device is. */
	private static final long MAX_AGE = 2 * 60 * 1000;

	private NightlifeLocationListener listener;
	private LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void setListener(NightlifeLocationListener listener) {
		this.listener = listener;
	}

	public void getLocation(Context context) {
		stop();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		try {
			List<String> providers = locationManager.getProviders(true);
			Location best = null;
			for (String provider : providers) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			if (best != null) {
				report(best);
				// An older fix may be far from here: a fresh one follows.
				if (System.currentTimeMillis() - best.getTime() < MAX_AGE) {
					return;
				}
			}
			for (String provider : providers) {
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// no location permission
			JQuery.e(e);
			stop();
		} catch (IllegalArgumentException e) {
			JQuery.e(e);
			stop();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// An update already queued from a second provider is dropped.
		if (locationManager == null) {
			return;
		}
		stop();
		report(location);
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

	private void report(final Location location) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdateLocation(location);
				}
			}
		});
	}

	private void stop() {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (SecurityException e) {
				JQuery.e(e);
			}
			locationManager = null;
		}
	}
}
