package de.lanlerix.backend.dto.geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * Answer of the geocoding web service: its status and the results, of which only the bounds of
 * the first one are read ({"geometry": {"bounds": {"northeast": {"lat", "lng"}, "southwest":
 * ...}}}).
 */
public class GeocoderResponse {

    private String status;
    private List<Result> results;

    public GeocoderResponse() {
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * @return the bounds of the first result, or null when there is no result or it has no bounds
     */
    public LatLngBounds getBoundsForFirstResult() {
        if (this.results == null || this.results.isEmpty()) {
            return null;
        }
        Result first = this.results.get(0);
        if (first == null || first.geometry == null || first.geometry.bounds == null
                || first.geometry.bounds.southwest == null || first.geometry.bounds.northeast == null) {
            return null;
        }
        return new LatLngBounds(first.geometry.bounds.southwest.toLatLng(),
                first.geometry.bounds.northeast.toLatLng());
    }

    @Override
    public String toString() {
        return "GeocoderResponse{" + "status='" + status + '\'' + ", bounds=" + getBoundsForFirstResult() + '}';
    }

    static class Result {
        private Geometry geometry;
    }

    static class Geometry {
        private Bounds bounds;
    }

    static class Bounds {
        private Location northeast;
        private Location southwest;
    }

    static class Location {
        private double lat;
        private double lng;

        LatLng toLatLng() {
            return new LatLng(lat, lng);
        }
    }
}
