// Stand-in for the Tencent raster map SDK (com.tencent.mapsdk.raster.model): a box between two corners.
package com.tencent.mapsdk.raster.model;

public class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    public boolean contains(LatLng point) {
        return point.getLatitude() >= southwest.getLatitude() && point.getLatitude() <= northeast.getLatitude()
                && point.getLongitude() >= southwest.getLongitude() && point.getLongitude() <= northeast.getLongitude();
    }
}
