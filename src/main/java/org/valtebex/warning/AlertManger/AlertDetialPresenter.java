/*
 * Drives the alert detail screen. Request methods build a form from the stored token and tokenid
 * plus values taken mostly from the AlertDetialView, post it asynchronously through
 * OkHttpClientManager, and report the outcome back through the view. Wherever a response is acted
 * on, the code "10000" marks success. Clue paging keeps state between calls: the page number and
 * the accumulated clue list live in the presenter, and reply treats the position just past the
 * list as a request for the next page.
 */
package org.valtebex.warning.AlertManger;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.AlertDetial;
import org.valtebex.Bean.Clue;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;

public class AlertDetialPresenter {
    private String TAG = "AlertDetialPresenter";
    private AlertDetialView alertDetialView;
    private Context context;
    private CCSERConfig ccserConfig;

    /**
     * Page number sent as "p". doLoadClue resets it to 1 for a fresh load and advances it before
     * each further request.
     */
    private int page = 1;

    //存储线索列表
    private ArrayList<Clue> list;

    public AlertDetialPresenter(AlertDetialView alertDetialView, Context context) {
        this.alertDetialView = alertDetialView;
        this.context = context;
        ccserConfig = CCSERConfig.getInstance(context);

        // The presenter owns this clue list and hands the same instance to the view on every load,
        // so the view always sees the whole accumulated list.
        list = new ArrayList<Clue>();
    }

    //获取预警详情
    public void getAlertDetial() {
        // Fetches one alert by the view's wid. On success the decoded AlertDetial goes to the
        // view, and a network error calls getAlertDetiaFailde. Any other response code is only
        // logged, so the view gets no callback.
        String wid = alertDetialView.getWid();

        Map<String, String> maps = new HashMap<>();
        maps.put("token", ccserConfig.getToken());
        maps.put("tokenid", ccserConfig.getTokenId());
        maps.put("ccserm", "YOUR_CCSERM_KEY");
        maps.put("wid", wid);
        final String url = "https://api.alert.example/Api/Warning/singleWarning";
        OkHttpClientManager.postAsyn(url, maps, new OkHttpClientManager.ResultCallback<M_Bean<AlertDetial>>() {

            @Override
            public void onError(Request request, Exception e) {
                alertDetialView.getAlertDetiaFailde();
            }

            @Override
            public void onResponse(M_Bean<AlertDetial> bean) {
                if (bean.getCode().equals("10000")) {
                    alertDetialView.getAlertDetiaSuccessed(bean.getResultCode());
                } else {
                    MyLog.d("AlertDetailInfoActivity", bean.getMessage());
                }
            }
        });
    }


    //获取线索列表数据
    public void doLoadClue(final boolean isNew) {
        // A fresh load empties the list and restarts at page 1. A further load moves to the next
        // page before the request is sent. For example, one fresh load followed by two further
        // loads requests p=1, p=2 and p=3.
        if (isNew) {
            list.clear();
            page = 1;
        } else {
            page += 1;
        }

        String wid = alertDetialView.getWid();
        String ctype = alertDetialView.getctype();
        Map<String, String> maps = new HashMap<>();
        maps.put("token", ccserConfig.getToken());
        maps.put("tokenid", ccserConfig.getTokenId());
        maps.put("ccserm", "YOUR_CCSERM_KEY");
        maps.put("wid", wid);
        maps.put("ctype", ctype);
        maps.put("p", page + "");
        maps.put("ps", "5" );
        final String url = "https://api.alert.example/Api/Warning/replyWlist";

        MyLog.d("ceshi", ccserConfig.getTokenId());
        OkHttpClientManager.postAsyn(url, maps, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Clue>>>() {

            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG, e.toString());
                // On a network error, a fresh load still gives the view the list, which is now
                // empty after the clear above. A further load is reported as no more clues.
                if (isNew) {
                    alertDetialView.LoadNewClueList(list);
                } else {
                    alertDetialView.ShowNoMoreClue();
                }
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Clue>> bean) {
                switch (bean.getCode()) {
                    case "10000": {
                        // New clues are appended. With five clues already shown and three
                        // returned, LoadMoreClueList receives the same list, now holding eight.
                        for (Clue clue : bean.getResultCode()) {
                            list.add(clue);
                        }

                        if (isNew) {
                            alertDetialView.LoadNewClueList(list);
                        } else {
                            alertDetialView.LoadMoreClueList(list);
                        }
                        break;
                    }
                    // Code "20000" ends paging: the view is told there are no more clues, and the
                    // list is left as it was.
                    case "20000": {
                        alertDetialView.ShowNoMoreClue();
                        break;
                    }
                    default:
                        MyLog.d("加载失败", bean.getMessage());
                }
            }
        });
    }

    //关注
    public void addFollow() {
        // Follows the alert by wid. On success the server's result string goes to FollowFinish. A
        // network error or any other code calls FollowFailed.
        String wid = alertDetialView.getWid();
        Map<String, String> maps = new HashMap<>();
        maps.put("ccserm", "YOUR_CCSERM_KEY");
        maps.put("wid", wid);
        maps.put("token", ccserConfig.getToken());
        maps.put("tokenid", ccserConfig.getTokenId());
        final String url = "https://api.alert.example/Api/Warning/focusWarning";
        OkHttpClientManager.postAsyn(url, maps, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                alertDetialView.FollowFailed();
            }

            @Override
            public void onResponse(M_Bean<String> bean) {
                if (bean.getCode().equals("10000")) {
                    String resultCode = bean.getResultCode();
                    alertDetialView.FollowFinish(resultCode);
                } else {
                    alertDetialView.FollowFailed();
                }
            }
        });
    }

    //修改补充信息
    public void updatemoremessage() {
        // Saves the view's supplementary text for this alert. An empty mend is rejected before any
        // request is built, and a message is shown through ShowSomeError.
        String wid = alertDetialView.getWid();
        String mend = alertDetialView.getMend();

        if (GeneralUtil.isEmpty(mend)) {
            alertDetialView.ShowSomeError("补充信息不能为空");
            return;
        }

        Map<String, String> maps = new HashMap<>();
        maps.put("wid", wid);
        maps.put("ccserm", "YOUR_CCSERM_KEY");
        maps.put("mend", mend);
        maps.put("token", ccserConfig.getToken());
        maps.put("tokenid", ccserConfig.getTokenId());
        MyLog.d(TAG, "wid" + wid + "mend" + mend);
        final String url = "https://api.alert.example/Api/Warning/alterwarning";
        OkHttpClientManager.postAsyn(url, maps, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> bean) {
                if (bean.getCode().equals("10000")) {
                    alertDetialView.updatesuccessed();
                } else {
                    // On failure the response's result field, not its message, is shown as the
                    // error text.
                    alertDetialView.ShowSomeError(bean.getResultCode());
                }
            }
        });

    }

    //关闭预警
    public void closeAlert(final int type) {
        // Closes the alert with the given type, sending the location and address stored in
        // CCSERConfig as outlon, outlat and outress. Only the success code reaches the view,
        // through closeAlertSuccessed. Errors and other codes leave the view without a callback.
        final String wid = alertDetialView.getWid();
        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", ccserConfig.getToken());
        map.put("tokenid", ccserConfig.getTokenId());
        map.put("wid", wid);
        map.put("outlon", ccserConfig.getLongitude() + "");
        map.put("outlat", ccserConfig.getLatitude() + "");
        map.put("outress", ccserConfig.getUserAddress());
        map.put("type", type + "");
        String url = "https://api.alert.example/Api/Warning/closewarning";
        OkHttpClientManager.postAsyn(url, map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
            }

            @Override
            public void onResponse(M_Bean<String> bean) {
                MyLog.d(TAG, bean.getMessage());
                if (bean.getCode().equals("10000")) {
                    alertDetialView.closeAlertSuccessed();
                }
            }
        });

    }


    //评论
    public void reply(int position) {

        // A position equal to the list size is the row just after the last clue, for example
        // position 5 with five clues. It calls start on the view and loads the next page. A lower
        // position replies to that clue, but only for a logged-in user. A position above the size
        // makes list.get throw IndexOutOfBoundsException.
        if (position == list.size()) {
            alertDetialView.start();
            doLoadClue(false);
        } else {
            if (!ccserConfig.getIsLogin()) {
                alertDetialView.nologin();
                return;
            }
            Clue clue = list.get(position);
            String uid = clue.getUid();
            String nickname = clue.getNickname();
            alertDetialView.reply(uid, nickname);
        }
    }


    //标记消息已读
    public void clear(String mid) {
        // Marks message mid as read, with v set to 1. The outcome is logged only on error and is
        // not passed to the view.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", ccserConfig.getToken());
        map.put("tokenid", ccserConfig.getTokenId());
        map.put("mid", mid);
        map.put("v", "1");

        OkHttpClientManager.postAsyn("https://api.alert.example/Api/message/messageRead", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> bean) {
                switch (bean.getCode()) {
                    case "10000": {

                    }
                    default: {

                    }
                }
            }
        });
    }
}
