/*
 * Event for location results. It adds two type constants to LanlerixEvent and passes its
 * constructors straight through.
 */
package de.lanlerix.event;

import android.os.Bundle;

public class LanlerixLocationEvent extends LanlerixEvent {

    public static final String LOCATION_FOUND = "location_found";
    public static final String FINE_LOCATION_FOUND = "fine_location_found";

    public LanlerixLocationEvent(String eventType) {
        super(eventType);
    }

    public LanlerixLocationEvent(Bundle bundle, String eventType) {
        super(bundle, eventType);
    }

}
