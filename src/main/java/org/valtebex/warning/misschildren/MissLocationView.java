/*
 * Callbacks for a location fix with its city, or a failure.
 */
package org.valtebex.warning.misschildren;

public interface MissLocationView {
    void getLocationSucceed(double lat,double lon,String city);
    void getLocationFaild();
}
