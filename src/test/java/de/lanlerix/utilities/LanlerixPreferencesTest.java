package de.lanlerix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.backend.dto.lot.MyLots;
import de.lanlerix.ui.FlowState;

/** The stored flow state follows the lots the backend still lists, across process restarts. */
@RunWith(RobolectricTestRunner.class)
public class LanlerixPreferencesTest {

    static final String LOT = "{\"id\":\"lot9\",\"loc\":{\"lat\":52.52,\"lon\":13.405},\"expires\":\"2030-01-01T12:00:00.000Z\","
            + "\"state\":\"Bought\",\"nearby\":true,\"bought\":{\"pos\":{\"loc\":{\"lat\":52.51,\"lon\":13.4},\"bearing\":90.0,"
            + "\"speed\":8.5,\"time\":\"2030-01-01T11:50:00Z\"},\"vehicleId\":\"v8\",\"vehicle\":{\"id\":\"v8\",\"make\":\"BMW\","
            + "\"model\":\"i3\",\"emobil\":true}},\"vehicle\":{\"id\":\"v7\",\"make\":\"VW\",\"model\":\"Golf\",\"year\":2012,"
            + "\"color\":\"FF0000\"},\"address\":\"Alexanderstraße 7\",\"fee\":false,\"price\":10}";

    private LanlerixPreferences prefs;

    @Before
    public void freshProcess() {
        prefs = restart();
    }

    /** Drops the process-wide instance, so the next one reads what was stored. */
    private static LanlerixPreferences restart() {
        ReflectionHelpers.setStaticField(LanlerixPreferences.class, "instance", null);
        return LanlerixPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    private static <T> T parse(String json, Class<T> type) throws Exception {
        return JsonMapperUtil.getObjectMapper().readValue(json, type);
    }

    @Test
    public void flowStateFollowsTheOpenLotsAcrossRestarts() throws Exception {
        assertEquals(FlowState.SEARCH_FOR_LOTS, prefs.getFlowState());

        // a bought lot the backend still lists: the consumer is back near it
        restart().restoreFromMyLots(parse("{\"bought\":[" + LOT + "]}", MyLots.class));
        assertEquals(FlowState.I_AM_NEARBY, restart().getFlowState());
        assertEquals("lot9", restart().readCommunityLot().getId());

        // no open lots any more: the lot goes and the consumer's flow starts again
        restart().restoreFromMyLots(new MyLots());
        prefs = restart();
        assertEquals(FlowState.SEARCH_FOR_LOTS, prefs.getFlowState());
        assertNull(prefs.readCommunityLot());
        assertFalse(prefs.contains(LanlerixPreferences.KEY_LOT_ID));

        // a provider's state falls back to the provider's start
        prefs.storeFlowState(FlowState.CONSUMER_FOUND);
        prefs.restoreFromMyLots(null);
        assertEquals(FlowState.SEARCH_CAR, restart().getFlowState());
    }
}
