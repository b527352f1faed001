// Stand-in for Google Play services' maps API (not served): a marker kept in the map's memory.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Unlike the real Marker, nothing is drawn: setters only store their value, showInfoWindow and
 * hideInfoWindow do nothing, and the constructor is public.
 */
public final class Marker {

    private final String id;
    private final Collection<Marker> map;
    private String title;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private LatLng position;
    private String snippet;
    private boolean draggable;
    private boolean flat;
    private float rotation;
    private boolean visible;

    /** Made by GoogleMap.addMarker; map is the map's list of markers, which remove() leaves. */
    public Marker(String id, MarkerOptions options, Collection<Marker> map) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.id = id;
        this.map = map;
        this.title = options.title;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.position = options.position;
        this.snippet = options.snippet;
        this.draggable = options.draggable;
        this.flat = options.flat;
        this.rotation = options.rotation;
        this.visible = options.visible;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void showInfoWindow() {
        // no info window is drawn
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + position + ", title=" + title + ", snippet=" + snippet + "}";
    }
}
