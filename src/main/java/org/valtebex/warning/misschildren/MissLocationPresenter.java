/*
 * Receives Tencent location updates. A fix with ERROR_OK stores latitude and longitude narrowed to
 * float and passes them on with the city. Any other error code sets both coordinates to 0 and
 * reports failure, and status updates are ignored.
 */
package org.valtebex.warning.misschildren;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;

public class MissLocationPresenter implements TencentLocationListener {
    private MissLocationView mView;
    public float mLatitude;
    public float mLongitude;
    public String address;
    public MissLocationPresenter(MissLocationView mView){
        this.mView = mView;
    }
    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        if (error == TencentLocation.ERROR_OK){
            mLatitude = (float)tencentLocation.getLatitude();
            mLongitude = (float)tencentLocation.getLongitude();
            mView.getLocationSucceed(mLatitude,mLongitude,tencentLocation.getCity());
        }else{
            mLatitude = mLongitude = 0;
            mView.getLocationFaild();
        }


    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {

    }
}
