/*
 * Shows a full-screen popup offering identity verification by card entry, NFC reading, scanning,
 * or an eID wallet on the phone's secure element. On construction a background thread asks the eID
 * signing engine for a request packet; success marks the wallet option selected and leaves the
 * packet in reqPacket. Choosing the wallet sends that packet to the server, has the engine sign
 * the command it returns, and posts the signed packet for verification. On acceptance, mHandler
 * polls the verification status up to five times while a non-cancelable progress dialog is shown.
 */
package org.valtebex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.telvotec.mobile.opensdk.openapi.TeIDSignEngine;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;
import cn.telvotec.tools.nfc.NFCManager;

import com.squareup.okhttp.Request;

import java.util.HashMap;

import org.valtebex.Bean.AuthStatus;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.SignCmd;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.Eid.ReadWithNFCActivity;
import org.valtebex.warning.Eid.ScanActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.person.RealNameAcitivity;
import org.valtebex.warning.person.SettingPerinfoActivity;

/**
 * 实名验证 PopupWindow
 */

public class RealNameWindow extends PopupWindow implements View.OnClickListener {

    private TextView real_scan;
    private TextView real_cancle;
    private TextView real_card;
    private Activity context;
    private View mMenuView;
    private TextView real_nfc;
    private static final String TAG = "eid_vertify";
    private TextView real_wallet;
    /**
     * Built in the constructor with the secure-element channel policy before the first heartbeat
     * message is sent, so the background handler never reads it as null.
     */
    private ReqParams reqParams = null;                                                           //eid的请求参数
    private Handler mBKHandler = null;                                                            //发起心跳的handler
    private Handler mHandler;                                                                     //反复查询验证结果的handler
    private HandlerThread handlerThread = null;                                                   //处理耗时操作的线程
    /**
     * Written on SignThread by the heartbeat and read on the UI thread in onClick, hence volatile;
     * it stays false until the heartbeat returns RC_00, so an early wallet tap gets the
     * unsupported toast.
     */
    private volatile boolean mSupportEse = false;                                                 //判断Eid钱包是否可用
    /**
     * Filled by eID_GetInfo on the background thread; its data is later posted as eid_req_packet.
     */
    private StringResult reqPacket = new StringResult();                                          //eid的请求包
    private CCSERConfig ccserConfig;
    /**
     * Counts status queries in the current poll; reset to 0 when the poll ends on the limit or on
     * a status reply, giving a later poll five attempts again.
     */
    private int mQueryCount = 0;                                                                  //查询结果的次数累积
    protected ProgressDialog progressDialog = null;

    @SuppressLint("HandlerLeak")
    public RealNameWindow(Activity context) {
        super(context);
        this.context = context;
        ccserConfig = CCSERConfig.getInstance(CcserApplication.context);
        // A dedicated looper thread keeps the engine's heartbeat call off the calling thread;
        // mBKHandler is bound to its looper.
        handlerThread = new HandlerThread("SignThread");
        handlerThread.start();

        //发起心跳,判断是支持eID钱包
        mBKHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                long ret = 0;
                MyLog.i(TAG, "BackHandler handle message");
                // eID_GetInfo fills reqPacket and returns a result code; only RC_00 counts as a
                // usable wallet, and any other code leaves the wallet option unselected.
                TeIDSignEngine eIDSignEngine = TeIDSignEngine.eID_GetInstance(context);
                //发起心跳
                ret = eIDSignEngine.eID_GetInfo(reqParams, reqPacket);
                MyLog.i(TAG, "get info is " + ret);
                if (TeIDResultCode.RC_00.getIndex() != ret) {
                    MyLog.i(TAG, "wallet is not ok");
                    mSupportEse = false;
                } else {
                    MyLog.i(TAG, "wallet is ok");
                    mSupportEse = true;
                }
                // The option is a view of the popup, so its state is set on the UI thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        real_wallet.setSelected(mSupportEse);
                    }
                });
            }
        };

        //不断查询验证结果
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                //查询5次，否则终止查询
                MyLog.d(TAG, "开始查询验证结果");
                // Example: if the server answers status 0 every time, messages one to five raise
                // mQueryCount to 5 and send five queries spaced about 5 s apart; the sixth message
                // sees 5 >= 5, ends the poll and tells the user verification is still running.
                if (mQueryCount >= 5) {
                    MyLog.d(TAG, "验证超过5次");
                    //取消旋转的圈圈
                    hideProgressDlg();
                    RealNameWindow.this.dismiss();
                    //停止查询
                    mHandler.removeCallbacksAndMessages(null);
                    ToastShow.getInstance(context).toastShow("手机仍在验证中，敬请等候。。。");
                    mQueryCount = 0;
                } else {
                    //次数自增
                    mQueryCount += 1;
                    // The status query carries only the stored login token.
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", ccserConfig.getToken());
                    OkHttpClientManager.postAsyn("https://app.service.example/Api/Userinfo/queryEidAuthStatus", params, new OkHttpClientManager.ResultCallback<M_Bean<AuthStatus>>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            //取消旋转的圈圈
                            hideProgressDlg();
                            RealNameWindow.this.dismiss();
                            //停止查询
                            mHandler.removeCallbacksAndMessages(null);
                        }

                        @Override
                        public void onResponse(M_Bean<AuthStatus> response) {
                            AuthStatus status;
                            MyLog.d(TAG, "第" + mQueryCount + "次查询：");
                            // getResultCode returns the AuthStatus payload of the reply, and its
                            // status selects the branch below.
                            status = response.getResultCode();
                            switch (status.getStatus()) {
                                // 0验证中，1成功，2失败，3是绑定其他用户
                                case 0:
                                    MyLog.d(TAG, "查询结果验证中");
                                    // Only status 0 schedules another message, 5 s after this
                                    // reply arrives, so each query waits for the previous reply.
                                    mHandler.sendEmptyMessageDelayed(1, 5 * 1000);
                                    break;
                                case 1:
                                    MyLog.d(TAG, "验证成功！");
                                    //取消旋转的圈圈
                                    hideProgressDlg();
                                    RealNameWindow.this.dismiss();
                                    ToastShow.getInstance(context).toastShow(response.getMessage());
                                    //停止查询并清空查询次数
                                    mHandler.removeCallbacksAndMessages(null);
                                    mQueryCount = 0;
                                    // The authed flag is saved for every caller; only when the
                                    // popup belongs to SettingPerinfoActivity is that screen also
                                    // told to refresh.
                                    CCSERConfig.getInstance(context).saveIsAuthed(true);
                                    if (context instanceof SettingPerinfoActivity) {
                                        ((SettingPerinfoActivity) context).refreshAuthed();
                                    }
                                    break;
                                case 2:
                                    MyLog.d(TAG, "验证失败");
                                    //取消旋转的圈圈
                                    hideProgressDlg();
                                    RealNameWindow.this.dismiss();
                                    ToastShow.getInstance(context).toastShow(response.getMessage());
                                    //停止查询并清空查询次数
                                    mHandler.removeCallbacksAndMessages(null);
                                    mQueryCount = 0;
                                    break;
                                // 3，绑定了别的用户
                                case 3:
                                    MyLog.d(TAG, "绑定了其他用户");
                                    //取消旋转的圈圈
                                    hideProgressDlg();
                                    RealNameWindow.this.dismiss();
                                    ToastShow.getInstance(context).toastShow(response.getMessage());
                                    //停止查询并清空查询次数
                                    mHandler.removeCallbacksAndMessages(null);
                                    mQueryCount = 0;
                                    break;
                                // An unlisted status schedules no further query and only resets
                                // the counter.
                                default:
                                    mQueryCount = 0;
                                    break;
                            }
                        }
                    });
                }
            }
        };
        // The inflated layout supplies the five option views looked up below and becomes the
        // popup's whole content.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.realnamewindow, null);
        real_card = (TextView) mMenuView.findViewById(R.id.real_by_card);
        real_nfc = (TextView) mMenuView.findViewById(R.id.real_by_nfc);
        real_scan = (TextView) mMenuView.findViewById(R.id.real_by_scan);
        real_cancle = (TextView) mMenuView.findViewById(R.id.real_cancel);
        real_wallet = (TextView) mMenuView.findViewById(R.id.real_by_wallet);

        // The NFC option's selected state shows whether NFC was available at construction; onClick
        // checks availability again on each tap.
        if (!NFCManager.getInstance(context).isAvailable()) {
            //判断手机设备是否支持NFC功能
            real_nfc.setSelected(false);
        } else {
            real_nfc.setSelected(true);
        }
        //选择使用ESE通道初始化
        reqParams = new ReqParams();
        reqParams
                .seteIDChannelSelectPolicy(TeIDChannelSelectPolicy.CH_ESE)
                .setServiceId("serviceId");
        MyLog.i(TAG, "start to judge ese support");
        //发起心跳，通过Handler的进行实现
        mBKHandler.sendEmptyMessage(1);
        real_scan.setOnClickListener(this);
        real_cancle.setOnClickListener(this);
        real_nfc.setOnClickListener(this);
        real_card.setOnClickListener(this);
        real_wallet.setOnClickListener(this);

        this.setContentView(mMenuView);
        // Filling the screen with a translucent black drawable turns the area around pop_layout
        // into a dimmed backdrop that receives touches.
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        this.setBackgroundDrawable(dw);
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A touch dismisses only on ACTION_UP with its y in mMenuView above the top of
                // pop_layout; returning true consumes every touch that reaches the root view.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Card and scan close the popup and open their activity; NFC and wallet first check
        // support and, when it is missing, only show a toast and leave the popup open.
        switch (v.getId()) {
            case R.id.real_by_card:
                dismiss();
                Intent intent = new Intent(context, RealNameAcitivity.class);
                context.startActivity(intent);
                break;
            case R.id.real_cancel:
                dismiss();
                break;
            case R.id.real_by_nfc:
                if (NFCManager.getInstance(context).isAvailable()) {
                    Intent intent1 = new Intent(context, ReadWithNFCActivity.class);
                    context.startActivity(intent1);
                    dismiss();
                } else {
                    ToastShow.getInstance(context).toastShow("您的手机不支持NFC功能，请选择其他方式认证。");
                }
                break;
            case R.id.real_by_scan:
                dismiss();
                Intent intent2 = new Intent(context, ScanActivity.class);
                context.startActivity(intent2);
                break;
            case R.id.real_by_wallet:
                //使用钱包的方式进行验证
                if (mSupportEse) {
                    // The heartbeat filled reqPacket.data; mSupportEse being true means
                    // eID_GetInfo returned RC_00 for it.
                    String eIDReqPacket = reqPacket.data;
                    Log.i(TAG, "eIDReqPacket = " + eIDReqPacket);
                    //请求生成Eid的验证包
                    eidVertify(eIDReqPacket);
                } else {
                    ToastShow.getInstance(context).toastShow("您的手机不支持钱包Eid功能，请选择其他方式认证。");
                }
                break;
        }
    }

    /**
     * 获得第一次请求用户Eid的签名包
     */
    private void eidVertify(String eIDReqPacket) {

        // First step of the wallet flow: posts the token with the engine's request packet; code
        // 10000 carries a sign command that the engine signs locally before the signed packet is
        // posted for verification, while code 20000 or any other code shows the server's message
        // and closes the popup.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", ccserConfig.getToken());
        params.put("eid_req_packet", eIDReqPacket);

        OkHttpClientManager.postAsyn("https://app.service.example/Api/Userinfo/eIDSignRequest", params, new OkHttpClientManager.ResultCallback<M_Bean<SignCmd>>() {

            @Override
            public void onError(Request request, Exception e) {
                // A failed sign request is only logged; no progress dialog has been shown yet, and
                // the popup stays open.
                MyLog.d(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<SignCmd> result) {
                String sign_cmd;
                String msg = result.getMessage();
                switch (result.getCode()) {
                    case "10000"://申请成功
                        sign_cmd = result.getResultCode().getSign_cmd();
                        MyLog.d(TAG, "fetch cmd:" + sign_cmd);
                        // 得到指令到调用钱包
                        TeIDSignEngine eIDSignEngine = TeIDSignEngine.eID_GetInstance(context);
                        StringResult eidSignPacket = new StringResult();
                        long res = eIDSignEngine.eID_PerformSign(sign_cmd, eidSignPacket);
                        MyLog.i(TAG, "eidSignPacket prepareing");
                        if (TeIDResultCode.RC_00.getIndex() == res) {
                            //1、获得签名包
                            String eidSignResult = eidSignPacket.data;
                            MyLog.d(TAG, "eidSignPacket = " + eidSignResult);
                            //2、发送签名包验证用户实名信息
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("token", ccserConfig.getToken());
                            params.put("eid_sign_packet", eidSignResult);

                            // The non-cancelable dialog stays up across the verify request and the
                            // poll; the poll's limit, error and status 1 to 3 branches hide it.
                            showProgressDlg("正在后台验证，请耐心等待20-30s。。。");
                            //2.1、验证发起成功后启动Handler循环查询验证结果
                            OkHttpClientManager.postAsyn("https://app.service.example/Api/Userinfo/eIDSignVerify", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {

                                @Override
                                public void onError(Request request, Exception e) {
                                    hideProgressDlg();
                                    ToastShow.getInstance(context).toastShow("签名校验失败！");
                                }

                                /**
                                 * 验证发起失败时，展示服务器返回的msg并取消展示的Window
                                 */
                                @Override
                                public void onResponse(M_Bean<String> result) {
                                    Log.i(TAG, "response code = " + result.getCode());
                                    Log.i(TAG, "response msg = " + result.getMessage());
                                    // Code 10000 means the server accepted the signed packet; the
                                    // first poll message goes out at once, and later ones come
                                    // only from status 0 replies.
                                    if (result.getCode().equals("10000")) {
                                        //执行到此处，表示后台的验证已经发起，开始循环查询结果
                                        MyLog.i(TAG, "开始循环验证");
                                        mHandler.sendEmptyMessage(1);
                                    } else {
                                        hideProgressDlg();
                                        RealNameWindow.this.dismiss();
                                        ToastShow.getInstance(context).toastShow(result.getMessage());
                                    }
                                }
                            });
                        } else {
                            // A local signing failure leaves the popup open, and no progress
                            // dialog needs hiding because none is shown before this point.
                            Log.i(TAG, "eidSignPacket is not OK，ret is " + res);
                            ToastShow.getInstance(context).toastShow("本地钱包调用失败！");
                        }
                        break;
                    case "20000":
                        // hideProgressDlg acts here only if a dialog from an earlier verification
                        // is still showing.
                        hideProgressDlg();
                        RealNameWindow.this.dismiss();
                        MyLog.d(TAG, "已经申请过" + result.getMessage());
                        ToastShow.getInstance(context).toastShow(result.getMessage());
                        break;
                    default:
                        hideProgressDlg();
                        RealNameWindow.this.dismiss();
                        MyLog.d(TAG, "申请失败:" + result.getMessage());
                        ToastShow.getInstance(context).toastShow(result.getMessage());
                        break;
                }
            }
        });
    }

    /**
     * 显示旋转的圈圈
     *
     * @param title
     * @param message
     */
    protected void showProgressDlg(String title, String message) {
        // A dialog already showing is torn down first, so the field refers to the newest dialog
        // and hideProgressDlg closes that one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Neither back nor an outside touch closes it, so it stays until hideProgressDlg is
        // called.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    protected void showProgressDlg(String message) {
        showProgressDlg("提示", message);
    }

    /**
     * 隐藏旋转的圈圈
     */
    protected void hideProgressDlg() {
        // A dialog that exists but is not showing keeps its reference; the next showProgressDlg
        // overwrites it.
        if (isInProgress()) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 旋转的圈圈是否正在显示
     *
     * @return
     */
    protected boolean isInProgress() {
        return (progressDialog != null && progressDialog.isShowing());
    }
}
