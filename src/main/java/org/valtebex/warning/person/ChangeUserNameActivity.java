/*
 * Edits the user's nickname. The stored name is prefilled, and tapping save posts it with the
 * session token and token id. On a "10000" response the name is saved locally and the screen
 * closes. Otherwise the server message is shown and the user can retry.
 */
package org.valtebex.warning.person;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

public class ChangeUserNameActivity extends BaseActivity implements View.OnClickListener {
    private EditText username;
    private TextView save;
    private CCSERConfig ccserConfig;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        getSupportActionBar();
        setTitle("\u4fee\u6539\u59d3\u540d");
        ccserConfig = CCSERConfig.getInstance(this);
        save = (TextView) findViewById(R.id.save);
        save.setVisibility(View.VISIBLE);
        username = (EditText) findViewById(R.id.user_nick_name);
        username.setText(ccserConfig.getUserNickName());
        // Puts the cursor after the prefilled name. This needs getUserNickName to return a
        // non-null value, because length() is called on it.
        username.setSelection(ccserConfig.getUserNickName().length());
        save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.save:
                final String nickname = username.getText().toString();
                doSave(nickname);
                break;
        }
    }
    /**
     * The name is sent exactly as typed, including empty text. Only the server's reply decides
     * whether it is saved.
     */
    public void doSave(final String nickname) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token",ccserConfig.getToken());
        params.put("tokenid",ccserConfig.getTokenId());
        params.put("nickname",nickname);
        params.put("v", "2");
        OkHttpClientManager.postAsyn("https://app.warning.example/Api/Versionport/userAlterUserm",params,new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                // Any failure, network or otherwise, gets the same toast, and the typed name stays
                // in the field.
                ToastShow.getInstance(ChangeUserNameActivity.this).toastShow("\u4fdd\u5b58\u5931\u8d25");
            }
            @Override
            public void onResponse(M_Bean<String> response) {
                if(response.getCode().equals("10000")){
                    ccserConfig.saveUserNickName(nickname);
                    ChangeUserNameActivity.this.finish();
                }else{
                    ToastShow.getInstance(ChangeUserNameActivity.this).toastShow(response.getMessage());
                }
            }
        });
    }
}
