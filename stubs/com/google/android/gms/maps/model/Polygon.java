// Stand-in for Google Play services' maps API (not served): a polygon kept in the map's memory.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {

    private final Collection<Object> map;
    private final List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;

    /** Made by GoogleMap.addPolygon; map is the map's list of shapes, which remove() leaves. */
    public Polygon(PolygonOptions options, Collection<Object> map) {
        this.map = map;
        this.points = new ArrayList<LatLng>(options.points);
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
    }

    public void remove() {
        map.remove(this);
    }
}
