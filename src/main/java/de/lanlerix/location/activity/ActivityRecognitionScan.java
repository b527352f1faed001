/*
 * Starts and stops periodic activity recognition updates, which are delivered to
 * ActivityRecognitionService. Each request uses its own short client connection. A start or stop
 * call records the wanted request in mRequestType and connects. onConnected then sends that one
 * request and disconnects. The client and the callback PendingIntent are static, so all instances
 * share them and each new instance replaces both.
 */
package de.lanlerix.location.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;

public class ActivityRecognitionScan implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = "ActivityRecognition";
	private Context context;
	private boolean mInProgress;
	private RequestType mRequestType;
	/**
	 * Shared by all instances. onDisconnected sets it to null, and the next start or stop call
	 * builds a new one.
	 */
	private static ActivityRecognitionClient mActivityRecognitionClient;
	/**
	 * Built with request code 0 and FLAG_UPDATE_CURRENT, and passed both when requesting and when
	 * removing updates.
	 */
	private static PendingIntent callbackIntent;
	// Update interval in milliseconds
	private static final int UPDATE_INTERVAL_IN_MS = 2000;

	public enum RequestType {
		START, STOP
	}

	public ActivityRecognitionScan(Context context) {
		this.context = context;
		this.mInProgress = false;
		mActivityRecognitionClient = new ActivityRecognitionClient(context, this, this);
		Intent intent = new Intent(context, ActivityRecognitionService.class);
		callbackIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * If a connection is already pending, it is dropped and the method calls itself once. With
	 * mInProgress now false, that call takes the connect branch, so the newest request replaces
	 * the pending one.
	 */
	public void startActivityRecognitionScan() {
		Log.d(TAG, "startActivityRecognitionScan");
		mRequestType = RequestType.START;
		// onDisconnected sets the client to null, so a new one is built here (and in the stop).
		if (mActivityRecognitionClient == null) {
			mActivityRecognitionClient = new ActivityRecognitionClient(context, this, this);
		}
		if (!mInProgress) {
			mInProgress = true;
			mActivityRecognitionClient.connect();
		} else {
			mInProgress = false;
			mActivityRecognitionClient.disconnect();
			startActivityRecognitionScan();
		}
	}

	/**
	 * Mirrors startActivityRecognitionScan, but records STOP so that onConnected removes updates
	 * instead of requesting them.
	 */
	public void stopActivityRecognitionScan() {
		Log.d(TAG, "stopActivityRecognitionScan 0");
		mRequestType = RequestType.STOP;
		if (mActivityRecognitionClient == null) {
			mActivityRecognitionClient = new ActivityRecognitionClient(context, this, this);
		}
		if (!mInProgress) {
			Log.d(TAG, "stopActivityRecognitionScan 1");
			mInProgress = true;
			mActivityRecognitionClient.connect();
		} else {
			Log.d(TAG, "stopActivityRecognitionScan 2");
			mInProgress = false;
			mActivityRecognitionClient.disconnect();
			stopActivityRecognitionScan();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "onConnectionFailed, result = " + result);
		// Clearing the flag lets the next start or stop call connect directly instead of taking
		// the disconnect-and-retry branch.
		mInProgress = false;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "onConnected");
		// The client is held only long enough to send one request and is disconnected after either
		// branch, unless the request failed and a new connect cycle is under way.
		switch (mRequestType) {
			case START:
				try {
					// On IllegalStateException, the start call still finds mInProgress true, so it
					// disconnects and reconnects to retry.
					mActivityRecognitionClient.requestActivityUpdates(UPDATE_INTERVAL_IN_MS, callbackIntent);
				} catch (IllegalStateException exc) {
					startActivityRecognitionScan();
					return;
				}
				break;
			case STOP:
				try {
					mActivityRecognitionClient.removeActivityUpdates(callbackIntent);
				} catch (IllegalStateException exc) {
					stopActivityRecognitionScan();
					return;
				}
				break;
			default:
				break;
		}
		mInProgress = false;
		mActivityRecognitionClient.disconnect();
	}

	@Override
	public void onDisconnected() {
		mInProgress = false;
		mActivityRecognitionClient = null;
	}
}
