// Stand-in for Google Play services' connection result (not served): the outcome of connecting a client.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** No Play Store app is here to repair anything, so no result carries a resolution. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // nothing to start: see hasResolution()
    }

    @Override
    public String toString() {
        return "ConnectionResult(" + GooglePlayServicesUtil.getErrorString(errorCode) + ")";
    }
}
