package de.lanlerix.location.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.map.MapActivity2;

/** While the deal lasts the consumer's positions go to the backend; then the reporting stops. */
@RunWith(RobolectricTestRunner.class)
public class ReportBoughtPartServiceTest {

    @Rule
    public final TestRule process = AppRun.process();

    /** Where the lot lies: apart from the seed's markers and other tests' lots, so it joins no cluster. */
    private static final double[] SPOT = {52.5170, 13.4020};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportsPositionsWhileTheLotIsChosenAndStopsWhenTheFlowMovesOn() throws Exception {
        String[] lot = AppRun.offerWithCar(SPOT[0], SPOT[1], 900);
        MapActivity2 map = reserve(lot);
        ReportBoughtPartService service = startReporting();

        report(service, 52.5212, 13.4050);
        StandIn.waitFor("the position", 10, () -> position(lot).path("lat").asDouble() == 52.5212);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // the consumer cancels; the next position is not reported
        map.getSupportActionBar().getTabAt(0).select();
        AppRun.dialog(app.getString(R.string.consumer_cancel_confirmation_dialog_text)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the search", 10, () -> map.getLanlerixApplication().getFlowState() == FlowState.SEARCH_FOR_LOTS);
        report(service, 52.5215, 13.4050);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(52.5212, position(lot).path("lat").asDouble(), 0);
    }

    @Test
    public void stopsWhenTheReportsAnswerIsAnotherLotState() throws Exception {
        String[] lot = AppRun.offerWithCar(SPOT[0], SPOT[1], 14);
        reserve(lot);
        ReportBoughtPartService service = startReporting();
        report(service, 52.5212, 13.4050);
        StandIn.waitFor("the position", 10, () -> position(lot).path("lat").asDouble() == 52.5212);

        // the deal runs out: the answer to the next report says Expired
        long left = new com.fasterxml.jackson.databind.util.StdDateFormat().parse(json(lot).path("expires").asText()).getTime()
                - System.currentTimeMillis();
        Thread.sleep(Math.max(0, left) + 100);
        report(service, 52.5215, 13.4050);
        StandIn.waitFor("the stop", 10, () -> shadowOf(service).isStoppedBySelf());
        assertEquals("Expired", json(lot).path("state").asText());
    }

    @Test
    public void reportsAgainWhenStartedAfterTheConnectionDropped() throws Exception {
        String[] lot = AppRun.offerWithCar(SPOT[0], SPOT[1], 900);
        reserve(lot);
        ReportBoughtPartService service = startReporting();

        // Play services drop the connection; the next start command connects anew
        service.onDisconnected();
        service.onStartCommand(new Intent().putExtra(ReportBoughtPartService.LOT_ID, lot[0]), 0, 2);
        report(service, 52.5212, 13.4050);
        StandIn.waitFor("the position", 10, () -> position(lot).path("lat").asDouble() == 52.5212);
    }

    @Test
    public void stoppedBeforeItsConnectionCompletesItDoesNotCrash() {
        ServiceController<ReportBoughtPartService> service = Robolectric.buildService(ReportBoughtPartService.class).create();
        service.get().onStartCommand(new Intent().putExtra(ReportBoughtPartService.LOT_ID, "1"), 0, 1);
        service.destroy();
    }

    /** A user with a car reserves the lot through the map's dialog. */
    private static MapActivity2 reserve(String[] lot) throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        AppRun.myCar();
        AppRun.reserve(map, SPOT[0], SPOT[1]);
        StandIn.waitFor("the deal", 10, () -> map.getLanlerixApplication().getFlowState() == FlowState.COMMUNITY_LOT_CHOSEN);
        return map;
    }

    /** The service the reservation started, run by the host with the intent it was given. */
    private ReportBoughtPartService startReporting() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReportBoughtPartService.class.getName(), started.getComponent().getClassName());
        ReportBoughtPartService service = Robolectric.buildService(ReportBoughtPartService.class, started).create()
                .startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * The device gives the position every 2 s for 16 s, past the location request's 15 s interval; the service's
     * own wait of 15 s on the wall clock since its last report is taken as passed.
     */
    private static void report(ReportBoughtPartService service, double lat, double lon) throws Exception {
        ReflectionHelpers.setField(service, "lastUpdateRequest", 0L);
        for (int i = 0; i < 8; i++) {
            AppRun.moveTo(lat, lon);
        }
    }

    private static JsonNode json(String[] lot) throws Exception {
        return new ObjectMapper().readTree(AppRun.call("GET", "/lot/" + lot[0], lot[1], null));
    }

    /** The consumer's last position the stand-in has for the lot. */
    private static JsonNode position(String[] lot) throws Exception {
        return json(lot).path("bought").path("pos").path("loc");
    }
}
