/*
 * Callbacks through which the warning presenter pushes location, guardian, child-count, alert and
 * recovered-count results to its screen, plus the map corners it reads to size the guardian search
 * box.
 */
package org.valtebex.warning.earlywarnning;

import com.tencent.mapsdk.raster.model.LatLng;

import java.util.ArrayList;

import org.valtebex.Bean.LinLatCount;
import org.valtebex.Bean.MissChid;

public interface SendWarnningFragmentView {
    void getLocationSucceed(double mLatitude, double mLongitude, String city);

    void getLocationFaild();

    void getProtect(ArrayList<LinLatCount> response, String area);

    void getChildrenNum(String s);

    void getChildren(ArrayList<MissChid> alerts);

    LatLng getSouthWest();

    LatLng getNorthEast();

    int getlonspan();

    int getlatspan();

    void getSuceseedNum(String suceseedNum);
}
