/*
 * Static helpers for the map screen, covering geometry on coordinates and drawing onto a
 * GoogleMap. The geometry covers bearing, distance in metres via Location.distanceBetween,
 * distance on screen in centimetres, and the zoom level that fits a bounds box. The drawing
 * methods add markers, polygons and polylines for lots, parking spaces and routes straight to the
 * map passed in, and return what they created. The window helpers build simplelatlng windows, or
 * bounds, around the centre of the currently visible region.
 */
package de.lanlerix.utilities;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.javadocmd.simplelatlng.util.LengthUnit;
import com.javadocmd.simplelatlng.window.CircularWindow;
import com.javadocmd.simplelatlng.window.RectangularWindow;

import de.lanlerix.R;
import de.lanlerix.backend.dto.directions.Leg;
import de.lanlerix.backend.dto.directions.Route;
import de.lanlerix.backend.dto.directions.Step;
import de.lanlerix.backend.dto.maps.Area;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.backend.dto.maps.Position;
import de.lanlerix.cache.Util;

import java.util.ArrayList;
import java.util.List;

public final class MapUtil {
    private MapUtil() {};

    private static final String TAG = "MapUtil";
    /**
     * ARGB colour with alpha 0x7F, about half opaque, used to fill parking-space polygons.
     */
    private static final int FILL_COLOR = 0x7F000066;

    /**
     * True only when both corners of the inner box lie inside the outer one.
     */
    public static boolean contains(LatLngBounds anArea, LatLngBounds aInnerArea) {
        return anArea.contains(aInnerArea.northeast) && anArea.contains(aInnerArea.southwest);
    }

    public static double calculateBearingFor(LatLng aLatLng1, LatLng aLatLng2) {
        return MapUtil.calculateBearingFor(aLatLng1.latitude, aLatLng1.longitude, aLatLng2.latitude, aLatLng2.longitude);
    }

    /**
     * Converts the screen distance using horizontal dpi divided by 2.54. For example, xdpi 254
     * gives 100 px per cm, so 300 px becomes 3 cm.
     */
    public static double getDistanceInCentimeter(LatLng aLatlng1, LatLng aLatlng2, GoogleMap aMap, DisplayMetrics metrics) {
        double pixelsPerCentimeter = metrics.xdpi / 2.54f;
        double distanceInPoints = getDistanceInPoints(aLatlng1, aLatlng2, aMap);
        return distanceInPoints / pixelsPerCentimeter;
    }

    /**
     * Straight-line pixel distance between the two points as projected by the map's current
     * camera, so the result changes with zoom and pan.
     */
    private static double getDistanceInPoints(LatLng aLatlng1, LatLng aLatlng2, GoogleMap aMap) {
        Projection p = aMap.getProjection();
        Point ps1 = p.toScreenLocation(aLatlng1);
        Point ps2 = p.toScreenLocation(aLatlng2);

        // equation straight line
        return Math.sqrt(Math.pow(ps1.x - ps2.x, 2) + Math.pow(ps1.y - ps2.y, 2));
    }

    /**
     * Initial great-circle bearing from point 1 to point 2. atan2 gives -180..180 degrees, and
     * adding 360 before the modulo maps that to 0..360. For example, a point due east on the
     * equator gives y = sin(dLng) and x = 0, so 90; a raw -90 becomes 270.
     */
    public static double calculateBearingFor(double lat1, double lng1,  double lat2, double lng2) {
        double dLng = Math.toRadians(lng2 - lng1);
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);

        double y = Math.sin(dLng) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);
        double brng = Math.toDegrees((Math.atan2(y, x)));

        brng = (brng + 360) % 360;
        
        Log.i(TAG, "bearing = " + brng + " lat1 = " + lat1 + " lon1 = " + lng1 + " lat2 = " + lat2 + " lon2 = " + lng2);
        
        return brng;
    }

    public static float distance(LatLng l1, LatLng l2) {
        return distance(l1.latitude, l1.longitude, l2.latitude, l2.longitude);
    }

    public static float distance(Location l1, Location l2) {
        return distance(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
    }

    /**
     * Index 0 receives the distance in metres. distanceBetween may also write bearings into the
     * following entries, which the ten-element array leaves room for.
     */
    public static float distance(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[10];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }

    public static com.javadocmd.simplelatlng.LatLng createSimpeLatLng(LatLng aCenter) {
        return new com.javadocmd.simplelatlng.LatLng(aCenter.latitude, aCenter.longitude);
    }

    /**
     * anchor(0,1) places the icon's bottom-left corner on the position. The snippet carries the
     * lot id.
     */
    public static void changeOptionsForCommunityLot(MarkerOptions aInstance, CommunityLotInfo aCommunityLotInfo) {
        aInstance.anchor(0,1);
        aInstance.snippet(aCommunityLotInfo.getId());
        aInstance.icon(BitmapDescriptorFactory.fromResource(R.drawable.f_car_share));
    }

    public static void changeOptionsForEphemeralLot(MarkerOptions aInstance, EphemeralLot aEphemeralLot) {
        aInstance.anchor(0,1);
        aInstance.snippet(aEphemeralLot.getId());
        aInstance.icon(BitmapDescriptorFactory.fromResource(R.drawable.f_ephemeral_lot));
    }

    public static Marker drawCommunityLot(CommunityLotInfo aCommunityLot, GoogleMap aMap) {
        Position position = aCommunityLot.getLoc();
        LatLng latLang = position.toLatLng();

        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(latLang.latitude, latLang.longitude));
        changeOptionsForCommunityLot(options, aCommunityLot);
        return aMap.addMarker(options);
    }

    /**
     * The marker is always added. The polygon is added only when the space has an area, so the
     * pair's second value can be null.
     */
    public static ImprovedPair<Marker, Polygon> drawParkingSpace(ParkingSpace aParkingSpace, GoogleMap aMap) {
        Position position = aParkingSpace.getLoc();

        LatLng latLang = position.toLatLng();

        Marker marker = aMap.addMarker(new MarkerOptions()
                .position(new LatLng(latLang.latitude, latLang.longitude)).snippet(aParkingSpace.getId())
                .icon(BitmapDescriptorFactory.fromResource(aParkingSpace.getMarkerResourceId())));

        Area area = aParkingSpace.getArea();
        Polygon polygon = null;
        if(area != null) {
            List<Position> boundary = area.getPoints();
            List<LatLng> points = new ArrayList<LatLng>();
            for(Position pos : boundary) {
                points.add(pos.toLatLng());
            }
            polygon = aMap.addPolygon(new PolygonOptions().addAll(points).fillColor(FILL_COLOR).strokeColor(Color.TRANSPARENT));
        }

        return new ImprovedPair<Marker, Polygon>(marker, polygon);
    }

    /**
     * Takes a 1000-metre RectangularWindow around the visible centre and rounds each corner both
     * up and down with Util's region rounding. The builder then spans all four rounded points, so
     * the bounds cover the region cells that hold the window's edges.
     */
    public static LatLngBounds createBoundsForVisibleRegionWithDelta(GoogleMap map) {
        LatLng c = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
        RectangularWindow rec = new RectangularWindow(new com.javadocmd.simplelatlng.LatLng(c.latitude, c.longitude), 1000, LengthUnit.METER);
        return LatLngBounds.builder().
                include(new LatLng(Util.roundForRegionCeil(rec.getMinLatitude()), Util.roundForRegionCeil(rec.getLeftLongitude()))).
                include(new LatLng(Util.roundForRegionFloor(rec.getMinLatitude()), Util.roundForRegionFloor(rec.getLeftLongitude()))).
                include(new LatLng(Util.roundForRegionCeil(rec.getMaxLatitude()), Util.roundForRegionCeil(rec.getRightLongitude()))).
                include(new LatLng(Util.roundForRegionFloor(rec.getMaxLatitude()), Util.roundForRegionFloor(rec.getRightLongitude()))).build();
    }

    /**
     * Adds one polyline per step. lineOptions is null only before the first step, so only the
     * first line starts at currentPosition; later lines begin at their step's own first point. All
     * lines are 5 px wide and half-transparent blue. Empty legs give an empty list.
     */
    public static List<Polyline> drawDirection(LatLng  currentPosition, Route direction, GoogleMap aMap) {
        List<Polyline> lines = new ArrayList<Polyline>();
        PolylineOptions lineOptions = null;
        for (Leg leg : direction.getLegs()) {
            for (Step step : leg.getSteps()) {
                if (lineOptions == null) {
                    lineOptions = new PolylineOptions();
                    lineOptions.add(currentPosition);
                } else {
                    lineOptions = new PolylineOptions();
                }

                for (LatLng latLng : step.getPoints()) {
                    lineOptions.add(latLng);
                }

                lineOptions.width(5);
                lineOptions.color(0x7F0000FF);
                Polyline p = aMap.addPolyline(lineOptions);
                lines.add(p);
            }
        }
        return lines;
    }

    /**
     * Circle of Constants.RADIUS metres around the centre of the visible region.
     */
    public static CircularWindow createCircularWindow(GoogleMap map) {
        LatLng c = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
        com.javadocmd.simplelatlng.LatLng center = MapUtil.createSimpeLatLng(c);

        return new CircularWindow(center, Constants.RADIUS, LengthUnit.METER);
    }

    /**
     * Largest whole zoom at which the box fits the map in pixels, capped at 21. A negative
     * longitude span means the box crosses the antimeridian, so 360 is added. For example, a
     * 45-degree span gives a fraction of 0.125, and at width 512 that yields log2(512/256/0.125) =
     * 4.
     */
    public static int getBoundsZoomLevel(LatLng  northeast, LatLng southwest, int mapWidth, int mapHeight) {
        double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;

        double lngDiff = northeast.longitude - southwest.longitude;
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        double latZoom = zoom(mapHeight, 256, latFraction);
        double lngZoom = zoom(mapWidth, 256, lngFraction);
        double zoom = Math.min(Math.min(latZoom, lngZoom), 21.0);

        return (int) zoom;
    }

    /**
     * Mercator y in radians, clamped to ±π and then halved, so the latitude fraction in
     * getBoundsZoomLevel is relative to π.
     */
    private static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;

        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Base-2 log of how many times the fraction of a 256-pixel world fits into the map's pixels.
     */
    private static double zoom(double mapPx, double worldPx, double fraction) {
        return Math.log(mapPx / worldPx / fraction) / Math.log(2);
    }

}
