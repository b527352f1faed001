package de.lanlerix.event;

import android.os.Bundle;

/**
 * Extends the base directly, so subscribers to LanlerixEvent do not receive map events.
 */
public class LanlerixMapEvent extends AbstractLanlerixEvent {

    public static final String FILTER_CHANGE = "filterHasBeenChanged";
    public static final String MAP_RENDERED = "mapRendered";
    public static final String REFRESH_MAP_DATA = "refreshMapData";

    public LanlerixMapEvent(String eventType) {
        super(eventType);
    }

    public LanlerixMapEvent(Bundle bundle, String eventType) {
        super(bundle, eventType);
    }

}
