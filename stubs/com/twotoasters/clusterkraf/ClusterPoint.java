// Stands in for Clusterkraf's ClusterPoint (com.twotoasters.clusterkraf): the input points shown by one marker.
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class ClusterPoint {

    private final List<InputPoint> points = new ArrayList<InputPoint>();
    /**
     * Screen position of the first point; later points join when they lie close to it.
     */
    private final Point screenPosition;

    ClusterPoint(InputPoint first, Point screenPosition) {
        this.points.add(first);
        this.screenPosition = screenPosition;
    }

    void add(InputPoint point) {
        points.add(point);
    }

    Point getScreenPosition() {
        return screenPosition;
    }

    public int size() {
        return points.size();
    }

    public InputPoint getPointAtOffset(int index) {
        return points.get(index);
    }

    /**
     * The mean position of the points.
     */
    LatLng getMapPosition() {
        double latitude = 0;
        double longitude = 0;
        for (InputPoint point : points) {
            latitude += point.getMapPosition().latitude;
            longitude += point.getMapPosition().longitude;
        }
        return new LatLng(latitude / points.size(), longitude / points.size());
    }

    LatLngBounds getBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (InputPoint point : points) {
            builder.include(point.getMapPosition());
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return "ClusterPoint[" + points.size() + " at " + getMapPosition() + "]";
    }
}
