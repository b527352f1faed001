/*
 * Orders flow state listeners by ascending priority value, computed by subtracting one priority
 * from the other.
 */
package de.lanlerix.ui.map;

import java.util.Comparator;

public class FlowStateChangeListenerComperator implements Comparator<FlowStateChangeListener> {

    @Override
    public int compare(FlowStateChangeListener lhs, FlowStateChangeListener rhs) {
        return lhs.getPriorityOfFlowChangeListener() - rhs.getPriorityOfFlowChangeListener();
    }
}
