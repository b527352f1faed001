/*
 * Builds circular geofences that report both entering and leaving the region and expire after a
 * fixed time.
 */
package de.lanlerix.location.geofence;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.TimeUnit;

public class GeoFenceManager {

	/**
	 * 60 days in milliseconds is 5,184,000,000, which is beyond int range.
	 */
	private static final long EXPIRY = TimeUnit.DAYS.toMillis(60);

	private Geofence createGeofence(LatLng position, float radius, String requestId) {
		return new Geofence.Builder().setCircularRegion(position.latitude, position.longitude, radius)
				.setRequestId(requestId).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
				.setExpirationDuration(EXPIRY).build();
	}

}
