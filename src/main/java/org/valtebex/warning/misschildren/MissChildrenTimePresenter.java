/*
 * Loads pages of alerts near the view's coordinates and keeps them in one list that is handed to
 * the view on every update. doLoadMissingChildren sends the page number, a page size of 10 and the
 * position, then turns the answer into exactly one view callback: new rows, more rows, no more
 * data, or failure. doOpenMissingChildDetails maps a tapped row back to its alert.
 */
package org.valtebex.warning.misschildren;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;

import org.valtebex.Bean.Alert;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;

public class MissChildrenTimePresenter {
    private static final String TAG = "MissChildrenTimePresenter" ;
    private MissChildrenTimeView mView;
    private ArrayList<Alert> mList;
    /**
     * The last page loaded successfully; it starts at 1, so a load-more before any refresh asks
     * for page 2.
     */
    private int page = 1;
    public MissChildrenTimePresenter(MissChildrenTimeView mView,Context mContext) {
        this.mView = mView;
        mList = new ArrayList<Alert>();
    }
    /**
     * A refresh requests page 1 and replaces the list when it answers. A load-more requests the
     * page after the last one loaded, so a failed page is requested again.
     */
    public void doLoadMissingChildren(final boolean isNew){
        // Example: with pages 1 and 2 loaded, page is 2 and a load-more asks for 3; if that fails,
        // page stays 2 and the next load-more asks for 3 again.
        final int requestPage = isNew ? 1 : page + 1;
        float mLatitude = mView.getLatitude();
        float mLongitude = mView.getLongitude();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("time", "2");
        // Coordinates are sent as text, e.g. 31.23f becomes "31.23".
        params.put("lon", mLongitude + "");
        params.put("lat",mLatitude + "");
        params.put("p",requestPage + "");
        params.put("ps","10");
        String url = "https://api.example/Api/Warning/warningList";
        OkHttpClientManager.postAsyn(url,params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>(){
            @Override
            public void onError(Request request, Exception e) {
                // An answer that cannot be parsed is treated like the end of the data.
                if (e instanceof JsonSyntaxException){
                    mView.showNoMoreData();
                }else{
                    // A failed refresh empties the list and shows it empty, which also ends the
                    // refresh indicator.
                    if (isNew){
                        mList.clear();
                        mView.loadNewMissingChildren(mList);
                    }else{
                        mView.loadMissingChilrenFaild();
                    }
                    MyLog.e(TAG, e.toString());
                }
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Alert>> response) {
                switch (response.getCode()) {
                    // "10000" appends the non-null alerts and "20000" means no more data. Any
                    // other code is logged and completes the pending request as failed.
                    case "10000":
                        // page advances only on this success path.
                        page = requestPage;
                        if (isNew){
                            mList.clear();
                        }
                        for (Alert alert : response.getResultCode()) {
                            // Null entries are left out of mList.
                            if(alert!=null) {
                                mList.add(alert);
                            }
                        }

                        if (isNew){
                            mView.loadNewMissingChildren(mList);
                        }else{
                            mView.loadMoreMissingChildren(mList);
                        }
                        break;
                    case "20000":
                        mView.showNoMoreData();
                        break;
                    default:
                        MyLog.d(TAG,response.getMessage());
                        if (isNew){
                            mList.clear();
                            mView.loadNewMissingChildren(mList);
                        }else{
                            mView.loadMissingChilrenFaild();
                        }
                }

            }
        });
    }
    public void doOpenMissingChildDetails(int position) {
        if (position < mList.size()){
            Alert alert = mList.get(position);
            mView.showMissingChildDetails(alert.getWid(),alert.getName());
        }else{
            doLoadMissingChildren(false);
        }
    }

}
