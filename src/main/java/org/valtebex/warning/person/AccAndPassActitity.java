/*
 * Shows the stored phone number and three third-party bindings, SHARE_MEDIA.WEIXIN, QQ and SINA,
 * and lets the user bind or unbind each one. A tap on an unselected icon starts UMShareAPI
 * authorization, and umAuthListener then posts the platform id and token to boundThree. A tap on a
 * selected icon asks for confirmation, revokes authorization, and deleteAuthListener then calls
 * deleOauth to post to relieveBound. All the stored state (nicknames, token, bind count) goes
 * through CCSERConfig. Each icon's selected flag marks the platform as bound. MobileEvent,
 * received through EventBus, updates the phone number row.
 */
package org.valtebex.warning.person;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.User_Info;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.MobileEvent;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class AccAndPassActitity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout phone_number, password;
    private TextView weixin, qq, weibo, phone_number_text;
    /**
     * The selected state of each icon is the bound flag. initdata and both server callbacks set
     * it, and onClick reads it to choose between binding and unbinding.
     */
    private ImageView bang_weixin, bang_weibo, bang_qq;
    /**
     * Set in initview. Used to start authorization, to revoke it, and to receive forwarded
     * activity results.
     */
    private UMShareAPI mShareAPI = null;
    /**
     * Source of the phone number, platform nicknames, token and bind count. It must be set before
     * initdata reads it.
     */
    private CCSERConfig ccserConfig;

    public String TAG = "AccAndPassFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_account_password);
        setTitle("账号与密码");
        // Registered here and unregistered in onDestroy, so MobileEvent reaches onEventMainThread
        // only during that span.
        EventBus.getDefault().register(this);
        initview();
    }

    private void initview() {
        // Assigned first because initdata, called at the end of this method, reads it right away.
        ccserConfig = CCSERConfig.getInstance(this);
        mShareAPI = UMShareAPI.get(this);
        phone_number = (RelativeLayout) findViewById(R.id.phone_num);
        password = (RelativeLayout) findViewById(R.id.password);
        phone_number_text = (TextView) findViewById(R.id.fragment_phone_num);

        weixin = (TextView) findViewById(R.id.nickweixin);
        qq = (TextView) findViewById(R.id.nickqq);
        weibo = (TextView) findViewById(R.id.nickweibo);
        bang_weixin = (ImageView) findViewById(R.id.bang_weixin);
        bang_weibo = (ImageView) findViewById(R.id.bang_weibo);
        bang_qq = (ImageView) findViewById(R.id.bang_qq);

        phone_number.setOnClickListener(this);
        bang_weixin.setOnClickListener(this);
        bang_qq.setOnClickListener(this);
        bang_weibo.setOnClickListener(this);
        password.setOnClickListener(this);
        // Runs after every view is found, since it writes text and selected state into them.
        initdata();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.phone_num:
                startActivity(new Intent(this, AccChangeMobileActivity.class));
                break;
            case R.id.bang_qq:
                // Selected means bound, so the tap leads to unbinding. Otherwise it starts
                // authorization for binding.
                if (bang_qq.isSelected()) {
                    // Unbinding is refused while getBangNum() is below 2. For example, a count of
                    // 1 shows the toast and returns before any dialog appears.
                    if (ccserConfig.getBangNum() < 2) {
                        ToastShow.getInstance(this).toastShow("您当前只有该一个账号,无法解绑");
                        return;
                    }
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("解绑QQ后你将无法使用QQ登录，确定要解绑吗？")
                            .setPositiveButton("解绑", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The revoke result goes to deleteAuthListener, which maps QQ
                                    // to source "3" and only then calls the server.
                                    mShareAPI.deleteOauth(AccAndPassActitity.this, SHARE_MEDIA.QQ, deleteAuthListener);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                } else {
                    // The authorization result arrives in umAuthListener.onComplete.
                    // onActivityResult forwards the activity result to UMShareAPI for this.
                    mShareAPI.doOauthVerify(this, SHARE_MEDIA.QQ, umAuthListener);
                }
                break;
            case R.id.bang_weibo:
                if (bang_weibo.isSelected()) {
                    if (ccserConfig.getBangNum() < 2) {
                        ToastShow.getInstance(this).toastShow("您当前只有该一个账号,无法解绑");
                        return;
                    }
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("解绑微博后你将无法使用微博登录，确定要解绑吗？")
                            .setPositiveButton("解绑", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same flow as the QQ branch, with SINA mapped to source "4"
                                    // in deleteAuthListener.
                                    mShareAPI.deleteOauth(AccAndPassActitity.this, SHARE_MEDIA.SINA, deleteAuthListener);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                } else {
                    mShareAPI.doOauthVerify(this, SHARE_MEDIA.SINA, umAuthListener);
                }
                break;
            case R.id.bang_weixin:
                if (bang_weixin.isSelected()) {
                    if (ccserConfig.getBangNum() < 2) {
                        ToastShow.getInstance(this).toastShow("您当前只有该一个账号,无法解绑");
                        return;
                    }
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("解绑微信后你将无法使用微信登录，确定要解绑吗？")
                            .setPositiveButton("解绑", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Same flow again, with WEIXIN mapped to source "2".
                                    mShareAPI.deleteOauth(AccAndPassActitity.this, SHARE_MEDIA.WEIXIN, deleteAuthListener);
                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                } else {
                    mShareAPI.doOauthVerify(this, SHARE_MEDIA.WEIXIN, umAuthListener);
                }

                break;
            case R.id.password:
                // Changing the password is blocked while the stored phone number is empty
                // according to GeneralUtil.isEmpty.
                if (GeneralUtil.isEmpty(ccserConfig.getPhoneNumber())) {
                    ToastShow.getInstance(this).toastShow("修改密码前，请先绑定您的手机号");
                    return;
                }
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
        }
    }


    /**
     * Reads only local CCSERConfig values and makes no request. Each platform row shows its stored
     * nickname and is selected when that nickname is non-empty. Otherwise it shows "未绑定" and is
     * unselected. So a stored empty nickname is what later marks a platform as unbound.
     */
    public void initdata() {
        if (GeneralUtil.isEmpty(ccserConfig.getPhoneNumber())) {
            phone_number_text.setText("未绑定");
        } else {
            phone_number_text.setText(ccserConfig.getPhoneNumber());
        }

        if (GeneralUtil.isEmpty(ccserConfig.getNickNameQQ())) {
            qq.setText("未绑定");
            bang_qq.setSelected(false);
        } else {
            qq.setText(ccserConfig.getNickNameQQ());
            bang_qq.setSelected(true);
        }
        if (GeneralUtil.isEmpty(ccserConfig.getNickNameWEIXIN())) {
            weixin.setText("未绑定");
            bang_weixin.setSelected(false);
        } else {
            weixin.setText(ccserConfig.getNickNameWEIXIN());
            bang_weixin.setSelected(true);
        }
        if (GeneralUtil.isEmpty(ccserConfig.getNickNameSINA())) {
            weibo.setText("未绑定");
            bang_weibo.setSelected(false);
        } else {
            weibo.setText(ccserConfig.getNickNameSINA());
            bang_weibo.setSelected(true);
        }
    }


    /**
     * auth callback interface
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            MyLog.d("ceshi", platform.name());
            String UMid = "", UMToken = "";
            String source = "";
            // Maps the platform to the source code the server expects: SINA gives "4" and reads
            // "uid", QQ gives "3" and WEIXIN gives "2", both reading "openid". The same codes are
            // used in doOauthVerify's success switch and in deleteAuthListener.
            switch (platform.name()) {
                case "SINA":
                    source = "4";
                    UMid = data.get("uid");
                    UMToken = data.get("access_token");
                    break;
                case "QQ":
                    source = "3";
                    UMid = data.get("openid");
                    UMToken = data.get("access_token");
                    break;
                case "WEIXIN":
                    source = "2";
                    UMid = data.get("openid");
                    UMToken = data.get("access_token");
                    break;
                default:
                    break;
            }
            // Colons are stripped from the token before it is sent, so "ab:cd" becomes "abcd". The
            // progress dialog shown next is closed by stopProgressDialog in each path of the
            // request callback.
            doOauthVerify(UMid, source, UMToken.replace(":", ""));
            startProgressDialog();
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Toast.makeText(AccAndPassActitity.this, "绑定失败" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Toast.makeText(AccAndPassActitity.this, "取消绑定", Toast.LENGTH_SHORT).show();
        }
    };

    // 绑定第三方账号
    private void doOauthVerify(String three, String source, String token) {
        // The same source string is passed as the tag, the last argument of postAsyn. cancelTag is
        // called with that tag before the new request is built.
        OkHttpClientManager.cancelTag(source);
        MyLog.d("检查绑定", "three=" + three + "   source=" + source);
        Map<String, String> stringStringMap = new HashMap<>();
        stringStringMap.put("ccserm", "YOUR_CCSERM_KEY");
        // The stored session token goes with the platform id, source code and platform access
        // token.
        stringStringMap.put("token", ccserConfig.getToken());
        stringStringMap.put("three", three);
        stringStringMap.put("source", source);
        stringStringMap.put("access_token", token);
        stringStringMap.put("v", "3");
        // The response is taken as a raw String, so its "code" field can be read before deciding
        // to parse the whole body with Gson into M_Bean<User_Info>.
        OkHttpClientManager.postAsyn("https://api.warning.example/Api/Versionport/boundThree", stringStringMap, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.getMessage());
                stopProgressDialog();
            }

            @Override
            public void onResponse(String a_Bean) {
                try {
                    JSONObject jsonobject = new JSONObject(a_Bean);
                    String code = jsonobject.getString("code");
                    // Stopped before the switch, so both the success and the message branch close
                    // the dialog. The JSONException path stops it as well.
                    stopProgressDialog();
                    switch (code) {
                        case "10000":
                            M_Bean<User_Info> UseL_Bean = new Gson().fromJson(a_Bean, new TypeToken<M_Bean<User_Info>>() {
                            }.getType());
                            User_Info user_info = UseL_Bean.getResultCode();
                            ToastShow.getInstance(AccAndPassActitity.this).toastShow("绑定账号成功");
                            // The returned user info is stored before the row is updated from the
                            // same object.
                            ccserConfig.saveUserInfo(user_info);
                            switch (source) {
                                case "2":
                                    // Source "2" takes its nickname from getNickthree, while "3"
                                    // and "4" use getNickqq and getNicksina.
                                    weixin.setText(user_info.getNickthree());
                                    bang_weixin.setSelected(true);
                                    break;
                                case "3":
                                    qq.setText(user_info.getNickqq());
                                    bang_qq.setSelected(true);
                                    break;
                                case "4":
                                    weibo.setText(user_info.getNicksina());
                                    bang_weibo.setSelected(true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            // For any code other than "10000", the server's "message" field is
                            // shown as is.
                            ToastShow.getInstance(AccAndPassActitity.this).toastShow(jsonobject.getString("message"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    ToastShow.getInstance(AccAndPassActitity.this).toastShow("绑定失败");
                }
            }
        }, source);
    }

    private UMAuthListener deleteAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            String source = "";
            switch (platform.name()) {
                case "SINA":
                    source = "4";
                    break;
                case "QQ":
                    source = "3";
                    break;
                case "WEIXIN":
                    source = "2";
                    break;

            }
            // A platform outside the three cases leaves source empty. That shows a toast instead
            // of calling the server.
            if (!GeneralUtil.isEmpty(source)) {
                deleOauth(source);
            } else {
                ToastShow.getInstance(AccAndPassActitity.this).toastShow("操作有误,请重新尝试");
            }

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Toast.makeText(AccAndPassActitity.this, "授权失败" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Toast.makeText(AccAndPassActitity.this, "授权取消", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Declared final so the anonymous callback can switch on it after the response.
     */
    private void deleOauth(final String source) {
        OkHttpClientManager.cancelTag(source);
        Map<String, String> stringStringMap = new HashMap<>();
        stringStringMap.put("ccserm", "YOUR_CCSERM_KEY");
        stringStringMap.put("token", ccserConfig.getToken());
        stringStringMap.put("source", source);
        stringStringMap.put("v", "3");
        OkHttpClientManager.postAsyn("https://api.warning.example/Api/Versionport/relieveBound", stringStringMap, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastShow.getInstance(AccAndPassActitity.this).toastShow("解除绑定失败,请重新尝试");
            }

            @Override
            public void onResponse(M_Bean<String> a_Bean) {
                // On success the row is reset and the stored nickname is set to "", so initdata
                // later shows the platform as unbound.
                if (a_Bean.getCode().equals("10000")) {
                    switch (source) {
                        case "2":
                            weixin.setText("未绑定");
                            bang_weixin.setSelected(false);
                            ccserConfig.saveNickNameWEIXIN("");
                            break;
                        case "3":
                            qq.setText("未绑定");
                            ccserConfig.saveNickNameQQ("");
                            bang_qq.setSelected(false);
                            break;
                        case "4":
                            ccserConfig.saveNickNameSINA("");
                            weibo.setText("未绑定");
                            bang_weibo.setSelected(false);
                            break;
                    }
                    // Decremented by 1 for any source. This is the count that onClick's getBangNum
                    // check reads before allowing another unbind.
                    ccserConfig.subBangNum(1);
                    ToastShow.getInstance(AccAndPassActitity.this).toastShow("解除绑定成功");
                } else {
                    ToastShow.getInstance(AccAndPassActitity.this).toastShow(a_Bean.getMessage());
                }
            }
        }, source);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both UMShareAPI calls come before the super call. The authorization flows started in
        // onClick rely on these forwarded results to reach their listeners.
        mShareAPI.HandleQQError(this, requestCode, umAuthListener);
        mShareAPI.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(MobileEvent mobileEvent) {
        String phoneNum = mobileEvent.getMobile();
        // Only a value accepted by GeneralUtil.isPhoneNum changes the row. Anything else is
        // ignored, and nothing is saved to ccserConfig here.
        if (GeneralUtil.isPhoneNum(phoneNum))
            phone_number_text.setText(phoneNum);
    }
}
