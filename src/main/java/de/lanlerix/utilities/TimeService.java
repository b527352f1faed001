/*
 * Process-wide clock that adds a stored offset to the device time, so currentTimeMillis follows a
 * server clock once setDelta or updateFromServerTime has set the offset. The offset sits in an
 * AtomicLong, so threads read and replace it without locking.
 */
package de.lanlerix.utilities;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public class TimeService {

    private static final String TAG = "TimeService";
    private static TimeService instance = new TimeService();

    private AtomicLong delta = new AtomicLong(0);

    public static TimeService getInstance() {
        return instance;
    }

    private TimeService() {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + delta.get();
    }

    public void setDelta(long delta) {
       Log.d(TAG, "server time diff = " + delta);
        this.delta.set(delta);
    }

    public long getDelta() {
        return delta.get();
    }

    public void updateFromServerTime(String serverTime) {
        // Null strings and strings of two characters or fewer are ignored. Otherwise the first two
        // characters are dropped and the rest must parse as a long, or NumberFormatException is
        // thrown.
        if(serverTime != null && 2 < serverTime.length()){
            String substring = serverTime.substring(2);
            long start = System.currentTimeMillis();
            long serverTimestamp = Long.parseLong(substring) / 1000;
            long delta = serverTimestamp - start;
            setDelta(delta);
        }
    }
}
