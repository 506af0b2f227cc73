/*
 * Callbacks the found-children presenter uses to fill, extend or end loading of its list and to
 * open an alert's details.
 */
package org.valtebex.warning.misschildren;

import java.util.ArrayList;

import org.valtebex.Bean.Alert;

public interface MissChildrenFindView {
    void loadNewMissingChildren(ArrayList<Alert> mList);

    void loadMissingChilrenFaild();

    void loadMoreMissingChildren(ArrayList<Alert> mList);

    void showNoMoreData();

    void showMissingChildDetails(String widString, String nameString);

}
