/*
 * Tests the provider's side of a spot hand-over on MapActivity2, with the flow state read back
 * from the preferences after each step. The provider parks in SEARCH_CAR, where the stored car is
 * drawn with an address and sometimes a walking route. They move the car by long press, drag or
 * crosshair, and offer the spot (OFFERED_LOT). Buyer pushes then lead to CONSUMER_FOUND and
 * CONSUMER_IS_NEARBY, and the provider ends with success, a problem report or a cancel. The fields
 * token, lot, map and googleMap are filled by the helpers, which tests call in order:
 * registerWithCar, offered, consumerBuys, openMap. The shadow geocoder answers reverse lookups
 * with an address built from the position, so marker snippets and server addresses can be compared
 * exactly.
 */
package de.lanlerix.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.car.CarActivity;
import de.lanlerix.ui.car.StoredCar;
import de.lanlerix.utilities.LanlerixPreferences;

/** The provider finds the car, offers the spot and hands it over to a consumer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderJobsTest.DeviceGeocoder.class)
public class ProviderJobsTest {

    /** The device's reverse geocoder: an address naming the position asked for. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Locale.US keeps the decimal point a dot whatever the default locale is. The assertions
         * build the expected string with this same method. Example: 52.5227, 13.41 gives "Street
         * at 52.52270,13.41000, Berlin".
         */
        static String address(double lat, double lon) {
            return String.format(Locale.US, "Street at %.5f,%.5f, Berlin", lat, lon);
        }

        /**
         * Replaces Geocoder.getFromLocation for the whole test class. It ignores max and returns
         * exactly one address.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.GERMANY);
            a.setAddressLine(0, address(lat, lon));
            return Collections.singletonList(a);
        }
    }

    @Rule
    public final TestRule process = AppRun.process();

    /** The parked car, 300 m north of where the provider stands (AppRun.LAT, AppRun.LON). */
    private static final double CAR = 52.5227;
    /**
     * The buyer drives from here, and the buyer's marker is looked up at this position.
     */
    private static final LatLng CONSUMER = new LatLng(52.5250, 13.4100);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Per-test state: lot stays null until offered() sets it or a test reads it from the
     * preferences, and map and googleMap until openMap().
     */
    private LanlerixPreferences prefs;
    private String token;
    private String lot;
    private MapActivity2 map;
    private GoogleMap googleMap;

    @Before
    public void setUp() {
        prefs = LanlerixPreferences.getInstance(app);
    }

    /** A registered user who has added a car on the server. */
    private void registerWithCar() throws Exception {
        AppRun.account("provider");
        AppRun.startup();
        token = AppRun.token();
        // A vehicle on the server lets the offer go ahead. offerWithoutCarOpensTheCarWizard shows
        // that a user without one is sent to the car wizard instead.
        AppRun.call("POST", "/vehicle", token, "{\"make\":\"BMW\",\"model\":\"i3\",\"year\":2014,\"color\":\"#0000ff\"}");
    }

    /** The user offers the spot at the car on the server, as the app does. */
    private void offered() throws Exception {
        // The offer is placed at the car's latitude and the provider's longitude. The lot id comes
        // from the id field of the JSON answer.
        lot = new ObjectMapper().readTree(AppRun.offer(token, CAR, AppRun.LON)).path("id").asText();
    }

    /** Another user with a red Renault buys the lot, driving at CONSUMER; returns that user's token. */
    private String consumerBuys() throws Exception {
        // The returned token is the buyer's, used for the buyer-side cancel and approach calls.
        return AppRun.buyWithCar(lot, "{\"make\":\"Renault\",\"model\":\"Zoe\",\"trim\":\"Intens\",\"color\":\"#ff0000\"}",
                CONSUMER.latitude, CONSUMER.longitude);
    }

    /** Starts the app again; the map opens in front with the provider at (AppRun.LAT, AppRun.LON). */
    private void openMap() throws Exception {
        map = AppRun.mapAgain(true);
        googleMap = AppRun.fragment(map).getMap();
    }

    private FlowState state() {
        return prefs.getFlowState();
    }

    private JsonNode serverLot() throws Exception {
        return new ObjectMapper().readTree(AppRun.call("GET", "/lot/" + lot, token, null));
    }

    /** The car's marker (hidden outside the car's states), or null before it is first drawn. */
    private Marker car() {
        // carMarker is private in the cars manager, so reflection reads it.
        return ReflectionHelpers.getField(AppRun.fragment(map).getCarsOnMapManager(), "carMarker");
    }

    /** The consumer's marker, at CONSUMER. */
    private Marker consumer() {
        return AppRun.markerAt(googleMap, CONSUMER.latitude, CONSUMER.longitude);
    }

    /** Taps the shown, clickable view (a tab, a button) that holds this text. */
    private void tap(int textId) {
        // The assert message names the missing text. The idle runs the work the click posts, so
        // the flow state is settled when tap returns.
        View v = find(map.getWindow().getDecorView(), app.getString(textId));
        assertNotNull(app.getString(textId), v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first over the view tree. Children are checked before their parent, so the deepest
     * clickable view holding the text wins, and among siblings the first in child order.
     */
    private static View find(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // A match must be shown and clickable and must contain the text, so hidden tabs and plain
        // labels are skipped.
        return view.isShown() && view.isClickable() && AppRun.texts(view).contains(text) ? view : null;
    }

    @Test
    public void parkToggleShowsStoredCarWithAddressAndWalkingRouteOnlyBetween20And2000Metres() throws Exception {
        registerWithCar();
        openMap();
        // The car is stored before park mode is entered, so the marker falls at CAR rather than at
        // the provider's position.
        new StoredCar(app).storeMarkerPosition(new LatLng(CAR, AppRun.LON));

        map.findViewById(R.id.parkModeButton).performClick();

        assertEquals(FlowState.SEARCH_CAR, state());
        StandIn.waitFor("the car fallen, with its address", 20, () -> car() != null && car().getPosition().latitude == CAR
                && car().getSnippet().equals(DeviceGeocoder.address(CAR, AppRun.LON)));
        // The first route point must be at the provider's latitude, and the last point of the last
        // polyline at the car.
        List<Polyline> route = AppRun.routes(googleMap);
        List<LatLng> end = route.get(route.size() - 1).getPoints();
        assertEquals(AppRun.LAT, route.get(0).getPoints().get(0).latitude, 1e-5);
        assertEquals(CAR, end.get(end.size() - 1).latitude, 1e-5);

        // 0.0001 degrees of latitude is about 11 m and 0.03 degrees about 3.3 km. Both lie outside
        // the 20 m to 2000 m band, so neither car gets a route. Toggling search and then park
        // again makes the map redraw the newly stored car.
        for (double lat : new double[] {AppRun.LAT + 0.0001, AppRun.LAT + 0.03}) {
            new StoredCar(app).storeMarkerPosition(new LatLng(lat, AppRun.LON));
            map.findViewById(R.id.searchModeButton).performClick();
            map.findViewById(R.id.parkModeButton).performClick();
            StandIn.waitFor("the car " + lat, 20, () -> car() != null && car().getSnippet().equals(DeviceGeocoder.address(lat, AppRun.LON)));
            assertTrue("11 m and 3.3 km away: no route", AppRun.routes(googleMap).isEmpty());
        }
    }

    @Test
    public void carPositionIsSetByLongPressDragAndCrosshair() throws Exception {
        registerWithCar();
        openMap();
        map.findViewById(R.id.parkModeButton).performClick();
        StandIn.waitFor("the car", 20, () -> car() != null);

        LatLng pressed = new LatLng(52.5210, 13.4060);
        // The long-click listener is taken from the map by reflection and called directly. In
        // SEARCH_CAR the pressed point becomes the stored car position.
        ReflectionHelpers.<GoogleMap.OnMapLongClickListener>getField(googleMap, "onMapLongClickListener").onMapLongClick(pressed);
        assertEquals(pressed, new StoredCar(app).getStoredPosition());
        StandIn.waitFor("the car moved", 20, () -> car().getSnippet().equals(DeviceGeocoder.address(pressed.latitude, pressed.longitude)));

        LatLng dragged = new LatLng(52.5215, 13.4070);
        Marker car = car();
        // The marker must be draggable. The drag callbacks run in order start, drag, end with the
        // marker moved, and the end stores the new position.
        assertTrue(ReflectionHelpers.<Boolean>getField(car, "draggable"));
        GoogleMap.OnMarkerDragListener drag = ReflectionHelpers.getField(googleMap, "onMarkerDragListener");
        drag.onMarkerDragStart(car);
        car.setPosition(dragged);
        drag.onMarkerDrag(car);
        drag.onMarkerDragEnd(car);
        assertEquals(dragged, new StoredCar(app).getStoredPosition());

        // The new-position tab switches to NEW_POSITION_FOR_CAR and shows the crosshair. A long
        // press is then ignored and the dragged position stays stored.
        tap(R.string.tab_label_new_position);
        assertEquals(FlowState.NEW_POSITION_FOR_CAR, state());
        assertEquals(View.VISIBLE, map.findViewById(R.id.cross_hair).getVisibility());
        ReflectionHelpers.<GoogleMap.OnMapLongClickListener>getField(googleMap, "onMapLongClickListener").onMapLongClick(pressed);
        assertEquals("a long press counts only in SEARCH_CAR", dragged, new StoredCar(app).getStoredPosition());
        LatLng chosen = new LatLng(52.5190, 13.4020);
        // The camera target is the crosshair position. Choose stores it, returns to SEARCH_CAR and
        // hides the crosshair.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(chosen));
        tap(R.string.tab_label_choose);
        assertEquals(chosen, new StoredCar(app).getStoredPosition());
        assertEquals(FlowState.SEARCH_CAR, state());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.cross_hair).getVisibility());
    }

    @Test
    public void offerWithoutCarOpensTheCarWizard() throws Exception {
        // A new user has no car, so the offer tab starts CarActivity and the state stays
        // SEARCH_CAR.
        map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        map.findViewById(R.id.parkModeButton).performClick();
        tap(R.string.tab_label_offer);
        assertEquals(CarActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertEquals(FlowState.SEARCH_CAR, state());
    }

    @Test
    public void offerDialogOffersTheSpotAtTheCarWithItsAddress() throws Exception {
        registerWithCar();
        openMap();
        map.findViewById(R.id.parkModeButton).performClick();
        tap(R.string.tab_label_offer);

        AlertDialog offer = AppRun.dialog(app.getString(R.string.offer_community_lot_dialog_title));
        // The minutes picker runs from 5 to 60 and starts at 15. The test picks 20 and ticks the
        // fee box.
        NumberPicker minutes = (NumberPicker) offer.findViewById(R.id.offerLotNumberPicker);
        assertEquals(5, minutes.getMinValue());
        assertEquals(60, minutes.getMaxValue());
        assertEquals(15, minutes.getValue());
        minutes.setValue(20);
        offer.findViewById(R.id.offerLotAdditionalFee).performClick();
        // The time is taken just before confirming, so the expiry must be now + 20 × 60000 = now +
        // 1,200,000 ms within 2 s.
        long now = System.currentTimeMillis();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StandIn.waitFor("the offer", 20, () -> state() == FlowState.OFFERED_LOT);
        // This test offers through the dialog, not through offered(), so the lot id comes from the
        // preferences.
        lot = prefs.getLotId();
        JsonNode l = serverLot();
        assertEquals("Offered", l.path("state").asText());
        assertTrue(l.path("fee").asBoolean());
        assertFalse(l.path("narrow").asBoolean());
        // The spot is offered where the provider stands, with the shadow geocoder's address for
        // that point, and the stored car moves there too.
        assertEquals(AppRun.LAT, l.path("loc").path("lat").asDouble(), 1e-9);
        assertEquals(DeviceGeocoder.address(AppRun.LAT, AppRun.LON), l.path("address").asText());
        assertEquals(now + 20 * 60000L, prefs.readCommunityLot().getExpires().getTime(), 2000);
        assertEquals("the car is where the spot was offered", AppRun.LAT, new StoredCar(app).getStoredPosition().latitude, 1e-9);
        assertFalse("no state mismatch is told", ShadowToast.showedToast(app.getString(R.string.lot_state_missmatch)));
    }

    @Test
    public void cancellingTheOfferAsksFirstThenCancelsOnServerAndEndsTheAlarm() throws Exception {
        registerWithCar();
        offered();
        openMap();
        assertEquals(FlowState.OFFERED_LOT, state());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Opening the map with an offered lot schedules an alarm at exactly the lot's expiry time.
        assertEquals(prefs.readCommunityLot().getExpires().getTime(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        tap(R.string.tab_label_cancel);
        // Answering no to the cancel confirmation leaves the offer and its state as they were.
        AppRun.dialog(app.getString(R.string.provider_cancel_confirmation_dialog_text)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FlowState.OFFERED_LOT, state());

        tap(R.string.tab_label_cancel);
        // Answering yes returns to SEARCH_CAR and shows the cancel feedback dialog. The server
        // marks the lot Canceled, and the local lot and its alarm are removed.
        AppRun.dialog(app.getString(R.string.provider_cancel_confirmation_dialog_text)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("back to the car", 20, () -> state() == FlowState.SEARCH_CAR);
        AppRun.dialog(app.getString(R.string.cancelation_feedback));
        assertEquals("Canceled", serverLot().path("state").asText());
        assertNull(prefs.readCommunityLot());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void leavingTheMapBeforeTheCancelIsAnsweredStillEndsTheOffer() throws Exception {
        registerWithCar();
        offered();
        openMap();
        RequestQueue requests = AppRun.requests();
        requests.stop(); // answers wait until the map is gone

        tap(R.string.tab_label_cancel);
        AppRun.dialog(app.getString(R.string.provider_cancel_confirmation_dialog_text)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The map is destroyed while the cancel is still queued. Restarting the queue delivers the
        // answer afterwards, and it must still end the offer.
        AppRun.controller(map).pause().stop().destroy();
        requests.start();

        StandIn.waitFor("back to the car", 20, () -> state() == FlowState.SEARCH_CAR);
        assertEquals("Canceled", serverLot().path("state").asText());
        assertNull(prefs.readCommunityLot());
    }

    @Test
    public void lotBoughtPushTellsTheProviderAndShowsTheConsumer() throws Exception {
        registerWithCar();
        offered();
        openMap();
        // The buyer buys after the map has opened in OFFERED_LOT, so the app learns of it only
        // from the push.
        consumerBuys();

        AppRun.deliverPush("lotbought");

        AppRun.dialog(app.getString(R.string.consumer_found_dialog_text));
        StandIn.waitFor("the consumer's marker", 20, () -> consumer() != null);
        assertEquals(FlowState.CONSUMER_FOUND, state());
        // The marker title joins make, model and trim with spaces.
        assertEquals("Renault Zoe Intens", consumer().getTitle());
        assertNotNull(prefs.readCommunityLot().getBought());
    }

    @Test
    public void consumerCancelPushTellsTheProviderAndOkReturnsToTheCar() throws Exception {
        registerWithCar();
        offered();
        String consumer = consumerBuys();
        openMap();
        // The buyer cancels on the server first. The push then brings a dialog whose OK returns
        // the provider to SEARCH_CAR and clears the local lot.
        AppRun.call("POST", "/lot/" + lot + "/cancel", consumer, "{\"systemInitiated\":false}");

        AppRun.deliverPush("canceled_by_consumer");
        AppRun.dialog(app.getString(R.string.provider_consumer_canceled_offer)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FlowState.SEARCH_CAR, state());
        assertNull(prefs.readCommunityLot());
    }

    @Test
    public void lotBoughtPushWithNoCarPositionStoredStillShowsTheConsumer() throws Exception {
        registerWithCar();
        offered();
        openMap();
        // With no stored car position when the push arrives, the consumer's marker must still be
        // drawn.
        new StoredCar(app).clearMarkerPosition();
        consumerBuys();

        AppRun.deliverPush("lotbought");

        StandIn.waitFor("the consumer's marker", 20, () -> consumer() != null);
    }

    @Test
    public void nearbyPushMovesToConsumerIsNearbyWithItsTabs() throws Exception {
        registerWithCar();
        offered();
        String consumer = consumerBuys();
        openMap();
        assertEquals(FlowState.CONSUMER_FOUND, state());
        // The buyer reports approaching on the server. The nearby push must set
        // CONSUMER_IS_NEARBY, mark the stored lot nearby and show the three tabs.
        AppRun.call("PUT", "/lot/" + lot + "/approach", consumer, "{}");

        AppRun.deliverPush("nearby");

        StandIn.waitFor("nearby", 20, () -> state() == FlowState.CONSUMER_IS_NEARBY && prefs.readCommunityLot().isNearby());
        for (int tab : new int[] {R.string.tab_label_cancel, R.string.tab_label_finalize_success, R.string.tab_label_problem}) {
            assertNotNull(find(map.getWindow().getDecorView(), app.getString(tab)));
        }
        assertTrue(consumer().isVisible());
    }

    @Test
    public void tapOnConsumerShowsVehicleColourDistanceAndTime() throws Exception {
        registerWithCar();
        offered();
        consumerBuys();
        openMap();
        // Tapping the buyer's marker opens the details dialog. The distance field shows the
        // in-progress text until the directions answer arrives.
        final AlertDialog details = AppRun.tapMarker(map, CONSUMER.latitude, CONSUMER.longitude);
        assertEquals(app.getString(R.string.consumer_details_dialog_title), shadowOf(details).getTitle().toString());
        final TextView distance = (TextView) details.findViewById(R.id.consumer_distance_details);
        StandIn.waitFor("the route", 20, () -> !distance.getText().toString().equals(app.getString(R.string.consumer_details_dialog_direction_response_in_progress)));

        // The same driving directions, from the buyer to the car, are fetched here. Distance and
        // duration are taken from the first leg of the first route.
        JsonNode leg = new ObjectMapper().readTree(AppRun.call("GET", "/maps/api/directions/json?origin=" + CONSUMER.latitude + ","
                + CONSUMER.longitude + "&destination=" + CAR + "," + AppRun.LON + "&mode=driving", null, null)).path("routes").get(0).path("legs").get(0);
        long seconds = leg.path("duration").path("value").asLong();
        assertEquals("Distance: " + leg.path("distance").path("value").asLong() + " m", distance.getText().toString());
        // Duration is shown as zero-padded minutes and seconds. For example, 125 s reads "Arrives
        // in: 02 min 05 s".
        assertEquals(String.format(Locale.US, "Arrives in: %02d min %02d s", seconds / 60, seconds % 60),
                ((TextView) details.findViewById(R.id.consumer_duration_details)).getText().toString());
        assertEquals("Renault Zoe Intens", ((TextView) details.findViewById(R.id.consumer_vehicle_details)).getText().toString());
        // The buyer's colour #ff0000 appears as the opaque ARGB value 0xffff0000.
        assertEquals(0xffff0000, ((ColorDrawable) details.findViewById(R.id.consumer_vehicle_details_color).getBackground()).getColor());
    }

    /** A provider whose consumer has come near, on the map (restored from the server at start). */
    private void consumerIsNearby() throws Exception {
        registerWithCar();
        offered();
        // The buyer buys and approaches before the map opens, so the app restores
        // CONSUMER_IS_NEARBY at start.
        AppRun.call("PUT", "/lot/" + lot + "/approach", consumerBuys(), "{}");
        openMap();
        assertEquals(FlowState.CONSUMER_IS_NEARBY, state());
    }

    @Test
    public void doneFinalizesOkClearsTheCarAndGoesToSearch() throws Exception {
        consumerIsNearby();

        // Success moves to SEARCH_FOR_LOTS. The server marks the lot Successful, and both the
        // stored car and the local lot are cleared.
        tap(R.string.tab_label_finalize_success);

        StandIn.waitFor("search", 20, () -> state() == FlowState.SEARCH_FOR_LOTS);
        assertEquals("Successful", serverLot().path("state").asText());
        assertNull(new StoredCar(app).getStoredPosition());
        assertNull(prefs.readCommunityLot());
    }

    @Test
    public void problemOffersTwoReportsAndSendsTheChosenOne() throws Exception {
        consumerIsNearby();

        tap(R.string.tab_label_problem);
        AlertDialog problems = AppRun.dialog(app.getString(R.string.provider_reports_problem_dialog_title));
        // The problem dialog lists exactly two reports. Item 1's label comes from the string
        // array.
        assertEquals(2, problems.getListView().getCount());
        assertEquals(app.getResources().getStringArray(R.array.provider_problems_labels)[1], problems.getListView().getItemAtPosition(1));
        // The listener is registered before the click, so the report posted by the dialog is
        // caught.
        Reports reports = new Reports();
        EventBus.getDefault().register(reports);
        // Choosing item 1 posts one "WrongConsumer" report. The server marks the lot Failure, and
        // the car stays stored, unlike after success.
        shadowOf(problems).clickOnItem(1);

        StandIn.waitFor("back to the car", 20, () -> state() == FlowState.SEARCH_CAR);
        assertEquals(Collections.singletonList("WrongConsumer"), reports.keys);
        assertEquals("Failure", serverLot().path("state").asText());
        assertNotNull(new StoredCar(app).getStoredPosition());
    }

    @Test
    public void aLaterBuyersMarkerShowsThatBuyersCar() throws Exception {
        consumerIsNearby();
        StandIn.waitFor("the first buyer's marker", 20, () -> consumer() != null);
        tap(R.string.tab_label_problem);
        shadowOf(AppRun.dialog(app.getString(R.string.provider_reports_problem_dialog_title))).clickOnItem(1);
        StandIn.waitFor("back to the car", 20, () -> state() == FlowState.SEARCH_CAR);

        // A second offer uses the dialog's defaults. The second buyer's car has no colour, and the
        // marker title must switch to that car.
        tap(R.string.tab_label_offer);
        AppRun.dialog(app.getString(R.string.offer_community_lot_dialog_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the second offer", 20, () -> state() == FlowState.OFFERED_LOT);
        lot = prefs.getLotId();
        AppRun.buyWithCar(lot, "{\"make\":\"Smart\",\"model\":\"fortwo\",\"trim\":\"electric drive\"}", CONSUMER.latitude, CONSUMER.longitude);
        AppRun.deliverPush("lotbought");

        StandIn.waitFor("the second buyer's car", 20, () -> "Smart fortwo electric drive".equals(consumer().getTitle()));
    }

    /** Listens on the bus beside the map for the problem reports the dialog posts. */
    public static class Reports {
        /**
         * Message keys in the order the events arrive.
         */
        final List<String> keys = new ArrayList<String>();

        public void onEvent(LanlerixEvent e) {
            // Only problem reports are kept. Any other event type is ignored.
            if ("providerReportsProblem".equals(e.getEventType())) {
                keys.add(e.getString("messageKey"));
            }
        }
    }

    @Test
    public void actionBarCountsDownToTheLotsExpiry() throws Exception {
        registerWithCar();
        offered();
        openMap();
        final TextView countdown = (TextView) map.findViewById(R.id.actionbar_countdown_text);
        // Waits for the first timer tick to fill the text.
        StandIn.waitFor("a tick", 20, () -> countdown.getText().length() > 0);

        long shown = seconds(countdown);
        // the looper's clock, which the timer runs on, runs ahead of the wall clock while a test idles
        assertEquals((prefs.readCommunityLot().getExpires().getTime() - System.currentTimeMillis()) / 1000, shown, 10);
        // Idling 61 s on the looper clock must lower the shown time by 61 s, give or take 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(shown - 61, seconds(countdown), 1);
    }

    /**
     * Parses "mm:ss" into seconds, for example "19:05" gives 19 × 60 + 5 = 1145. The seconds part
     * must have exactly two digits.
     */
    private static long seconds(TextView mmss) {
        String[] parts = mmss.getText().toString().split(":");
        assertEquals(mmss.getText().toString(), 2, parts[1].length());
        return Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1]);
    }
}
