/*
 * Fetches alerts around the view's position in distance bands 100000 wide and keeps them in one
 * list that it hands to the view. A new load resets the band and retry count and clears the list
 * when the answer arrives. A load-more shifts the band outward and appends to the list. The view
 * must call setFlag before each load, because the response callbacks route to the new-load or
 * load-more view methods by that flag, not by the isNew argument. Failed requests are retried up
 * to five times before the view is told.
 */
package org.valtebex.warning.misschildren;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.Alert;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;

public class MissChildrenDistancePresenter {
    private MissChildrenDistanceView mView;
    /**
     * The list object handed to the view. It is never replaced, only cleared or appended to.
     */
    private ArrayList<Alert> mList;
    // lower and upper bound of the distance range requested per page
    private int dies = 0;
    /**
     * First band is 0 to 100000, the next is 100000 to 200000, and so on.
     */
    private int diex = 100000;
    /**
     * Read when a response arrives, so a response is routed by the value current at that time, not
     * at request time.
     */
    private boolean flag;
    private static final String TAG = "MissChildrenDistancePresenter";
    /**
     * Failures counted since the last new load, capped at 5 by onError.
     */
    private int count = 0;

    public MissChildrenDistancePresenter(MissChildrenDistanceView view, Context context) {
        mView = view;
        mList = new ArrayList<Alert>();
    }

    /**
     * For example, two load-mores after a new load send dies=200000 and diex=300000. The position
     * comes from the view at call time.
     */
    public void doLoadMissingChildren(boolean isNew) {
        if (isNew) {
            dies = 0;
            diex = 100000;
            count = 0;
        } else {
            dies += 100000;
            diex += 100000;
        }
        // Narrowed to float, so the lat and lon strings carry float precision only.
        float lat = (float) mView.getLatitude();
        float lon = (float) mView.getLongitude();

        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("lon", lon + "");
        map.put("lat", lat + "");
        map.put("diex", diex + "");
        map.put("dies", dies + "");

        OkHttpClientManager.postAsyn("https://app.backend.example/Api/Warning/warningList", map,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // count persists across load-more calls until the next new load. Each
                        // retry requests the same band again. After five retries, flag decides
                        // which view callback ends the loading state.
                        if (count < 5) {
                            count++;
                            MyLog.d(TAG, "COUT:" + count);
                            dies -= 100000;
                            diex -= 100000;
                            // For example, a failing band of 100000 to 200000 is stepped back to 0
                            // to 100000, and this call moves it forward again, to 100000 to
                            // 200000.
                            doLoadMissingChildren(false);
                        } else {
                            if (flag) {
                                // A refresh that used up its retries shows an empty list instead
                                // of the old rows.
                                mList.clear();
                                mView.loadNewMissingChildren(mList);
                            } else {
                                mView.loadMissingChilrenFaild();
                            }
                        }
                        MyLog.e(TAG, e.toString());
                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<Alert>> response) {
                        String str = response.getCode();
                        // On a new load the list is emptied before the code is checked, so a 20000
                        // or other code on refresh leaves the list empty.
                        if (flag) {
                            mList.clear();
                        }
                        switch (str) {
                            case "10000":
                                // Null entries in the result are skipped, so list positions match
                                // only non-null alerts.
                                for (Alert tmp : response.getResultCode()) {
                                    if (tmp != null) {
                                        mList.add(tmp);
                                    }
                                }
                                if (flag) {
                                    mView.loadNewMissingChildren(mList);
                                } else {
                                    mView.loadMoreMissingChildren(mList);
                                }
                                break;
                            // Code 20000 ends load-more with no more data. Any other code is
                            // logged and ends the loading state.
                            case "20000":
                                if (flag) {
                                    mView.loadNewMissingChildren(mList);
                                } else {
                                    mView.showNoMoreData();
                                }
                                break;
                            default:
                                MyLog.d(TAG, response.getMessage());
                                if (flag) {
                                    mView.loadNewMissingChildren(mList);
                                } else {
                                    mView.loadMissingChilrenFaild();
                                }
                                break;
                        }
                    }
                });

    }

    /**
     * A position at or past the list size starts a load-more without calling setFlag, so its
     * callbacks follow whatever the flag was last set to.
     */
    public void doOpenMissingChildDetails(int position) {
        if (position < mList.size()) {
            Alert mAlter = mList.get(position);
            mView.showMissingChildDetails(mAlter.getWid(), mAlter.getName());
        } else {
            doLoadMissingChildren(false);
        }

    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
