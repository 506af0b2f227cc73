/*
 * Presenter behind the forgotten-password screen. It reads input through ForgetPasswordView, posts
 * form requests with OkHttpClientManager and reports results through view callbacks. getCode
 * checks the phone number and requests a verification code, cancelling any earlier pending code
 * request. doReset checks that all three fields are filled, hashes the password and posts the
 * reset. The server reports success with the code "10000", and a successful reset reply carries a
 * token pair that is saved in CCSERConfig before the view hears of it.
 */
package org.valtebex.warning.LoginAndRegister;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.login;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordPresenter {
    private static final String TAG="ForgetPasswordPresenter";
    private ForgetPasswordView mView;
    private CCSERConfig ccserConfig;
    private Context mContext;

    public ForgetPasswordPresenter(ForgetPasswordView mView, Context mContext){
        this.mView=mView;
        this.mContext=mContext;
        // The config singleton is used only by doReset, which saves the returned token and token
        // id in it.
        ccserConfig=CCSERConfig.getInstance(mContext);
    }
    public void getCode(String type){
        // Cancels any earlier request carrying the "getcode" tag, which is the tag given as the
        // last argument of postAsyn below, so only the newest request can call back into the view.
        OkHttpClientManager.cancelTag("getcode");
        String mobile=mView.getPhoneNumber();
        // An invalid number gets a toast and nothing else: no request is sent and the countdown
        // does not start.
        if(!GeneralUtil.isPhoneNum(mobile)){
            mView.showToast(R.string.phone_type_error);
            return;
        }else {
            Map<String,String> params=new HashMap<>();
            params.put("ccserm", "YOUR_CCSERM_KEY");
            params.put("mobile",mobile);
            params.put("type",type);
            OkHttpClientManager.postAsyn("https://api.example/Api/Public/getCode",params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                @Override
                public void onError(Request request, Exception e) {
                    MyLog.e(TAG,e.toString());
                    // Only timeouts and connection failures get a toast, shown through the
                    // application context; other errors are only logged, and the code button stays
                    // enabled because the countdown never started.
                    if (e instanceof SocketTimeoutException ||e instanceof ConnectException){
                        ToastShow.getInstance(CcserApplication.context).toastShow("网络异常,请稍后重试");
                    }
                }

                @Override
                public void onResponse(M_Bean<String> response) {

                    // On success the view starts its countdown and shows a confirmation; any other
                    // code passes the server's message to getAuthCodeFaild.
                    if (response.getCode().equals("10000")) {
                        mView.getPhoneNumberSuccess();
                        mView.showToast(R.string.message_successed);

                    }else {
                        MyLog.d("REGISTER",response.getMessage());
                        mView.getAuthCodeFaild(response.getMessage());
                    }

                }
            },"getcode");
        }
    }public void doReset(){
        String mobile=mView.getPhoneNumber();
        String code=mView.getAuthCode();
        String pwd1=mView.getPassword();

        // All three fields must be non-empty by GeneralUtil.isEmpty; otherwise a toast is shown
        // and the progress dialog the activity started is dismissed.
        if(!GeneralUtil.isEmpty(code) && !GeneralUtil.isEmpty(pwd1) && !GeneralUtil.isEmpty(mobile)){
            // Only the hash from GeneralUtil.ToMD5 is sent, under both pwd1 and pwd2, so the two
            // values always match.
            pwd1=GeneralUtil.ToMD5(pwd1);
            Map<String,String> params=new HashMap<>();
            params.put("ccserm", "YOUR_CCSERM_KEY");
            params.put("mobile",mobile);
            params.put("code",code);
            params.put("pwd1",pwd1);
            params.put("pwd2",pwd1);
            params.put("v","1");

            OkHttpClientManager.postAsyn("https://api.example/Api/Versionport/userfind", params, new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onError(Request request, Exception e) {
                    MyLog.e(TAG,e.toString());
                    if (e instanceof SocketTimeoutException ||e instanceof ConnectException){
                        mView.showNetWorkError();
                    }else {
                        mView.resetFaild("重置密码失败,请重试");
                        mView.StopProsgress();
                    }
                    e.printStackTrace();
                }
                @Override
                public void onResponse(String response) {
                    try{
                        // The reply is first read as plain JSON to get the code; the full typed
                        // parse happens only on success.
                        JSONObject jsonObject= new JSONObject(response);
                        String code_string=jsonObject.getString("code");
                        switch (code_string){
                            case "10000":
                                MyLog.d("LoginPrester","检查是否登录成功");
                                // The anonymous TypeToken keeps the generic type M_Bean<login>, so
                                // Gson builds a login object for getResultCode.
                                M_Bean<login> login_M_Bean = new Gson().fromJson(response, new TypeToken<M_Bean<login>>() {}.getType());
                                login loginReturn=login_M_Bean.getResultCode();

                                // The token and token id are saved before resetSucceed, so they
                                // are already stored when the success dialog appears.
                                ccserConfig.saveToken(loginReturn.getToken());
                                ccserConfig.saveTokenId(loginReturn.getTokenid());
                                mView.resetSucceed();
                                break;
                            default:
                                // Any other code shows the server's message field; resetFaild also
                                // dismisses the progress dialog.
                                mView.resetFaild(jsonObject.getString("message"));

                        }
                    }catch (JSONException e){
                        // A reply that is not valid JSON gets a generic failure message;
                        // resetFaild already dismisses the dialog, and StopProsgress dismisses it
                        // again.
                        mView.resetFaild("重置密码失败,请重试");
                        mView.StopProsgress();
                    }

                }
            });
        }else {
            mView.showToast(R.string.besure_message);
            mView.StopProsgress();
        }
    }
}
