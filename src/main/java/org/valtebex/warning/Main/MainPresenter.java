package org.valtebex.warning.Main;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.SucceedChild;
import org.valtebex.Bean.update;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;

public class MainPresenter {
    private Context context;
    private MainView mView;
    private CCSERConfig ccserConfig;
    private String TAG = "MainPresenter";

    public MainPresenter( Context context, MainView mView) {
        this.context = context;
        this.mView = mView;
        ccserConfig = CCSERConfig.getInstance(context);
    }

    public void doLonLat(){
        MyLog.d(TAG, "开始检查登录接口");
        final Map<String, String> params = new HashMap<String, String>();
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("lat", ccserConfig.getLatitude() + "");
        params.put("lon", ccserConfig.getLongitude() + "");
        MyLog.d("检查当前线程",Thread.currentThread().getName());
        MyLog.d("检查访问的网址","https://app.service.example/Api/Userinfo/userLonLat");
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Userinfo/userLonLat", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, "登录错误");
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()) {
                    //登录成功
                    case "10000":
                        MyLog.d(TAG, "登陆成功");
                        break;
                    //账号验证失败，强制重新登录
                    case "40000":
                        MyLog.d(TAG, "登陆失败");
                        mView.LoginFailed();
                        break;
                }
            }

        }, "login");
    }


    public void doCheckUpdate() {
        String channel = GeneralUtil.getChannelCode(context);
        MyLog.d("检查渠道号", channel);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("ver", "5");
        params.put("channel", channel);
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Update/channelUpdate", params, new OkHttpClientManager.ResultCallback<M_Bean<update>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.w("检查更新", e.toString());
            }

            @Override
            public void onResponse(M_Bean<update> response) {
                if (response.getCode().equals("10000")) {
                    String apkUrl = response.getResultCode().getLink();
                    MyLog.d(TAG, "更新数据"+response.getResultCode().getForce()+"=="+response.getResultCode().getVer()+"=="+response.getResultCode().getLink());
                    mView.needUpdate(apkUrl, response.getResultCode().getForce(), response.getResultCode().getVer());
                } else {
                    MyLog.w(TAG, "不用更新");
                }

            }
        }, "update");

    }

    public void getisReader() {
        final Map<String, String> params = new HashMap<String, String>();
        String token = ccserConfig.getToken();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("v",1+"");
        OkHttpClientManager.postAsyn("https://app.service.example/Api/message/messageSum", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                if (response.getCode().equals("10000")) {
                    int nums = Integer.parseInt(response.getResultCode());
                    mView.getReadSuccessed(nums);
                } else {
                    MyLog.d(TAG, response.getCode() + response.getMessage());
                }
            }
        });
    }

    public void getChildNum() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("v", "4");
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Versionport/succeedChild", params, new OkHttpClientManager.ResultCallback<M_Bean<SucceedChild>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d("找回儿童数量为：", "失败啊");
            }

            @Override
            public void onResponse(M_Bean<SucceedChild> response) {
                if (response.getCode().equals("10000")) {
                    MyLog.d("找回儿童数量为：", response.getResultCode().getSucceed());
                    ccserConfig.saveChildrenNum(response.getResultCode().getSucceed());
                } else {
                    MyLog.w(TAG, "不用更新");
                }

            }
        }, "update");
    }

}
