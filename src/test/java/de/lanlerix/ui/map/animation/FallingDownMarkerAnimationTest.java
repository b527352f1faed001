/*
 * Tests the map animator's queue, where camera updates and marker animations queued through
 * MapAnimator run one after another on the main looper, which Robolectric's shadow looper drives
 * with idle and idleFor. The first test checks that a falling marker starts at the top of the view
 * produced by the camera moves queued before it, and ends on its own position. The second checks
 * that stopping a queued fall frees the queue for the camera move behind it.
 */
package de.lanlerix.ui.map.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.AppRun;

/** The map animator runs the car's fall after the camera moves queued ahead of it, and then what follows. */
@RunWith(RobolectricTestRunner.class)
public class FallingDownMarkerAnimationTest {

    @Rule
    public final TestRule process = AppRun.process();

    private static final LatLng FAR = new LatLng(52.40, 13.20), CAR = new LatLng(52.5227, 13.4050);

    /**
     * The map is built by reflection so no map view is needed; the marker is added when the fields
     * initialise, so each test starts with the car at CAR.
     */
    private final GoogleMap map = ReflectionHelpers.callConstructor(GoogleMap.class);
    private final Marker car = map.addMarker(new MarkerOptions().position(CAR));

    @Test
    public void carFallsFromTheTopOfTheViewTheCameraMovedToAndLandsOnItsPosition() {
        MapAnimator.animateCamera(map, CameraUpdateFactory.newLatLngZoom(FAR, 16));
        MapAnimator.animateCamera(map, CameraUpdateFactory.newLatLngZoom(CAR, 16));
        // The fall is queued behind both camera moves, so its start comes from the view centred on
        // CAR at zoom 16, not the one at FAR.
        MapAnimator.animateMarker(new FallingDownMarkerAnimation(car, map, null));

        shadowOf(Looper.getMainLooper()).idle();
        // Once the queue has run up to the fall, the marker sits at the northeast latitude of the
        // visible region, which is the top edge of the view.
        assertEquals(map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, car.getPosition().latitude, 1e-9);
        // Advancing the looper clock by 2100 ms is enough for the fall to end on CAR, as the next
        // assertion requires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(CAR, car.getPosition());
    }

    @Test
    public void aStoppedFallLetsTheNextQueuedAnimationRun() {
        FallingDownMarkerAnimation fall = new FallingDownMarkerAnimation(car, map, null);
        MapAnimator.animateMarker(fall);
        MapAnimator.animateCamera(map, CameraUpdateFactory.newLatLngZoom(FAR, 16));

        // The fall is stopped before the looper runs at all; idling then runs the camera move
        // queued behind it, so the camera target ends at FAR.
        fall.stopAnimation();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FAR, map.getCameraPosition().target);
    }
}
