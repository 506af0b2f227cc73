/*
 * Shows a guardian invitation built from the intent extras and answers it with one form POST.
 * Either button calls agreeToBe with its answer code. The request carries the child id, the stored
 * token pair and the answer, and the loading dialog covers the screen until a reply arrives.
 */
package org.valtebex.warning;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.ConstantValues;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;

/**
 * 推送的守护邀请：extras uname、mobile邀请用户成为儿童chldname(chldid)的监护人，接受或拒绝后关闭。
 */
public class AlertDialogActivity extends BaseActivity implements View.OnClickListener {

    private String chldid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        // Kept for the request. A missing extra is sent as an empty value, since postAsyn turns
        // null values into empty strings.
        chldid = getIntent().getStringExtra("chldid");
        TextView message = (TextView) findViewById(R.id.invite_message);
        message.setText(getString(R.string.invite_message, getIntent().getStringExtra("uname"),
                getIntent().getStringExtra("mobile"), getIntent().getStringExtra("chldname")));
        findViewById(R.id.invite_accept).setOnClickListener(this);
        findViewById(R.id.invite_refuse).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // "1" 接受, "2" 拒绝
        agreeToBe(v.getId() == R.id.invite_accept ? "1" : "2");
    }

    private void agreeToBe(String type) {
        CCSERConfig ccserConfig = CCSERConfig.getInstance(this);
        Map<String, String> params = new HashMap<>();
        params.put("chldid", chldid);
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("type", type);
        params.put("ccserm", ConstantValues.CCSERM);
        // Both callbacks run on the main thread, so they can close the dialog and show a toast
        // directly.
        startProgressDialog();
        OkHttpClientManager.postAsyn(ConstantValues.ToCustody, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                stopProgressDialog();
                ToastShow.getInstance(AlertDialogActivity.this).toastShow(getString(R.string.network_error));
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                stopProgressDialog();
                ToastShow.getInstance(AlertDialogActivity.this).toastShow(response.getMessage());
                // Only code "10000" closes the screen; any other answer leaves it open with the
                // server's message shown, so the user can answer again.
                if ("10000".equals(response.getCode())) {
                    finish();
                }
            }
        });
    }
}
