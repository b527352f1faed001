/*
 * These Robolectric tests check the consumer dialogs. Each test opens the map screen through
 * AppRun helpers, taps a marker at fixed coordinates, and reads the texts in the dialog that
 * opens. The helpers space and offer call the backend over HTTP through AppRun.call, either to
 * read seed data or to create lots from another user. Lot expiry is checked against the wall
 * clock: waitUntilExpired sleeps real time. The countdown timers, by contrast, run on
 * Robolectric's main looper, so the tests idle that looper after each click before reading a
 * dialog.
 */
package de.lanlerix.ui.dialogs.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.google.android.gms.maps.GoogleMap;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.utilities.JsonMapperUtil;
import de.lanlerix.utilities.LanlerixPreferences;

/** The details of a tapped marker, the external navigation, the details during navigation. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerDialogsTest {

    @Rule
    public final TestRule process = AppRun.process();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's reverse geocoder, which knows one address. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * The shadow returns this text as the only address line, and the second half of the first
         * test waits until the dialog shows exactly this string.
         */
        static final String ADDRESS = "Alexanderstraße 7, 10178 Berlin";

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, ADDRESS);
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void publicSpaceShowsAddressCapacityFreeCountHoursAndFeesOrLooksTheAddressUp() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);

        // Tapping this position opens the seed's garage s1; the navigation test below stores this
        // same tap as space "s1".
        AlertDialog garage = AppRun.tapMarker(map, 52.5206, 13.4160);
        // The capacity, hours and fee lines are rows of the expandable list, so they are only
        // present after every group is expanded and laid out. "Free: 120" is expected twice, once
        // inside the combined capacity line and once on its own.
        List<String> texts = expandedTexts(garage);
        assertTrue(texts.toString(), texts.containsAll(List.of("Parking garage", "Alexanderstraße 7",
                "Capacity: 450 spaces\nFree: 120", "Free: 120", "Total: 450", "Status: " + app.getString(R.string.capacity_status_free),
                "Disabled drivers: 8", "Mo-Su 00:00-24:00", "2.00 EUR / hour", "20.00 EUR / day", "Navigate")));
        // Closing this dialog lets ShadowDialog.getLatestDialog below return the new dialog rather
        // than this one.
        garage.dismiss();

        // map data without an address, shown as a tap on its marker shows it: the address is looked up
        ObjectNode space = (ObjectNode) space("s1");
        // Without an "address" field, the dialog has to resolve the address through Geocoder,
        // which DeviceGeocoder answers.
        space.remove("address");
        // The event is posted directly instead of tapping a marker. The JSON tree is converted
        // with the app's own mapper, so the ParkingSpace is built the same way the app builds it.
        LanlerixEventPoster2.postParcelableEvent("open_parking_space_dialog", JsonMapperUtil.getObjectMapper().treeToValue(space, ParkingSpace.class));
        // Idling runs the posted event's subscriber, so the dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog lookedUp = (AlertDialog) ShadowDialog.getLatestDialog();
        // The lookup is asynchronous, so the test polls the dialog's texts for up to 5 seconds.
        StandIn.waitFor("the looked-up address", 5, () -> AppRun.texts(lookedUp.getWindow().getDecorView()).contains(DeviceGeocoder.ADDRESS));
    }

    @Test
    public void communityLotShowsPriceFeeAndCountdownAndAnExpiredLotRefreshesTheMap() throws Exception {
        // The returned value is used as the provider's token in offer and in the cancel call.
        String provider = AppRun.otherUser("provider");
        // apart from the seed's markers, other tests' lots and each other, so none joins a cluster
        JsonNode soon = offer(provider, 52.5170, 13.4020, false, 12), later = offer(provider, 52.5165, 13.4060, false, 18);
        // An expiry of 600 s (ten minutes) gives the countdown checked below.
        JsonNode withFeeLot = offer(provider, 52.5210, 13.4000, true, 600);
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        GoogleMap googleMap = AppRun.fragment(map).getMap();

        AlertDialog withFee = AppRun.tapMarker(map, 52.5210, 13.4000);
        List<String> texts = AppRun.texts(withFee.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Spot from a driver", "Price: 10 points",
                app.getString(R.string.ephemeral_lot_dialog_fee), "Reserve")));
        // The lot was offered with 600 s left, so a countdown between 09:50 and 09:59 means the
        // dialog opened within about ten seconds of the offer. The countdown is the dialog's
        // second text.
        assertTrue(texts.toString(), texts.get(1).matches("Free for: 09:5\\d"));
        withFee.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // tapped after its expiry: the dialog says so, and OK loads the map again without it
        waitUntilExpired(soon);
        AlertDialog expired = AppRun.tapMarker(map, 52.5170, 13.4020);
        assertTrue(AppRun.texts(expired.getWindow().getDecorView()).contains(app.getString(R.string.community_lot_dialog_text_expired)));
        // The positive button is the dialog's OK.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The map reload runs in the background, so the test waits up to 3 s for the marker to
        // disappear.
        StandIn.waitFor("the expired lot off the map", 3, () -> AppRun.markerAt(googleMap, 52.5170, 13.4020) == null);

        // open while it expires: the countdown closes the dialog and the map is loaded again
        AlertDialog counting = AppRun.tapMarker(map, 52.5165, 13.4060);
        // Waiting for "soon" used up about 12 of the 18 s that "later" had, so fewer than 10 s
        // remain and the countdown reads 00:0x.
        assertTrue(AppRun.texts(counting.getWindow().getDecorView()).get(1).startsWith("Free for: 00:0"));
        // This sleeps in real time until the backend expiry has passed and returns the
        // milliseconds that were left.
        long left = waitUntilExpired(later);
        // The dialog's countdown is scheduled on the looper's clock, not the wall clock. The
        // looper is therefore advanced by the remaining time plus one second so that the countdown
        // reaches zero and closes the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left + 1000));
        assertFalse(counting.isShowing());
        StandIn.waitFor("the lot off the map", 3, () -> AppRun.markerAt(googleMap, 52.5165, 13.4060) == null);
        // The ten-minute lot is cancelled here; otherwise it would still be offered for ten
        // minutes.
        AppRun.call("POST", "/lot/" + withFeeLot.path("id").asText() + "/cancel", provider, "{\"systemInitiated\":false}");
    }

    @Test
    public void carSharingLotShowsSourceFeeAndTimeSinceItWasFree() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);

        // Tapping this position opens the seed's car-sharing lot.
        AlertDialog lot = AppRun.tapMarker(map, 52.5245, 13.3990);
        List<String> texts = AppRun.texts(lot.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Car-sharing spot", "Reported by car sharing",
                "A parking fee applies here.", "Navigate")));
        // the seed's lot is free since 25 minutes before the stand-in started
        StandIn.waitFor("the time since", 5, () -> AppRun.texts(lot.getWindow().getDecorView()).toString().matches(".*Free since: \\d\\d:\\d\\d.*"));
        // The regex keeps only the minutes. For example, "Free since: 27:03" gives "27".
        String since = AppRun.texts(lot.getWindow().getDecorView()).toString().replaceAll(".*Free since: (\\d\\d):.*", "$1");
        assertTrue(since, Integer.parseInt(since) >= 25);

        // the screen goes off and on again: the time goes on
        AppRun.controller(map).pause().resume();
        String shown = AppRun.texts(lot.getWindow().getDecorView()).toString();
        StandIn.waitFor("the time going on", 5, () -> !AppRun.texts(lot.getWindow().getDecorView()).toString().equals(shown));
    }

    @Test
    public void aTappedSpaceOrLotInItsDialogsArgumentsClaimsNoFileDescriptors() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);

        // the seed's s4 and e2, whose ids hash to odd numbers
        AppRun.tapMarker(map, 52.5190, 13.4060);
        // Both fragments are looked up by the tags the dialogs are shown under.
        // Bundle.hasFileDescriptors is false when no value in the arguments reports a file
        // descriptor.
        assertFalse(map.getSupportFragmentManager().findFragmentByTag("parkingSpaceDialog").getArguments().hasFileDescriptors());
        AppRun.tapMarker(map, 52.5178, 13.4125);
        assertFalse(map.getSupportFragmentManager().findFragmentByTag("ephemeralLotDialog").getArguments().hasFileDescriptors());
    }

    @Test
    public void chosenSpaceOrCarSharingLotGoesToTheMapsAppOnlyWhenInstalled() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);

        // The maps app is not installed yet, so pressing Navigate starts no activity but still
        // stores s1 as the chosen space.
        AppRun.tapMarker(map, 52.5206, 13.4160).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(map).getNextStartedActivity());
        assertEquals("s1", LanlerixPreferences.getInstance(app).readParkingSpace().getId());

        // Installing a package with this name in the shadow package manager is what makes the app
        // find the maps app from now on.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        AppRun.tapMarker(map, 52.5206, 13.4160).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected coordinates come from the same tap position. Double formatting drops the
        // trailing zero, so 13.4160 becomes 13.416.
        assertNavigation(shadowOf(map).getNextStartedActivity(), "Parking garage@52.5206,13.416");
        AppRun.tapMarker(map, 52.5232, 13.4101).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNavigation(shadowOf(map).getNextStartedActivity(), "Car-sharing spot@52.5232,13.4101");
        // Starting external navigation leaves the flow state at SEARCH_FOR_LOTS.
        assertEquals(FlowState.SEARCH_FOR_LOTS, map.getLanlerixApplication().getFlowState());
    }

    @Test
    public void reservedLotsDetailsShowDistanceAndTimeToItAndTheProvidersCar() throws Exception {
        // lot[0] is the value mapInDeal takes to open the map with that lot already reserved.
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);
        GoogleMap googleMap = AppRun.fragment(map).getMap();

        // In this state, tapping the marker's info window opens the reserved lot's details.
        googleMap.clickInfoWindow(AppRun.markerAt(googleMap, 52.5230, 13.4050));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // The route's distance arrives from a network request, so the test waits up to 10 s for
        // it.
        StandIn.waitFor("the route's distance", 10, () -> AppRun.texts(details.getWindow().getDecorView()).contains("Distance: 334 m"));
        assertTrue(AppRun.texts(details.getWindow().getDecorView()).containsAll(List.of("Your reserved spot", "Smart fortwo",
                "Rosenthaler Straße 40", "Driving time: 00 min 40 s")));

        // closed again before the route is answered: the answer finds the dialog gone
        RequestQueue requests = AppRun.requests();
        // Stopping the queue holds the route request unanswered until the dialog has been
        // dismissed.
        requests.stop();
        googleMap.clickInfoWindow(AppRun.markerAt(googleMap, 52.5230, 13.4050));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Restarting the queue delivers the route answer after the dialog is gone. The test passes
        // once the answer has arrived and nothing failed on it.
        requests.start();
        StandIn.waitFor("the route answered", 10, AppRun::answered);
    }

    @Test
    public void parkingSpaceNavigationShowsTheSpacesDetails() throws Exception {
        // The parking space and the flow state are stored before the map activity is opened, so
        // the screen starts in PARKING_SPACE_CHOSEN.
        AppRun.account("space");
        AppRun.startup();
        LanlerixPreferences prefs = LanlerixPreferences.getInstance(app);
        prefs.storeParkingSpace(JsonMapperUtil.getObjectMapper().treeToValue(space("s1"), ParkingSpace.class));
        prefs.storeFlowState(FlowState.PARKING_SPACE_CHOSEN);
        MapActivity2 map = AppRun.open(MapActivity2.class, AppRun.startup());
        AppRun.moveTo(AppRun.LAT, AppRun.LON);
        // The map managers are set up asynchronously, so the test waits up to 10 s for
        // LotsOnMapManager before it uses the fragment.
        StandIn.waitFor("map managers", 10, () -> AppRun.fragment(map).getLotsOnMapManager() != null);
        assertEquals(FlowState.PARKING_SPACE_CHOSEN, map.getLanlerixApplication().getFlowState());

        // nothing in this state draws a marker, so the info-window listener is called directly
        AppRun.fragment(map).getMapCallbackHandler().onInfoWindowClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = AppRun.texts(details.getWindow().getDecorView());
        // While parking-space navigation is running, the details dialog offers OK instead of a
        // Navigate button.
        assertTrue(texts.toString(), texts.containsAll(List.of("Parking garage", "Alexanderstraße 7", "OK")));
        assertFalse(texts.contains("Navigate"));
    }

    /** The stand-in's map data of the seed's parking space with this id. */
    private static JsonNode space(String id) throws Exception {
        // The "spaces" array comes from the bounding box south 52.50, west 13.36, north 52.53,
        // east 13.44. If the field is absent, path gives an empty node, so the loop finds nothing
        // and the AssertionError follows.
        for (JsonNode space : new ObjectMapper().readTree(AppRun.call("GET", "/map?south=52.50&west=13.36&north=52.53&east=13.44",
                AppRun.token(), null)).path("spaces")) {
            if (id.equals(space.path("id").asText())) {
                return space;
            }
        }
        throw new AssertionError("no space " + id);
    }

    /** Another user offers a lot at (lat, lon) expiring in the given seconds; returns the lot. */
    private static JsonNode offer(String token, double lat, double lon, boolean fee, int seconds) throws Exception {
        // The expiry is epoch milliseconds: now plus seconds * 1000L. The long literal keeps the
        // product in long arithmetic; for example, 600 adds 600000 ms.
        return new ObjectMapper().readTree(AppRun.call("POST", "/lot", token, "{\"loc\":{\"lat\":" + lat + ",\"lon\":" + lon
                + "},\"radius\":20,\"additionalFee\":" + fee + ",\"expires\":" + (System.currentTimeMillis() + seconds * 1000L) + "}"));
    }

    /** Sleeps until the expiry has passed on the wall clock (the stand-in's); returns how long that was. */
    private static long waitUntilExpired(JsonNode lot) throws Exception {
        // The expiry comes back as text in the lot JSON and is parsed with Jackson's
        // StdDateFormat. "left" is the time from now until that expiry.
        long left = new StdDateFormat().parse(lot.path("expires").asText()).getTime() - System.currentTimeMillis();
        // If the lot has already expired, the test fails instead of sleeping a negative time.
        assertTrue("the lot is still offered: " + left + " ms", left > 0);
        // The extra 100 ms makes sure the expiry has really passed before the caller goes on.
        Thread.sleep(left + 100);
        return left;
    }

    /** The texts of the dialog with each group of its list opened. */
    private static List<String> expandedTexts(AlertDialog dialog) {
        ExpandableListView list = dialog.findViewById(R.id.lvExp);
        // Every group is expanded, so that each child row has a view.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            list.expandGroup(i);
        }
        // The list creates its row views during layout. A fixed 1000 by 5000 px area gives room
        // for all the expanded rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return AppRun.texts(dialog.getWindow().getDecorView());
    }

    private static void assertNavigation(Intent intent, String destination) {
        // This checks the navigation intent: ACTION_VIEW, the navigation activity, and a URL built
        // from the destination.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.google.android.maps.driveabout.app.NavigationActivity", intent.getComponent().getClassName());
        assertEquals("http://maps.google.com/maps?daddr=" + android.net.Uri.encode(destination.substring(0, destination.indexOf('@')))
                + destination.substring(destination.indexOf('@')) + "&dirflg=d&nav=1", intent.getDataString());
    }
}
