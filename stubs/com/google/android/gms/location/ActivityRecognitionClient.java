// Stand-in for Google Play services' activity recognition client (not served): this device recognises no activity.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

public class ActivityRecognitionClient extends ServicesClient {

    public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, callbacks);
    }

    /** No recogniser runs here, so the intent is never sent. */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        checkConnected();
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
    }
}
