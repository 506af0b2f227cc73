/*
 * Sets or changes the user's login password. The saved getIsHavePassword flag controls both
 * whether the old-password field is visible and, in doReset, whether that field is required and
 * read. doReset checks the inputs, MD5-hashes the passwords through GeneralUtil and posts them
 * asynchronously. On code "10000" it shows a success toast and finishes. Any other code only shows
 * the server's message.
 */
package org.valtebex.warning.person;

import android.os.Bundle;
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
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.view.MyEditText;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private MyEditText oldpassword, newpassword, newpasswordtwo;
    private Button resetpassword;
    private CCSERConfig ccserConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        ccserConfig = CCSERConfig.getInstance(this);
        initview();

    }

    private void initview() {
        oldpassword = findViewById(R.id.old_password);
        newpassword = findViewById(R.id.new_password);
        newpasswordtwo = findViewById(R.id.new_password_two);
        resetpassword = findViewById(R.id.resetpassword);
        resetpassword.setOnClickListener(this);
        // Users with no password saved never see the old-password field, and doReset skips reading
        // it for the same flag.
        if (ccserConfig.getIsHavePassword()) {
            oldpassword.setVisibility(View.VISIBLE);
        } else {
            oldpassword.setVisibility(View.GONE);
        }
    }

    public void doReset() {
        // Stays "" when no old password is required, which makes the check before pwd2 leave that
        // key out of the request.
        String oldpwd = "";
        //原来设置密码的情况
        if (ccserConfig.getIsHavePassword()) {
            oldpwd = oldpassword.getText().toString().trim();
            if (GeneralUtil.isEmpty(oldpwd)) {
                ToastShow.getInstance(this).toastShow("请输入您的旧密码");
                return;
            }
        }
        // Both new entries are trimmed, so " abc1 " and "abc1" match and are sent as the same
        // password.
        String newpwd = newpassword.getText().toString().trim();
        String newpwdtwo = newpasswordtwo.getText().toString().trim();
        if (GeneralUtil.isEmpty(newpwd)) {
            ToastShow.getInstance(this).toastShow("请输入新密码");
            return;
        }
        // Runs only after the first new entry is known to be non-empty. For example, "abc1"
        // against "abc2" stops here with a toast and sends nothing.
        if (!newpwdtwo.equals(newpwd)) {
            ToastShow.getInstance(this).toastShow("新密码必须保持一致！");
            return;
        }
        final Map<String, String> maps = new HashMap<String, String>();
        maps.put("ccserm", "YOUR_CCSERM_KEY");
        maps.put("token", ccserConfig.getToken());
        // pwd2 carries the MD5 of the old password only when one was entered. pwd always carries
        // the MD5 of the new password, and v is "3".
        if (!GeneralUtil.isEmpty(oldpwd)) {
            maps.put("pwd2", GeneralUtil.ToMD5(oldpwd));
        }
        maps.put("pwd", GeneralUtil.ToMD5(newpwd));
        maps.put("v", "3");
        String qurl = "https://app.alerts.example/Api/Versionport/boundMobile";
        OkHttpClientManager.postAsyn(qurl, maps, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {

            @Override
            public void onError(Request request, Exception e) {
                // Only timeouts and refused connections show a toast. Other exceptions are printed
                // to the log and the screen stays as it is.
                if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                    ToastShow.getInstance(CcserApplication.context).toastShow("网络异常,请稍后重试");
                }
                e.printStackTrace();
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                // "10000" shows a success toast and closes the screen. Every other code shows the
                // server's message and keeps the form open.
                switch (response.getCode()) {
                    case "10000":
                        ToastShow.getInstance(CcserApplication.context).toastShow("设置密码成功");
                        finish();
                        break;
                    default:
                        ToastShow.getInstance(CcserApplication.context).toastShow(response.getMessage());
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resetpassword:
                doReset();
                break;
        }
    }
}
