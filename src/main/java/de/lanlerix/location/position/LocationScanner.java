/*
 * Wraps a LocationClient to feed a LocationCallback and serve the last known position.
 * startLocationScan connects, and onConnected asks for low-power updates. The first usable fix
 * under 500 m switches to high-accuracy updates and reports LOW. The next fix under 100 m reports
 * FINE, and only after that does each fix go to onLocationChanged. stopLocationScan removes
 * updates, disconnects and resets both event flags.
 */
package de.lanlerix.location.position;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.R;

public class LocationScanner implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, LocationProvider {

	private static final String TAG = "LocationScanner";

	/**
	 * High-accuracy request, made once the LOW event fires. It is static and shared by every
	 * instance.
	 */
	private static final LocationRequest REQUEST_HIGH = LocationRequest.create().setInterval(1000).setFastestInterval(32)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Low-power request sent from onConnected, used until the first LOW event.
	 */
	private static final LocationRequest REQUEST_LOW = LocationRequest.create().setInterval(500).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_LOW_POWER);

	private Context context;
	private LocationClient locationClient;
	private LocationCallback locationCallback;
	private Location lastLocation;
	/**
	 * These flags gate the one-time LOW and FINE events. stopLocationScan and onDisconnected reset
	 * them so that a new connection sends both events again.
	 */
	private boolean lowEventSend = false;
	private boolean highEventSend = false;
	private final GoogleMap map;

	public LocationScanner(Context context, LocationCallback locationCallback, GoogleMap map) {
		this.context = context;
		this.locationCallback = locationCallback;
		this.map = map;
		// Creates the client without connecting, so nothing arrives until startLocationScan is
		// called.
		setUpLocationClientIfNeeded();
	}

	@Override
	public void onConnected(Bundle bundle) {
		locationClient.requestLocationUpdates(REQUEST_LOW, this);
	}

	@Override
	public void onDisconnected() {
		// Dropping the client makes the next startLocationScan build a new one.
		locationClient = null;
		lowEventSend = false;
		highEventSend = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		int code = connectionResult.getErrorCode();
		String message = GooglePlayServicesUtil.getErrorString(code);
		Log.e(TAG, "onConnectionFailed " + code + " message: " + message);
		Toast.makeText(context, context.getString(R.string.error_location_provider) + " " + message, Toast.LENGTH_LONG)
				.show();

	}

	@Override
	public void onLocationChanged(Location location) {
		// An accuracy of zero means the fix has none, so it never counts. For fixes of 800, 300,
		// 150 and 60 m, the results are: nothing, LOW plus the high request, nothing, then FINE.
		float acc = location.getAccuracy();
		if (!lowEventSend) {
			if (acc < 500 && acc != 0) {
				lowEventSend = true;
				if (locationClient != null && locationClient.isConnected()) {
					locationClient.requestLocationUpdates(REQUEST_HIGH, this);
				}
				locationCallback.onLocationProviderIsConnected(location, LocationAccuracy.LOW);
			}
		} else if (!highEventSend) {
			if (acc < 100 && acc != 0) {
				highEventSend = true;
				locationCallback.onLocationProviderIsConnected(location, LocationAccuracy.FINE);
			}
		} else {
			locationCallback.onLocationChanged(location);
		}
		// Stored even when no event is sent, so the getters also see fixes too coarse for an
		// event.
		lastLocation = location;
	}

	public void startLocationScan() {
		setUpLocationClientIfNeeded();
		if (!locationClient.isConnected()) {
			locationClient.connect();
		}
	}

	public void stopLocationScan() {
		if (locationClient != null) {
			if (locationClient.isConnected()) {
				locationClient.removeLocationUpdates(this);
			}
			locationClient.disconnect();
		}
		lowEventSend = false;
		highEventSend = false;
	}

	private void setUpLocationClientIfNeeded() {
		if (locationClient == null) {
			locationClient = new LocationClient(context, this, this);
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
			// Falls back to the centre of the map's visible region, which needs a non-null map.
			l = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
		}
		return l;
	}

	@Override
	public boolean isConnected(LocationAccuracy accuracy) {
		// && binds tighter than ||, so once FINE was sent every accuracy passes. After only LOW,
		// FINE gives false and LOW gives true.
		return locationClient != null
				&& locationClient.isConnected()
				&& (accuracy == LocationAccuracy.NO_LOCATION || accuracy == LocationAccuracy.LOW && lowEventSend
						|| highEventSend);
	}
}
