// Stand-in for Google Play services' LocationClient (not served): positions come from the system's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient extends ServicesClient {

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, callbacks);
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        checkConnected();
        LocationUpdates.request(context, request, listener);
    }

    public void removeLocationUpdates(LocationListener listener) {
        LocationUpdates.remove(listener);
    }
}
