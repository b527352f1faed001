// Stand-in for Google Play services' fused location provider (not served): hands on to the system's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Each requesting listener gets a platform listener on the GPS and network providers of the
 * system LocationManager; the positions those give are handed on as they come, on the main looper.
 */
final class LocationUpdates {

    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private static final Map<LocationListener, Forwarder> FORWARDERS = new HashMap<LocationListener, Forwarder>();

    private LocationUpdates() {
    }

    /** A second request of the same listener replaces its first one. */
    static synchronized void request(Context context, LocationRequest request, LocationListener listener) {
        remove(listener);
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Forwarder forwarder = new Forwarder(manager, listener);
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, request.interval, 0, forwarder, Looper.getMainLooper());
            }
        }
        FORWARDERS.put(listener, forwarder);
    }

    static synchronized void remove(LocationListener listener) {
        final Forwarder forwarder = FORWARDERS.remove(listener);
        if (forwarder != null) {
            forwarder.manager.removeUpdates(forwarder);
        }
    }

    private static final class Forwarder implements android.location.LocationListener {

        final LocationManager manager;
        private final LocationListener listener;

        Forwarder(LocationManager manager, LocationListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }
    }
}
