// Stand-in for the Tencent raster map SDK (com.tencent.tencentmap.mapsdk.map): a plain map view with
// no tiles. It draws a grid that follows the camera, lays its markers' views out at their points,
// and turns touches into map events: a drag pans, a pinch zooms, a tap on a marker clicks it, and a
// long press long-clicks the map at that point.
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;

public class MapView extends FrameLayout {
    private final TencentMap map = new TencentMap(this);
    private final Projection projection = new Projection(this);
    private final Paint gridPaint = new Paint();
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(236, 232, 220));
        gridPaint.setColor(Color.rgb(200, 196, 186));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                LatLng center = projection.fromScreenLocation(new Point(Math.round(getWidth() / 2f + dx), Math.round(getHeight() / 2f + dy)));
                map.moveCamera(center, map.getZoom());
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View child = getChildAt(i);
                    float x = e.getX() - child.getLeft() - child.getTranslationX();
                    float y = e.getY() - child.getTop() - child.getTranslationY();
                    if (child.getTag() instanceof Marker && x >= 0 && y >= 0 && x < child.getWidth() && y < child.getHeight()) {
                        map.markerClicked((Marker) child.getTag());
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longClicked(projection.fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                map.moveCamera(map.getMapCenter(), map.getZoom() + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                return true;
            }
        });
    }

    public TencentMap getMap() {
        return map;
    }

    public Projection getProjection() {
        return projection;
    }

    // The stand-in holds nothing that follows the host's lifecycle.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            map.cameraChangeFinished();
        }
        return true;
    }

    /** A long press that has no touch point (accessibility, keyboard) lands on the centre. */
    @Override
    public boolean performLongClick() {
        map.longClicked(map.getMapCenter());
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() instanceof Marker) {
                Point p = projection.toScreenLocation(((Marker) child.getTag()).getPosition());
                child.layout(p.x, p.y, p.x + child.getMeasuredWidth(), p.y + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grid stands in for the SDK's map tiles: a line every 256 dp, shifted by the centre's
        // pixel position modulo that step so that it pans and zooms with the camera.
        float tile = 256 * getResources().getDisplayMetrics().density;
        double size = projection.worldSize();
        LatLng center = map.getMapCenter();
        float left = (float) -((Projection.x(center) * size - getWidth() / 2.0) % tile);
        float top = (float) -((Projection.y(center) * size - getHeight() / 2.0) % tile);
        for (float x = left; x < getWidth(); x += tile) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (float y = top; y < getHeight(); y += tile) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
    }
}
