/*
 * Receives each location outcome: coordinates on success, or a failure without details.
 */
package org.valtebex.warning;

public interface ILocationView {

    void getLocationSucceed(double latitude, double longitude);

    void getLocationFaild();
}
