/*
 * Checks how the application tells registered listeners about flow-state changes: in order of
 * their priority number, once per listener, only when the state really changes, and always on the
 * main looper. listener() builds anonymous listeners that log each call into told as "name:state",
 * adding "@off-main" when called off the main looper. A listener can also call changeFlowState
 * from inside its callback, which tests nested changes. setUp clears the preferences singleton
 * first, so each test starts with fresh preferences.
 */
package de.lanlerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.ui.map.FlowStateChangeListener;
import de.lanlerix.utilities.LanlerixPreferences;

/** Flow-state changes reach the registered listeners in priority order, on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class LanlerixApplicationTest {

    /**
     * Deliveries in the order they happened; an off-main call would show as
     * "map:OFFERED_LOT@off-main" and fail the list comparison.
     */
    private final List<String> told = new ArrayList<String>();
    private LanlerixApplication app;

    @Before
    public void setUp() {
        // Clearing the static instance makes LanlerixPreferences.getInstance build a new one
        // instead of reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(LanlerixPreferences.class, "instance", null);
        app = (LanlerixApplication) RuntimeEnvironment.getApplication();
    }

    private FlowStateChangeListener listener(final String name, final int priority, final FlowState changeTo) {
        return new FlowStateChangeListener() {
            @Override
            public int getPriorityOfFlowChangeListener() {
                return priority;
            }

            @Override
            public void onFlowStateChange(FlowState flowState) {
                told.add(name + ":" + flowState + (Looper.myLooper() == Looper.getMainLooper() ? "" : "@off-main"));
                // The flowState != changeTo check keeps the listener from changing the state again
                // when it is told about its own change, which would recurse without end.
                if (changeTo != null && flowState != changeTo) {
                    app.changeFlowState(changeTo);
                }
            }
        };
    }

    @Test
    public void changesAreToldInPriorityOrderOnTheMainThread() throws Exception {
        FlowStateChangeListener ui = listener("ui", 800, null);
        app.registerFlowStateChangeListener(ui);
        app.registerFlowStateChangeListener(listener("map", 500, null));
        app.registerFlowStateChangeListener(listener("lots", 600, null));
        // ui is registered a second time, yet the expected list names it once, so a duplicate
        // registration must not cause a second delivery.
        app.registerFlowStateChangeListener(ui);

        app.changeFlowState(FlowState.SEARCH_CAR);
        // Priorities 500, 600 and 800 give map, lots, ui: the lowest number is told first,
        // whatever the order of registration.
        assertEquals(Arrays.asList("map:SEARCH_CAR", "lots:SEARCH_CAR", "ui:SEARCH_CAR"), told);

        // the same state again is told no more; a listener gone is not told
        told.clear();
        app.changeFlowState(FlowState.SEARCH_CAR);
        app.unregisterFlowStateChangeListener(ui);
        // Changing from a worker thread updates getFlowState at once (211), but listeners are only
        // called once the main looper runs (213).
        Thread worker = new Thread(() -> app.changeFlowState(FlowState.OFFERED_LOT));
        worker.start();
        worker.join();
        assertEquals(FlowState.OFFERED_LOT, app.getFlowState());
        assertTrue(told.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // ui was unregistered, so only map and lots are told.
        assertEquals(Arrays.asList("map:OFFERED_LOT", "lots:OFFERED_LOT"), told);
    }

    @Test
    public void aListenerChangingTheStateStopsTheOlderNews() {
        app.registerFlowStateChangeListener(listener("last", 900, null));
        // first, with priority 100, answers CANCELED_BY_PROVIDER by switching to SEARCH_FOR_LOTS
        // from inside its callback.
        app.registerFlowStateChangeListener(listener("first", 100, FlowState.SEARCH_FOR_LOTS));

        app.changeFlowState(FlowState.CANCELED_BY_PROVIDER);

        // last never hears CANCELED_BY_PROVIDER: the nested change is delivered in full, and the
        // outer delivery, whose state is now out of date, stops.
        assertEquals(Arrays.asList("first:CANCELED_BY_PROVIDER", "first:SEARCH_FOR_LOTS", "last:SEARCH_FOR_LOTS"), told);
        assertEquals(FlowState.SEARCH_FOR_LOTS, app.getFlowState());
    }
}
