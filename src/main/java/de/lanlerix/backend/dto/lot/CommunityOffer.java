package de.lanlerix.backend.dto.lot;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.backend.json.LatLngDeserializer;
import de.lanlerix.backend.json.LatLngSerializer;

import java.util.Date;

/**
 * A provider's offer of the lot the car stands on, sent as the body of POST /lot. The address is
 * filled in from reverse geocoding and may be null.
 */
public class CommunityOffer {

    @JsonSerialize(using = LatLngSerializer.class)
    @JsonDeserialize(using = LatLngDeserializer.class)
    private LatLng loc;
    private String vehicleId;
    private boolean additionalFee;
    private int radius;
    private boolean narrow;
    private Date expires;
    private String address;

    public CommunityOffer() {
    }

    /**
     * @param loc           the lot's position
     * @param vehicleId     the provider's vehicle
     * @param additionalFee true when the provider asks an additional fee
     * @param radius        in meters
     * @param narrow        true when the lot is narrow
     * @param expires       until when the lot is offered
     */
    public CommunityOffer(LatLng loc, String vehicleId, boolean additionalFee, int radius, boolean narrow, Date expires) {
        this.loc = loc;
        this.vehicleId = vehicleId;
        this.additionalFee = additionalFee;
        this.radius = radius;
        this.narrow = narrow;
        this.expires = expires;
    }

    public LatLng getLoc() {
        return this.loc;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
