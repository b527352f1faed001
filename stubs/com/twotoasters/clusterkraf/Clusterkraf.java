// Stands in for Clusterkraf (com.twotoasters.clusterkraf), the marker clustering library; written from its callers.
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the input points on the map, one marker per group of points that lie close together on
 * screen. It takes the map's camera change and marker click listeners: a zoom change groups the
 * points anew, and a click goes to the downstream listener with the clicked marker's cluster.
 */
public class Clusterkraf {

    private final GoogleMap map;
    private final Options options;
    private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
    private final Map<Marker, ClusterPoint> clusterPointsByMarker = new HashMap<Marker, ClusterPoint>();
    /**
     * The zoom the markers were grouped at; distances on screen change only with the zoom.
     */
    private float clusteredZoom = Float.NaN;

    public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
        this.map = map;
        this.options = options;
        if (points != null) {
            this.points.addAll(points);
        }
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                onCameraChanged(position);
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return onMarkerClicked(marker);
            }
        });
        showClusters();
    }

    /**
     * Drops all points and shows the given ones instead.
     */
    public synchronized void replace(ArrayList<InputPoint> points) {
        this.points.clear();
        if (points != null) {
            this.points.addAll(points);
        }
        showClusters();
    }

    /**
     * Drops all points and removes their markers from the map.
     */
    public synchronized void clear() {
        points.clear();
        removeMarkers();
    }

    private void onCameraChanged(CameraPosition position) {
        synchronized (this) {
            if (position != null && position.zoom != clusteredZoom) {
                showClusters();
            }
        }
        GoogleMap.OnCameraChangeListener listener = options.getCameraChangeListener();
        if (listener != null) {
            listener.onCameraChange(position);
        }
    }

    private boolean onMarkerClicked(Marker marker) {
        ClusterPoint clusterPoint;
        synchronized (this) {
            clusterPoint = clusterPointsByMarker.get(marker);
        }
        OnMarkerClickDownstreamListener downstream = options.getOnMarkerClickDownstreamListener();
        if (downstream != null && downstream.onMarkerClick(marker, clusterPoint)) {
            return true;
        }
        if (clusterPoint == null) {
            // not one of ours: the map's own handling
            return false;
        }
        if (clusterPoint.size() > 1) {
            // show the cluster's points, so that they can come apart
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(clusterPoint.getBounds(), options.getZoomToBoundsPadding()));
            return true;
        }
        return options.getSinglePointClickBehavior() == Options.SinglePointClickBehavior.NO_OP;
    }

    private void showClusters() {
        removeMarkers();
        CameraPosition camera = map.getCameraPosition();
        clusteredZoom = camera != null ? camera.zoom : Float.NaN;

        Projection projection = map.getProjection();
        long maxDistanceSquared = (long) options.getPixelDistanceToJoinCluster() * options.getPixelDistanceToJoinCluster();
        List<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
        for (InputPoint point : points) {
            Point screenPosition = projection.toScreenLocation(point.getMapPosition());
            ClusterPoint nearest = null;
            long nearestDistanceSquared = maxDistanceSquared;
            for (ClusterPoint cluster : clusters) {
                long dx = screenPosition.x - cluster.getScreenPosition().x;
                long dy = screenPosition.y - cluster.getScreenPosition().y;
                long distanceSquared = dx * dx + dy * dy;
                if (distanceSquared <= nearestDistanceSquared) {
                    nearest = cluster;
                    nearestDistanceSquared = distanceSquared;
                }
            }
            if (nearest != null) {
                nearest.add(point);
            } else {
                clusters.add(new ClusterPoint(point, screenPosition));
            }
        }

        MarkerOptionsChooser chooser = options.getMarkerOptionsChooser();
        for (ClusterPoint cluster : clusters) {
            MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
            if (chooser != null) {
                chooser.choose(markerOptions, cluster);
            }
            clusterPointsByMarker.put(map.addMarker(markerOptions), cluster);
        }
    }

    private void removeMarkers() {
        for (Marker marker : clusterPointsByMarker.keySet()) {
            marker.remove();
        }
        clusterPointsByMarker.clear();
    }
}
