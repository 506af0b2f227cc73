/*
 * Screen for resetting a forgotten password. It reads the phone number, verification code and new
 * password from three fields and hands the work to ForgetPasswordPresenter, which answers through
 * the ForgetPasswordView methods. The code button asks the presenter for a code; once the server
 * accepts, the button is disabled while a 60-second TimeCount shows the seconds left. The reset
 * button opens a progress dialog before doReset runs, and the outcome callbacks dismiss it and
 * then either show a dialog that closes the screen or toast the error.
 */
package org.valtebex.warning.LoginAndRegister;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

/**
 * 忘记password
 */

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, ForgetPasswordView {
    private EditText phonenumber, verifcode, password;
    private TextView getverifcode;
    private Button setpassword;
    private ForgetPasswordPresenter findPasswordPresenter;
    /**
     * A single countdown is reused for every code request; it is created in onCreate and cancelled
     * in onDestroy.
     */
    private TimeCount time;
    private RelativeLayout lin_phonenumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        // The activity serves as both the view the presenter calls back and the Context it uses to
        // reach CCSERConfig.
        findPasswordPresenter = new ForgetPasswordPresenter(this, this);
        // 60000 ms in total with a tick every 1000 ms, so the label counts down from about 59s
        // before onFinish restores it.
        time = new TimeCount(60000, 1000);

        // initview must run before edit_listener, because the focus listener uses phonenumber and
        // lin_phonenumber, which initview looks up.
        initview();
        edit_listener();

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops any pending onTick or onFinish calls from changing getverifcode after
        // the activity is gone.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    private void initview() {
        phonenumber = (EditText) findViewById(R.id.find_password_phone);
        verifcode = (EditText) findViewById(R.id.find_password_veridcode);
        password = (EditText) findViewById(R.id.find_password_password);
        getverifcode = (TextView) findViewById(R.id.find_password_getverifcode);
        setpassword = (Button) findViewById(R.id.setpassword);
        lin_phonenumber=(RelativeLayout) findViewById(R.id.phone_number_forget);
        getverifcode.setOnClickListener(this);
        setpassword.setOnClickListener(this);
    }

    private void edit_listener() {
        // The layout's selected state follows the phone field's focus, so it is selected only
        // while that field has focus.
        phonenumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lin_phonenumber.setSelected(true);
                } else
                    lin_phonenumber.setSelected(false);
            }
        });
    }

    @Override
    public void resetSucceed() {
        stopProgressDialog();
        // The screen closes only when the confirm button is pressed, not when the dialog appears.
        new AlertDialog.Builder(ForgetPasswordActivity.this)
                .setTitle(R.string.reset_password)
                .setMessage(R.string.reset_password_success)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    @Override
    public void resetFaild(String error) {
        stopProgressDialog();
        ToastShow.getInstance(ForgetPasswordActivity.this).toastShow(error);
    }



    @Override
    public String getPhoneNumber() {
        return phonenumber.getText().toString();
    }

    @Override
    public String getAuthCode() {
        return verifcode.getText().toString();
    }

    @Override
    public String getPassword() {
        return password.getText().toString();
    }

    @Override
    public void getPhoneNumberError() {
        ToastShow.getInstance(ForgetPasswordActivity.this).toastShow("请输入正确的手机号");
    }

    @Override
    public void getPhoneNumberSuccess() {
        // The button stays disabled until TimeCount.onFinish enables it again, so no second code
        // request can start during the countdown.
        getverifcode.setEnabled(false);
        time.start();
    }

    @Override
    public void getAuthCodeFaild(String error) {
        ToastShow.getInstance(ForgetPasswordActivity.this).toastShow(error);
    }

    @Override
    public void showNetWorkError() {
        stopProgressDialog();
        ToastShow.getInstance(ForgetPasswordActivity.this).toastShow("网络异常请稍后重试");
    }

    @Override
    public void showinfoempty() {
        ToastShow.getInstance(ForgetPasswordActivity.this).toastShow("请填写所有的信息");
    }

    @Override
    public void showToast(int id) {
        ToastShow.getInstance(ForgetPasswordActivity.this).toastShow(getString(id));
    }

    @Override
    public void StopProsgress() {
        stopProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //获取验证码
            case R.id.find_password_getverifcode:
                // "find" is sent to the server as the type parameter of the code request.
                findPasswordPresenter.getCode("find");
                break;
            //确认重置密码
            case R.id.setpassword:
                // The dialog starts here; resetSucceed, resetFaild, showNetWorkError and
                // StopProsgress each dismiss it, depending on how the reset ends.
                startProgressDialog();
                findPasswordPresenter.doReset();
                break;
            default:
                break;
        }
    }

    /**
     * It is an inner class, so its callbacks can change getverifcode directly.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 第一参数是总时间，第二个参数是间隔时间
        }

        @Override
        public void onFinish() {

            // Enables the button and restores its label, so a new code can be requested.
            getverifcode.setEnabled(true);
            getverifcode.setText("获取验证码");
            getverifcode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getverifcode.setClickable(false);
            // Integer division rounds down: 59999 ms left shows "59s" and 30500 ms shows "30s".
            getverifcode.setText(millisUntilFinished / 1000 + "s");
        }
    }
}
