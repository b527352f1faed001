package de.lanlerix.ui.map;

import de.lanlerix.ui.FlowState;

/**
 * Callback to be invoked when the flow state changes.
 */
public interface FlowStateChangeListener {

    /*
     * Defines in which order the listeners are called.
     */
    int getPriorityOfFlowChangeListener();

    /**
     * Receives the new state; CommunityRecommendationManager also calls it itself on start.
     */
    void onFlowStateChange(FlowState flowState);
}
