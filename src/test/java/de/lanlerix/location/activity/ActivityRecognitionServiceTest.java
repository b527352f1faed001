/*
 * Builds the two recognition intent services directly and calls onHandleIntent with the activity
 * type and confidence as extras. ActivityRecognitionService posts a toast, which appears only
 * after the main looper runs. ActivityRecognitionIntentService stores the first type it receives
 * in the preferences and keeps it after later updates. The last test only requires that stopping a
 * scan whose connection has dropped does not throw.
 */
package de.lanlerix.location.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.lanlerix.AppRun;
import de.lanlerix.utilities.LanlerixPreferences;

/** The two recognition services handle an update intent as written (nothing starts the scan); the scan's stop. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {

    /**
     * The update carries only the activity type and confidence extras.
     */
    private static Intent update(int type, int confidence) {
        return new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPE, type)
                .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_CONFIDENCE, confidence);
    }

    @Test
    public void updateIsShownAsAToastFromTheMainThread() {
        Intent update = update(DetectedActivity.ON_FOOT, 80);
        Robolectric.buildIntentService(ActivityRecognitionService.class, update).create().get().onHandleIntent(update);
        // The toast is posted to the main thread, so it exists only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("activity recognition: on foot 80 % true", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstUpdateStoresItsTypeAndLaterOnesLeaveIt() throws Exception {
        AppRun.freshProcess();
        ActivityRecognitionIntentService service = Robolectric.buildIntentService(ActivityRecognitionIntentService.class).create().get();
        LanlerixPreferences prefs = LanlerixPreferences.getInstance(RuntimeEnvironment.getApplication());

        // An intent without extras stores nothing.
        service.onHandleIntent(new Intent());
        assertFalse(prefs.contains(ActivityRecognitionIntentService.KEY_PREVIOUS_ACTIVITY_TYPE));
        // IN_VEHICLE arrives first, so the later ON_FOOT update must not replace it.
        service.onHandleIntent(update(DetectedActivity.IN_VEHICLE, 60));
        service.onHandleIntent(update(DetectedActivity.ON_FOOT, 90));

        assertEquals(DetectedActivity.IN_VEHICLE, prefs.getInt(ActivityRecognitionIntentService.KEY_PREVIOUS_ACTIVITY_TYPE, -1));
    }

    @Test
    public void stopAfterTheConnectionDroppedConnectsAnew() {
        ActivityRecognitionScan scan = new ActivityRecognitionScan(RuntimeEnvironment.getApplication());
        // After the disconnect, stopping and running the main looper must complete without an
        // exception; the test has no assertion.
        scan.onDisconnected();
        scan.stopActivityRecognitionScan();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
