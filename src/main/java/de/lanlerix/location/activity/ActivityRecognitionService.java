/*
 * Handles intents that carry an activity recognition result and ignores those that do not. It
 * takes the most probable activity and logs it with its confidence. It also shows this as a toast,
 * together with whether the app's process is in the foreground. onHandleIntent runs on a worker
 * thread, so the toast is posted through a Handler on the main looper.
 */
package de.lanlerix.location.activity;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

/**
 * Service that receives ActivityRecognition updates. It receives updates
 * in the background, even if the main Activity is not visible.
 */
public class ActivityRecognitionService extends IntentService {

	private static final String TAG = "ActivityRecognitionService";

	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Sets an identifier for the service
	 */
	public ActivityRecognitionService() {
		super("ActivityRecognitionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// If the intent contains an update
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			DetectedActivity mostProbableActivity = result.getMostProbableActivity();
			// For type ON_FOOT with confidence 75, this gives "on foot 75 %".
			final String text = getFriendlyName(mostProbableActivity.getType()) + " " + mostProbableActivity.getConfidence() + " %";
			Log.d(TAG, "ActivityRecognitionResult: " + text);
			// A Toast must be shown from the main thread. The empty message only triggers
			// handleMessage there, and the final text is captured by the anonymous class.
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message inputMessage) {
					Toast.makeText(ActivityRecognitionService.this,
							"activity recognition: " + text + " " + isLanlerixAppRunning(), Toast.LENGTH_SHORT).show();
				}
			};

			Message completeMessage = handler.obtainMessage();
			completeMessage.sendToTarget();

		}
	}

	/**
	 * Returns true only when the first process named like this package has foreground importance.
	 * The loop stops at that first match, and the result is false if no process matches.
	 */
	private boolean isLanlerixAppRunning() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		boolean result = false;
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
			if (getApplicationContext().getPackageName().equals(runningAppProcessInfo.processName)) {
				if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == runningAppProcessInfo.importance) {
					result = true;
				}
				break;
			}
		}
		return result;
	}

	private static String getFriendlyName(int activityType) {
		switch (activityType) {
			case DetectedActivity.ON_BICYCLE:
				return "on bike";
			case DetectedActivity.ON_FOOT:
				return "on foot";
			case DetectedActivity.STILL:
				return "still";
			case DetectedActivity.IN_VEHICLE:
				return "in vehicle";
			case DetectedActivity.TILTING:
				return "tilting";
			// Any type not listed, DetectedActivity.UNKNOWN included, maps to "unknown".
			default:
				return "unknown";
		}
	}

}
