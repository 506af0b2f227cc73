// Stand-in for the Tencent raster map SDK (com.tencent.tencentmap.mapsdk.map): the map's state
// (centre, zoom, markers) and its listeners. Its MapView draws it and turns touches into calls here.
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

public class TencentMap {
    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 19;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private final MapView mapView;
    private LatLng center = new LatLng(0, 0);
    private float zoom = 11;
    private OnMarkerClickListener markerClickListener;
    private OnMapCameraChangeListener cameraChangeListener;
    private OnMapLongClickListener longClickListener;
    private boolean pendingFinish;

    TencentMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(LatLng latLng) {
        moveCamera(latLng, zoom);
        cameraChangeFinished();
    }

    public void setZoom(int zoom) {
        moveCamera(center, zoom);
        cameraChangeFinished();
    }

    public LatLng getMapCenter() {
        return center;
    }

    float getZoom() {
        return zoom;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mapView);
    }

    /** The stand-in loads no tiles, so there is no cache to clear. */
    public void clearCache() {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapCameraChangeListener(OnMapCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /** Moves the camera; onCameraChange is told when the centre or zoom really changed. */
    boolean moveCamera(LatLng newCenter, float newZoom) {
        newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        boolean changed = newZoom != zoom || newCenter.getLatitude() != center.getLatitude()
                || newCenter.getLongitude() != center.getLongitude();
        if (changed) {
            center = newCenter;
            zoom = newZoom;
            mapView.requestLayout();
            mapView.invalidate();
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(new CameraPosition(center, zoom));
            }
        }
        pendingFinish |= changed;
        return changed;
    }

    /** Ends a camera move (a setter, or a gesture lifting off): onCameraChangeFinish if it moved. */
    void cameraChangeFinished() {
        if (pendingFinish) {
            pendingFinish = false;
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChangeFinish(new CameraPosition(center, zoom));
            }
        }
    }

    void markerClicked(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    void longClicked(LatLng latLng) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(latLng);
        }
    }
}
