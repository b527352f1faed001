/*
 * Checks LotState without an Android runtime. fromLabel matches the server's labels exactly, case
 * included, and returns null for an unknown label or null. getNextPossibleFlowState chooses the
 * next flow state from the lot state and its two boolean arguments. isValidForFlowState rejects
 * every flow state for a finished lot.
 */
package de.lanlerix.backend.dto.lot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.lanlerix.ui.FlowState;

public class LotStateTest {

    @Test
    public void serverLabelsMapExactly() {
        assertEquals(LotState.SUCCESS, LotState.fromLabel("Successful"));
        assertEquals(LotState.NO_BUYER, LotState.fromLabel("NoBuyer"));
        assertNull(LotState.fromLabel("SUCCESS"));
        assertNull(LotState.fromLabel(null));
    }

    @Test
    public void nextFlowStateDependsOnRoleAndDistance() {
        // BOUGHT alone maps to three flow states across the argument pairs, so both flags take
        // part in the choice.
        assertEquals(FlowState.CONSUMER_IS_NEARBY, LotState.BOUGHT.getNextPossibleFlowState(true, true));
        assertEquals(FlowState.CONSUMER_FOUND, LotState.EXPIRED.getNextPossibleFlowState(false, true));
        assertEquals(FlowState.I_AM_NEARBY, LotState.BOUGHT.getNextPossibleFlowState(true, false));
        assertEquals(FlowState.COMMUNITY_LOT_CHOSEN, LotState.BOUGHT.getNextPossibleFlowState(false, false));
        assertEquals(FlowState.SEARCH_FOR_LOTS, LotState.SUCCESS.getNextPossibleFlowState(false, true));
        assertEquals(FlowState.SEARCH_CAR, LotState.SUCCESS.getNextPossibleFlowState(false, false));
        assertEquals(FlowState.SEARCH_CAR, LotState.NO_BUYER.getNextPossibleFlowState(false, true));
    }

    @Test
    public void finishedStatesFitNoFlowState() {
        assertTrue(LotState.OFFERED.isValidForFlowState(FlowState.OFFERED_LOT));
        assertFalse(LotState.OFFERED.isValidForFlowState(FlowState.CONSUMER_FOUND));
        // Looping over FlowState.values() means any flow state added later is also checked against
        // SUCCESS.
        for (FlowState flowState : FlowState.values()) {
            assertFalse(LotState.SUCCESS.isValidForFlowState(flowState));
        }
    }
}
