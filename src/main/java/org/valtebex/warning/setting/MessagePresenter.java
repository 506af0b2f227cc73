/*
 * Loads the message list from the server ten items per page, keeps the loaded items in mList and
 * reports each outcome through MessageView. doLoadMessage(true) restarts at page 1 and replaces
 * the items, while doLoadMessage(false) fetches the next page and appends to them. doOpenMessage
 * hands a loaded item to the view and then marks it read with clear(mid, position). clear() with
 * no arguments empties every message on the server. Each request carries the token and token id
 * from CCSERConfig, and replies arrive in asynchronous OkHttpClientManager callbacks that change
 * mList and then the view.
 */
package org.valtebex.warning.setting;

import android.content.Context;
import android.content.Intent;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.Message;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;

public class MessagePresenter {

    private MessageView mView;
    private static final String TAG = "MessagePresenter";
    /**
     * The one store of loaded messages. The same instance goes to loadNewMessage and
     * loadMoreMessage, and doOpenMessage indexes it by list position.
     */
    private ArrayList<Message> mList;
    private int page = 1;
    private CCSERConfig ccserConfig;
    private Context context;

    public MessagePresenter(MessageView mView,Context cx) {
        this.mView = mView;
        mList = new ArrayList<Message>();
        this.context = cx;
        ccserConfig = CCSERConfig.getInstance(cx);
    }

    public void doLoadMessage(final boolean isNew) {
        // A refresh resets to page 1 before sending and empties the list once the answer arrives.
        // A load-more advances page before sending, and an error does not roll it back.
        if (isNew) {
            page = 1;
        } else {
            page++;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        // p is the page number and ps the page size. After a refresh and two load-mores, page is 3
        // and the request asks for items 21 to 30.
        params.put("p", page + "");
        params.put("ps", "10");
        params.put("v", "4");

        OkHttpClientManager.postAsyn("https://app.example/Api/message/messageList", params,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Message>>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.d(TAG, e.toString());
                        if (isNew) {
                            // A failed refresh drops the old items before showing the empty state,
                            // so stale rows are not left behind.
                            mList.clear();
                            mView.loadMessageFaild();
                        } else {
                            mView.showNoMoreData();
                        }
                        MyLog.e(TAG, e.toString());
                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<Message>> response) {
                        MyLog.d(TAG, "请求结果" + response.getCode() + response.getMessage());
                        // The list is cleared before the code is checked, so a refresh answered
                        // with "20000" or any other code also leaves mList empty.
                        if (isNew)
                            mList.clear();
                        switch (response.getCode()) {
                            case "10000":
                                for (Message m : response.getResultCode()) {
                                    // Null entries are skipped, so a page can add fewer than ten
                                    // items.
                                    if (m == null)
                                        continue;
                                    mList.add(m);
                                }
                                if (isNew) {
                                    // A refresh whose entries were all null counts as empty and
                                    // shows the empty state.
                                    if (mList.size() > 0){
                                        mView.loadNewMessage(mList);
                                    }else {
                                        mView.loadMessageFaild();
                                    }
                                } else {
                                    // Called even when the page added no items; only "20000" or an
                                    // error reports that there is no more data.
                                    mView.loadMoreMessage(mList);
                                }
                                break;
                            // "20000" means there is nothing more to show. Any other code is logged,
                            // its message shown, and handled like a failed request.
                            case "20000":
                                if (isNew) {
                                    mView.loadMessageFaild();
                                } else {
                                    mView.showNoMoreData();
                                }
                                break;
                            default:
                                MyLog.d(TAG, response.getMessage());
                                if (isNew) {
                                    mView.loadMessageFaild();
                                } else {
                                    mView.showNoMoreData();
                                }
                                mView.showMessage(response.getMessage());
                        }
                    }
                });

    }

    public void doOpenMessage(int position) {
        // A position beyond the loaded items, for example 10 when ten are loaded, triggers a
        // next-page load.
        if (position < mList.size()) {
            Message m = mList.get(position);
            mView.showMessageDetails(m.getWid(), m.getType(), m.getContent());
            // The view is opened first. The read request follows with the same position, which
            // later selects the row to redraw.
            clear(m.getMid(),position);
        } else {
            doLoadMessage(false);
        }
    }

    public void clear(String mid,int position){
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("ccserm", "YOUR_CCSERM_KEY");
        hashMap.put("token",ccserConfig.getToken());
        hashMap.put("tokenid",ccserConfig.getTokenId());
        hashMap.put("mid",mid);
        hashMap.put("v","1");

        OkHttpClientManager.postAsyn("https://app.example/Api/message/messageRead", hashMap, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG,e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()){
                    case "10000":
                        // When mid is empty, the local list is emptied, an "update" broadcast with
                        // status "2" is sent and the empty state is shown.
                        if (mid.equals("")){
                            mList.clear();
                            Intent intent = new Intent();
                            intent.setAction("update");
                            intent.putExtra("status","2");
                            context.sendBroadcast(intent);
                            mView.loadMessageFaild();
                        }else {
                            // If items are still loaded, only the read row is redrawn; if none
                            // are, the empty state is shown.
                            if (mList.size() == 0){
                                mView.loadMessageFaild();
                            }else {
                                mView.biaojisuccessful(position);
                            }
                        }
                        break;
                    default:
                        // Any other code only shows the server's message. Request errors are only
                        // logged.
                        mView.showMessage(response.getMessage());
                }
            }
        });
    }
    /**
     * On success the local list is emptied and the empty state shown. Other codes show the
     * server's message, and request errors are only logged.
     */
    public void clear(){
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("ccserm", "YOUR_CCSERM_KEY");
        hashMap.put("token",ccserConfig.getToken());
        hashMap.put("tokenid",ccserConfig.getTokenId());
        hashMap.put("v","1");

        OkHttpClientManager.postAsyn("https://app.example/Api/message/messageEmpty", hashMap, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG,e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()){
                    case "10000":
                        mList.clear();
                        mView.loadMessageFaild();
                        break;
                    default:
                        mView.showMessage(response.getMessage());
                }
            }
        });
    }
}
