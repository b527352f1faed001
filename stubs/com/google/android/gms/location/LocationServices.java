// Stand-in for Google Play services' LocationServices (not served): positions come from the system's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            // Unlike the fused provider, positions come from the platform's GPS and network
            // providers, using only request.interval.
            LocationUpdates.request(client.getContext(), request, listener);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationUpdates.remove(listener);
        }
    };

    private LocationServices() {
    }
}
