/*
 * Callbacks the presenter uses to deliver loaded alerts, failures and detail requests, and to read
 * the coordinates each request sends.
 */
package org.valtebex.warning.misschildren;

import java.util.ArrayList;

import org.valtebex.Bean.Alert;

public interface MissChildrenTimeView {
    void loadNewMissingChildren(ArrayList<Alert> mList);
    void loadMissingChilrenFaild();
    void loadMoreMissingChildren(ArrayList<Alert> mList);
    void showNoMoreData();
    void showMissingChildDetails(String wid,String name);
    float getLatitude();
    float getLongitude();
}
