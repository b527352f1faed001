package de.lanlerix.location.position;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * In the scanners, NO_LOCATION asks only whether the client is connected. LOW is satisfied by LOW
 * or FINE, and FINE only by FINE.
 */
public interface LocationProvider {

	/**
	 * @return have we got a location of the given accuracy
	 */
	boolean isConnected(LocationAccuracy accuracy);

	/**
	 * @return null if no location available
	 */
	Location getLastLocation();

	/**
	 * @return null if no location available
	 */
	LatLng getLastLatLng();

	/**
	 * @return last latlng or center of map
	 */
	LatLng getLastLatLngWithMapFallback();
}
