/*
 * About screen that posts the ccserm value to the company-info address and fills one text view
 * with the returned platform details, or shows a toast on failure.
 */
package org.valtebex.warning.setting.AboutUs;

import android.os.Bundle;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.ConstantValues;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

/**
 * 关于我们：平台的介绍和联系方式由服务器给出
 */
public class AboutUsActivity extends BaseActivity {

    private TextView mInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        mInfo = (TextView) findViewById(R.id.about_info);
        Map<String, String> params = new HashMap<>();
        params.put("ccserm", ConstantValues.CCSERM);
        // Asynchronous, so mInfo is filled only when the reply arrives.
        OkHttpClientManager.postAsyn(ConstantValues.COMPANYINFO, params, new OkHttpClientManager.ResultCallback<M_Bean<Map<String, String>>>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastShow.getInstance(AboutUsActivity.this).toastShow(getString(R.string.network_error));
            }

            @Override
            public void onResponse(M_Bean<Map<String, String>> response) {
                // Comparing from the constant side means a null code goes to the else branch
                // instead of throwing.
                if ("10000".equals(response.getCode())) {
                    Map<String, String> info = response.getResultCode();
                    // The five map values fill the about_info format in this order: content, tel,
                    // email, address, web.
                    mInfo.setText(getString(R.string.about_info, info.get("content"), info.get("tel"),
                            info.get("email"), info.get("address"), info.get("web")));
                } else {
                    // A reply with any other code shows the server's own message.
                    ToastShow.getInstance(AboutUsActivity.this).toastShow(response.getMessage());
                }
            }
        });
    }
}
