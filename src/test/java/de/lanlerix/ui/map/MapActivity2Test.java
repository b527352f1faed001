/*
 * Robolectric tests that drive MapActivity2 and its NewLanlerixMapFragment2 through the AppRun
 * helpers. Each test opens the map for an account and then acts on it. It feeds location fixes,
 * runs lifecycle steps, submits search queries or calls the backend. It then checks the camera,
 * the dialogs, EventBus registration and toasts. Work the map posts to the main looper only runs
 * when a test idles that looper, so many checks come right after an idle. Managers, lookups and
 * push registration finish asynchronously, so those checks wait on a condition with a timeout in
 * seconds instead of asserting at once.
 */
package de.lanlerix.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.actionbarsherlock.widget.SearchView;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.event.LanlerixMapEvent;
import de.lanlerix.gcm.GcmContext;
import de.lanlerix.ui.FlowState;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.CryptoUtil;
import de.lanlerix.utilities.Installation;
import de.lanlerix.utilities.LanlerixPreferences;

/** The map screen opens, registers for pushes, searches and follows. */
@RunWith(RobolectricTestRunner.class)
public class MapActivity2Test {

    /**
     * JUnit applies this rule around every test method, so each test gets the process set-up that
     * AppRun.process() returns.
     */
    @Rule
    public final TestRule process = AppRun.process();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A registered user's map screen, opened without a position yet. */
    private MapActivity2 openMap() throws Exception {
        // The account is created and the app started before the activity is built, so the map
        // opens as a registered user's screen.
        AppRun.account("map");
        AppRun.startup();
        // The intent has no extras, so this path never takes the push-key start that
        // mapStartedWithAPushKeyOpensWithoutItsViews covers.
        return AppRun.open(MapActivity2.class, new Intent(app, MapActivity2.class));
    }

    /** The showing dialog with this title or message, or null. */
    private static Dialog shownDialog(String text) {
        // Scans every dialog Robolectric has recorded, but returns one only while it is still
        // showing, so a dismissed dialog with the same text does not count.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Any dialog can match on its title. Only an AlertDialog can match on its message,
            // because only that shadow exposes getMessage. String.valueOf turns a null title or
            // message into "null" rather than throwing.
            if (d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle()))
                    || d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void mapWaitsForPositionStartsManagersResumesAndRestoresCameraOnNextOpen() throws Exception {
        MapActivity2 map = openMap();
        final NewLanlerixMapFragment2 fragment = AppRun.fragment(map);
        // Runs the map set-up posted to the main looper, so the camera is read after the fragment
        // has configured the map.
        shadowOf(Looper.getMainLooper()).idle();

        // With no fix yet, the camera sits at a fixed fallback target at zoom 13.
        CameraPosition fallback = fragment.getMap().getCameraPosition();
        assertEquals(52.520008, fallback.target.latitude, 1e-6);
        assertEquals(13.404954, fallback.target.longitude, 1e-6);
        assertEquals(13, fallback.zoom, 0);
        String waiting = app.getString(R.string.progress_dialog_location_title);
        // The location progress dialog stays up and no lots manager exists until the first
        // position arrives.
        assertNotNull(shownDialog(waiting));
        assertNull(fragment.getLotsOnMapManager());

        // The first fix creates both managers, closes the waiting dialog, registers the fragment
        // on the bus and centres the camera at zoom 16.
        AppRun.moveTo(52.5300, 13.4100);
        StandIn.waitFor("managers", 10, () -> fragment.getLotsOnMapManager() != null);
        assertNull(shownDialog(waiting));
        assertNotNull(fragment.getCarsOnMapManager());
        assertTrue(EventBus.getDefault().isRegistered(fragment));
        assertEquals(52.5300, fragment.getMap().getCameraPosition().target.latitude, 1e-6);
        assertEquals(16, fragment.getMap().getCameraPosition().zoom, 0);
        assertNull("GPS is on: no prompt", shownDialog(app.getString(R.string.warning_no_gps)));

        // A full pause, stop, start and resume cycle. The fix at 52.5310 after it must still move
        // the camera, so position updates have to be requested again on resume.
        AppRun.controller(map).pause().stop().start().resume();
        AppRun.moveTo(52.5310, 13.4100);
        assertEquals("a resumed map gets positions again", 52.5310, fragment.getMap().getCameraPosition().target.latitude, 1e-6);

        // The first map is destroyed and a second one opened. Its camera starts at the last
        // position and zoom 16, not at the fallback, so the camera carries over between instances.
        AppRun.controller(map).pause().stop().destroy();
        MapActivity2 again = AppRun.open(MapActivity2.class, new Intent(app, MapActivity2.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.5310, AppRun.fragment(again).getMap().getCameraPosition().target.latitude, 1e-6);
        assertEquals(16, AppRun.fragment(again).getMap().getCameraPosition().zoom, 0);
    }

    @Test
    public void mapLeftBeforeItsCameraIsBackSetsUpAgainOnlyOnReturn() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        NewLanlerixMapFragment2 fragment = AppRun.fragment(map);

        // The resume in the middle must not leave the fragment set up once the map is paused
        // again, even after 5 s of looper time let any delayed work run.
        AppRun.controller(map).pause().resume().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(EventBus.getDefault().isRegistered(fragment));

        // Only the next resume sets the fragment up again and registers it on the bus.
        AppRun.controller(map).resume();
        StandIn.waitFor("set up again", 10, () -> EventBus.getDefault().isRegistered(fragment));
    }

    @Test
    public void mapStartedWithAPushKeyOpensWithoutItsViews() throws Exception {
        AppRun.account("lockey");
        AppRun.startup();
        // The "loc-key" extra makes the activity open without inflating its map view.
        MapActivity2 map = AppRun.open(MapActivity2.class, new Intent(app, MapActivity2.class).putExtra("loc-key", "lotbought"));

        // A flow-state change arrives while the views are absent. The map view must still be
        // missing afterwards and the activity must not be registered on the bus.
        map.getLanlerixApplication().changeFlowState(FlowState.SEARCH_CAR);
        assertNull(map.findViewById(R.id.map));
        assertFalse(EventBus.getDefault().isRegistered(map));
    }

    @Test
    public void gpsOffPromptsForLocationSettings() throws Exception {
        // GPS is switched off before the account and startup, so the map already sees it off when
        // it is created.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppRun.account("nogps");
        AppRun.startup();
        MapActivity2 map = AppRun.open(MapActivity2.class, new Intent(app, MapActivity2.class));

        AlertDialog prompt = (AlertDialog) shownDialog(app.getString(R.string.warning_no_gps));
        // The positive button has to launch the system location-settings screen, which the next
        // started intent's action shows.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(map).getNextStartedActivity().getAction());
    }

    @Test
    public void freshMapRegistersForPushOnTheBackend() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        final LanlerixPreferences prefs = LanlerixPreferences.getInstance(app);
        // Waits until the app has stored its push registration id in the preferences.
        StandIn.waitFor("push registration", 10, () -> prefs.contains(GcmContext.PROPERTY_REG_ID));

        // The device key is "z" followed by the salted MD5 of the device id. The test uses it to
        // read the device's push record from the backend with the user's token.
        String device = "z" + CryptoUtil.md5WithSalt(Installation.getDeviceId(app));
        String registration = AppRun.call("GET", "/device/" + device + "/push", prefs.getString(Constants.LANLERIX_TOKEN, null), null);
        // The backend record must contain the stored registration id as a quoted JSON string. The
        // whole response is the failure message.
        assertTrue(registration, registration.contains("\"" + prefs.getString(GcmContext.PROPERTY_REG_ID, null) + "\""));
    }

    @Test
    public void addressSearchMovesCameraToPlaceFoundOrToastsWhenNoneIs() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        final GoogleMap googleMap = AppRun.fragment(map).getMap();
        // onSearchRequested returns true when the search view is opened in the action bar, where
        // find then locates it.
        assertTrue(map.onSearchRequested());
        SearchView search = AppRun.find(map.getWindow().getDecorView(), SearchView.class);

        // Submitting the query starts a geocoding lookup. The camera must land on the place found,
        // within 1e-4 degrees on both axes.
        search.setQuery("Alexanderplatz", true);
        StandIn.waitFor("camera at the place", 10, () -> Math.abs(googleMap.getCameraPosition().target.latitude - 52.5219) < 1e-4);
        assertEquals(13.4132, googleMap.getCameraPosition().target.longitude, 1e-4);

        map.onSearchRequested();
        // The search is reopened for an unknown place. The toast carries the geocoder's
        // ZERO_RESULTS status, the progress dialog closes, and the camera stays on the previous
        // place.
        search.setQuery("Nowhere Qxzy", true);
        StandIn.waitFor("toast", 10, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ZERO_RESULTS"));
        assertFalse("the geocoding progress dialog is closed", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(52.5219, googleMap.getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void addressLookupFailingAfterTheMapWasLeftStillToasts() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        map.onSearchRequested();
        AppRun.find(map.getWindow().getDecorView(), SearchView.class).setQuery("Alexanderplatz", true);
        Request<?> lookup = null;
        // Keeps the last queued request whose URL contains "/geocode/", which is the address
        // lookup just submitted.
        for (Request<?> r : AppRun.underWay()) {
            lookup = r.getUrl().contains("/geocode/") ? r : lookup;
        }
        // The error listener is kept before the request is cancelled. Cancelling stops any real
        // answer, so the failure below is the only result the app sees.
        Response.ErrorListener failed = lookup.getErrorListener();
        lookup.cancel();

        // The map is destroyed before the failure arrives. The NO_CONNECTION message must still be
        // toasted, so the error handling cannot depend on a live activity.
        AppRun.controller(map).pause().stop().destroy();
        // the lookup fails, as it does offline
        failed.onErrorResponse(new NoConnectionError());
        assertEquals(app.getString(ErrorCode.NO_CONNECTION.getMessageId()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myLocationButtonFollowsPositionUntilMapIsMovedAway() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        NewLanlerixMapFragment2 fragment = AppRun.fragment(map);
        GoogleMap googleMap = fragment.getMap();
        // the first 3 s after the map's set-up every fix recentres; follow mode is what comes after
        Thread.sleep(3100);

        // Clicking my-location turns follow mode on and disables the button. The next fix, to
        // 52.5230, then recentres the camera.
        fragment.getMapCallbackHandler().onMyLocationButtonClick();
        assertFalse(googleMap.getUiSettings().isMyLocationButtonEnabled());
        AppRun.moveTo(52.5230, 13.4050);
        assertEquals(52.5230, googleMap.getCameraPosition().target.latitude, 1e-6);

        // Moving the camera by hand ends following and enables the button again. After that, a fix
        // at 52.5240 leaves the camera at 52.5100.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.5100, 13.3800)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(googleMap.getUiSettings().isMyLocationButtonEnabled());
        AppRun.moveTo(52.5240, 13.4050);
        assertEquals(52.5100, googleMap.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void navigationViewGoesOnWithBoughtLotAndOffWithSearchState() throws Exception {
        AppRun.account("nav");
        AppRun.startup();
        String token = LanlerixPreferences.getInstance(app).getString(Constants.LANLERIX_TOKEN, null);
        // Another user offers a lot nearby and this user buys it on the backend before the map
        // opens. Startup therefore restores the chosen-lot state rather than the search state.
        String lot = new ObjectMapper().readTree(AppRun.offer(AppRun.otherUser("navprovider"), 52.5230, 13.4000)).path("id").asText();
        AppRun.call("POST", "/lot/" + lot + "/buy", token, "{\"pos\":{\"loc\":{\"lat\":52.52,\"lon\":13.405}}}");
        MapActivity2 map = AppRun.open(MapActivity2.class, AppRun.startup());
        final NewLanlerixMapFragment2 fragment = AppRun.fragment(map);
        final GoogleMap googleMap = fragment.getMap();
        AppRun.moveTo(AppRun.LAT, AppRun.LON);
        AppRun.moveTo(AppRun.LAT, AppRun.LON);
        StandIn.waitFor("managers", 10, () -> fragment.getLotsOnMapManager() != null);

        // The bought lot makes the app start in COMMUNITY_LOT_CHOSEN. The navigation view tilts
        // the camera in this state.
        assertEquals(FlowState.COMMUNITY_LOT_CHOSEN, map.getLanlerixApplication().getFlowState());
        // tilted to 60, then more by the navigator once the route is in
        StandIn.waitFor("tilted camera", 10, () -> tilt(googleMap) > 60);

        // Switching to SEARCH_FOR_LOTS must flatten the camera to tilt 0, at zoom 16, centred on
        // the provider's position.
        map.getLanlerixApplication().changeFlowState(FlowState.SEARCH_FOR_LOTS);
        StandIn.waitFor("flat camera", 10, () -> tilt(googleMap) == 0);
        assertEquals(16, googleMap.getCameraPosition().zoom, 0);
        assertEquals(AppRun.LAT, googleMap.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void firstCameraOfTheMapsModeReportsTheMapRendered() throws Exception {
        // The counter is registered before the map opens, so the first render event cannot be
        // missed. Exactly one is expected.
        Rendered rendered = new Rendered();
        EventBus.getDefault().register(rendered);
        AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rendered.count);
    }

    /** Counts the "mapRendered" map events. */
    public static class Rendered {
        /**
         * Incremented on the posting thread by onEvent and read by the test afterwards.
         */
        int count;

        /**
         * EventBus of this library calls public methods named onEvent whose parameter type matches
         * the posted event.
         */
        public void onEvent(LanlerixMapEvent event) {
            // Adds 1 only for the "mapRendered" type. Any other map event leaves the count
            // unchanged.
            count += "mapRendered".equals(event.getEventType()) ? 1 : 0;
        }
    }

    /** The camera's tilt, which the map stand-in keeps but the app never reads. */
    private static float tilt(GoogleMap map) {
        // CameraPosition keeps tilt in a field, so reflection reads it straight from the current
        // camera position.
        return ReflectionHelpers.<Float>getField(map.getCameraPosition(), "tilt");
    }
}
