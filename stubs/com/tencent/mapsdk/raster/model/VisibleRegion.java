// Stand-in for the Tencent raster map SDK (com.tencent.mapsdk.raster.model): the part of the map on screen.
package com.tencent.mapsdk.raster.model;

public class VisibleRegion {
    private final LatLngBounds bounds;

    public VisibleRegion(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public LatLngBounds getLatLngBounds() {
        return bounds;
    }
}
