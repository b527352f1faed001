// Stand-in for Google Play services' maps API (not served): a tile overlay kept in the map's memory, never drawn.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final TileProvider tileProvider;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.tileProvider;
    }

    public void clearTileCache() {
        // no tiles are fetched, so none are cached
    }
}
