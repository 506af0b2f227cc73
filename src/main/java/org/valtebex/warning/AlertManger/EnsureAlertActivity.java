/*
 * Confirms and publishes an alert whose form fields, image paths and SMS text all arrive in the
 * launching intent's extras. On the first button press the messaging app opens with the alert text
 * addressed to CallNumber; every later press publishes instead. If images were supplied, each is
 * uploaded through PhotoUploadTask, the returned URLs collect in mphoto, and once every file has a
 * URL the form map is posted with them joined into a "pic" field; without images the map is posted
 * as is. A "10000" response finishes all activities through AppManager and posts a CloseSendEvent
 * on EventBus. Two broadcast receivers registered in onCreate and removed in onDestroy receive the
 * sent and delivered results of SmsManager messages.
 */
package org.valtebex.warning.AlertManger;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.AppManager;
import org.valtebex.Utils.EasyPermission;
import org.valtebex.Utils.FileUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.CloseSendEvent;
import org.valtebex.view.MessageDialog;
import org.valtebex.view.SerializableMap;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.valtebex.warning.sign.BizService;
import org.greenrobot.eventbus.EventBus;

public class EnsureAlertActivity extends BaseActivity implements EasyPermission.PermissionCallback {

    private String TAG = "EnsureAlertActivity";
    private TextView no_send_tip;
    private Button send_message;
    /**
     * Image file paths taken from the "filekey" extra; an empty array means the alert is published
     * without pictures.
     */
    private String[] key;
    /**
     * True when there are images, so a publish press goes through upload and sendNewAlert rather
     * than sendHaveAlert.
     */
    private boolean frist;
    /**
     * Built as "pic0", "pic1" and so on, one name per path in key.
     */
    private String[] filekeys;
    /**
     * File objects in the same order as key; its length is the count mphoto must reach before the
     * post is sent.
     */
    private File[] files;
    private final int MY_PERMISSIONS_REQUEST_SMS = 1;
    /**
     * Static, so it is shared by every instance, and each onCreate appends SEND_SMS to it again.
     */
    private static final List<String> prem=new ArrayList<>();
    private String baojing;
    private MessageDialog dialog;
    /**
     * Upload callbacks are posted through this handler so mphoto and the views are changed only on
     * the main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Remote URLs in the order the uploads finished, which need not match the order of files.
     */
    private ArrayList<String> mphoto = new ArrayList<>();
    private String photos = "";
    /**
     * Set true only when the sent broadcast reports RESULT_OK.
     */
    private boolean send_status = false;
    /**
     * Form fields sent as the POST body; "v" and, for new alerts, "pic" are added before each
     * post.
     */
    private Map<String, String> map = new HashMap<>();
    private String CallNumber = "12110";
    /**
     * True until the first press has opened the messaging app; later presses publish.
     */
    private boolean isFrist=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ensurealert);
        // The extras must hold "map", "filekey" and "baojing"; a missing bundle or filekey array
        // makes the next lines throw.
        Bundle bundle = getIntent().getExtras();
        SerializableMap myMap = (SerializableMap) bundle.get("map");
        key = bundle.getStringArray("filekey");
        baojing = bundle.getString("baojing");
        prem.add(Manifest.permission.SEND_SMS);
        map = myMap.getMap();
        if (key.length == 0) {
            frist = false;

        } else {
            frist = true;
            filekeys = new String[key.length];
            files = new File[key.length];
            // For two paths this gives filekeys {"pic0","pic1"} and two File objects.
            for (int i = 0; i < key.length; i++) {
                filekeys[i] = "pic" + i;
                files[i] = new File(key[i]);
            }
        }
        send_message = (Button) findViewById(R.id.send_message);
        send_message.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFrist){
                    sendmes();
                }else {
                    if (frist) {
                        sendNewAlert();
                    } else {
                        sendHaveAlert();
                    }
                }
            }
        });
        // Both receivers stay registered for the activity's whole life and must be unregistered in
        // onDestroy, or the context leaks them.
        registerReceiver(sendReceiver,new IntentFilter("com.send"));
        registerReceiver(delivery,new IntentFilter("com.delivery"));

    }
    private void checkSms() {

        EasyPermission.with(this)
                .rationale(getString(R.string.save_archive))
                .addRequestCode(MY_PERMISSIONS_REQUEST_SMS)
                .permissions(Manifest.permission.SEND_SMS)
                .request();

    }
    /**
     * Shows the progress dialog, which stays up until sendReceiver gets the send result or
     * sendTextMessage throws.
     */
    private void sendSmsMessage(String callnumber, String baojing) {
        startProgressDialog();
        // 创建发送短信的SmsManager对象
        SmsManager smsManager = SmsManager.getDefault();
        Intent sentIntent = new Intent();
        sentIntent.setAction("com.send");
        // Request code 0 with no flags, so repeated calls build the same PendingIntent for the
        // "com.send" action.
        PendingIntent sendPI = PendingIntent.getBroadcast(this,0,sentIntent,0);
        Intent  deliverIntent = new Intent();
        deliverIntent.setAction("com.delivery");
        PendingIntent deliverPI = PendingIntent.getBroadcast(this,0,deliverIntent,0);
        try {
        // 参数1、表示发送短信的目标号码 参数2、参数表示SMSC地址,通常为null 参数3、表要发动的短信内容 参数4、表示发送短信的PendingIntent对象
            smsManager.sendTextMessage(callnumber, null, baojing,sendPI, deliverPI);
        }catch (Exception e){
            // A failure to hand the message to SmsManager only closes the dialog; no message is
            // shown.
            stopProgressDialog();
        }

    }

    BroadcastReceiver sendReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.send".equals(intent.getAction())){
                try {
                    stopProgressDialog();
                    // The result code is the one the system attached to the sentIntent broadcast
                    // for this message.
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            ToastShow.getInstance(EnsureAlertActivity.this).toastShow("短信发送成功，赶快发布预警信息吧");
                            send_status = true;
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            ToastShow.getInstance(EnsureAlertActivity.this).toastShow("发送短信,请检查您当前手机号能否正常发送短信");
                            break;
                        default:
                            ToastShow.getInstance(EnsureAlertActivity.this).toastShow("发送短信,请检查您当前手机号能否正常发送短信");
                            break;
                    }
                }catch(Exception e){

                    stopProgressDialog();
                    e.getStackTrace();
                }

            }
        }
    };
    BroadcastReceiver delivery =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(sendReceiver);
        unregisterReceiver(delivery);
    }

    /*
    *  发布新预警
    * */
    private void sendNewAlert() {
        OkHttpClientManager.cancelTag("upload");
        startProgressDialog();
        // Publishing waits until every file has a URL; otherwise upload() starts all uploads and
        // the last success calls back here. With URLs a and b, photos becomes "a,b," with a
        // trailing comma.
        if (mphoto.size() == files.length){
            photos = "";
            for (String url:mphoto){
                photos += (url+ ",");
            }
            map.put("v","2");
            map.put("pic",photos);
            OkHttpClientManager.postAsyn("https://app.alerts.example/Api/Versionport/familyChildmessage", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                @Override
                public void onError(Request request, Exception e) {

                    MyLog.w(TAG, "发布预警失败");
                    // Only timeouts and refused connections show a toast; other errors just close
                    // the dialog.
                    if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                        ToastShow.getInstance(CcserApplication.context).toastShow("网络异常,请稍后重试");
                    }

                    stopProgressDialog();
                }

                @Override
                public void onResponse(M_Bean<String> result) {stopProgressDialog();
                    switch (result.getCode()) {
                        // "10000" is the success code; any other code shows the server's message
                        // and leaves the screen open for another try.
                        case "10000":
                            ToastShow.getInstance(EnsureAlertActivity.this).toastShow("发布预警成功");
                            MyLog.d(TAG, "上传结果" + result.getMessage());
                            // All open activities are finished and listeners notified before the
                            // local image files are deleted and this screen closes.
                            AppManager.getAppManager().finishAllActivity();
                            EventBus.getDefault().post(new CloseSendEvent(""));
                            String dir =FileUtil.getDataPath()+"/IMAGE/UP";
                            FileUtil.deleteFile();
                            finish();
                            break;
                        default:
                            MyLog.d(TAG, "上传结果" + result.getMessage());
                            ToastShow.getInstance(EnsureAlertActivity.this).toastShow(result.getMessage());
                            break;
                    }
                }
            },"upload");
        }else {
            upload();
        }
    }

    /*
    * 发布已有预警
    * */
    private void sendHaveAlert() {
        startProgressDialog();
        // No "pic" entry is added here, so the map is posted with only the fields from the intent
        // plus "v".
        map.put("v","2");
        OkHttpClientManager.postAsyn("https://app.alerts.example/Api/Versionport/familyChildmessage", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                stopProgressDialog();
            }

            @Override
            public void onResponse(M_Bean<String> result) {
                // Success is judged the same way as in sendNewAlert, by the "10000" code.
                if (result.getCode().equals("10000")) {
                    stopProgressDialog();
                    ToastShow.getInstance(EnsureAlertActivity.this).toastShow("发布预警成功");
                    AppManager.getAppManager().finishAllActivity();
                    EventBus.getDefault().post(new CloseSendEvent(""));
                    finish();
                } else {
                    stopProgressDialog();
                    ToastShow.getInstance(EnsureAlertActivity.this).toastShow(result.getMessage());
                    MyLog.d("上传结果", result.getMessage());
                }
            }
        });
    }
    @Override
    public void onPermissionGranted(int requestCode, List<String> granted) {
            // Sends the alert text to CallNumber directly through SmsManager, with the result
            // arriving at sendReceiver.
            sendSmsMessage(CallNumber,baojing);
            MyLog.w(TAG, "获取短信权限");
            dialog.dismiss();
    }
    @Override
    public void onPermissionDenied(int requestCode, List<String> deined) {
        MyLog.w(TAG, "不给短信权限");
        // Shows the settings prompt only when the permission was denied with "never ask again".
        EasyPermission.checkDeniedPermissionsNeverAskAgain(this,
                getString(R.string.location),
                R.string.setting,
                R.string.cancel,
                null,deined);
    }
    private void uploadpic(String file){
        // Called once per file, so the progress dialog is started once for each upload in the
        // batch.
        startProgressDialog();
        PhotoUploadTask photoUploadTask = new PhotoUploadTask(file, new IUploadTaskListener() {
            @Override
            public void onUploadProgress(final long uploadSize,final long totalSize) {
            }

            @Override
            public void onUploadSucceed(final FileInfo result) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyLog.i("ceshi", "upload succeed: " + result.url);
                        mphoto.add(result.url);
                        // 全部图片上传完成后再发布预警
                        if (mphoto.size() == files.length) {
                            sendNewAlert();
                        }
                    }
                });
            }

            @Override
            public void onUploadFailed(final int errorCode, final String errorMsg) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("ceshi", "上传结果:失败! ErrorCode：" + errorCode + " 错误信息：" + errorMsg);
                        stopProgressDialog();
                        ToastShow.getInstance(EnsureAlertActivity.this).toastShow("网络异常,请稍后重试");
                    }
                });
            }

            @Override
            public void onUploadStateChange(ITask.TaskState state) {

            }
        });
        // Each task is signed with the signature from BizService and goes to the "appimage"
        // bucket.
        photoUploadTask.setAuth(BizService.getInstance().GetSign());
        photoUploadTask.setBucket("appimage");
        BizService.getInstance().upload(photoUploadTask);
    }

    private void upload() {
        MyLog.d("需要上传文件的数量:",""+files.length);
        // Cleared so a retry counts from zero; otherwise URLs from an earlier partial attempt
        // would let the post go out before all new uploads finished.
        mphoto.clear();
        for (int i = 0; i < files.length; i++) {
            uploadpic(files[i].getAbsolutePath());
        }
    }
    private void sendmes(){
        // ACTION_SENDTO with a smsto URI opens the messaging app with the body filled in; the user
        // still has to send it.
        Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+CallNumber));
        intent.putExtra("sms_body",baojing);
        startActivity(intent);//启动Activity
        ToastShow.getInstance(EnsureAlertActivity.this).toastShow("发布预警前，需要将该短信发送给12110报警平台，否则会影响您的正常预警");
        // From now on the button publishes instead of opening the messaging app again.
        isFrist = false;
    }
}
