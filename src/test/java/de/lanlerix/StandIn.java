package de.lanlerix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import de.lanlerix.standin.BackendStandIn;

/**
 * Test support: the backend stand-in on localhost (the port R.string.lanlerix_backend names), started once
 * per test JVM, and a wait that lets the main looper run, its clock too (animations, timers), while background
 * work (Volley, AsyncTask) goes on.
 */
public final class StandIn {

    public static final int PORT = 8497;

    private StandIn() {
    }

    /** Starts the stand-in unless this JVM has started it already (Robolectric may load this class more than once). */
    public static synchronized void start() throws Exception {
        if (System.getProperty("lanlerix.standin") == null) {
            BackendStandIn.start(PORT, null);
            System.setProperty("lanlerix.standin", "started");
        }
    }

    /** Runs the main looper, its clock along with the wall clock, until the condition holds, or fails after the given seconds. */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
