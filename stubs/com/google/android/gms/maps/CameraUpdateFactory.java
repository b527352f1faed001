// Stand-in for Google Play services' maps API (not served): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(map -> CameraPosition.builder(map.getCameraPosition()).target(target).build());
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(map -> CameraPosition.builder(map.getCameraPosition()).target(target).zoom(zoom).build());
    }

    /** Centres the bounds and takes the largest zoom that shows them inside the view less padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            final double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1; // spans the 180th meridian
            }
            final double north = Projection.y(bounds.northeast.latitude);
            final double south = Projection.y(bounds.southwest.latitude);
            final double tile = Projection.worldSize(0, map.density());
            // With the view not yet laid out, map.width() and height() fall back to the display
            // size, where the library's newLatLngBounds throws IllegalStateException until layout
            // is done.
            final double fitWidth = Math.max(1, map.width() - 2 * padding) / ((east - west) * tile);
            final double fitHeight = Math.max(1, map.height() - 2 * padding) / ((south - north) * tile);
            final float zoom = (float) (Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2));
            final LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
            return CameraPosition.builder().target(center).zoom(zoom).build();
        });
    }
}
