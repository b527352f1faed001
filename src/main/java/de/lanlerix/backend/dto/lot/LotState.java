/*
 * Maps textual lot state labels to enum constants and records, for each state, the UI flow states
 * it may be shown in. It also derives a likely next flow state from the lot state, whether the
 * user is nearby and whether the user is the provider. Labels resolve through fromLabel and the
 * stored arrays answer isValidForFlowState. getNextPossibleFlowState works from its switch alone
 * and never consults those arrays.
 */
package de.lanlerix.backend.dto.lot;

import de.lanlerix.ui.FlowState;

public enum LotState {
    OFFERED("Offered", FlowState.OFFERED_LOT),
    NO_BUYER("NoBuyer"),
    CANCELED("Canceled", FlowState.CANCELED_BY_CONSUMER, FlowState.CANCELED_BY_PROVIDER),
    BOUGHT("Bought", FlowState.I_AM_NEARBY, FlowState.COMMUNITY_LOT_CHOSEN, FlowState.CONSUMER_FOUND, FlowState.CONSUMER_IS_NEARBY),
    EXPIRED("Expired", FlowState.I_AM_NEARBY, FlowState.COMMUNITY_LOT_CHOSEN, FlowState.CONSUMER_FOUND, FlowState.CONSUMER_IS_NEARBY, FlowState.OFFERED_LOT),
    SUCCESS("Successful"),
    FAILURE("Failure");

    /**
     * Text form of the state that fromLabel matches, for example Successful for SUCCESS.
     */
    private final String label;
    /**
     * Flow states passed to the constructor. NO_BUYER, SUCCESS and FAILURE pass none, so
     * isValidForFlowState returns false for them on every input.
     */
    private final FlowState[] validFlowStates;

    LotState(String label, FlowState... flowStates) {
        this.label = label;
        this.validFlowStates = flowStates;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Compares each label exactly and case-sensitively in declaration order. An unknown or null
     * label yields null, so callers must handle a null result.
     */
    public static LotState fromLabel(String label) {
        for (LotState state : values()) {
            if (state.label.equals(label)) {
                return state;
            }
        }
        return null;
    }

    public boolean isValidForFlowState(FlowState flowState) {
        boolean isValid = false;
        for (FlowState validFlowState : validFlowStates) {
            if (validFlowState == flowState) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    /**
     * Get the next possible flow state.
     * @param isNearby True if nearby the provider or consumer.
     * @param isProvider True if user is the provider, false otherwise.
     * @return The assumed next possible flow state.
     */
    public FlowState getNextPossibleFlowState(boolean isNearby, boolean isProvider) {
        FlowState nextState;

        switch (this) {
            case OFFERED:
                nextState = FlowState.OFFERED_LOT;
                break;
            case NO_BUYER:
                nextState = FlowState.SEARCH_CAR;
                break;
            case CANCELED:
                nextState = FlowState.SEARCH_FOR_LOTS;
                break;
            case BOUGHT:
            case EXPIRED:
                if (isProvider) {
                    // Example: BOUGHT with isProvider true and isNearby false gives
                    // CONSUMER_FOUND, and with isNearby true it gives CONSUMER_IS_NEARBY.
                    nextState = isNearby ? FlowState.CONSUMER_IS_NEARBY : FlowState.CONSUMER_FOUND;
                } else {
                    nextState = isNearby ? FlowState.I_AM_NEARBY : FlowState.COMMUNITY_LOT_CHOSEN;
                }
                break;
            case SUCCESS:
                nextState = isProvider ? FlowState.SEARCH_FOR_LOTS : FlowState.SEARCH_CAR;
                break;
            case FAILURE:
                nextState = FlowState.SEARCH_FOR_LOTS;
                break;
            default:
                nextState = FlowState.SEARCH_FOR_LOTS;
                break;
        }
        return nextState;
    }
}
