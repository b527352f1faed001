/*
 * Tests in-app navigation in the map activity during an active deal. AppRun offers a lot with a
 * car and opens the map in that deal; the Navigator draws route polylines to the lot, and moving
 * the position with AppRun.moveTo drives re-routing, spoken instructions and the nearby notice.
 * The second test makes the directions request fail by giving Backend a context whose resources
 * return another directions host. It then checks that the deal is dropped on the device and the
 * flow returns to the search. Both tests reach the Navigator through a private field and reset its
 * reload time by reflection.
 */
package de.lanlerix.ui.map.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.audio.TTSFacade;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.utilities.LanlerixPreferences;

/** In-app navigation to the reserved lot, and what a route error does. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    @Rule
    public final TestRule process = AppRun.process();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void routeIsDrawnRenewedOffTheRouteSpokenAndNearbyPostedCloseToTheLot() throws Exception {
        // Speech is switched on before the map opens, so the map starts the speech check that is
        // answered further down.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(TTSFacade.KEY_SPEECH, true).commit();
        // Element 0 of the result is the lot id, which mapInDeal and pushesAbout both take.
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);
        GoogleMap googleMap = AppRun.fragment(map).getMap();
        // The first route starts at AppRun's starting coordinates.
        assertRoute(googleMap, new LatLng(AppRun.LAT, AppRun.LON));

        // the map's speech check passes and the engine comes up with the device's language
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // CHECK_VOICE_DATA_PASS is delivered to the request the map started, which makes it create
        // the TextToSpeech engine fetched on the next line.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting a successful init finishes the engine setup, so later instructions are spoken.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // 350 m off the route: a new route from there (the smoothed position), its first instruction spoken
        Navigator navigator = ReflectionHelpers.getField(AppRun.fragment(map).getMapCallbackHandler(), "navigator");
        // The Navigator is read from the callback handler by the field name "navigator", so
        // renaming that field breaks this lookup.
        ReflectionHelpers.setField(navigator, "nextPossibleRouteReload", 0L); // re-routing waits 30 s of wall-clock time
        AppRun.moveTo(52.5210, 13.4100);
        // The new route is recognised by its first point lying east of 13.4065, which is past the
        // lot's longitude of 13.4050 toward the new position at 13.4100.
        StandIn.waitFor("the new route", 10, () -> !AppRun.routes(googleMap).isEmpty()
                && AppRun.routes(googleMap).get(0).getPoints().get(0).longitude > 13.4065);
        // The expected start is taken from the new route itself, because the smoothed start is not
        // exactly the point moved to.
        assertRoute(googleMap, AppRun.routes(googleMap).get(0).getPoints().get(0));
        // The spoken text is passed as the assertion message, so a failure shows what was actually
        // said.
        assertTrue(shadowOf(engine).getLastSpokenText(), shadowOf(engine).getLastSpokenText().matches("Head .*north.*"));

        // under 100 m from the lot the app tells the provider the consumer is nearby
        AppRun.moveTo(52.5225, 13.4050);
        // 52.5225 is 0.0005 degrees, about 56 m, south of the lot at 52.5230 on the same
        // longitude. The flow state must change by the time moveTo returns, while the push to the
        // provider is awaited.
        assertEquals(FlowState.I_AM_NEARBY, map.getLanlerixApplication().getFlowState());
        StandIn.waitFor("the approach", 10, () -> AppRun.pushesAbout(lot[0]).contains("nearby"));
    }

    @Test
    public void routeErrorDropsTheDealOnTheDeviceAndReturnsToTheSearch() throws Exception {
        String[] lot = AppRun.offerWithCar(52.5230, 13.4050, 900);
        MapActivity2 map = AppRun.mapInDeal(lot[0]);

        // the directions service can no longer be reached (its host is a closed port); leaving the route asks it
        Backend backend = Backend.getInstance(app);
        // The original context is kept so the wrapper can hand every other call to it.
        Context reachable = ReflectionHelpers.getField(backend, "context");
        ReflectionHelpers.setField(backend, "context", new ContextWrapper(reachable) {
            // The replacement Resources reuse the original assets, metrics and configuration; only
            // getString for google_apis_host returns the replacement, and every other id goes to
            // the original context.
            private final Resources offline = new Resources(reachable.getAssets(), reachable.getResources().getDisplayMetrics(),
                    reachable.getResources().getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.google_apis_host ? "http://localhost:1" : reachable.getString(id);
                }
            };

            @Override
            public Resources getResources() {
                return offline;
            }
        });
        Navigator navigator = ReflectionHelpers.getField(AppRun.fragment(map).getMapCallbackHandler(), "navigator");
        // Same reset as in the first test, so leaving the route asks for a new one straight away.
        ReflectionHelpers.setField(navigator, "nextPossibleRouteReload", 0L);
        AppRun.moveTo(52.5210, 13.4100);

        StandIn.waitFor(FlowState.SEARCH_FOR_LOTS.name(), 10, () -> map.getLanlerixApplication().getFlowState() == FlowState.SEARCH_FOR_LOTS);
        // The failed route request shows the NO_CONNECTION message as a toast.
        assertEquals(app.getString(ErrorCode.NO_CONNECTION.getMessageId()), ShadowToast.getTextOfLatestToast());
        // The stored community lot is cleared and no route polylines remain on the map.
        assertNull(LanlerixPreferences.getInstance(app).readCommunityLot());
        assertTrue(AppRun.routes(AppRun.fragment(map).getMap()).isEmpty());
    }

    /** The route drawn goes from the point to the lot at (52.5230, 13.4050). */
    private static void assertRoute(GoogleMap map, LatLng from) {
        // A route may span several polylines, so its ends are the first point of the first line
        // and the last point of the last line, compared within 1e-6 degrees.
        List<com.google.android.gms.maps.model.Polyline> lines = AppRun.routes(map);
        List<LatLng> first = lines.get(0).getPoints(), last = lines.get(lines.size() - 1).getPoints();
        assertEquals(from.latitude, first.get(0).latitude, 1e-6);
        assertEquals(from.longitude, first.get(0).longitude, 1e-6);
        assertEquals(52.5230, last.get(last.size() - 1).latitude, 1e-6);
        assertEquals(13.4050, last.get(last.size() - 1).longitude, 1e-6);
    }
}
