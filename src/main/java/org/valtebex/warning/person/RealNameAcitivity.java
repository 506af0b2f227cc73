/*
 * Real-name verification screen that offers three routes: typing a name and ID number and
 * submitting them to the server, opening an NFC reader screen, or opening a scan screen that needs
 * the camera permission. onClick dispatches by view id. The scan route either starts the scan
 * screen at once or requests the camera permission with MY_PERMISSIONS_REQUEST_CAMERA.
 * onRequestPermissionsResult then opens the same scan screen when the permission is granted, so
 * both paths end in one activity. A successful submit, code "10000", saves the verified flag in
 * CCSERConfig and closes the screen.
 */
package org.valtebex.warning.person;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvotec.tools.nfc.NFCManager;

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
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.Eid.ReadWithNFCActivity;
import org.valtebex.warning.R;

public class RealNameAcitivity extends BaseActivity implements View.OnClickListener {
    private EditText name, idcard;
    private Button send;
    /**
     * Set in initview and read in do_real_name for the token and token id sent with the
     * verification request.
     */
    private CCSERConfig ccserConfig;
    private TextView nfc, scan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name);
        initview();
    }

    private void initview() {
        ccserConfig = CCSERConfig.getInstance(this);
        name = findViewById(R.id.put_your_name);
        idcard = findViewById(R.id.put_your_id);
        send = findViewById(R.id.send_real);
        nfc = findViewById(R.id.nfc_real);
        scan = findViewById(R.id.scan_real);
        send.setOnClickListener(this);
        nfc.setOnClickListener(this);
        scan.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_real:
                //确定实名信息
                do_real_name();
                break;
            case R.id.nfc_real:
                //使用NFC方式认证，先判断手机是否支持NFC
                if (!NFCManager.getInstance(this).isAvailable()) {
                    ToastShow.getInstance(this).toastShow("您的手机不支持NFC功能，请选择其他方式认证。");
                } else {
                    Intent intent = new Intent(RealNameAcitivity.this, ReadWithNFCActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.scan_real:

                // If the camera permission is already granted, the scan screen opens directly. If
                // not, the result of the request arrives in onRequestPermissionsResult under
                // request code 1.
                if (ContextCompat.checkSelfPermission(RealNameAcitivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    Intent intent_save = new Intent(RealNameAcitivity.this, org.valtebex.warning.Eid.ScanActivity.class);
                    startActivity(intent_save);
                }
                break;
        }
    }

    private void do_real_name() {
        String truename = name.getText().toString();
        String idcard_s = idcard.getText().toString();
        // The name is checked before the ID number, so only the first missing field is reported.
        // Neither value is trimmed, so both are sent exactly as typed.
        if (GeneralUtil.isEmpty(truename)) {
            ToastShow.getInstance(this).toastShow("姓名不能为空");
            return;
        }
        if (GeneralUtil.isEmpty(idcard_s)) {
            ToastShow.getInstance(this).toastShow("请输入你的身份证号");
            return;
        }
        final Map<String, String> maps = new HashMap<String, String>();
        MyLog.d("实名认证", "submit");
        // The body carries a fixed ccserm value, the saved token and token id, and the entered
        // name and ID number.
        maps.put("ccserm", "YOUR_CCSERM_KEY");
        maps.put("token", ccserConfig.getToken());
        maps.put("tokenid", ccserConfig.getTokenId());
        maps.put("name", truename);
        maps.put("idcard", idcard_s);
        String qurl = "https://app.alerts.example/Api/Userinfo/idApprove";
        OkHttpClientManager.postAsyn(qurl, maps, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e("okhttp", e.toString());
                e.printStackTrace();
                // Socket timeouts and refused connections get a network-error toast, and every
                // other exception gets a generic failure toast. Both branches call
                // stopProgressDialog from BaseActivity.
                if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                    ToastShow.getInstance(CcserApplication.context).toastShow("网络异常,请稍后重试");
                    stopProgressDialog();
                } else {
                    ToastShow.getInstance(CcserApplication.context).toastShow("认证失败,请稍后重试");
                    stopProgressDialog();
                }
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                // On "10000" the authenticated flag is written to CCSERConfig before finish, so it
                // is stored by the time the screen closes. Any other code toasts the server
                // message and leaves the screen open with the inputs still filled in.
                if (response.getCode().equals("10000")) {
                    ToastShow.getInstance(RealNameAcitivity.this).toastShow("恭喜你认证成功");
                    CCSERConfig.getInstance(RealNameAcitivity.this).saveIsAuthed(true);
                    finish();
                } else {
                    ToastShow.getInstance(RealNameAcitivity.this).toastShow(response.getMessage());
                }

            }
        });

    }

    /**
     * Request code that ties the camera permission request in onClick to its handling in
     * onRequestPermissionsResult. It only has to differ from this activity's other request codes.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                //仅在授予相机权限后打开扫描页面
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(RealNameAcitivity.this, org.valtebex.warning.Eid.ScanActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                // Request codes other than the camera one are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
