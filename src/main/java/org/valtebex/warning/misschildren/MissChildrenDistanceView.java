/*
 * Callbacks the distance presenter uses to update its screen, plus the current latitude and
 * longitude it sends with each request.
 */
package org.valtebex.warning.misschildren;

import java.util.ArrayList;

import org.valtebex.Bean.Alert;

public interface MissChildrenDistanceView {
    void loadNewMissingChildren(ArrayList<Alert> mList);

    void loadMissingChilrenFaild();

    void loadMoreMissingChildren(ArrayList<Alert> mList);

    void showNoMoreData();

    void showMissingChildDetails(String widString, String nameString);

    double getLatitude();

    double getLongitude();

}
