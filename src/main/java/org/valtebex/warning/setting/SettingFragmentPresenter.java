package org.valtebex.warning.setting;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.User_Info;
import org.valtebex.Bean.update;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragmentPresenter {
    private CCSERConfig ccserConfig;
    private Context context;
    private SettingFragmentView mView;

    private String TAG = "SettingFragmentPresenter";

    public SettingFragmentPresenter(Context context, SettingFragmentView mView) {
        this.context = context;
        this.mView = mView;
        ccserConfig = CCSERConfig.getInstance(context);
    }

    //获取用户信息
    public void getUserInfo() {
        Map<String, String> param = new HashMap<String, String>();
        String token = ccserConfig.getToken();
        param.put("ccserm", "YOUR_CCSERM_KEY");
        MyLog.d(TAG, "TOKEN present:" + (token != null));
        MyLog.d(TAG, "TOKENID present:" + (ccserConfig.getTokenId() != null));
        param.put("token", ccserConfig.getToken());
        param.put("tokenid", ccserConfig.getTokenId());
        String url = "https://api.alerts.example/Api/Userinfo/userMessage";
        OkHttpClientManager.postAsyn(url, param, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("code")) {
                        //返回用户信息
                        case "10000":
                            Gson gson = new Gson();
                            M_Bean<User_Info> m_alert_date = gson.fromJson(response, new TypeToken<M_Bean<User_Info>>() {
                            }.getType());
                            mView.initdata(m_alert_date.getResultCode());
                            break;
                        case "40000":
                            mView.TokenError();
                            break;
                        default:
                            mView.initdataFailed(jsonObject.getString("message"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    //获取是否有是阅读消息
    public void getisReader() {
        Map<String, String> param = new HashMap<String, String>();
        String token = ccserConfig.getToken();
        param.put("ccserm", "YOUR_CCSERM_KEY");
        param.put("token", ccserConfig.getToken());
        param.put("tokenid", ccserConfig.getTokenId());
        param.put("v", "1");
        OkHttpClientManager.postAsyn("https://api.alerts.example/Api/message/messageSum", param, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG,e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> m_bean) {
                if(m_bean.getCode().equals("10000"))
                {
                    int num= Integer.parseInt(m_bean.getResultCode());
                    mView.getReadSuccessed(num);
                }else {

                    MyLog.d(TAG,m_bean.getCode()+m_bean.getMessage());

                }

            }
        });
    }
    //检测更新
    public void  doCheckUpdate()
    {
        String channel= GeneralUtil.getChannelCode(context);
        MyLog.d("检查渠道号",channel);
        Map<String, String> param = new HashMap<String, String>();
        param.put("ccserm", "YOUR_CCSERM_KEY");
        param.put("ver","5");
        param.put("channel",channel);
        OkHttpClientManager.postAsyn("https://api.alerts.example/Api/Update/channelUpdate", param, new OkHttpClientManager.ResultCallback<M_Bean<update>>() {
            @Override
            public void onError(Request request, Exception e)
            {
                MyLog.w(TAG,e.toString());
                mView.initdataFailed("当前版本已经是最新版无需更新。");
            }

            @Override
            public void onResponse(M_Bean<update> response)
            {
                switch (response.getCode())
                {
                    case "10000"://需要更新
                        String apkUrl = response.getResultCode().getLink();
                        MyLog.d(TAG, "更新数据" +  response.getResultCode().getForce() + "==" +  response.getResultCode().getVer() + "==" + response.getResultCode().getLink());
                        //有可能需要更新
                        mView.needUpdate(apkUrl,response.getResultCode().getForce(), response.getResultCode().getVer());
                        break;

                   default://不用更新
                       MyLog.w(TAG, "不用更新");
                       break;
                }
            }
        },"update");
    }
}
