// Stand-in for Google Analytics v3 (not served): builds a hit's fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private static final String HIT_TYPE = "&t";

    private final Map<String, String> fields = new HashMap<String, String>();

    private MapBuilder(String hitType) {
        fields.put(HIT_TYPE, hitType);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder("appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        final MapBuilder builder = new MapBuilder("event");
        builder.fields.put("&ec", category);
        builder.fields.put("&ea", action);
        builder.fields.put("&el", label);
        builder.fields.put("&ev", value != null ? value.toString() : null);
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(fields);
    }
}
