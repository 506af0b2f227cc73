/*
 * Registration screen where the user enters a phone number, requests an SMS code, sets a password
 * and registers. The activity serves as the RegisterView for a RegisterPresenter: the presenter
 * reads the input fields through the getters and reports each outcome through the callbacks, which
 * close the progress dialog and show toasts or a dialog. A 60-second TimeCount keeps the code
 * button disabled after a code is sent. The "extra" intent value decides where the user goes after
 * success or on back: LoginActivity or MainActivity, or a return to the caller with RESULT_OK
 * carrying the phone and password.
 */
package org.valtebex.warning.LoginAndRegister;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, RegisterView {
    /**
     * Only the value "ok" changes navigation; any other value, including null, takes the
     * return-to-caller path.
     */
    private String extra = "";
    protected Button register;
    private EditText phone_number, verif_code, password_number;
    private TextView get_verif_code;//获取验证码
    private RelativeLayout input_number;
    private TimeCount time;
    private RegisterPresenter registerPresent;
    public static final int REQ_REGISTER = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_new);
        // getStringExtra gives null when the intent has no "extra", which replaces the "" default,
        // so every later check tests for null before calling equals.
        extra = getIntent().getStringExtra("extra");
        // The timer runs 60000 ms in total and ticks every 1000 ms; it is only started after the
        // server confirms that a code was sent.
        time = new TimeCount(60000, 1000);//构造CountDownTimer对象
        initview();
        // The presenter is created after initview, so the views already exist by the time any
        // presenter callback runs.
        registerPresent = new RegisterPresenter(this, this);
    }

    private void initview() {
        phone_number = (EditText) findViewById(R.id.input_phone_number);//手机号输入
        verif_code = (EditText) findViewById(R.id.verif_code);//验证码输入
        get_verif_code = (TextView) findViewById(R.id.get_verif_code);//获取验证码
        password_number = (EditText) findViewById(R.id.input_password);//密码输入
        register = (Button) findViewById(R.id.register);//注册按钮
        input_number = (RelativeLayout) findViewById(R.id.input_number);
        get_verif_code.setOnClickListener(this);
        register.setOnClickListener(this);
        // Mirrors the phone field's focus onto its surrounding container's selected state, so the
        // container can be drawn as highlighted while the field has focus.
        phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {


            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    input_number.setSelected(true);
                } else {
                    input_number.setSelected(false);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register://注册
                // The dialog opened here is closed on every register path: a validation toast, a
                // network error, a failure and a success all call stopProgressDialog.
                startProgressDialog();
                registerPresent.doRegister();
                break;
            case R.id.get_verif_code://获取验证码
                // "register" is sent to the server as the code type.
                registerPresent.getCode("register");
                break;
        }
    }

    @Override
    public String getPhoneNumber() {
        return phone_number.getText().toString();
    }

    @Override
    public String getAuthCode() {
        return verif_code.getText().toString();
    }

    @Override
    public String getPassword() {
        return password_number.getText().toString();
    }

    @Override
    public void getPhoneNumberSuccess() {
        // The button stays disabled until TimeCount.onFinish enables it again, which stops
        // repeated code requests during the countdown.
        time.start();//验证码倒计时开始
        get_verif_code.setEnabled(false);
        ToastShow.getInstance(this).toastShow("短信验证码已发送，请注意查收");
    }

    @Override
    public void getAuthCodeFaild(String mess) {
        ToastShow.getInstance(this).toastShow(mess);
    }


    @Override
    public void showNetWorkError() {
        stopProgressDialog();
        ToastShow.getInstance(this).toastShow("网络异常，请检查您的网络状态");
    }


    @Override
    public void showToast(int data) {
        stopProgressDialog();
        ToastShow.getInstance(this).toastShow(getResources().getString(data));
    }

    @Override
    public void registerSucceed() {
        stopProgressDialog();
        new AlertDialog.Builder(this).setTitle(R.string.register).setMessage(R.string.register_succeed)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With "ok" the login screen is opened on top of this one. Otherwise the
                        // entered phone and password go back to the caller under the keys "phone"
                        // and "pwd", and this activity finishes.
                        if (extra != null && extra.equals("ok")) {
                            Intent loginintent = new Intent(RegisterActivity.this, LoginActivity.class);
                            startActivity(loginintent);
                        } else {
                            Intent backintent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("phone", getPhoneNumber().toString());
                            bundle.putString("pwd", getPassword().toString());
                            backintent.putExtras(bundle);
                            RegisterActivity.this.setResult(RESULT_OK, backintent);//resultCode RESULT_OK
                            RegisterActivity.this.finish();
                        }
                    }
                })
                .show();
    }

    @Override
    public void registerFaild(String message) {
        stopProgressDialog();
        ToastShow.getInstance(this).toastShow(message);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With "ok" the back key opens MainActivity before finishing. Otherwise it only finishes,
        // which returns no result to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (extra != null && extra.equals("ok")) {
                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                RegisterActivity.this.finish();
            } else {
                RegisterActivity.this.finish();
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops it from updating the code button after the activity is gone.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    /**
     * Countdown for the code button: each tick shows the whole seconds left, and the finish
     * restores the label and re-enables the button.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            get_verif_code.setText("获取验证码");
            get_verif_code.setClickable(true);
            get_verif_code.setEnabled(true);//获取验证码按钮恢复可用
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            get_verif_code.setClickable(false);
            // Integer division truncates, so 45300 ms left is shown as "45s".
            get_verif_code.setText(millisUntilFinished / 1000 + "s");
        }
    }
}
