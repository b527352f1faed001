/*
 * Stores the enum constant's name as the event type, and getUIEventSource converts it back with
 * valueOf.
 */
package de.lanlerix.event;

public class UIEvent extends AbstractLanlerixEvent {

    public UIEvent(UIEventSource uiEventSource) {
        super(uiEventSource.name());
    }

    public UIEventSource getUIEventSource() {
        return UIEventSource.valueOf(getEventType());
    }
}
