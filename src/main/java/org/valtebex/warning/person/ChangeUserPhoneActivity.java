/*
 * Screen for changing the account's phone number, acting as the view for ChangeUserPhonePresenter.
 * It supplies the typed number and code and shows what the presenter reports. The get-code tap
 * always requests a "change" code; the bind tap submits both fields. A reported code send starts
 * the 60-second TimeCount. A reported success saves the typed number to CCSERConfig and closes the
 * screen.
 */
package org.valtebex.warning.person;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

public class ChangeUserPhoneActivity extends BaseActivity implements View.OnClickListener, ChangeUserPhoneView {
    private TextView getverifcode;//获取验证码
    private TextView back;
    private EditText phone_tv; //手机号码
    private EditText verifcode_tv;//验证码
    private Button bind;
    private CCSERConfig ccserConfig;
    private TimeCount time;
    private RelativeLayout phone_lin;
    private ChangeUserPhonePresenter presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        // The activity is passed as both the view and the Context, so the presenter calls back
        // into this instance for input and feedback.
        presenter = new ChangeUserPhonePresenter(this,this);
        ccserConfig = CCSERConfig.getInstance(ChangeUserPhoneActivity.this);
        time = new TimeCount(60000, 1000);
        initview();
        edit_listener();
    }

    void initview(){
        back = (TextView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        getverifcode = (TextView) findViewById(R.id.bind_getverifcode);
        phone_tv = (EditText) findViewById(R.id.bind_phone);
        verifcode_tv = (EditText) findViewById(R.id.bind_veridcode);
        bind = (Button) findViewById(R.id.bind_number);
        phone_lin = (RelativeLayout) findViewById(R.id.phone_number_bind);
        back.setOnClickListener(this);
        bind.setOnClickListener(this);
        getverifcode.setOnClickListener(this);
    }
    private void edit_listener() {
        // The surrounding layout's selected state mirrors whether the number field has focus.
        phone_tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phone_lin.setSelected(true);
                } else {
                    phone_lin.setSelected(false);
                }

            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.bind_getverifcode:
                presenter.getCode("change");
                break;
            case R.id.bind_number:
                presenter.dobind();
                break;
            default:
                break;
        }

    }

    @Override
    public void bindSucceed() {
        ToastShow.getInstance(ChangeUserPhoneActivity.this).toastShow(getString(R.string.change_phone));
        ccserConfig.savePhoneNumber(phone_tv.getText().toString());
        this.finish();
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            getverifcode.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
            getverifcode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Each tick keeps the get-code text unclickable. Only onFinish makes it clickable
            // again, so another code can be requested only after the countdown ends.
            getverifcode.setClickable(false);
            getverifcode.setText(millisUntilFinished / 1000 + "s");
        }
    }

    @Override
    public String getPhoneNumber() {
        return phone_tv.getText().toString();
    }

    @Override
    public void showError(String message) {
        ToastShow.getInstance(ChangeUserPhoneActivity.this).toastShow(message);
    }

    @Override
    public String getAuthCode() {
        return verifcode_tv.getText().toString();
    }

    @Override
    public void getPhoneNumberSuccess() {
        // The presenter calls this only after the server accepted the code request, so the
        // countdown and the lockout start then.
        time.start();
    }

    @Override
    public void showNetWorkError() {
        ToastShow.getInstance(ChangeUserPhoneActivity.this).toastShow(getString(R.string.network_error));
    }

    @Override
    public void showToast(int res) {
        ToastShow.getInstance(ChangeUserPhoneActivity.this).toastShow(getString(res));
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no tick writes to the text view after the activity is gone.
        time.cancel();
        super.onDestroy();
    }
}
