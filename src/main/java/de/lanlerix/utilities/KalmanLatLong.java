package de.lanlerix.utilities;

/**
 * Smooths a series of positions with a simple Kalman filter. The variance (in square metres) grows
 * with the time since the last fix at the given speed, and each fix pulls the estimate towards it
 * by how its accuracy compares with that variance.
 */
public class KalmanLatLong {

    private static final float MIN_ACCURACY = 1;

    private final float qMetresPerSecond;
    private long timeStampMillis;
    private double lat;
    private double lng;
    /**
     * Negative until the first fix.
     */
    private float variance = -1;

    public KalmanLatLong(float qMetresPerSecond) {
        this.qMetresPerSecond = qMetresPerSecond;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setState(double lat, double lng, float accuracy, long timeStampMillis) {
        this.lat = lat;
        this.lng = lng;
        this.variance = accuracy * accuracy;
        this.timeStampMillis = timeStampMillis;
    }

    public void process(double latMeasurement, double lngMeasurement, float accuracy, long timeStampMillis) {
        if (accuracy < MIN_ACCURACY) {
            accuracy = MIN_ACCURACY;
        }
        if (variance < 0) {
            setState(latMeasurement, lngMeasurement, accuracy, timeStampMillis);
        } else {
            long timeIncMillis = timeStampMillis - this.timeStampMillis;
            if (timeIncMillis > 0) {
                // the position grows more uncertain the longer no fix came
                variance += timeIncMillis * qMetresPerSecond * qMetresPerSecond / 1000;
                this.timeStampMillis = timeStampMillis;
            }
            // The gain is 0 for a fix no better than nothing, 1 for an exact one.
            float k = variance / (variance + accuracy * accuracy);
            lat += k * (latMeasurement - lat);
            lng += k * (lngMeasurement - lng);
            variance = (1 - k) * variance;
        }
    }
}
