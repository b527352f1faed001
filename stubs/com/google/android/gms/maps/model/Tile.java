// Stand-in for Google Play services' maps API (not served): one image tile of a tile overlay.
package com.google.android.gms.maps.model;

public final class Tile {

    final int width;
    final int height;
    final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
