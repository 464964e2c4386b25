/*
 * Follows every enabled location provider and writes each fix into the static lat and lang, which
 * other code reads. Constructing an instance registers it as a listener, so callers need not keep
 * the object.
 */
package com.solnenor.abhayam;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps lat/lang at the latest fix of the enabled location providers; both stay 0.0 until there
 * is one.
 */
public class NEWGPSTracker implements LocationListener {
	public static Double lat = 0.0, lang = 0.0;

	public NEWGPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Seeds from each provider's last known fix, so the last provider that has one wins. It
		// then asks for updates with zero minimum time and zero minimum distance, so every new fix
		// overwrites both values.
		for (String provider : locationManager.getProviders(true)) {
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null) {
				onLocationChanged(last);
			}
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		lat = location.getLatitude();
		lang = location.getLongitude();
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
}
