/*
 * Registers a callback that records "fix" for each location change and the accuracy name for each
 * provider connection. The test then runs two rounds of start, three moves and stop. Each round
 * must record LOW, FINE and one fix in that order.
 */
package de.lanlerix.location.position;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.lanlerix.AppRun;

/** For the legacy map, the location scan sends LOW, then FINE, then every fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationScannerTest {

    @Test
    public void scanStartedAgainSendsLowAndFineAgain() throws Exception {
        final List<String> got = new ArrayList<String>();
        // The third argument is passed as null.
        LocationScanner scanner = new LocationScanner(RuntimeEnvironment.getApplication(), new LocationCallback() {
            @Override
            public void onLocationChanged(Location location) {
                got.add("fix");
            }

            @Override
            public void onLocationProviderIsConnected(Location location, LocationAccuracy acc) {
                got.add(acc.name());
            }
        }, null);
        for (int scan = 0; scan < 2; scan++) {
            scanner.startLocationScan();
            for (int i = 0; i < 3; i++) {
                // Three moves per round produce three recorded entries.
                AppRun.moveTo(AppRun.LAT, AppRun.LON);
            }
            scanner.stopLocationScan();
        }
        // The second round repeats LOW and FINE, so stopping the scan resets its progress and a
        // restart begins again.
        assertEquals(Arrays.asList("LOW", "FINE", "fix", "LOW", "FINE", "fix"), got);
    }
}
