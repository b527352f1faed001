// Stand-in for Google Play services' activity recognition result (not served): read from the intent's extras.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {

    /** The extras a recognition intent carries (this stand-in's own names). */
    public static final String EXTRA_ACTIVITY_TYPE = "activity_type";
    public static final String EXTRA_ACTIVITY_CONFIDENCE = "activity_confidence";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(
                intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_ACTIVITY_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
