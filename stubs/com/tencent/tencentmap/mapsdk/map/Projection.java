// Stand-in for the Tencent raster map SDK (com.tencent.tencentmap.mapsdk.map): turns points into
// screen pixels and back for the MapView's current centre, zoom and size, with a Web-Mercator
// world of 256 * 2^zoom density-independent pixels.
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.VisibleRegion;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /** The width of the whole world in pixels at the current zoom. */
    double worldSize() {
        return 256 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, mapView.getMap().getZoom());
    }

    static double x(LatLng p) {
        return (p.getLongitude() + 180) / 360;
    }

    static double y(LatLng p) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.getLatitude())));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    public Point toScreenLocation(LatLng latLng) {
        LatLng center = mapView.getMap().getMapCenter();
        double size = worldSize();
        return new Point((int) Math.round((x(latLng) - x(center)) * size + mapView.getWidth() / 2.0),
                (int) Math.round((y(latLng) - y(center)) * size + mapView.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        LatLng center = mapView.getMap().getMapCenter();
        double size = worldSize();
        double x = x(center) + (point.x - mapView.getWidth() / 2.0) / size;
        double y = y(center) + (point.y - mapView.getHeight() / 2.0) / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northwest = fromScreenLocation(new Point(0, 0));
        LatLng southeast = fromScreenLocation(new Point(mapView.getWidth(), mapView.getHeight()));
        return new VisibleRegion(new LatLngBounds(new LatLng(southeast.getLatitude(), northwest.getLongitude()),
                new LatLng(northwest.getLatitude(), southeast.getLongitude())));
    }

    /** The visible height in microdegrees of latitude. */
    public int getLatitudeSpan() {
        LatLngBounds bounds = getVisibleRegion().getLatLngBounds();
        return (int) Math.round((bounds.getNortheast().getLatitude() - bounds.getSouthwest().getLatitude()) * 1e6);
    }

    /** The visible width in microdegrees of longitude. */
    public int getLongitudeSpan() {
        LatLngBounds bounds = getVisibleRegion().getLatLngBounds();
        return (int) Math.round((bounds.getNortheast().getLongitude() - bounds.getSouthwest().getLongitude()) * 1e6);
    }
}
