/*
 * Holds the network steps of the phone-change screen, reading input from a ChangeUserPhoneView and
 * reporting results back to it. getCode checks the number's format and requests an SMS code.
 * dobind checks that both fields are non-empty and posts the change with the session token and
 * token id from CCSERConfig. Only code "10000" counts as success; other replies pass the server
 * message to the view, and request failures are only logged.
 */
package org.valtebex.warning.person;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.warning.R;

public class ChangeUserPhonePresenter {
    private static final String TAG = "ChangeUserPhonePresenter";
    private ChangeUserPhoneView mView;
    private CCSERConfig ccserConfig;
    /**
     * The context serves only to obtain the CCSERConfig instance. The view is kept for every later
     * callback.
     */
    public ChangeUserPhonePresenter(ChangeUserPhoneView view, Context context) {
        mView = view;
        ccserConfig = CCSERConfig.getInstance(context);
    }
    public void getCode(String type) {
        String phoneNo = mView.getPhoneNumber();

        // An invalid number shows a toast and sends nothing, so the view's countdown never starts.
        if (!GeneralUtil.isPhoneNum(phoneNo)) {
            mView.showToast(R.string.phone_type_error);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile", phoneNo);
            params.put("ccserm", "YOUR_CCSERM_KEY");
            params.put("type",type);
            String getcodeurl = "https://app.warning.example/Api/Public/getCode";
            // Failures go only to the log. The view is not told, so the user sees nothing for
            // them.
            OkHttpClientManager.postAsyn(getcodeurl, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                @Override
                public void onError(Request request, Exception e) {
                    MyLog.e(TAG, e.toString());
                }

                @Override
                public void onResponse(M_Bean<String> response) {
                    if(response.getCode().equals("10000")) {
                        // The view starts its countdown before the success toast is shown.
                        mView.getPhoneNumberSuccess();
                        mView.showToast(R.string.message_successed);

                    } else {
                        mView.showError(response.getMessage());
                    }
                }
            });
        }
    }

    public void dobind(){
        final String phone = mView.getPhoneNumber();
        String code = mView.getAuthCode();
        // If either field is empty, one shared toast is shown and no request is made. The number's
        // format is not rechecked here.
        if ((GeneralUtil.isEmpty(code))||(GeneralUtil.isEmpty(phone))) {
            mView.showToast(R.string.besure_message);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token",ccserConfig.getToken());
            params.put("tokenid", ccserConfig.getTokenId());
            params.put("ccserm", "YOUR_CCSERM_KEY");
            params.put("mobile", phone);
            params.put("code", code);
            // credentials are masked in the log
            for(String key:params.keySet()) {
                // These four values appear as "***" in the log, so mobile is the only value
                // written in full.
                boolean secret = key.equals("token") || key.equals("tokenid") || key.equals("ccserm") || key.equals("code");
                MyLog.d(TAG, key + " == " + (secret ? "***" : params.get(key)));
            }

            OkHttpClientManager.postAsyn("https://app.warning.example/Api/Userinfo/revisemobile", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                @Override
                public void onError(Request request, Exception e) {
                    MyLog.e(TAG, e.toString());
                    e.printStackTrace();
                }

                @Override
                public void onResponse(M_Bean<String> response) {
                    if (response.getCode().equals("10000")) {
                        // The view saves the typed number and closes; nothing is stored here.
                        mView.bindSucceed();

                    } else {
                        MyLog.d("REGISTER", response.getMessage() + response.getCode());
                        mView.showError(response.getMessage());
                    }
                }
            });
        }
    }
}
