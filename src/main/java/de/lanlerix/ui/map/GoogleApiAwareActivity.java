package de.lanlerix.ui.map;

import android.app.Dialog;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.lanlerix.R;
import de.lanlerix.ui.LanlerixFragmentActivity;

/**
 * Owns the GoogleApiClient for the location services that the map screen's scanner uses. The
 * client is connected while the activity is started.
 */
public abstract class GoogleApiAwareActivity extends LanlerixFragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleApiAwareActivity";

    /**
     * Request code of Google's dialog for missing or outdated Play services.
     */
    protected static final int PLAY_SERVICE_REQUEST_CODE = 1100;

    /**
     * Request code of the resolution of a failed connection.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private GoogleApiClient googleApiClient;

    private Dialog playServicesErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected before the map fragment resumes and starts its scan; also reconnects after
        // onStop or a resolved connection failure.
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Shows Google's error dialog under request code 1100 when Play services are missing; a
     * dialog that is already showing is not shown twice.
     */
    protected boolean checkIfGooglePlayServiceIsAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        }
        Log.w(TAG, "google play services not available, code " + resultCode);
        if (playServicesErrorDialog == null || !playServicesErrorDialog.isShowing()) {
            playServicesErrorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICE_REQUEST_CODE);
            if (playServicesErrorDialog != null) {
                playServicesErrorDialog.show();
            }
        }
        return false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "google api client connected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "google api client suspended, cause " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // A successful resolution leads back through onStart, which connects again.
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                Log.w(TAG, e);
                googleApiClient.connect();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_location_provider) + " "
                    + GooglePlayServicesUtil.getErrorString(connectionResult.getErrorCode()), Toast.LENGTH_LONG).show();
        }
    }
}
