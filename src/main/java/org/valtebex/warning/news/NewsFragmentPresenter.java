/*
 * Fetches news pages of five items from the news list endpoint and reports them to a
 * NewsFragmentView. initdata(true) restarts at page 1 and ends in LoadSuccessed; initdata(false)
 * asks for the next page and ends in LoadMoreSuccessed. The same newslist is cleared and refilled
 * on every call, so the view must copy it before the next request.
 */
package org.valtebex.warning.news;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.News;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;

public class NewsFragmentPresenter {
    private NewsFragmentView mview;
    /**
     * Last page number requested, starting at 1.
     */
    private int page = 1;
    private ArrayList<News> newslist;
    private Context context;

    public NewsFragmentPresenter(NewsFragmentView view, Context context) {
        this.mview = view;
        this.context = context;
        newslist = new ArrayList<>();

    }

    public void initdata(final boolean flag) {
        newslist.clear();
        if (flag) {
            page = 1;
        } else {
            // The page advances before the request is sent, e.g. from 1 to 2 on the first
            // load-more, whatever the response turns out to be.
            page++;
        }
        Map<String, String> params = new HashMap<>();
        params.put("p", page + "");
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("ps", "5");
        params.put("token", CCSERConfig.getInstance(context).getToken());
        params.put("tokenid", CCSERConfig.getInstance(context).getTokenId());
        OkHttpClientManager.postAsyn("https://app.warning-api.example/Api/News/newsList", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<News>>>() {
            @Override
            public void onError(Request request, Exception e) {
                mview.showError();
                // A failed load-more also ends the frame's load-more state through showNoMore.
                if (!flag) mview.showNoMore();
            }

            @Override
            public void onResponse(M_Bean<ArrayList<News>> response) {
                switch (response.getCode()) {
                    // Code "10000" carries items and "20000" means no more pages; other codes are
                    // only logged and no view method is called.
                    case "10000":
                        for (News item : response.getResultCode()) {
                            if (item != null) {
                                newslist.add(item);
                            }
                        }
                        if (flag) {
                            mview.LoadSuccessed(newslist);
                        } else {
                            mview.LoadMoreSuccessed(newslist);
                        }
                        break;
                    case "20000":
                        mview.showNoMore();
                        break;
                    default:

                        MyLog.d("加载失败", response.getMessage());
                        break;
                }
            }
        });

    }
}
