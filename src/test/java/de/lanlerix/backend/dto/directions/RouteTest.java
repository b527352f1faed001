/*
 * Parses a directions answer with one route of two legs through the app's shared ObjectMapper, as
 * plain JUnit without an Android runner. The Route sums its legs' distances and durations and
 * flattens the steps of all legs in order. Each Step decodes its polyline into points.
 */
package de.lanlerix.backend.dto.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;

import de.lanlerix.utilities.JsonMapperUtil;

/** A directions answer as the app maps it: steps in order with their decoded paths, and the route's sums. */
public class RouteTest {

    /**
     * Leg one is 1200 m and 180 s with one step. Leg two is 300 m and 45 s with two steps: one
     * whose polyline is "??" and one with no polyline and no distance.
     */
    private static final String JSON = "{\"status\":\"OK\",\"routes\":[{\"summary\":\"x\",\"legs\":["
            + "{\"distance\":{\"text\":\"1.2 km\",\"value\":1200},\"duration\":{\"text\":\"3 mins\",\"value\":180},"
            + "\"steps\":[{\"html_instructions\":\"Head <b>north</b>\",\"distance\":{\"text\":\"1.2 km\",\"value\":1200},"
            + "\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]},"
            + "{\"distance\":{\"text\":\"300 m\",\"value\":300},\"duration\":{\"text\":\"1 min\",\"value\":45},"
            + "\"steps\":[{\"html_instructions\":\"Turn <b>left</b>\",\"polyline\":{\"points\":\"??\"}},"
            + "{\"html_instructions\":\"Arrive\"}]}]}]}";

    @Test
    public void stepsDecodeInOrderAndLegsAddUp() throws Exception {
        DirectionsResponse response = JsonMapperUtil.getObjectMapper().readValue(JSON, DirectionsResponse.class);
        assertEquals("OK", response.getStatus());
        Route route = response.getFirstRoute();

        // 1200 + 300 = 1500 m and 180 + 45 = 225 s, taken from the legs, not from the steps.
        assertEquals(1500, route.getDistance());
        assertEquals(225, route.getDuration());

        List<Step> steps = route.getAllSteps();
        // One step from the first leg plus two from the second gives three, kept in leg order.
        assertEquals(3, steps.size());
        assertEquals("Head <b>north</b>", steps.get(0).getHtmlInstructions());
        assertEquals("Arrive", steps.get(2).getHtmlInstructions());
        List<LatLng> path = steps.get(0).getPoints();
        // The first step's polyline yields the three points asserted below.
        assertEquals(3, path.size());
        assertNear(38.5, -120.2, path.get(0));
        assertNear(40.7, -120.95, path.get(1));
        assertNear(43.252, -126.453, path.get(2));
        // The "??" polyline yields exactly one point at 0,0.
        assertEquals(1, steps.get(1).getPoints().size());
        assertNear(0, 0, steps.get(1).getPoints().get(0));
        // A step without a polyline gives an empty list rather than null.
        assertTrue(steps.get(2).getPoints().isEmpty());
    }

    /**
     * Checks a point to within 1e-5 degrees, enough for the precision of the asserted coordinates.
     */
    private static void assertNear(double lat, double lng, LatLng point) {
        assertEquals(lat, point.latitude, 1e-5);
        assertEquals(lng, point.longitude, 1e-5);
    }
}
