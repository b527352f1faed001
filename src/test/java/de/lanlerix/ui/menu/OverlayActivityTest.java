/*
 * Tests the overlay chooser: for each of four buttons a new activity is built and the matching
 * child is clicked, after which the activity must be finishing, with RESULT_OK and the button's
 * action in the "result" extra.
 */
package de.lanlerix.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The overlay chooser returns the action of the tapped button. */
@RunWith(RobolectricTestRunner.class)
public class OverlayActivityTest {

    @Test
    public void eachButtonReturnsItsActionAndCloses() {
        String[] actions = {"findLot", "offerLot", "findCar", "storePosition"};
        for (int i = 0; i < actions.length; i++) {
            // A new activity is built each time because a click finishes the previous one.
            OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class).setup().get();
            // The buttons are expected to be direct children of the first view under content, in
            // the same order as actions.
            ViewGroup buttons = (ViewGroup) overlay.findViewById(android.R.id.content);
            ((ViewGroup) buttons.getChildAt(0)).getChildAt(i).performClick();

            assertTrue(overlay.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(overlay).getResultCode());
            assertEquals(actions[i], shadowOf(overlay).getResultIntent().getStringExtra("result"));
        }
    }
}
