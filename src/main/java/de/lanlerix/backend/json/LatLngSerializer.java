package de.lanlerix.backend.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

/**
 * Writes a LatLng as {"lat": latitude, "lon": longitude}, the same keys as Position.
 * LatLngDeserializer reads it back.
 */
public class LatLngSerializer extends JsonSerializer<LatLng> {

    @Override
    public void serialize(LatLng value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        gen.writeNumberField("lat", value.latitude);
        gen.writeNumberField("lon", value.longitude);
        gen.writeEndObject();
    }
}
