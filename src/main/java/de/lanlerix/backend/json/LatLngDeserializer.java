/*
 * Reads a JSON object into a Google Maps LatLng by loading it as a tree and taking its "lat" and
 * "lon" fields as doubles.
 */
package de.lanlerix.backend.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

/**
 * Reads {"lat": latitude, "lon": longitude}, as LatLngSerializer writes it, into a LatLng.
 */
public class LatLngDeserializer extends JsonDeserializer<LatLng> {

    @Override
    public LatLng deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode node = p.getCodec().readTree(p);
        // JsonNode.get returns null for a missing key, so an object without "lat" or "lon" throws
        // NullPointerException here; a value that asDouble cannot read as a number gives 0.0.
        return new LatLng(node.get("lat").asDouble(), node.get("lon").asDouble());
    }
}
