package de.lanlerix.location.position;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.LotState;
import de.lanlerix.backend.dto.lot.WayPoint;
import de.lanlerix.ui.FlowState;
import de.lanlerix.utilities.LanlerixPreferences;
import de.lanlerix.utilities.TimeService;

import java.util.Date;

/**
 * Reports positions for one community lot to the backend. It stops itself when the flow state, the
 * stored lot or the lot's state changes, after the lot has been expired for 10 minutes, on a
 * non-transient error, or when it cannot connect to location services.
 */
public class ReportBoughtPartService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	public static final String LOT_ID = "lotId";
	public static final String DELTA = "delta";
	public static final String TAG = "ReportBoughtPartService";

	// Define an object that holds accuracy and frequency parameters
	LocationRequest mLocationRequest;
	/*
	 * Constants for location update parameters
	 */
	// Milliseconds per second
	private static final int MILLISECONDS_PER_SECOND = 1000;
	// The update interval
	private static final int UPDATE_INTERVAL_IN_SECONDS = 15;
	// A fast interval ceiling in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 5;
	// Update interval in milliseconds
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	// A fast ceiling of update intervals
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	// Flag that indicates a connection request is underway
	private boolean mInProgress;

	private LocationClient mLocationClient;
	/**
	 * A counter used only in log output.
	 */
	private long executionId = 0;
	private IBinder mBinder = new LocalBinder();
	private String lotId;
	private Boolean servicesAvailable = false;
	/**
	 * The time the last report was sent, used to throttle reports to about one every 15 seconds.
	 */
	private long lastUpdateRequest;

	public class LocalBinder extends Binder {
		public ReportBoughtPartService getServerInstance() {
			return ReportBoughtPartService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "service onCreate");

		mInProgress = false;

		// Create a new global location parameters object
		mLocationRequest = LocationRequest.create();

		// Balanced power, with a 15000 ms interval and a 5000 ms fastest interval.
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

		// This is checked only once. If Play services are unavailable, onStartCommand never
		// connects.
		servicesAvailable = servicesConnected();

		mLocationClient = new LocationClient(this, this, this);
		// Setting this at creation delays the first report by at least 14 seconds.
		lastUpdateRequest = System.currentTimeMillis();
	}

	/**
	 * Verify that Google Play services is available before making a request.
	 *
	 * @return true if Google Play services is available, otherwise false
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		return resultCode == ConnectionResult.SUCCESS;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "onStartCommand intent " + intent);
		// Each start command replaces the lot being reported. START_REDELIVER_INTENT brings these
		// extras back after a restart.
		lotId = intent.getStringExtra(LOT_ID);
		// A missing DELTA extra sets the delta to 0.
		TimeService.getInstance().setDelta(intent.getLongExtra(DELTA, 0));
		// If the client is not connected (onDisconnected drops it)
		if (servicesAvailable && (mLocationClient == null || !mLocationClient.isConnected())) {
			// If a request is not already underway
			if (!mInProgress) {
				setUpLocationClientIfNeeded();
				if (!mLocationClient.isConnected() || (!mLocationClient.isConnecting() && !mInProgress)) {
					Log.i(TAG, "starting location scan");
					mInProgress = true;
					mLocationClient.connect();
				}
			}
		}
		// If the process is killed, the system restarts the service and redelivers the last
		// intent.
		return START_REDELIVER_INTENT;
	}

	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this, this, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The 1 s slack lets fixes that arrive just before the 15 s interval count. Example: if
		// the last report was at t, fixes after t + 14000 ms are reported.
		if (System.currentTimeMillis() > lastUpdateRequest + UPDATE_INTERVAL - MILLISECONDS_PER_SECOND) {
			Log.i(TAG, "report location change, execution id = " + executionId++);
			LanlerixPreferences pref = LanlerixPreferences.getInstance(getApplicationContext());
			FlowState state = pref.getFlowState();
			// The service stops unless the flow is still COMMUNITY_LOT_CHOSEN and the stored lot
			// has the same id.
			if (state == FlowState.COMMUNITY_LOT_CHOSEN) {
				CommunityLot lot = pref.readCommunityLot();
				if (lot != null && lot.getId().equals(lotId)) {
					// stop once the lot expired more than 10 minutes ago
					if (lot.getExpires().getTime() + 600000L < TimeService.getInstance()
							.currentTimeMillis()) {
						stopService("stop service lot expiration at least 10 minutes ago");
					} else {
						WayPoint wayPoint = new WayPoint();
						wayPoint.setLoc(new LatLng(location.getLatitude(), location.getLongitude()));
						wayPoint.setBearing(location.getBearing());
						wayPoint.setSpeed(location.getSpeed());
						// The waypoint time comes from TimeService, while throttling uses
						// System.currentTimeMillis.
						wayPoint.setTime(new Date(TimeService.getInstance().currentTimeMillis()));
						Backend backend = Backend.getInstance(getApplicationContext());
						backend.positionUpdate(lot.getId(), wayPoint, new Response.Listener<CommunityLot>() {
							@Override
							public void onResponse(CommunityLot communityLot) {
								String state = communityLot.getState();
								Log.i(TAG, "successful reported");
								// Any state other than BOUGHT stops the service, a null state
								// included.
								if (!LotState.BOUGHT.getLabel().equals(state)) {
									stopService("stop service lot state changed to " + state);
								}
							}
						}, new BackendErrorListener() {
							@Override
							public void onErrorCode(ErrorCode code) {
								handleError(code);
							}
						});
						// This is updated when the request is sent, not on the response, so a
						// failed report still waits a full interval.
						lastUpdateRequest = System.currentTimeMillis();
					}

				} else {
					stopService("stop service lot changed");
				}
			} else {
				stopService("stop service flow changed");
			}
		}
	}

	private void stopService(String message) {
		Log.i(TAG, message);
		stopSelf();
	}

	/**
	 * Connection, timeout and server errors are only logged, so the next fix retries. Any other
	 * code stops the service.
	 */
	private void handleError(ErrorCode code) {
		switch (code) {
			case NO_CONNECTION:
			case TIMEOUT:
			case SERVER_ERROR:
				Log.i(TAG, "error while reporting bought part, code = " + code);
				break;
			default:
				stopService("stop service because of error code " + code);
				break;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder hands out this instance directly to clients in the same process.
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Turn off the request flag
		mInProgress = false;
		// Updates are removed only from a connected client; a pending connection is cancelled.
		if (servicesAvailable && mLocationClient != null) {
			if (mLocationClient.isConnected()) {
				mLocationClient.removeLocationUpdates(this);
			}
			// Disconnect and destroy the current location client
			mLocationClient.disconnect();
			mLocationClient = null;
		}
		super.onDestroy();
	}

	/*
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. At this point, you can request the current
	 * location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		// Updates start only after the connection completes.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	/*
	 * Called by Location Services if the connection to the location client
	 * drops because of an error.
	 */
	@Override
	public void onDisconnected() {
		// Clears the pending flag, and the client is dropped.
		mInProgress = false;
		mLocationClient = null;
		Log.i(TAG, "location client is disconnected");
	}

	/*
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// A service cannot resolve the failure, so it stops; a later start command tries again.
		mInProgress = false;
		stopService("stop service, connection to location services failed: " + connectionResult);
	}
}
