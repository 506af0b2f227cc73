/*
 * Sends guardian changes for one child to the server and reports the results back through
 * AddGuardianView. Each request reads the child id from the view at call time, and the phone too
 * when adding. It adds the token and token id from CCSERConfig and posts the form asynchronously
 * with OkHttpClientManager. A reply counts as a success only when its code equals "10000". Moving
 * custody chains a second request, getCustody, which reloads the child's guardians and hands the
 * new list to MoveSuccessed.
 */
package org.valtebex.warning.ChildrenArchive;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.Children;
import org.valtebex.Bean.Custody;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.warning.R;

public class AddGuardianPresenter {

    private AddGuardianView mView;
    private String TAG = "AddGuardianPresenter";
    private CCSERConfig ccserConfig;
    /**
     * Holds the guardian list from the last successful getCustody reply; it starts null and is
     * written only there.
     */
    private ArrayList<Custody> custodyArrayList;

    public AddGuardianPresenter(AddGuardianView mView,Context context) {
        this.mView = mView;
        this.ccserConfig = CCSERConfig.getInstance(context);
    }

    public void addGuardian(){
        String cid = mView.getCid();
        String phone = mView.getPhone();
        MyLog.d(TAG,"手机号："+phone);
        // An invalid number ends the call with an error string resource, and no request is sent.
        if (!GeneralUtil.isPhoneNum(phone)){
            mView.ShowSome(R.string.phone_type_error);
        }else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("ccserm", "YOUR_CCSERM_KEY");
            params.put("token", ccserConfig.getToken());
            params.put("tokenid", ccserConfig.getTokenId());
            params.put("tla",phone);
            params.put("cid",cid);
            params.put("v","2");
            OkHttpClientManager.postAsyn("https://app.service.example/Api/Versionport/familyChildmessage", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                @Override
                public void onError(Request request, Exception e) {
                    // Network failures reach the user through the same AddFaided path as a refusal
                    // from the server, showing the exception message instead of a server message.
                    mView.AddFaided(e.getMessage());

                }

                @Override
                public void onResponse(M_Bean<String> baseBean) {
                    // Only code "10000" counts as success. AddSuccessed receives no data, so this
                    // call does not refresh the guardian list on screen.
                    if (baseBean.getCode().equals("10000")) {
                       mView.AddSuccessed();
                    } else {
                        mView.AddFaided(baseBean.getMessage());
                    }
                }
            });
        }
    }
    public void deleteCustody(String cuid){
        String cid = mView.getCid();
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        // The server takes the guardian's id as uid and the child id as chldid, the same pair
        // moveCustody sends.
        params.put("uid",cuid);
        params.put("chldid",cid);
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Family/delCustody", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                mView.ShowResponse(e.getMessage());

            }

            @Override
            public void onResponse(M_Bean<String> baseBean) {
                // The server message is shown on both outcomes. Only success also removes the row
                // on screen, so a refusal leaves the list unchanged.
                if (baseBean.getCode().equals("10000")) {
                    mView.ShowResponse(baseBean.getMessage());
                    mView.DeleteSuccessed(cuid);
                } else {
                    mView.ShowResponse(baseBean.getMessage());
                }
            }
        });
    }
    public void moveCustody(String cuid){
        String cid = mView.getCid();
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("uid",cuid);
        params.put("chldid",cid);
        MyLog.d(TAG,cuid+"小孩："+cid);
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Family/moveCustody", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                mView.ShowResponse(e.getMessage());

            }

            @Override
            public void onResponse(M_Bean<String> baseBean) {
                if (baseBean.getCode().equals("10000")) {
                    mView.ShowResponse(baseBean.getMessage());
                    // The list is fetched again only after the move succeeds. getCustody is
                    // asynchronous, so starting it any earlier could return the guardians as they
                    // were before the move.
                    getCustody();
                } else {
                    mView.ShowResponse(baseBean.getMessage());
                }
            }
        });
    }
    /**
     * 交换监护权成功之后再获取一次数据获取完成之后更新listview
     */
    public void getCustody(){
        String cid = mView.getCid();
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("chldid", cid);
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Family/chldMessage", params, new OkHttpClientManager.ResultCallback<M_Bean<Children>>() {
            // Errors and non-"10000" codes are dropped without telling the view, so a failed
            // reload leaves the old list on screen even after a successful move.
            @Override
            public void onError(Request request, Exception e) {
            }

            @Override
            public void onResponse(M_Bean<Children> baseBean) {
                if (baseBean.getCode().equals("10000")) {
                    custodyArrayList = baseBean.getResultCode().getCustody();
                    mView.MoveSuccessed(custodyArrayList);
                }
            }
        });
    }
}
