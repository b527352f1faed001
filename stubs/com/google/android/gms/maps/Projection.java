// Stand-in for Google Play services' maps API (not served): a plain web-mercator projection onto the map's view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The world is a square of 256 dp at zoom 0, doubling with each zoom level; the camera target sits
 * at the centre of the view less the map's padding. Tilt and bearing are not drawn.
 */
public final class Projection {

    private final double targetX;
    private final double targetY;
    private final double worldSize;
    private final float centerX;
    private final float centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float centerX, float centerY, float density) {
        this.targetX = x(camera.target.longitude);
        this.targetY = y(camera.target.latitude);
        this.worldSize = worldSize(camera.zoom, density);
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(centerX + (x(point.longitude) - targetX) * worldSize),
                (int) Math.round(centerY + (y(point.latitude) - targetY) * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(targetY + (point.y - centerY) / worldSize),
                longitude(targetX + (point.x - centerX) / worldSize));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }

    /** Longitude to the world's x, 0 (180° W) to 1 (180° E). */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to the world's y, 0 (north edge, 85.05° N) to 1 (south edge). */
    static double y(double latitude) {
        final double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * y))) - Math.PI / 2);
    }

    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }
}
