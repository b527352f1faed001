/*
 * Checks AppRater against the counters it keeps in the "apprater" shared preferences. Each startup
 * raises launch_count, and checkForRating shows the prompt only once the count and the age of
 * first_launch are high enough. The positive button opens the store page and stops later prompts.
 * The neutral button removes both keys, so counting starts again.
 */
package de.lanlerix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.lanlerix.AppRun;
import de.lanlerix.R;

/** Starts are counted; after seven starts over three days the rating prompt shows. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /**
     * One day in milliseconds, set off against System.currentTimeMillis().
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);

    @Test
    public void startsAreCountedAndTheDuePromptOpensThePlayStoreOnce() throws Exception {
        AppRun.freshProcess();
        AppRun.account("rater");
        AppRun.startup();
        AppRun.startup();
        // Two startups after a fresh process give 2, so the count starts from zero.
        assertEquals(2, store.getInt("launch_count", 0));

        // Seven starts and a first launch four days back make the prompt due.
        store.edit().putInt("launch_count", 7).putLong("first_launch", System.currentTimeMillis() - 4 * DAY).commit();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AppRater.checkForRating(screen);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.app_rater_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the store Intent has started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=de.lanlerix", market.getDataString());
        // reset clears the last dialog, so null below means checkForRating showed no new one, even
        // though the counters still qualify.
        ShadowAlertDialog.reset();
        AppRater.checkForRating(screen);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noPromptBeforeThreeDaysAndLaterStartsTheCountAgain() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Nine starts are not enough while the first launch is only one day back.
        store.edit().putInt("launch_count", 9).putLong("first_launch", System.currentTimeMillis() - DAY).commit();
        AppRater.checkForRating(screen);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the count still at 9, a first launch three days back makes the prompt show.
        store.edit().putLong("first_launch", System.currentTimeMillis() - 3 * DAY).commit();
        AppRater.checkForRating(screen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!store.contains("launch_count") && !store.contains("first_launch"));
        // After the reset, the next start counts from 1.
        AppRater.incrementLaunchCounter(screen);
        assertEquals(1, store.getInt("launch_count", 0));
    }
}
