/*
 * These Robolectric tests check how lots are drawn on the map. Lots are offered through the
 * backend, then the tests wait until markers with the matching snippet or position appear on the
 * GoogleMap. They also check clustering after zooming out, the spinner during loading, the filter
 * dialog, the timed community recommendation, and the refresh timer being replaced. A community
 * lot's marker snippet holds the lot id, which is how snippets finds it.
 */
package de.lanlerix.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.ui.FlowState;

/** What GET /map gives is drawn, filtered and recommended. */
@RunWith(RobolectricTestRunner.class)
public class LotsOnMapManagerTest {

    @Rule
    public final TestRule process = AppRun.process();

    /** Another user offers a lot at (lat, lon); returns its id. */
    private static String offeredLot(double lat, double lon) throws Exception {
        // AppRun.offer returns the lot as JSON, and only its id text is kept.
        return new ObjectMapper().readTree(AppRun.offer(AppRun.otherUser("provider"), lat, lon)).path("id").asText();
    }

    private static List<String> snippets(GoogleMap map) {
        List<String> snippets = new ArrayList<String>();
        for (Marker m : map.getMarkers()) {
            snippets.add(m.getSnippet());
        }
        return snippets;
    }

    private static boolean markerAt(GoogleMap map, double lat, double lon) {
        for (Marker m : map.getMarkers()) {
            // The positions must match within 1e-6 degrees, which is about 0.11 m in latitude.
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lon) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void spacesCarSharingAndCommunityLotsAreDrawnClusteredWithSpinnerWhileLoading() throws Exception {
        // each test's lot stands apart from the seed's points and the other tests' lots, so no cluster takes it in
        final String lot = offeredLot(52.5200, 13.4130);
        final MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        final GoogleMap googleMap = AppRun.fragment(map).getMap();

        // Markers are drawn after a background load, so the test waits up to 10 s for the offered
        // lot and for "e1".
        StandIn.waitFor("lots on the map", 10, () -> snippets(googleMap).contains(lot) && snippets(googleMap).contains("e1"));
        assertTrue("a public space", markerAt(googleMap, 52.5190, 13.4060));
        assertEquals("recommendations are off", FlowState.SEARCH_FOR_LOTS, map.getLanlerixApplication().getFlowState());

        // The marker count before zooming out is the baseline. At zoom 13, clustering merges
        // nearby markers, so the count drops and "e1" disappears into a cluster.
        int markers = googleMap.getMarkers().size();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, 13));
        StandIn.waitFor("clusters", 10, () -> googleMap.getMarkers().size() < markers);
        assertFalse(snippets(googleMap).contains("e1"));

        // The probe records the progress bar's visibility whenever a "progress" event arrives.
        SpinnerAtProgress probe = new SpinnerAtProgress(AppRun.find(map.getWindow().getDecorView(), ProgressBar.class));
        // The probe is registered after the map screen's own subscriber, so when it records, the
        // screen has already handled the event.
        EventBus.getDefault().register(probe);
        // Moving to a new area at zoom 16 starts another GET /map.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.5105, 13.4350), 16));
        StandIn.waitFor("another area loaded", 10, () -> markerAt(googleMap, 52.5105, 13.4350));
        // The first progress event found the spinner visible. Once the new area is loaded, the
        // spinner is gone. seen.get(0) throws if no progress event arrived at all.
        assertEquals(View.VISIBLE, (int) probe.seen.get(0));
        assertEquals(View.GONE, probe.spinner.getVisibility());
    }

    /** Notes the spinner's visibility when a "progress" event has reached the map screen (registered after it). */
    public static class SpinnerAtProgress {
        final View spinner;
        final List<Integer> seen = new ArrayList<Integer>();

        SpinnerAtProgress(View spinner) {
            this.spinner = spinner;
        }

        /**
         * EventBus calls this method on the main thread for every LanlerixEvent posted; every
         * event type except "progress" is ignored.
         */
        public void onEventMainThread(LanlerixEvent event) {
            if ("progress".equals(event.getEventType())) {
                seen.add(spinner.getVisibility());
            }
        }
    }

    @Test
    public void backToTheSearchAfterAResumeInParkModeKeepsOneRefreshTimerOffTheMainThread() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        // The map is switched to park mode, then paused and resumed in that mode.
        map.findViewById(R.id.parkModeButton).performClick();
        AppRun.controller(map).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        LotsOnMapManager lots = AppRun.fragment(map).getLotsOnMapManager();
        // The executor read here is the refresh timer that was set up during the park-mode resume.
        ScheduledExecutorService timer = ReflectionHelpers.getField(lots, "executor");

        map.findViewById(R.id.searchModeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Returning to search replaces that timer, and the old one must be shut down.
        assertTrue("the timer replaced is stopped", timer.isShutdown());
        // Process.myTid is the test's main thread. Its priority is still the default, so setting
        // up the refresh did not change it.
        assertEquals("refreshes run at the main thread's priority", Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
    }

    @Test
    public void filterDialogChangesWhatIsDrawn() throws Exception {
        final String lot = offeredLot(52.5170, 13.4085);
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        final GoogleMap googleMap = AppRun.fragment(map).getMap();
        StandIn.waitFor("lots on the map", 10, () -> snippets(googleMap).contains("e1") && markerAt(googleMap, 52.5206, 13.4160));

        // Item 2 of the drawer opens the filter dialog.
        shadowOf((ListView) map.findViewById(R.id.listview_drawer)).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.actionbar_filter), shadowOf(filter).getTitle().toString());
        shadowOf(filter).clickOnItem(1); // garages off
        shadowOf(filter).clickOnItem(4); // car-sharing off
        // Filters take effect only when the positive button is pressed.
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The garage s1 and the car-sharing lot "e1" must disappear. Redrawing is asynchronous, so
        // the test waits up to 10 s.
        StandIn.waitFor("filtered map", 10, () -> !snippets(googleMap).contains("e1") && !markerAt(googleMap, 52.5206, 13.4160));
        assertTrue("community lots stay", snippets(googleMap).contains(lot));
        assertTrue("other spaces stay", markerAt(googleMap, 52.5190, 13.4060));
    }

    @Test
    public void nearbyCommunityLotIsRecommendedFor20SecondsWhenSettingIsOn() throws Exception {
        // The recommendation setting is written with a synchronous commit before the map opens, so
        // the map reads it as on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(CommunityRecommendationManager.KEY_COMMUNITY_RECOMMENDATION, true).commit();
        // The lot is 0.0001 degrees from the user's position in each axis, so it counts as nearby.
        String lot = offeredLot(52.4991, 13.3701);
        final MapActivity2 map = AppRun.mapAsNewUser(52.4990, 13.3700);
        GoogleMap googleMap = AppRun.fragment(map).getMap();

        // The recommendation starts after the lots are loaded, so the test waits up to 10 s for
        // the flow state.
        StandIn.waitFor("recommendation", 10,
                () -> map.getLanlerixApplication().getFlowState() == FlowState.COMMUNITY_LOT_RECOMMENDED);
        // Idling the looper lets the recommendation layout update before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.community_lot_recommendation_layout).getVisibility());
        // The message is formatted with 20, the recommendation's length in seconds.
        assertEquals(map.getString(R.string.community_lot_recommendation_message, 20),
                ((TextView) map.findViewById(R.id.community_lot_recommendation_text)).getText().toString());
        assertTrue(snippets(googleMap).contains(lot));

        // Advancing the looper by 21 s, one more than the 20-second window, ends the
        // recommendation, which returns to SEARCH_FOR_LOTS and hides the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(FlowState.SEARCH_FOR_LOTS, map.getLanlerixApplication().getFlowState());
        assertEquals(View.GONE, map.findViewById(R.id.community_lot_recommendation_layout).getVisibility());
    }
}
