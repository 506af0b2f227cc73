// Stand-in for the Tencent raster map SDK (com.tencent.mapsdk.raster.model): a marker shown as a
// child view of its MapView, with its title in an info window above its image.
package com.tencent.mapsdk.raster.model;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Marker {
    private final ViewGroup map;
    private final LinearLayout view;
    private final TextView infoWindow;
    private final FrameLayout content;
    private final LatLng position;
    private final String title;
    private final Object tag;
    private final float anchorU;
    private final float anchorV;

    /** Adds the marker's view to the map; the map lays it out at the position (its tag is this marker). */
    public Marker(MarkerOptions options, ViewGroup map) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.tag = options.tag;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        view = new LinearLayout(map.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setTag(this);
        view.setAlpha(options.alpha);
        infoWindow = new TextView(map.getContext());
        infoWindow.setBackgroundColor(Color.WHITE);
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setPadding(8, 4, 8, 4);
        infoWindow.setVisibility(View.GONE);
        view.addView(infoWindow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content = new FrameLayout(map.getContext());
        view.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setIcon(options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker());
        // The map puts the view's top-left corner on the position; this shifts it by the anchor.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                view.setTranslationX(-anchorU * content.getWidth());
                view.setTranslationY(-content.getTop() - anchorV * content.getHeight());
            }
        });
        map.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        ImageView image = new ImageView(map.getContext());
        image.setImageDrawable(icon.toDrawable(map.getContext()));
        setMarkerView(image);
    }

    public void setMarkerView(View markerView) {
        content.removeAllViews();
        content.addView(markerView);
    }

    /** Draws this marker above the others. */
    public void set2Top() {
        view.bringToFront();
    }

    public void showInfoWindow() {
        if (title != null) {
            infoWindow.setText(title);
            infoWindow.setVisibility(View.VISIBLE);
        }
    }

    public void remove() {
        map.removeView(view);
    }
}
