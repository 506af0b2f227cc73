/*
 * Pages missing-child alerts for the view's current place id and turns a location fix into a place
 * id. Page results are appended to one list, or replace its contents on a fresh load. That list is
 * handed to the view and wrapped by its adapter, so the view only refreshes after each callback.
 * The page counter moves before each request, and item clicks index into the same list. On a fix,
 * the first two characters of the province are matched against an area list from the server, and
 * the matching id, or "0", goes back to the view.
 */
package org.valtebex.warning.misschildren;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.Alert;
import org.valtebex.Bean.Area;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;

public class MissChildrenAddressPresenter implements TencentLocationListener {
    private static final String TAG = "MissChildrenDistancePresenter";
    private MissChildrenAddressView mView;
    /**
     * One list for the presenter's lifetime; the view's adapter holds the same object, so it is
     * cleared and filled, never replaced.
     */
    private ArrayList<Alert> mList;
    private CCSERConfig ccserConfig;
    private int page = 1;
    /**
     * Set from each successful fix; page requests use the coordinates stored in the config
     * instead.
     */
    private Double lat, lon;

    public MissChildrenAddressPresenter(MissChildrenAddressView view, Context mContext) {
        mView = view;
        mList = new ArrayList<>();
        ccserConfig = CCSERConfig.getInstance(mContext);
    }

    /**
     * isNew resets to page 1 and clears the shared list once the answer arrives; otherwise the
     * page is increased before the request. Example: one fresh load followed by two load-mores
     * asks for p=3.
     */
    public void doLoadMissingChildren(final boolean isNew) {
        if (isNew) {

            page = 1;
        } else {
            page++;
        }
        // pid is read per request, so a change in the view takes effect on the next load.
        String pid = mView.getPid();
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("lon", ccserConfig.getLongitude() + "");
        params.put("lat", ccserConfig.getLatitude() + "");
        params.put("place", pid);
        params.put("p", page + "");
        // Ten alerts per page.
        params.put("ps", "10");
        for (String key : params.keySet()) {
            MyLog.d(TAG, "key= " + key + " and value= " + params.get(key));
        }
        OkHttpClientManager.postAsyn("https://api.server.example/Api/Warning/warningList", params,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // On error, a fresh load clears the list and passes it, so the
                        // view shows its no-data state. A load-more reports that there is no more
                        // data.
                        if (isNew) {
                            mList.clear();
                            mView.loadNewMissingChildren(mList);
                        } else {
                            mView.showNoMoreData();
                        }
                        MyLog.e(TAG, e.toString());

                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<Alert>> response) {
                        // A fresh load clears the list only once its answer arrives, whatever the
                        // code, so old rows stay shown until then.
                        if (isNew) {
                            mList.clear();
                        }
                        switch (response.getCode()) {
                            case "10000":
                                for (Alert wl : response.getResultCode()) {
                                    // Null entries are dropped, so a page may add fewer than ten
                                    // rows.
                                    if (wl != null)
                                        mList.add(wl);
                                }
                                if (isNew) {

                                    mView.loadNewMissingChildren(mList);
                                } else {

                                    mView.loadMoreMissingChildren(mList);
                                }
                                break;
                            // For code "20000", a fresh load passes the already cleared list, so
                            // the view shows no data; a load-more reports the end.
                            case "20000":
                                if (isNew) {
                                    mView.loadNewMissingChildren(mList);
                                } else {
                                    mView.showNoMoreData();
                                }
                                break;
                            default:
                                // For any other code, a fresh load gets the cleared list, and a
                                // load-more gets no view callback.
                                MyLog.d(TAG, response.getMessage());
                                if (isNew) {
                                    mView.loadNewMissingChildren(mList);
                                }
                                break;
                        }
                    }
                });
    }

    public void doOpenMissingChildDetails(int index) {
        // Positions past the list load the next page instead; e.g. with 10 rows after a fresh
        // load, index 10 requests page 2.
        if (index < mList.size()) {
            Alert Alert = mList.get(index);
            MyLog.d("全国", Alert.getWid());
            mView.showMissingChildDetails(Alert.getWid(), Alert.getName());
        } else {
            doLoadMissingChildren(false);
        }
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {

        if (error == TencentLocation.ERROR_OK) {
            lat = tencentLocation.getLatitude();
            lon = tencentLocation.getLongitude();

            String province = tencentLocation.getProvince();
            // Only the first two characters of the province are matched; a shorter name is treated
            // as a failed fix.
            if (province.length() >= 2) {
                getProvinceid(province.substring(0,2));
            } else {
                mView.getLocationFaild();
            }


        } else {

            mView.getLocationFaild();
        }
    }

    /**
     * Fetches the area list with pid "0" and picks the first area whose name contains the prefix;
     * if none matches, the id is "0". The prefix is passed back as the city. Only code "10000"
     * reaches the view; errors and other codes give no callback.
     */
    public void getProvinceid(final String province) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", "0");
        params.put("ccserm", "YOUR_CCSERM_KEY");
        OkHttpClientManager.postAsyn("https://api.server.example/Api/Userinfo/address", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Area>>>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(M_Bean<ArrayList<Area>> response) {
                if(response.getCode().equals("10000"))
                {
                    for(Area info:response.getResultCode()) {
                        if (info.getName().contains(province)) {
                            MyLog.d(TAG, province + ":" + info.getId());
                            mView.getLocationSucceed(province, info.getId());
                            return;
                        }
                    }
                    mView.getLocationSucceed(province,"0");

                }
            }
        });
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {

    }
}
