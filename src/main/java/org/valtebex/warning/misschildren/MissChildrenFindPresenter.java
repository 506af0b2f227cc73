/*
 * Loads found-children alerts page by page for the view, with the session token and token id from
 * CCSERConfig. A new load resets the page number to 1 and replaces the list on success. A
 * load-more increments the page number and appends. Each request's callbacks capture its own
 * isNew, so routing to the new-load or load-more view method does not depend on shared state. The
 * one list object is handed to the view and is only cleared or appended to.
 */
package org.valtebex.warning.misschildren;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.Alert;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;

public class MissChildrenFindPresenter {
    private static final String TAG = "MissChildrenFindPresenter";
    private MissChildrenFindView mView;
    private CCSERConfig ccserConfig;
    private ArrayList<Alert> mList;
    /**
     * Page number sent as p. It is 1 after a new load and is increased by one before each
     * load-more.
     */
    private int page = 1;

    public MissChildrenFindPresenter(MissChildrenFindView view, Context context) {
        mView = view;
        ccserConfig = CCSERConfig.getInstance(context);
        mList = new ArrayList<>();
    }

    /**
     * isNew is final so that the asynchronous callbacks below can read the value for this request.
     */
    public void doLoadMissingChildren(final boolean isNew) {
        if (isNew) {
            page = 1;
        } else {
            page++;
        }

        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", ccserConfig.getToken());
        map.put("tokenid", ccserConfig.getTokenId());
        map.put("v", "1");
        map.put("p", page + "");
        // Every request sends the page number under p and a fixed 10 under ps.
        map.put("ps", "10");

        OkHttpClientManager.postAsyn("https://app.backend.example/Api/Versionport/missingSucceed", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
            @Override
            public void onError(Request request, Exception e) {
                // A failed refresh redraws the current rows and ends the refresh. A failed
                // load-more is reported to the view as having no more data.
                if(isNew){
                    mView.loadNewMissingChildren(mList);
                }else{
                    mView.showNoMoreData();
                }
                MyLog.e(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Alert>> response) {
                String str = response.getCode();
                switch (str) {
                    case "10000":
                        // The list is cleared only once a success code arrives, so a refresh that
                        // fails keeps the old rows.
                        if (isNew) {
                            mList.clear();
                        }
                        // Null entries in the result are skipped, so list positions match only
                        // non-null alerts.
                        for (Alert tmp : response.getResultCode()) {
                            if (tmp != null) {
                                mList.add(tmp);
                            }
                        }
                        if (isNew) {
                            mView.loadNewMissingChildren(mList);
                        } else {
                            mView.loadMoreMissingChildren(mList);
                        }
                        break;
                    // Code 20000 ends load-more with no more data, or empties the list on refresh.
                    // Any other code is logged, and a refresh still shows the current list.
                    case "20000":
                        if (isNew) {
                            mList.clear();
                            mView.loadNewMissingChildren(mList);
                        } else {
                            mView.showNoMoreData();
                        }
                        break;
                    default:
                        if (isNew) {
                            mView.loadNewMissingChildren(mList);
                        }
                        MyLog.d(TAG, response.getMessage());
                        break;
                }
            }
        });
    }

    /**
     * A position at or past the list size, for example a footer row, starts a load-more instead of
     * opening details.
     */
    public void doOpenMissingChildDetails(int position) {
        if (position < mList.size()) {
            Alert mAlter = mList.get(position);
            MyLog.d("打印wid", mAlter.getWid());
            mView.showMissingChildDetails(mAlter.getWid(), mAlter.getName());
        } else {
            doLoadMissingChildren(false);
        }
    }

}
