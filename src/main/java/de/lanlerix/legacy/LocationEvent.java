/*
 * A LanlerixEvent subtype for location updates, with two event-type string constants and an
 * optional Bundle payload passed to the superclass.
 */
package de.lanlerix.legacy;

import android.os.Bundle;

import de.lanlerix.event.LanlerixEvent;

public class LocationEvent extends LanlerixEvent {

    public static final String LOCATION_FOUND = "location_found";
    public static final String FINE_LOCATION_FOUND = "fine_location_found";

    public LocationEvent(String eventType) {
        super(eventType);
    }

    public LocationEvent(Bundle bundle, String eventType) {
        super(bundle, eventType);
    }
}
