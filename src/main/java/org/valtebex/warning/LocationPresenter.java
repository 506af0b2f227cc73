package org.valtebex.warning;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener shared by every screen that locates: each fix or error goes to all added views.
 */
public class LocationPresenter implements TencentLocationListener {
    private static LocationPresenter mInstance;
    private final List<ILocationView> mViews = new ArrayList<>();

    public static synchronized LocationPresenter Instance() {
        if (mInstance == null) {
            mInstance = new LocationPresenter();
        }
        return mInstance;
    }

    public void addLocationViews(ILocationView view) {
        if (!mViews.contains(view)) {
            mViews.add(view);
        }
    }

    public void removeLocationView(ILocationView view) {
        mViews.remove(view);
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        // A copy, because a view may remove itself when it is told.
        for (ILocationView view : new ArrayList<>(mViews)) {
            if (error == TencentLocation.ERROR_OK) {
                view.getLocationSucceed(tencentLocation.getLatitude(), tencentLocation.getLongitude());
            } else {
                view.getLocationFaild();
            }
        }
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {

    }
}
