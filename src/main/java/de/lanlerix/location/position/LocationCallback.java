/*
 * Receives a scanner's one-time LOW and FINE events, then every following fix.
 */
package de.lanlerix.location.position;

import android.location.Location;

public interface LocationCallback {
	void onLocationChanged(Location location);

	void onLocationProviderIsConnected(Location location, LocationAccuracy acc);
}
