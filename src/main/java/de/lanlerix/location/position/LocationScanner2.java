/*
 * Uses the same accuracy staging as LocationScanner, but through FusedLocationApi on a
 * GoogleApiClient owned by the activity. It never connects or disconnects that client.
 * startLocationScan requests low-power updates only if the client is already connected and
 * otherwise does nothing. stopLocationScan removes updates and resets the event flags but leaves
 * the client connected. Every fix is kept as lastLocation for the getters.
 */
package de.lanlerix.location.position;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.ui.map.GoogleApiAwareActivity;

public class LocationScanner2 implements LocationListener, LocationProvider {

	private static final String TAG = "LocationScanner";

	private static final LocationRequest REQUEST_HIGH = LocationRequest.create().setInterval(1000).setFastestInterval(32)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private static final LocationRequest REQUEST_LOW = LocationRequest.create().setInterval(500).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_LOW_POWER);

	private GoogleApiClient locationClient;
	private LocationCallback locationCallback;
	private Location lastLocation;
	private boolean lowEventSend = false;
	private boolean highEventSend = false;
	private final GoogleMap map;

	public LocationScanner2(GoogleApiAwareActivity apiAwareActivity, LocationCallback locationCallback, GoogleMap map) {
		// The client is read only once here. If the activity later hands out a different client,
		// this instance keeps using the first one.
		this.locationClient = apiAwareActivity.getGoogleApiClient();
		this.locationCallback = locationCallback;
		this.map = map;

	}

	@Override
	public void onLocationChanged(Location location) {
		float acc = location.getAccuracy();
		if (!lowEventSend) {
			// Fixes with zero accuracy or 500 m and worse raise no event. The first better fix
			// switches to REQUEST_HIGH and reports LOW.
			if (acc < 500 && acc != 0) {
				lowEventSend = true;
				if (locationClient != null && locationClient.isConnected()) {
					LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, REQUEST_HIGH, this);
				}
				locationCallback.onLocationProviderIsConnected(location, LocationAccuracy.LOW);
			}
		} else if (!highEventSend) {
			// FINE needs a fix under 100 m, and is only checked after LOW was sent.
			if (acc < 100 && acc != 0) {
				highEventSend = true;
				locationCallback.onLocationProviderIsConnected(location, LocationAccuracy.FINE);
			}
		} else {
			locationCallback.onLocationChanged(location);
		}
		lastLocation = location;
	}

	public void startLocationScan() {
		if (locationClient != null && locationClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, REQUEST_LOW, this);
		}
	}

	public void stopLocationScan() {
		// Cleared even when the client is not connected, so the next scan reports LOW and FINE
		// again.
		lowEventSend = false;
		highEventSend = false;
		if (locationClient != null) {
			if (locationClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
			}
		}
	}

	@Override
	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * @return null if no location available
	 */
	@Override
	public LatLng getLastLatLng() {
		Location l = getLastLocation();
		return l == null ? null : new LatLng(l.getLatitude(), l.getLongitude());
	}

	@Override
	public LatLng getLastLatLngWithMapFallback() {
		LatLng l = getLastLatLng();
		if (l == null) {
			// Needs a non-null map when no fix has arrived yet.
			l = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
		}
		return l;
	}

	@Override
	public boolean isConnected(LocationAccuracy accuracy) {
		// Since && binds before ||, highEventSend alone satisfies any accuracy.
		return locationClient != null
				&& locationClient.isConnected()
				&& (accuracy == LocationAccuracy.NO_LOCATION || accuracy == LocationAccuracy.LOW && lowEventSend
						|| highEventSend);
	}
}
