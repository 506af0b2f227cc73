package org.valtebex.warning.Main;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jauker.widget.BadgeView;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;

import java.util.List;

import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.EasyPermission;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.CloseSendEvent;
import org.valtebex.event.LocationEvent;
import org.valtebex.event.NewMessageEvent;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.LawActivity;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity implements MainView, EasyPermission.PermissionCallback {

    private static final int    MY_PERMISSIONS_REQUEST_lOCATION = 1;
    private static final long   EXIT_INTERVAL                   = 3000L;      //双击彻底退出的时间间隔
    private FragmentFactory     mFragmentFactory;
    private BroadcastReceiver   mBroadcastReceiver;
    private String              TAG = "MainActivity";
    private FrameLayout         content;                                      //装载fragmentt的填充布局
    private RadioGroup          myTab;
    private BadgeView           badge;
    private long                mPreTime = 0;       //上次点击的时间
    private FragmentManager     mFragmentManager;
    private MainPresenter       presenter;
    private boolean             tan = true;
    private CCSERConfig         ccserConfig;
    private static final int    REQUEST_PRIVACY_CODE              = 0x13;
    private ImageView           help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册eventbus
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_main);
        ccserConfig = CCSERConfig.getInstance(this);
        boolean isFirstIn = ccserConfig.getFirstIn();  //查看用户是否第一次进入程序
        if (isFirstIn) {
            Intent privacyIntent = new Intent(this, LawActivity.class);
            startActivityForResult(privacyIntent, REQUEST_PRIVACY_CODE);
        }

        //监听广播的处理
        IntentFilter filter = new IntentFilter();
        filter.addAction("update");//只有持有相同的action的接受者才能接收此广播
        mBroadcastReceiver = new MyBroadcastReceiver();
        registerReceiver(mBroadcastReceiver, filter);

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable(new IUmengRegisterCallback() {
            @Override
            public void onRegistered(String registrationId) {
                MyLog.d(TAG, "divicetoken=" + registrationId + "---开启推送成功---");
                ccserConfig.saveDiviceToken(registrationId);
            }
        });
        MyLog.d(TAG, "divicetoken:" + ccserConfig.getDiviceToken());
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        mPushAgent.setDebugMode(true);

        help = (ImageView) findViewById(R.id.help);
        help.setVisibility(View.VISIBLE);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });

        presenter = new MainPresenter(this,this);
        presenter.doCheckUpdate(); //检查更新
        presenter.doLonLat(); //发送经纬度
        presenter.getisReader(); //获取是否有新消息的标识

        // 初始化view
        initViews();

        if (!isFirstIn) {
            EasyPermission.with(this)
                    .rationale(getString(R.string.save_archive))
                    .addRequestCode(MY_PERMISSIONS_REQUEST_lOCATION)
                    .permissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .request();
        }
    }

    private void initViews() {
        myTab = (RadioGroup) findViewById(R.id.tab_menu);
        content = (FrameLayout) findViewById(R.id.main_content);
        mFragmentManager = getSupportFragmentManager();
        mFragmentFactory = new FragmentFactory(mFragmentManager, this);
        //设置默认显示的一个fragment
        switchContent(R.id.tab_alert);
        Button button = (Button) findViewById(R.id.bt);
        badge = new BadgeView(this);
        badge.setTargetView(button);
        badge.setWidth(20);
        badge.setHeight(20);
        badge.setText("");
        badge.setBadgeMargin(0, 8, 16, 0);
        badge.setVisibility(View.INVISIBLE);

        // 底部的切换fragment添加监听
        myTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.tab_alert:
                        setTitle("中国儿童失踪预警平台");
                        switchContent(checkedId);
                        help.setVisibility(View.VISIBLE);
                        break;
                    case R.id.tab_lose:
                        setTitle("失联儿童");
                        help.setVisibility(View.GONE);
                        switchContent(checkedId);
                        break;
                    case R.id.tab_news:
                        setTitle("平台动态");
                        help.setVisibility(View.GONE);
                        switchContent(checkedId);
                        break;
                    case R.id.tab_my:
                        setTitle("个人设置");
                        help.setVisibility(View.GONE);
                        switchContent(checkedId);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 切换fragment
     *
     * @param rid 底部标签的id
     */
    public void switchContent(int rid) {
        Fragment fragment = (Fragment) mFragmentFactory.instantiateItem(content, rid);
        mFragmentFactory.setPrimaryItem(content, 0, fragment);
        mFragmentFactory.finishUpdate(content);

    }

    //监听后退按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long curTime = System.currentTimeMillis();
            if ((curTime - mPreTime) > EXIT_INTERVAL) {
                Toast.makeText(this, "再次点击退出程序", Toast.LENGTH_SHORT).show();
                mPreTime = curTime;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected boolean isShowBacking() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mBroadcastReceiver);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /** 使用SSO授权必须添加如下代码 */
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRIVACY_CODE) {
            boolean isAgree = data.getBooleanExtra("agree", false);
            if (isAgree) {
                //同意后再获取定位权限
                EasyPermission.with(this)
                        .rationale(getString(R.string.save_archive))
                        .addRequestCode(MY_PERMISSIONS_REQUEST_lOCATION)
                        .permissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                        .request();
            }
        }
    }

    @Override
    public void needUpdate(final String downloadUrl, final String isforce, String versionName) {
        String msg;
        if (isforce.equals("1")) {
            msg = getString(R.string.force_update);
        } else {
            msg = "发现了新的版本V" + versionName + "，是否立刻更新？";
        }
        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this);
        updateBuilder.setTitle(R.string.app_name)
                .setMessage(msg)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(downloadUrl);
                        intent.setData(content_url);
                        startActivity(intent);
                        if (isforce.equals("1")) {
                            finish();
                        }

                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (isforce.equals("1")) {
                            finish();
                        }
                    }
                });
        Dialog dialog = updateBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void LoginFailed() {
        if (!GeneralUtil.isEmpty(ccserConfig.getToken())) {
            ToastShow.getInstance(this).toastShow("您的登录状态已过期，请重新登录");
        }
        ccserConfig.logout();
    }

    @Override
    public void getReadSuccessed(int i) {
        if (i > 0) {
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.INVISIBLE);
        }
    }



    public class MyBroadcastReceiver extends BroadcastReceiver {
        public static final String TAG = "MyBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getStringExtra("status");

            if (status.equals("1")) {
                badge.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new NewMessageEvent("1"));

            } else if (status.equals("open")) {

                MyLog.d(TAG, "此时应该有弹出框");
                badge.setVisibility(View.INVISIBLE);

                if (tan) {
                    MyAlertDialog myAlert = new MyAlertDialog(MainActivity.this, intent.getStringExtra("message"));
                    myAlert.show();
                    tan = false;
                }

            } else {
                badge.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public void onPermissionGranted(int rqCode, List<String> perms) {
        EventBus.getDefault().post(new LocationEvent());
        MyLog.d(TAG,"APP获得定位的权限");
    }

    @Override
    public void onPermissionDenied(int rqCode, List<String> perms) {
        MyLog.d(TAG,"APP没有获取到定位的权限");
        //若用户仍未允许，后面请求授权则需要显示理由说明
        EasyPermission.checkDeniedPermissionsNeverAskAgain(this,
                getString(R.string.location),
                R.string.setting, R.string.cancel, null, perms);
    }

    @Subscribe
    public void onEventMainThread(CloseSendEvent event) {
        if (GeneralUtil.isEmpty(event.getAddress())){
            Fragment f = mFragmentManager.findFragmentByTag(mFragmentFactory.makeName(content.getId(), (long) R.id.tab_alert));
            f.onActivityResult(100,100,null);
        }
    }


}
