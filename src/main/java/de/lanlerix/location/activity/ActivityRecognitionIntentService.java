package de.lanlerix.location.activity;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.lanlerix.utilities.LanlerixPreferences;

/**
 * Service that receives ActivityRecognition updates. It receives updates
 * in the background, even if the main Activity is not visible.
 */
public class ActivityRecognitionIntentService extends IntentService {

	/**
	 * Every update is read from the intent on the service's worker thread, and the stored type is
	 * kept in the app preferences.
	 */
	private static final String TAG = "ActivityRecognitionIntentService";

	public static final String KEY_PREVIOUS_ACTIVITY_TYPE = "previous_activity_type";
	public static final String KEY_PREVIOUS_ACTIVITY_CONFIDENCE = "previous_activity_confidence";

	private LanlerixPreferences mPrefs;

	/**
	 * Sets an identifier for the service
	 */
	public ActivityRecognitionIntentService() {
		super("ActivityRecognitionIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v(TAG, "onHandleIntent");
		// This must be set before activityChanged runs, because that method reads the previous
		// type from these preferences.
		mPrefs = LanlerixPreferences.getInstance(getApplicationContext());
		// If the intent contains an update
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			DetectedActivity mostProbableActivity = result.getMostProbableActivity();
			int confidence = mostProbableActivity.getConfidence();
			int activityType = mostProbableActivity.getType();
			// The first result ever seen only records its type and nothing else. The confidence
			// key is never written here.
			if (!mPrefs.contains(KEY_PREVIOUS_ACTIVITY_TYPE)) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt(KEY_PREVIOUS_ACTIVITY_TYPE, activityType);
				mPrefs.commit(editor);
			} else if (isMoving(activityType) && activityChanged(activityType)
					&& confidence >= 50) {
			}
		}
	}

	/**
	 * Creates a pending intent that opens the location source settings.
	 */
	private PendingIntent getContentIntent() {
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls update a single
		// PendingIntent instead of creating new ones.
		Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		return PendingIntent.getActivity(getApplicationContext(), 0, gpsIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Determines if an activity reported by ActivityRecognition is different
	 * than the previous activity reported.
	 *
	 * @param currentType   The current activity type
	 * @return true if the user's current activity is different than the previous most probable activity
	 */
	private boolean activityChanged(int currentType) {
		// If no type has been stored yet, UNKNOWN is used for the comparison.
		int previousType = mPrefs.getInt(KEY_PREVIOUS_ACTIVITY_TYPE, DetectedActivity.UNKNOWN);
		return previousType != currentType;
	}

	/**
	 * Determines if the device is moving (walking, on a bike, or in a car)
	 *
	 * @param currentType The type of activity the user is doing (see DetectedActivity constants)
	 * @return true if the user seems to be moving from one location to another
	 */
	private boolean isMoving(int currentType) {
		// Only STILL, TILTING and UNKNOWN count as not moving. Every other type counts as moving,
		// including any type this switch does not list.
		switch (currentType) {
			// If the person is not moving
			case DetectedActivity.STILL:
			case DetectedActivity.TILTING:
			case DetectedActivity.UNKNOWN:
				return false;
			// Otherwise, the person is moving
			default:
				return true;
		}
	}

}
