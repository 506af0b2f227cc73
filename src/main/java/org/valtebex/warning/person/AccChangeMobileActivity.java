/*
 * Lets the user bind a phone number when none is stored in CCSERConfig, or replace the stored one,
 * using an SMS code. Whether the stored number is empty picks the path for both buttons. It
 * chooses the code request type, "wxbound" or "change", and the submit method, doboud or
 * doChangePhone. A sent code disables the get-code button and starts the 60-second TimeCount,
 * which counts down on the button and re-enables it at the end. A successful bind or change posts
 * a MobileEvent, saves the number and ends that countdown at once.
 */
package org.valtebex.warning.person;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import com.squareup.okhttp.Request;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.MobileEvent;
import org.valtebex.view.MyEditText;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;

public class AccChangeMobileActivity extends BaseActivity implements View.OnClickListener{
    private MyEditText myphone;
    private MyEditText mycode;
    private Button getcode;
    private Button sendcode;
    /**
     * One countdown shared by getCode (started on a sent code), both submit paths (stopped early
     * on success) and onDestroy.
     */
    private TimeCount time;
    private CCSERConfig ccserConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_change_num);
        initView();
    }

    @Override
    protected void onDestroy() {
        // The tag is the one getCode passes to postAsyn. The timer is stopped so its ticks no
        // longer write to the button after destroy.
        OkHttpClientManager.cancelTag("getcode");
        time.cancel();
        super.onDestroy();
    }

    private void initView() {
        ccserConfig = CCSERConfig.getInstance(this);
        // 60000 ms in 1000 ms steps. Each tick shows the remaining milliseconds divided by 1000,
        // so 42500 ms left reads "42s".
        time = new TimeCount(60000, 1000);
        myphone = (MyEditText)findViewById(R.id.fragment_phone);
        mycode = (MyEditText)findViewById(R.id.fragment_veri);
        getcode = (Button)findViewById(R.id.fragment_getcode);
        sendcode = (Button)findViewById(R.id.fragment_sendcode);
        getcode.setOnClickListener(this);
        sendcode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_getcode:
                // No stored number selects the bind flow. Otherwise the change flow runs, which
                // also sends the current number.
                if(GeneralUtil.isEmpty(ccserConfig.getPhoneNumber())) {
                    getCode("wxbound");
                } else {
                    getCode("change");
                }
                break;
            case R.id.fragment_sendcode:
                // Uses the same emptiness check as the code request. The code type and the submit
                // endpoint match only while the stored number stays the same between the two taps.
                if(GeneralUtil.isEmpty(ccserConfig.getPhoneNumber())) {
                    doboud();
                } else {
                    doChangePhone();
                }
                break;
        }
    }

    public void getCode(String type) {

        OkHttpClientManager.cancelTag("getcode");
        final String phone = myphone.getText().toString();
        // The format is checked before anything is sent. An invalid number only shows a toast and
        // returns, leaving the timer and button untouched.
        boolean isPhone = GeneralUtil.isPhoneNum(phone);
        if(!isPhone){
            ToastShow.getInstance(this).toastShow("\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
            params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("mobile", phone);
        params.put("type",type);
        // The change flow also sends the session token and the currently stored number as mobile2,
        // next to the new number in mobile.
        if(type.equals("change")) {
            params.put("token",ccserConfig.getToken());
            params.put("mobile2",ccserConfig.getPhoneNumber());
        }
        String getcodeurl ="https://app.warning.example/Api/Public/getCode";
        // The trailing "getcode" argument is the tag that onDestroy and the next getCode call
        // cancel by.
        OkHttpClientManager.postAsyn(getcodeurl, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                // Only timeout and connection failures produce a toast. Any other exception passes
                // without a message.
                if (e instanceof SocketTimeoutException||e instanceof ConnectException){
                    ToastShow.getInstance(CcserApplication.context).toastShow("\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                // "10000" is the success code in every handler here. The button is locked and the
                // countdown started only then, so a failed send leaves it usable.
                if(response.getCode().equals("10000")){
                    getcode.setEnabled(false);
                    time.start();
                    ToastShow.getInstance(AccChangeMobileActivity.this).toastShow("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u5df2\u6210\u529f\u53d1\u9001\u8fc7\u53bb\uff0c\u8bf7\u6ce8\u610f\u67e5\u6536");
                }else{
                    MyLog.d("REGISTER", response.getMessage());
                    ToastShow.getInstance(AccChangeMobileActivity.this).toastShow(response.getMessage());
                }
            }
        },"getcode");
    }
    /**
     * Binds the typed number with the typed SMS code. An empty number or code shows a toast and
     * returns before any request is made.
     */
    public void doboud(){
        final String phoneNo = myphone.getText().toString();
        String authCode = mycode.getText().toString();
        if (GeneralUtil.isEmpty(phoneNo)) {
            ToastShow.getInstance(AccChangeMobileActivity.this).toastShow("\u8bf7\u8f93\u5165\u60a8\u7684\u624b\u673a\u53f7");
            return;
        }
        if (GeneralUtil.isEmpty(authCode)) {
            ToastShow.getInstance(AccChangeMobileActivity.this).toastShow("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token",ccserConfig.getToken());
        params.put("mobile",phoneNo);
        params.put("code",authCode);
        params.put("v", "3");

        OkHttpClientManager.postAsyn("https://app.warning.example/Api/Versionport/boundMobile",params,new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                if (e instanceof SocketTimeoutException||e instanceof ConnectException){
                    ToastShow.getInstance(CcserApplication.context).toastShow("\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
                e.printStackTrace();
            }
            @Override
            public void onResponse(M_Bean<String> response) {
                 switch (response.getCode()){
                     case "10000":
                         // On success the new number is broadcast through EventBus, saved to
                         // CCSERConfig and counted in the bind count, then both fields are
                         // cleared.
                         EventBus.getDefault().post(new MobileEvent(phoneNo));
                         ccserConfig.savePhoneNumber(phoneNo);
                         ccserConfig.addBangNum(1);
                         ToastShow.getInstance(CcserApplication.context).toastShow("\u624b\u673a\u53f7\u7ed1\u5b9a\u6210\u529f");
                         myphone.setText("");
                         mycode.setText("");
                         // cancel stops the running countdown. Calling onFinish directly restores
                         // the button's text, enabled and clickable state now, without waiting out
                         // the 60 seconds.
                         time.cancel();
                         time.onFinish();
                         break;
                     default:
                         ToastShow.getInstance(CcserApplication.context).toastShow(response.getMessage());
                         break;
                 }
            }
        });
    }

    /**
     * Replaces the stored number with the typed one and sends the old one as mobile2. Unlike
     * doboud, it leaves the bind count as it is.
     */
    public void doChangePhone() {
        final String phoneNo = myphone.getText().toString();
        String authCode = mycode.getText().toString();
        if (GeneralUtil.isEmpty(phoneNo)) {
            ToastShow.getInstance(AccChangeMobileActivity.this).toastShow("\u8bf7\u8f93\u5165\u60a8\u7684\u624b\u673a\u53f7");
            return;
        }
        if (GeneralUtil.isEmpty(authCode)) {
            ToastShow.getInstance(AccChangeMobileActivity.this).toastShow("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token",ccserConfig.getToken());
        params.put("mobile",phoneNo);
        params.put("mobile2",ccserConfig.getPhoneNumber());
        params.put("code",authCode);

        OkHttpClientManager.postAsyn("https://app.warning.example/Api/Userinfo/revisemobile",params,new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                if (e instanceof SocketTimeoutException||e instanceof ConnectException){
                    ToastShow.getInstance(CcserApplication.context).toastShow("\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
                e.printStackTrace();
            }
            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()){
                    case "10000":
                        EventBus.getDefault().post(new MobileEvent(phoneNo));
                        ccserConfig.savePhoneNumber(phoneNo);
                        ToastShow.getInstance(CcserApplication.context).toastShow("\u624b\u673a\u53f7\u4fee\u6539\u6210\u529f");
                        myphone.setText("");
                        mycode.setText("");
                        time.cancel();
                        time.onFinish();
                        break;
                    default:
                        ToastShow.getInstance(CcserApplication.context).toastShow(response.getMessage());
                        break;
                }

            }
        });
    }
    /**
     * Reads the enclosing activity's getcode button, so it must only run while the views set up in
     * initView exist.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getcode.setEnabled(true);
            getcode.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
            getcode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick keeps the button unclickable; only onFinish makes it clickable again.
            getcode.setClickable(false);
            getcode.setText(millisUntilFinished / 1000 + "s");
        }
    }

}
