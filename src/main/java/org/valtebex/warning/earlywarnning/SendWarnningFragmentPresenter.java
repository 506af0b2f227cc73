/*
 * Drives a warning screen: as a location listener, each successful fix starts a guardian query
 * around that point, saves a street address, uploads the coordinates and then tells the view where
 * the user is. Separate calls fetch the signed-in user's children, the active alerts and a
 * recovered-children count, each by an asynchronous POST whose callback answers through the view
 * interface. The latest fix is kept in the public latitude and longitude fields, and the
 * coordinate upload reads those fields, so they must be set before it runs.
 */
package org.valtebex.warning.earlywarnning;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.mapsdk.raster.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.ChildrenArchive;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.MissChid;
import org.valtebex.Bean.Protector;
import org.valtebex.Bean.SucceedChild;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;

public class SendWarnningFragmentPresenter implements TencentLocationListener {

    private String TAG = SendWarnningFragmentPresenter.class.getSimpleName();
    private SendWarnningFragmentView mView;
    /**
     * Last fix as floats, written in onLocationChanged and reset to 0 when a fix fails; doLonLat
     * sends these values, not the location object.
     */
    public float mLatitude, mLongitude;
    /**
     * List from the most recent getMissChildren response; null until one arrives or when the
     * response carries none.
     */
    public ArrayList<MissChid> alerts;
    public CCSERConfig ccserConfig;
    /**
     * Shared formatter that rounds coordinates to four decimals for request parameters, e.g.
     * 39.904211 becomes "39.9042".
     */
    private DecimalFormat df;

    public SendWarnningFragmentPresenter(SendWarnningFragmentView mView, Context mContext) {
        this.mView = mView;
        ccserConfig = CCSERConfig.getInstance(mContext);
        df = new DecimalFormat("0.0000");
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        MyLog.d(TAG, "get tencent location error:" + error);
        // ERROR_OK means a usable fix. Any other code zeroes the stored coordinates and reports
        // failure, so the view is never handed an old position.
        if (error == TencentLocation.ERROR_OK) {
            // The fix is narrowed to float for the fields, while the guardian query below uses the
            // full double values.
            mLatitude = (float) tencentLocation.getLatitude();
            mLongitude = (float) tencentLocation.getLongitude();
            MyLog.d(TAG, "get tencent latitude:" + mLatitude + ", longitude:" + mLongitude);
            LatLng mCenterLotLng = new LatLng(tencentLocation.getLatitude(),
                    tencentLocation.getLongitude());
            String level = "15";
            // The guardian search uses map level "15"; its box size comes from the view's current
            // map corners, see getStride.
            getprotect(mCenterLotLng, level);//地理信息

            // 省名含“市”时不拼接省名
            String address = tencentLocation.getProvince();
            if (address.contains("市")) {
                address = "";
            }
            // Parts are joined without separators, from city down to street number.
            address += tencentLocation.getCity() + tencentLocation.getDistrict() + tencentLocation.getTown() + tencentLocation.getVillage() + tencentLocation.getStreetNo();
            MyLog.d(TAG, "详细地址：" + address);
            // Any part the SDK reports as "Unknown" is stripped from the joined text before it is
            // saved.
            if (address.contains("Unknown")) {
                address = address.replace("Unknown", "");
            }
            ccserConfig.saveUserAddress(address);
            // Runs after the float fields are updated, so the upload carries this fix.
            doLonLat();
            mView.getLocationSucceed(mLatitude, mLongitude, tencentLocation.getCity());
        } else {
            mLongitude = 0;
            mLatitude = 0;
            mView.getLocationFaild();
        }
    }

    //获取附近守护者列表
    public void getprotect(LatLng center, String level) {
        // Requests are posted under the tag "protect", so cancelling that tag first drops a
        // guardian query still pending from an earlier fix.
        OkHttpClientManager.cancelTag("protect");
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        MyLog.d("经纬度：" + df.format(center.getLatitude()),
                "" + df.format(center.getLongitude()));
        params.put("lat", df.format(center.getLatitude()) + "");
        params.put("lon", df.format(center.getLongitude()) + "");
        params.put("m", level);
        params.put("device", "android");
        params.put("v", "2");
        // stride is the box around the given center, sized from the view's map corners.
        params.put("stride", getStride(center, mView.getNorthEast(), mView.getSouthWest()));
        OkHttpClientManager.postAsyn("https://api.server.example/Api/Versionport/guardians", params,
                new OkHttpClientManager.ResultCallback<M_Bean<Protector>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.d(TAG, e.toString());
                    }

                    @Override
                    public void onResponse(M_Bean<Protector> response) {
                        // Only code "10000" reaches the view, with the guardian list and the area
                        // of the first info entry, which must exist. Other codes and network
                        // errors are only logged.
                        switch (response.getCode()) {
                            case "10000":
                                mView.getProtect(response.getResultCode().getList(),
                                        response.getResultCode().getInfo().get(0).getArea());
                                break;
                            default:
                                MyLog.w(TAG, "获取守护者列表操作失败" + response.getCode());
                        }
                    }
                }, "protect");
    }

    //获取孩子数目
    public void getChildrenNum() {
        // The result is reduced to a flag for the view: "more" when code "10000" brings at least
        // one child, "no" when it brings none or the request fails. Any other code is only logged
        // and the view hears nothing.
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        OkHttpClientManager.postAsyn("https://api.server.example/Api/Family/chldList", params,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<ChildrenArchive>>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        mView.getChildrenNum("no");
                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<ChildrenArchive>> response) {
                        switch (response.getCode()) {
                            case "10000":
                                if (response.getResultCode().size() >= 1) {
                                    mView.getChildrenNum("more");
                                } else {
                                    mView.getChildrenNum("no");
                                }
                                break;
                            default:
                                MyLog.e(TAG, response.getMessage());
                                break;
                        }
                    }
                });
    }

    /**
     * Builds "a,b,c,d" as latitude plus half the lat span, longitude plus half the lon span,
     * latitude minus half, longitude minus half. The box is centered on the given point and keeps
     * only the map's size. Example: center 30.0/120.0 with corners 30.2/120.4 and 29.8/119.6 gives
     * spans 0.2 and 0.4, so "30.2000,120.4000,29.8000,119.6000".
     */
    private String getStride(LatLng center, LatLng northeast, LatLng southwest) {
        double lat_span = (northeast.getLatitude() - southwest.getLatitude()) / 2.0;
        double lon_span = (northeast.getLongitude() - southwest.getLongitude()) / 2.0;
        String north = df.format(center.getLatitude() + lat_span) + "";
        String west = df.format(center.getLongitude() + lon_span) + "";
        String south = df.format(center.getLatitude() - lat_span) + "";
        String east = df.format(center.getLongitude() - lon_span) + "";
        StringBuilder sb = new StringBuilder();
        sb.append(north).append(",").append(west).append(",").append(south).append(",")
                .append(east);
        return sb.toString();
    }

    /**
     * Sends mLatitude and mLongitude as last stored, which are 0 after a failed fix, with the
     * session token and token id.
     */
    public void doLonLat() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("token", ccserConfig.getToken());
        data.put("tokenid", ccserConfig.getTokenId());
        data.put("ccserm", "YOUR_CCSERM_KEY");
        data.put("lat", mLatitude + "");
        data.put("lon", mLongitude + "");
        OkHttpClientManager.postAsyn("https://api.server.example/Api/Userinfo/userLonLat", data,
                new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {

                    }

                    @Override
                    public void onResponse(M_Bean<String> response) {

                    }
                });
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {

    }

    /**
     * Posts with "v" 5 and no session token. The response list is stored in alerts whatever the
     * code, and the view is told only when that list is non-null.
     */
    public void getMissChildren() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("ccserm", "YOUR_CCSERM_KEY");
        data.put("v", "5");
        OkHttpClientManager.postAsyn("https://api.server.example/Api/Versionport/warningShouye", data,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<MissChid>>>() {
                    @Override
                    public void onError(Request request, Exception e) {

                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<MissChid>> response) {
                        alerts = response.getResultCode();
                        if (alerts != null) {
                            mView.getChildren(alerts);
                        }
                        MyLog.d(TAG, "正在预警的儿童数量：" + (alerts == null ? 0 : alerts.size()));
                    }
                }
        );
    }

    /**
     * Fetches the recovered-children count as a string under the tag "update". On code "10000" the
     * same value goes to the view and is saved in the config. Other codes and errors are only
     * logged.
     */
    public void getChildNum() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("v", "4");
        OkHttpClientManager.postAsyn("https://api.server.example/Api/Versionport/succeedChild", params, new OkHttpClientManager.ResultCallback<M_Bean<SucceedChild>>() {

            @Override
            public void onError(Request request, Exception e) {
                MyLog.d("找回儿童数量为：","失败啊");
            }

            @Override
            public void onResponse(M_Bean<SucceedChild> response) {
                switch (response.getCode()) {
                    case "10000":
                        MyLog.d("找回儿童数量为：", response.getResultCode().getSucceed());
                        mView.getSuceseedNum(response.getResultCode().getSucceed());
                        ccserConfig.saveChildrenNum(response.getResultCode().getSucceed());
                        break;
                    default:
                        MyLog.w(TAG, "不用更新");
                }

            }
        }, "update");
    }
}
