/*
 * Shows a full-width sharing dialog as soon as it is constructed and, when one of five platform
 * targets is tapped, shares the given title, text, link and image through the Umeng ShareAction
 * API. The image comes from the given URL or, when that is empty, from the app icon. After a
 * successful share by a logged-in user, and only when a wid was supplied, getCout reports the
 * share to the server with the user's token.
 */
package org.valtebex.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.squareup.okhttp.Request;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

/**
 * 共享
 */
public class ShareDialog implements View.OnClickListener {

    private Activity activity;
    private View view;
    private Context context;
    private Dialog dialog;
    private String title;
    private String message;
    private String linkUrl;
    private UMImage image;
    /**
     * Set only by the seven-argument constructor, after the dialog is already showing; it is read
     * only when a share succeeds, which needs a later tap.
     */
    private String wid;
    private CCSERConfig ccserConfig;

    public ShareDialog(Context context, Activity activity, String title, String message, String linkUrl, String imageUrl) {
        this.context = context;
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.linkUrl = linkUrl;
        ccserConfig = CCSERConfig.getInstance(context);
        view = LayoutInflater.from(context).inflate(R.layout.layout_share, null);//生成一个视图
        dialog = new Dialog(context, R.style.common_dialog);
        dialog.setContentView(view);
        dialog.show();//显示对话框
        // When GeneralUtil.isEmpty reports imageUrl empty, the app icon bitmap is decoded from
        // resources instead of loading an image by URL.
        if (GeneralUtil.isEmpty(imageUrl)) {
            image = new UMImage(context, BitmapFactory.decodeResource(CcserApplication.context.getResources(), R.mipmap.icon));
        } else {
            image = new UMImage(context, imageUrl);
        }
        initview();
        setLocation();
    }

    public ShareDialog(Context context, Activity activity, String title, String message, String linkUrl, String imageUrl, String wid) {
        // Delegates everything, including showing the dialog, to the six-argument constructor,
        // then stores wid.
        this(context, activity, title, message, linkUrl, imageUrl);
        this.wid = wid;
    }

    private void initview() {
        ViewGroup _qq = (ViewGroup) view.findViewById(R.id.view_share_qq);
        ViewGroup _qnoze = (ViewGroup) view.findViewById(R.id.view_share_qnoze);
        ViewGroup _weixin = (ViewGroup) view.findViewById(R.id.view_share_weixin);
        ViewGroup _pengyou = (ViewGroup) view.findViewById(R.id.view_share_pengyou);
        ViewGroup _sina = (ViewGroup) view.findViewById(R.id.view_share_sina);
        _qq.setOnClickListener(this);
        _qnoze.setOnClickListener(this);
        _weixin.setOnClickListener(this);
        _pengyou.setOnClickListener(this);
        _sina.setOnClickListener(this);
    }

    private void setLocation() {
        Window win = dialog.getWindow();
        // Clearing the decor padding and setting MATCH_PARENT width lets the content span the
        // screen width, centred horizontally.
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        win.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        // Each target builds a new ShareAction with the same content and listener; only the
        // platform differs.
        switch (v.getId()) {
            case R.id.view_share_pengyou:
                //微信朋友圈
                new ShareAction(activity)
                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();
                break;
            case R.id.view_share_qnoze:
                //QQ空间
                new ShareAction(activity)
                        .setPlatform(SHARE_MEDIA.QZONE)
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();

                break;
            case R.id.view_share_qq:
                //QQ
                new ShareAction(activity)
                        .setPlatform(SHARE_MEDIA.QQ)
                        .withTitle("ceshi")
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();
                break;
            case R.id.view_share_sina:
                //微博
                new ShareAction(activity)
                        .setPlatform(SHARE_MEDIA.SINA)
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();
                break;
            case R.id.view_share_weixin:
                //微信好友
                new ShareAction(activity)
                        .setPlatform(SHARE_MEDIA.WEIXIN)
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();
                break;
        }
        // Runs after any click, so the dialog closes once the share has been handed off, whatever
        // its later outcome.
        dialog.dismiss();
    }

    /**
     * 创建监听
     */
    public UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastShow.getInstance(CcserApplication.context).toastShow("分享成功");
            // The share is reported only for a logged-in user with a non-empty wid; otherwise
            // success just shows the toast.
            if (ccserConfig.getIsLogin()) {
                if (!GeneralUtil.isEmpty(wid)) {
                    getCout();
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastShow.getInstance(context).toastShow("取消分享");
        }
    };

    /**
     * Posts wid with the user's token, token id and a fixed version value of 3; reply code 10000
     * is logged as success, any other code logs the server message, and request errors are
     * ignored.
     */
    public void getCout() {
        Map<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("wid", wid);
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("v", "3");
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Warning/focusWarning", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
            }

            @Override
            public void onResponse(M_Bean<String> result) {
                if (result.getCode().equals("10000")) {
                    String jifen = result.getResultCode();
                    MyLog.d("上传积分成功", "成功");
                } else {
                    MyLog.d("上传积分失败：", result.getMessage());
                }
            }
        });
    }
}
