package de.lanlerix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The position smoothing Navigator runs its fixes through (10 m/s, the fix's accuracy and time). */
public class KalmanLatLongTest {

    private static final double LAT = 52.52, LNG = 13.405, NOISE = 0.0003;

    @Test
    public void noisyFixesAroundAPointConvergeToIt() {
        KalmanLatLong kalman = new KalmanLatLong(10f);
        kalman.setState(LAT + NOISE, LNG - NOISE, 30, 0);
        for (int i = 1; i <= 40; i++) {
            double sign = i % 2 == 0 ? 1 : -1;
            kalman.process(LAT + sign * NOISE, LNG - sign * NOISE, 30, i * 1000L);
        }
        assertEquals(LAT, kalman.getLat(), NOISE / 3);
        assertEquals(LNG, kalman.getLng(), NOISE / 3);
    }

    @Test
    public void accurateAndLateFixesWeighMore() {
        double sharp = shift(5, 1000), vague = shift(100, 1000), late = shift(30, 60000), soon = shift(30, 1000);
        assertTrue(sharp > vague);
        assertTrue(late > soon);
        assertTrue(sharp < 1 && vague > 0);
    }

    /** How far (0..1) one fix at 0.001 degrees off pulls a settled estimate, by the fix's accuracy and age. */
    private static double shift(float accuracy, long afterMillis) {
        KalmanLatLong kalman = new KalmanLatLong(10f);
        kalman.setState(LAT, LNG, 20, 0);
        kalman.process(LAT + 0.001, LNG, accuracy, afterMillis);
        return (kalman.getLat() - LAT) / 0.001;
    }
}
