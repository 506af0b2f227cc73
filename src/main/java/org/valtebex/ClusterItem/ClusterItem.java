/*
 * Requires implementers to report their position as a Tencent map SDK LatLng, which is the
 * interface's only method.
 */
package org.valtebex.ClusterItem;

import com.tencent.mapsdk.raster.model.LatLng;

public interface ClusterItem {
    public LatLng getPosition();
}
