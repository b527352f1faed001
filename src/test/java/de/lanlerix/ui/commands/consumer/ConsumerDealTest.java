package de.lanlerix.ui.commands.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.location.position.ReportBoughtPartService;
import de.lanlerix.ui.ErrorDialog;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.car.CarActivity;
import de.lanlerix.ui.car.StoredCar;
import de.lanlerix.ui.map.CommunityRecommendationManager;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.utilities.LanlerixPreferences;

/** The consumer reserves a community lot and goes through the deal; moves the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerDealTest {

    @Rule
    public final TestRule process = AppRun.process();

    /** Where the tapped lots lie: apart from the seed's markers, other tests' lots and each other, so none joins a cluster. */
    private static final double[][] SPOTS = {{52.5170, 13.4020}, {52.5165, 13.4060}, {52.5210, 13.4000}};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reservingWithoutCarOpensTheCarWizardAndWithOneBuysStoresNavigatesAndReports() throws Exception {
        String[] lot = AppRun.offerWithCar(SPOTS[0][0], SPOTS[0][1], 900);
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);

        AppRun.reserve(map, SPOTS[0][0], SPOTS[0][1]);
        // With no car, reserving opens the car wizard and the lot stays Offered; nothing is
        // bought.
        assertEquals(CarActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Offered", lot(lot).path("state").asText());

        // With a car set, the same reservation now buys the lot.
        AppRun.myCar();
        AppRun.reserve(map, SPOTS[0][0], SPOTS[0][1]);
        waitForState(map, FlowState.COMMUNITY_LOT_CHOSEN);
        assertEquals("Bought", lot(lot).path("state").asText());
        assertEquals(lot[0], prefs().readCommunityLot().getId());
        // Buying starts the position report service, with the lot's id as its LOT_ID extra.
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(ReportBoughtPartService.class.getName(), report.getComponent().getClassName());
        assertEquals(lot[0], report.getStringExtra(ReportBoughtPartService.LOT_ID));
        GoogleMap googleMap = AppRun.fragment(map).getMap();
        StandIn.waitFor("the route", 10, () -> !AppRun.routes(googleMap).isEmpty());
        // The newest polyline is the route; its last point must be the lot within 1e-6 degrees.
        List<LatLng> route = AppRun.routes(googleMap).get(AppRun.routes(googleMap).size() - 1).getPoints();
        assertEquals(SPOTS[0][0], route.get(route.size() - 1).latitude, 1e-6);
        assertEquals(SPOTS[0][1], route.get(route.size() - 1).longitude, 1e-6);
    }

    @Test
    public void recommendationBannerReservesTheRecommendedLot() throws Exception {
        // commit writes the setting before the map starts, so the recommendation can appear once
        // the user has a car.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(CommunityRecommendationManager.KEY_COMMUNITY_RECOMMENDATION, true).commit();
        AppRun.offerWithCar(52.5203, 13.4050, 900);
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        AppRun.myCar();
        waitForState(map, FlowState.COMMUNITY_LOT_RECOMMENDED);
        String recommended = prefs().readCommunityLotInfoRecommendation().getId();

        map.findViewById(R.id.community_lot_recommendation_text).performClick();
        waitForState(map, FlowState.COMMUNITY_LOT_CHOSEN);
        assertEquals(recommended, prefs().getLotId());
        // The lot is read with the consumer's token from AppRun.token(), unlike lot(), which reads
        // as the provider.
        assertEquals("Bought", json(AppRun.call("GET", "/lot/" + recommended, AppRun.token(), null)).path("state").asText());
    }

    @Test
    public void nearbyTabApproachesShowsTheHornAndTellsTheProvider() throws Exception {
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);

        tab(map, R.string.tab_label_nearby);
        assertEquals(FlowState.I_AM_NEARBY, map.getLanlerixApplication().getFlowState());
        StandIn.waitFor("the approach", 10, () -> lot(lot).path("nearby").asBoolean());
        assertTrue(AppRun.pushesAbout(lot[0]).contains("nearby"));
        assertTrue(map.findViewById(R.id.notify_provider_layout).isShown());
        // Once nearby, the tab bar changes to these four labels, space-separated as built by
        // tabs().
        assertEquals("Cancel Done Message Problem", tabs(map));
    }

    @Test
    public void messageTabSendsTheChosenMessageToTheProvider() throws Exception {
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);

        tab(map, R.string.tab_label_message);
        // Item 1 of the message dialog is expected to send Late5Minutes, right after the lotbought
        // push.
        shadowOf(AppRun.dialog(app.getString(R.string.consumer_message_dialog_title))).clickOnItem(1);
        StandIn.waitFor("the message", 10, () -> app.getString(R.string.consumer_message_toast_confirmation).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("lotbought", "Late5Minutes"), AppRun.pushesAbout(lot[0]));
    }

    @Test
    public void hornSoundsAndTellsTheProviderTheConsumerArrived() throws Exception {
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);
        tab(map, R.string.tab_label_nearby);
        // The map's SoundPool is reached through private fields. Marking the horn loaded lets the
        // click play it, and the shadow counts each playback.
        SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "soundManager"), "soundPool");
        shadowOf(sounds).notifyResourceLoaded(R.raw.horn, true);

        map.findViewById(R.id.notify_provider_layout).performClick();
        assertEquals(1, shadowOf(sounds).getResourcePlaybacks(R.raw.horn).size());
        StandIn.waitFor("the arrival message", 10, () -> AppRun.pushesAbout(lot[0]).contains("Arrived"));
    }

    @Test
    public void doneEndsTheDealAndTheLotBecomesTheCarsPosition() throws Exception {
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);
        tab(map, R.string.tab_label_nearby);

        // Done is tapped after nearby. The lot becomes Successful, its position becomes the stored
        // car position, and the stored lot is cleared.
        tab(map, R.string.tab_label_finalize_success);
        waitForState(map, FlowState.SEARCH_CAR);
        assertEquals("Successful", lot(lot).path("state").asText());
        assertEquals(new LatLng(52.5230, 13.4050), new StoredCar(app).getStoredPosition());
        assertNull(prefs().readCommunityLot());
    }

    @Test
    public void eachProblemEndsItsDealAsFailedAndReturnsToTheSearch() throws Exception {
        String[][] lots = new String[3][];
        // Each lot gets its own spot from SPOTS, so each reserve below taps a separate marker.
        for (int problem = 0; problem < 3; problem++) {
            lots[problem] = AppRun.offerWithCar(SPOTS[problem][0], SPOTS[problem][1], 900);
        }
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        AppRun.myCar();
        for (int problem = 0; problem < 3; problem++) {
            String[] lot = lots[problem];
            AppRun.reserve(map, SPOTS[problem][0], SPOTS[problem][1]);
            waitForState(map, FlowState.COMMUNITY_LOT_CHOSEN);
            tab(map, R.string.tab_label_nearby);
            tab(map, R.string.tab_label_problem);
            // The problem index picks dialog item 0, 1 or 2. Every choice must end its deal as
            // Failure and return to the search, so the next reserve can start on the same map.
            shadowOf(AppRun.dialog(app.getString(R.string.consumer_reports_problem_dialog_title))).clickOnItem(problem);
            waitForState(map, FlowState.SEARCH_FOR_LOTS);
            assertEquals("problem " + problem, "Failure", lot(lot).path("state").asText());
        }
    }

    @Test
    public void cancelAfterConfirmationCancelsTheDealAndReturnsToTheSearch() throws Exception {
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);

        tab(map, R.string.tab_label_cancel);
        // Cancel asks for confirmation first; only the positive button ends the deal.
        AppRun.dialog(app.getString(R.string.consumer_cancel_confirmation_dialog_text)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForState(map, FlowState.SEARCH_FOR_LOTS);
        assertEquals("Canceled", lot(lot).path("state").asText());
        assertTrue(AppRun.pushesAbout(lot[0]).contains("canceled_by_consumer"));
        assertNull(prefs().readCommunityLot());
        // The feedback dialog is looked up by its text after the cancel.
        AppRun.dialog(app.getString(R.string.cancelation_feedback));
    }

    @Test
    public void cancelButtonAfterTheProviderCanceledLeavesTheNavigationForTheSearch() throws Exception {
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);
        GoogleMap googleMap = AppRun.fragment(map).getMap();
        // Routes drawn before the app goes to the background, kept to spot the new route after
        // resuming.
        List<Polyline> before = AppRun.routes(googleMap);
        // the user leaves the app; meanwhile the provider cancels
        AppRun.controller(map).pause().stop();
        // The process is ranked cached while the provider cancels and the push arrives, so the app
        // gets the push while it is not in the foreground.
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        AppRun.call("POST", "/lot/" + lot[0] + "/cancel", lot[1], "{\"systemInitiated\":false}");
        AppRun.deliverPush("canceled_by_provider");
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        AppRun.controller(map).start().resume();
        // A position fix after resuming. The state must then be CANCELED_BY_PROVIDER.
        AppRun.moveTo(AppRun.LAT, AppRun.LON);
        assertEquals(FlowState.CANCELED_BY_PROVIDER, map.getLanlerixApplication().getFlowState());
        // back in the app the navigation to the lot is drawn again (the old route stays too)
        StandIn.waitFor("the route to the canceled lot", 10, () -> !before.containsAll(AppRun.routes(googleMap)));

        // The action bar cancel button leaves the deal: lot and lot id are cleared, the search
        // markers return and no route remains.
        map.findViewById(R.id.actionbar_cancel_button).performClick();
        waitForState(map, FlowState.SEARCH_FOR_LOTS);
        assertNull(prefs().readCommunityLot());
        assertNull(prefs().getLotId());
        StandIn.waitFor("the search's lots", 10, () -> !googleMap.getMarkers().isEmpty());
        assertTrue(AppRun.routes(googleMap).isEmpty());
    }

    @Test
    public void buyingALotSoldMeanwhileIsRefusedAndNothingIsStored() throws Exception {
        String[] lot = AppRun.offerWithCar(SPOTS[0][0], SPOTS[0][1], 900);
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        AppRun.myCar();
        AppRun.tapMarker(map, SPOTS[0][0], SPOTS[0][1]);
        // Another user buys the lot between the marker tap and the dialog's confirm, so this
        // user's buy is refused.
        AppRun.call("POST", "/lot/" + lot[0] + "/buy", AppRun.otherUser("faster"), "{\"pos\":{\"loc\":{\"lat\":52.52,\"lon\":13.40}}}");

        AppRun.dialog(app.getString(R.string.community_lot_dialog_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the refusal", 10, () -> errors(map) == 1);
        assertEquals(FlowState.SEARCH_FOR_LOTS, map.getLanlerixApplication().getFlowState());
        assertNull(prefs().readCommunityLot());
        // After the refusal no report service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterTheProviderCanceledApproachAndDoneAreRefusedAndCancelLeavesTheDeal() throws Exception {
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);
        // The provider cancels on the backend with no push, so the app still believes it is in the
        // deal.
        AppRun.call("POST", "/lot/" + lot[0] + "/cancel", lot[1], "{\"systemInitiated\":false}");

        tab(map, R.string.tab_label_nearby);
        StandIn.waitFor("the approach refused", 10, () -> errors(map) == 1);
        assertEquals("the app moves on before the answer", FlowState.I_AM_NEARBY, map.getLanlerixApplication().getFlowState());
        tab(map, R.string.tab_label_finalize_success);
        // Each refusal shows its own error dialog, so the count rises to 2. The state stays
        // I_AM_NEARBY and the lot id is kept.
        StandIn.waitFor("done refused", 10, () -> errors(map) == 2);
        assertEquals(FlowState.I_AM_NEARBY, map.getLanlerixApplication().getFlowState());
        assertEquals(lot[0], prefs().getLotId());

        tab(map, R.string.tab_label_cancel);
        AppRun.dialog(app.getString(R.string.consumer_cancel_confirmation_dialog_text)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForState(map, FlowState.SEARCH_FOR_LOTS);
        // Cancel still leaves the deal even though the server refuses it; the toast joins the
        // cancel message and the server-error message with a newline.
        assertEquals(app.getString(R.string.error_unable_to_cancel) + "\n" + app.getString(de.lanlerix.backend.dto.ErrorCode.SERVER_ERROR.getMessageId()),
                ShadowToast.getTextOfLatestToast());
        assertNull(prefs().readCommunityLot());
    }

    /** The app's preferences (the rule gives each test a fresh process, so not kept in a field). */
    private LanlerixPreferences prefs() {
        return LanlerixPreferences.getInstance(app);
    }

    /** The lot as its provider sees it on the stand-in. */
    private static JsonNode lot(String[] lot) throws Exception {
        return json(AppRun.call("GET", "/lot/" + lot[0], lot[1], null));
    }

    private static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text);
    }

    private static void waitForState(MapActivity2 map, FlowState state) throws Exception {
        // Polls until the application's flow state equals state, within StandIn.waitFor's limit of
        // 10.
        StandIn.waitFor(state.name(), 10, () -> map.getLanlerixApplication().getFlowState() == state);
    }

    /** The user taps the action bar's tab with this label. */
    private static void tab(MapActivity2 map, int label) {
        ActionBar bar = map.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // String.valueOf turns a tab with null text into "null" rather than throwing.
            if (map.getString(label).equals(String.valueOf(bar.getTabAt(i).getText()))) {
                bar.getTabAt(i).select();
                // Running the main looper lets the tab's selection handlers finish before the
                // caller checks anything.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure lists the tabs present, to show which step the bar was in.
        throw new AssertionError("no tab " + map.getString(label) + " in " + tabs(map));
    }

    private static String tabs(MapActivity2 map) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < map.getSupportActionBar().getTabCount(); i++) {
            labels.append(i > 0 ? " " : "").append(map.getSupportActionBar().getTabAt(i).getText());
        }
        return labels.toString();
    }

    /** How many error dialogs the map screen has shown. */
    private static int errors(MapActivity2 map) {
        int n = 0;
        for (Object f : map.getSupportFragmentManager().getFragments()) {
            // Counts the ErrorDialog fragments the fragment manager holds at the time of the call.
            n += f instanceof ErrorDialog ? 1 : 0;
        }
        return n;
    }

    /** The app's process as the system ranks it. */
    private void process(int importance) {
        // One process entry for this package and pid, with the given importance, becomes the only
        // process the shadow ActivityManager reports.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
    }
}
