package org.valtebex.ClusterItem;

import android.graphics.Point;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.map.Projection;

import org.valtebex.Bean.LinLatCount;

/**
 * Clustering of guardian points: a point that falls in another's bounds is drawn as part of it.
 */
public class MyLatlonCluster {

    /**
     * The box reaching px screen pixels from the item's point each way, at the map's current zoom.
     */
    public static LatLngBounds getBounds(LinLatCount item, Projection projection, int px) {
        Point point = projection.toScreenLocation(item.getLatLng());
        LatLng southwest = projection.fromScreenLocation(new Point(point.x - px, point.y + px));
        LatLng northeast = projection.fromScreenLocation(new Point(point.x + px, point.y - px));
        return new LatLngBounds(southwest, northeast);
    }
}
