// Stands in for Clusterkraf's Options (com.twotoasters.clusterkraf): the settings of one Clusterkraf.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.GoogleMap;

public class Options {

    /**
     * What a click on a marker of a single point does when the downstream listener leaves it.
     */
    public enum SinglePointClickBehavior {
        /** Nothing: the click is consumed. */
        NO_OP
    }

    private MarkerOptionsChooser markerOptionsChooser;
    private GoogleMap.OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;
    private int pixelDistanceToJoinCluster = 100;
    private int zoomToBoundsPadding = 50;
    private SinglePointClickBehavior singlePointClickBehavior;

    public MarkerOptionsChooser getMarkerOptionsChooser() {
        return markerOptionsChooser;
    }

    public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
        this.markerOptionsChooser = markerOptionsChooser;
    }

    public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
        return cameraChangeListener;
    }

    /**
     * The clusterer takes the map's camera change listener; this one hears each change after it.
     */
    public void setCameraChangeListener(GoogleMap.OnCameraChangeListener cameraChangeListener) {
        this.cameraChangeListener = cameraChangeListener;
    }

    public OnMarkerClickDownstreamListener getOnMarkerClickDownstreamListener() {
        return onMarkerClickDownstreamListener;
    }

    public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener onMarkerClickDownstreamListener) {
        this.onMarkerClickDownstreamListener = onMarkerClickDownstreamListener;
    }

    public int getPixelDistanceToJoinCluster() {
        return pixelDistanceToJoinCluster;
    }

    /**
     * Points at most this many screen pixels from a cluster's first point join that cluster.
     */
    public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) {
        this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster;
    }

    public int getZoomToBoundsPadding() {
        return zoomToBoundsPadding;
    }

    /**
     * Padding in pixels kept around a cluster's points when a click zooms the camera to them.
     */
    public void setZoomToBoundsPadding(int zoomToBoundsPadding) {
        this.zoomToBoundsPadding = zoomToBoundsPadding;
    }

    public SinglePointClickBehavior getSinglePointClickBehavior() {
        return singlePointClickBehavior;
    }

    public void setSinglePointClickBehavior(SinglePointClickBehavior singlePointClickBehavior) {
        this.singlePointClickBehavior = singlePointClickBehavior;
    }
}
