package de.lanlerix.backend.dto.lot;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.backend.json.LatLngDeserializer;
import de.lanlerix.backend.json.LatLngSerializer;

/**
 * Body of a cancel request: whether the system (not the user) cancels, and where the user was.
 * loc may be null.
 */
public class DealCancellation {

    private boolean systemInitiated;

    @JsonSerialize(using = LatLngSerializer.class)
    @JsonDeserialize(using = LatLngDeserializer.class)
    private LatLng loc;

    public DealCancellation() {
    }

    public void setSystemInitiated(boolean systemInitiated) {
        this.systemInitiated = systemInitiated;
    }

    public void setLoc(LatLng loc) {
        this.loc = loc;
    }
}
