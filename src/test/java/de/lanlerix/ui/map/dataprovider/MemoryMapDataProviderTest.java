/*
 * Tests that MemoryMapDataProvider, after loading an area from the backend, files the parking
 * spaces and community lots it reports so that later lookups find them by marker, by lot id and
 * position, and by loading the same area again. Answers records what the provider's callback
 * delivers, and lotOfferedAt sets up a lot and a token before any load. The first test uses an
 * area on the 0.01 degree grid and loads it twice; the second uses an area whose corners lie off
 * that grid.
 */
package de.lanlerix.ui.map.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.lanlerix.AppRun;
import de.lanlerix.StandIn;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.JsonMapperUtil;
import de.lanlerix.utilities.LanlerixPreferences;

/**
 * The cells that WriteCacheForSpacesTask.groupForKeys files the loaded spaces and lots under are the
 * cells the provider looks up: for the whole area (a second load is a cache hit) and for a marker.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryMapDataProviderTest {

    @Rule
    public final TestRule process = AppRun.process();

    /** An area on the 0.01 degree grid, as MapUtil.createBoundsForVisibleRegionWithDelta makes them. */
    private static final LatLngBounds AREA = new LatLngBounds(new LatLng(52.51, 13.39), new LatLng(52.53, 13.42));

    /**
     * Keeps only the latest lists delivered; null means not yet delivered, which is what the tests
     * wait on and reset between loads. onNewCommunityLots is ignored and ephemeral lots are
     * dropped, so lots reach the tests only through onNewEphemeralAndCommunityLots.
     */
    private static class Answers implements MapDataProviderCallback {
        List<ParkingSpace> spaces;
        List<CommunityLotInfo> lots;

        @Override
        public void onNewCommunityLots(List<CommunityLotInfo> communityLots) {
        }

        @Override
        public void onNewParkingSpaces(List<ParkingSpace> spaces) {
            this.spaces = spaces;
        }

        @Override
        public void onNewEphemeralAndCommunityLots(List<CommunityLotInfo> communityLots, List<EphemeralLot> ephemeralLots) {
            this.lots = communityLots;
        }
    }

    /**
     * The space or lot id goes in the snippet and the position in the options, which is how the
     * test expects the provider to identify a marker; the "m" id and the empty list only satisfy
     * the constructor.
     */
    private static Marker marker(LatLng at, String id) {
        return new Marker("m", new MarkerOptions().position(at).snippet(id), new ArrayList<Marker>());
    }

    /** The app's user gets a token; another user offers a lot at (lat, lon), whose id is returned. */
    private static String lotOfferedAt(double lat, double lon) throws Exception {
        // The token for one user is stored before a different user makes the offer; the offer's
        // JSON reply is parsed as a CommunityLot only to read its id.
        LanlerixPreferences.getInstance(RuntimeEnvironment.getApplication())
                .storeString(Constants.LANLERIX_TOKEN, AppRun.otherUser("cache"));
        return JsonMapperUtil.getObjectMapper().readValue(
                AppRun.offer(AppRun.otherUser("offerer"), lat, lon), CommunityLot.class).getId();
    }

    @Test
    public void loadedCellsAreFoundByAreaAndByMarker() throws Exception {
        // 52.52549, 13.41151 lies inside AREA, which spans 52.51 to 52.53 and 13.39 to 13.42, so
        // the load reports this lot.
        String lotId = lotOfferedAt(52.52549, 13.41151);

        final Answers answers = new Answers();
        MemoryMapDataProvider provider = new MemoryMapDataProvider(RuntimeEnvironment.getApplication(), answers);
        provider.loadSpaces(AREA);
        // Spaces and lots may arrive in separate callbacks, so the wait needs both lists to be
        // set.
        StandIn.waitFor("map data", 20, () -> answers.spaces != null && answers.lots != null);
        List<ParkingSpace> spaces = answers.spaces;
        List<CommunityLotInfo> lots = answers.lots;
        assertFalse(spaces.isEmpty());

        for (ParkingSpace space : spaces) {
            // assertSame requires the provider to return the very object it delivered, found again
            // from the marker's position and id alone.
            assertSame(space, provider.getParkingSpaceForMarker(marker(space.getLoc().toLatLng(), space.getId())));
        }
        // The lot is looked up by its id together with the position it was offered at.
        CommunityLotInfo info = provider.getCommunityLotInfo(lotId, new LatLng(52.52549, 13.41151));
        assertNotNull(info);
        assertEquals(lotId, info.getId());

        // every cell of the area is filed: the same area again comes from the cache, at once
        answers.spaces = null;
        answers.lots = null;
        provider.loadSpaces(AREA);
        // The lists are compared as sets because the cached lists may come back in a different
        // order than the first load.
        assertEquals(new HashSet<ParkingSpace>(spaces), new HashSet<ParkingSpace>(answers.spaces));
        assertEquals(new HashSet<CommunityLotInfo>(lots), new HashSet<CommunityLotInfo>(answers.lots));
    }

    @Test
    public void aLotNearTheNorthEastCornerOfAnAreaOffTheGridIsFiledUnderACellOfTheArea() throws Exception {
        // The lot at 52.5231, 13.4129 is 0.0003 degrees inside both north and east edges of the
        // area loaded below.
        String lotId = lotOfferedAt(52.5231, 13.4129);

        final Answers answers = new Answers();
        MemoryMapDataProvider provider = new MemoryMapDataProvider(RuntimeEnvironment.getApplication(), answers);
        // The corners 52.511/13.391 and 52.5234/13.4132 are not multiples of 0.01, unlike AREA's.
        provider.loadSpaces(new LatLngBounds(new LatLng(52.511, 13.391), new LatLng(52.5234, 13.4132)));
        StandIn.waitFor("map data", 20, () -> answers.lots != null);
        // Only the lots were awaited, and the lookup must still find the lot under a cell derived
        // from its own position.
        assertNotNull(provider.getCommunityLotInfo(lotId, new LatLng(52.5231, 13.4129)));
    }
}
