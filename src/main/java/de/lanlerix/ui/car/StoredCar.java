/*
 * Keeps a single parked-car map position in LanlerixPreferences, together with a visibility flag,
 * and reads it back. storeMarkerPosition writes the flag and both coordinates in one commit,
 * clearMarkerPosition removes all three in one commit, and getStoredPosition returns null unless
 * both coordinates are present.
 */
package de.lanlerix.ui.car;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.utilities.LanlerixPreferences;

public class StoredCar {

	private static final String TAG = "StoredCar";

	public static final String KEY_MARKER_VISIBLE = "car_marker_visible";

	private static final String KEY_LAT = "car_marker_lat";
	private static final String KEY_LON = "car_marker_lon";

	private LanlerixPreferences sharedPreferences;
	private LatLng storedPosition;

	public StoredCar(final Context context) {
		this.sharedPreferences = LanlerixPreferences.getInstance(context);
	}

	public boolean isPositionStored() {
		// Both coordinates must be present; one key alone counts as no stored position.
		return sharedPreferences.contains(KEY_LAT) && sharedPreferences.contains(KEY_LON);
	}

	public void storeMarkerPosition(final LatLng lastPosition) {
		Log.d(TAG, "store car position at " + lastPosition);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(KEY_MARKER_VISIBLE, true);
        // doubles are stored as their raw long bits
        edit.putLong(KEY_LAT, Double.doubleToRawLongBits(lastPosition.latitude));
		edit.putLong(KEY_LON, Double.doubleToRawLongBits(lastPosition.longitude));
		// Flag and coordinates go into a single commit, so they are written together.
		sharedPreferences.commit(edit);
	}

	public void clearMarkerPosition() {
		Log.d(TAG, "clear marker position");
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// Removes the flag as well, so nothing is left marking the car as visible.
		edit.remove(KEY_MARKER_VISIBLE);
		edit.remove(KEY_LAT);
		edit.remove(KEY_LON);
		sharedPreferences.commit(edit);
	}

	public LatLng getStoredPosition() {
		if (!isPositionStored())
			return null;
		// The 0.0 defaults are never used, since both keys were checked to be present above.
		double lat = sharedPreferences.getDouble(KEY_LAT, 0.0);
		double lon = sharedPreferences.getDouble(KEY_LON, 0.0);
		// Overwritten on each call, so the field only holds the last position read.
		storedPosition = new LatLng(lat, lon);
		Log.d(TAG, "found car at position " + storedPosition);
		return storedPosition;
	}

}
