/*
 * Performs the two registration requests, getting an SMS code and creating the user, using input
 * read from a RegisterView and reporting every outcome back to it. Both requests validate locally
 * first, then post form parameters asynchronously through OkHttpClientManager. A response code of
 * "10000" means success, and any other code passes the server's message to the view. The context
 * passed to the constructor is not kept.
 */
package org.valtebex.warning.LoginAndRegister;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.warning.R;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPresenter {
    private RegisterView mView;
    private static final String TAG = "getauthcode";

    public RegisterPresenter(RegisterView view, Context mContext) {
        mView = view;
    }

    /**
     * 获取短信验证码
     *
     * @param type 验证码类型，如 register 注册
     */
    public void getCode(String type) {
        // Any earlier code request that is still pending is cancelled through the "getcode" tag,
        // which is also given to the new request below, so only the latest tap gets an answer.
        OkHttpClientManager.cancelTag("getcode");
        final String phone_number = mView.getPhoneNumber();
        // A number that fails GeneralUtil.isPhoneNum only produces a toast; no request is sent.
        if (!GeneralUtil.isPhoneNum(phone_number)) {
            mView.showToast(R.string.phone_type_error);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("ccserm", "YOUR_CCSERM_KEY");
            params.put("mobile", phone_number);
            params.put("type", type);
            OkHttpClientManager.postAsyn("https://app.service.example/Api/Public/getCode", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {

                @Override
                public void onError(Request request, Exception e) {
                    // Only timeouts and connection failures reach the view; other errors are only
                    // logged.
                    if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                        mView.showNetWorkError();
                    }
                    MyLog.e("获取验证码", e.toString());
                    e.printStackTrace();
                }

                @Override
                public void onResponse(M_Bean<String> info) {
                    // "20000" and every other non-success code are handled the same way: the
                    // server's message is shown.
                    switch (info.getCode()) {
                        case "10000"://成功
                            mView.getPhoneNumberSuccess();
                            break;
                        case "20000"://失败
                            mView.getAuthCodeFaild(info.getMessage());
                            break;
                        default:
                            mView.getAuthCodeFaild(info.getMessage());
                            break;
                    }
                }
            }, "getcode");
        }
    }

    /**
     * 注册用户
     */
    public void doRegister() {
        String phone_number = mView.getPhoneNumber();
        String authCode = mView.getAuthCode();
        // The value sent is the password after GeneralUtil.ToMD5, while the emptiness check below
        // tests the raw password.
        String psw = GeneralUtil.ToMD5(mView.getPassword());
        // If any field is empty, the besure_message toast is shown; through showToast this also
        // closes the progress dialog the activity opened.
        if (GeneralUtil.isEmpty(authCode) || GeneralUtil.isEmpty(mView.getPassword()) || GeneralUtil.isEmpty(phone_number)) {
            mView.showToast(R.string.besure_message);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("ccserm","YOUR_CCSERM_KEY");
            params.put("mobile", phone_number);
            params.put("code", authCode);
            params.put("pwd", psw);
            params.put("type", "3");
            params.put("v", "1");

            OkHttpClientManager.postAsyn("https://app.service.example/Api/Versionport/userRegister", params, new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onError(Request request, Exception e) {
                    // Every error reaches the view, as a network message or a generic failure, so
                    // the progress dialog is always closed.
                    if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                        mView.showNetWorkError();
                    } else {
                        mView.registerFaild("注册失败,请重试");
                    }
                }

                @Override
                public void onResponse(String response) {
                    // The body is parsed here as JSON. A malformed body, or one missing "code" or
                    // "message", throws JSONException and shows the generic failure text.
                    try {
                        JSONObject object = new JSONObject(response);
                        switch (object.getString("code")){
                            case "10000"://成功
                                mView.registerSucceed();
                                break;
                            default:
                                mView.registerFaild( object.getString("message"));
                                break;
                        }

                    } catch (JSONException e) {
                        mView.registerFaild("注册失败,请重试");
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
