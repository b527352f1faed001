package de.lanlerix.utilities;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The navigation camera's bearing: clockwise from north, the same at any latitude. */
@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {

    @Test
    public void bearingIsTheGreatCircleBearingInColognesAndBerlinsLatitude() {
        // west in Cologne
        assertEquals(270, MapUtil.calculateBearingFor(50.9375, 6.9603, 50.9375, 6.9520), 0.1);
        // north-east in Berlin, as the platform's own initial bearing gives it
        float[] result = new float[2];
        Location.distanceBetween(52.5200, 13.4050, 52.5300, 13.4300, result);
        assertEquals(result[1], MapUtil.calculateBearingFor(52.5200, 13.4050, 52.5300, 13.4300), 0.5);
    }
}
