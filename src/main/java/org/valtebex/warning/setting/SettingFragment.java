package org.valtebex.warning.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import org.valtebex.Bean.User_Info;
import org.valtebex.Glide.CircleTransform;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.NewMessageEvent;
import org.valtebex.view.ShareDialog;
import org.valtebex.warning.AlertManger.MyAlertListActivity;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.LoginAndRegister.LoginActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.person.MyFollowActivity;
import org.valtebex.warning.person.SettingPerinfoActivity;
import org.valtebex.warning.setting.AboutUs.AboutUsActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener, SettingFragmentView
{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private String TAG = "SettingFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private TextView mPerinfo;
    private TextView mChildarchbtn;
    private TextView mMyalert;
    private TextView mAlerCount;
    private TextView myfollow;
    private TextView mAboutus;
    private TextView exitbut;
    private ImageView head_icon;
    private TextView mInconName;

    private TextView check_update;//检测更新
    private TextView share_app;//分享App

    // 设置用户头像的回调值
    private static final int REQUEST_CODE_PERSON = 0x00001002;

    private CCSERConfig ccserConfig;

    private View root;

    private SettingFragmentPresenter presenter;

    private ImageView tishi;
    private TextView tishi_text;
    private RelativeLayout my_newmessage;



    public static SettingFragment newInstance()
    {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    public SettingFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        MyLog.d(TAG,"onResume");
        initializeUserInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_setting, container, false);


        //初始化配置类
        ccserConfig = CCSERConfig.getInstance(getActivity());
        presenter = new SettingFragmentPresenter(getActivity(),this);
        initview();
        return root;
    }

    //初始化控件
    private void initview()
    {
        mPerinfo = (TextView) root.findViewById(R.id.perinfobtn);
        mChildarchbtn = (TextView) root.findViewById(R.id.childarchbtn);
        mMyalert = (TextView) root.findViewById(R.id.myalertbtn);
        mAlerCount = (TextView) root.findViewById(R.id.aler_num);
        myfollow = (TextView) root.findViewById(R.id.myfollow);
        mAboutus = (TextView) root.findViewById(R.id.aboutusbtn);
        exitbut = (TextView) root.findViewById(R.id.exitbtn);
        head_icon= (ImageView) root.findViewById(R.id.head_icon);
        mInconName= (TextView) root.findViewById(R.id.icon_name);
        tishi= (ImageView) root.findViewById(R.id.tishi);
        tishi_text= (TextView) root.findViewById(R.id.tishi_text);
        check_update= (TextView) root.findViewById(R.id.check_update);
        share_app= (TextView) root.findViewById(R.id.share_app);

        check_update.setOnClickListener(this);
        share_app.setOnClickListener(this);
        my_newmessage= (RelativeLayout) root.findViewById(R.id.my_newmessage);
        my_newmessage.setOnClickListener(this);
        head_icon.setOnClickListener(this);
        mInconName.setOnClickListener(this);

        mPerinfo.setOnClickListener(this);
        mChildarchbtn.setOnClickListener(this);
        mMyalert.setOnClickListener(this);
        myfollow.setOnClickListener(this);
        mAboutus.setOnClickListener(this);
        exitbut.setOnClickListener(this);
    }

    //显示个人信息
    private void initializeUserInfo()
    {
        if(ccserConfig.getIsLogin())
        {
            exitbut.setVisibility(View.VISIBLE);
            if (presenter == null)
            {
                presenter=new SettingFragmentPresenter(getActivity(),this);
            }
            presenter.getUserInfo();
            presenter.getisReader();
        }
        else
        {
            Glide.with(getActivity()).load(R.mipmap.pic_touxiang).centerCrop().transform(new CircleTransform(getActivity())).into(head_icon);
            mInconName.setText("登录/注册");
            mAlerCount.setVisibility(View.GONE);
            exitbut.setVisibility(View.GONE);
        }
    }

    /**
     * 登录回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==Activity.RESULT_CANCELED){
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_PERSON:
                if (resultCode == Activity.RESULT_OK) {
                    initializeUserInfo();
                    startActivityForResult(new Intent("org.ccser.warning.login"), LoginActivity.REQ_LOGIN);
                    Log.d("Person", "重新登录");
                }
                break;
            case LoginActivity.REQ_LOGIN:
                if(resultCode == Activity.RESULT_OK){
                    initializeUserInfo();
                    Log.d("Login", "登录成功");
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            //分享app
            case R.id.share_app:
                new ShareDialog(getActivity(), getActivity(),"失踪预警App分享","CCSER儿童失踪预警平台，将失踪终止在第一时间","http://a.app.qq.com/o/simple.jsp?pkgname=org.valtebex.warning","");
                break;
            //检测更新
            case R.id.check_update:
                presenter.doCheckUpdate();
                break;
            //点击消息中心
            case R.id.my_newmessage:

                Intent my_message = new Intent();
                my_message.setClass(getActivity(), MessageActivity.class);
                getActivity().startActivity(my_message);

                break;
            //个人中心
            case R.id.perinfobtn:
            case R.id.head_icon:
            case R.id.icon_name:
                if (ccserConfig.getIsLogin()) {
                    Intent setting_account = new Intent();
                    setting_account.setClass(getActivity(), SettingPerinfoActivity.class);
                    startActivityForResult(setting_account, REQUEST_CODE_PERSON);
                }else {
                    startActivityForResult(new Intent("org.ccser.warning.login"), LoginActivity.REQ_LOGIN);
                }
                break;
            //儿童档案
            case R.id.childarchbtn:
                if (ccserConfig.getIsLogin())
                {
                    Intent intent = new Intent("org.ccser.warning.archive.list");
                    intent.putExtra("ChArchives", "1");
                    getActivity().startActivity(intent);

                } else {
                    startActivityForResult(new Intent("org.ccser.warning.login"), LoginActivity.REQ_LOGIN);
                }
                break;
            //我的警报
            case R.id.myalertbtn:
                if (ccserConfig.getIsLogin())
                {
                    Intent intent=new Intent();
                    intent.setClass(getActivity(), MyAlertListActivity.class);
                    startActivity(intent);
                } else {
                    startActivityForResult(new Intent("org.ccser.warning.login"), LoginActivity.REQ_LOGIN);
                }
                break;
            //我的关注
            case R.id.myfollow:
                if (ccserConfig.getIsLogin())
                {
                    startActivity(new Intent(getActivity(), MyFollowActivity.class));
                } else {
                    startActivityForResult(new Intent("org.ccser.warning.login"), LoginActivity.REQ_LOGIN);
                }
                break;
            //关于我们
            case R.id.aboutusbtn:

                Intent intent=new Intent();
                intent.setClass(getActivity(), AboutUsActivity.class);
                getActivity().startActivity(intent);

                break;
            //注销
            case R.id.exitbtn:
                if (ccserConfig.getIsLogin())
                {
                    ccserConfig.logout();
                    initializeUserInfo();
                    Toast.makeText(getActivity(),"用户已注销",Toast.LENGTH_SHORT).show();
                }

                break;
        }

    }

    @Override
    public void initdata(User_Info user_info) {
        String url=BitmapUtil.getSmallUrl(user_info.getUser_logoy());
        ccserConfig.saveUserInfo(user_info);
        mInconName.setText(user_info.getNickname());
        MyLog.d("头像",user_info.getUser_logoy());

        if (user_info.getUser_logoy()==null||("").equals(user_info.getUser_logoy())){
            if (user_info.getSex()!=null&&user_info.getSex().equals("2")){//女
                Glide.with(getActivity()).load(R.mipmap.pic_touxiang_nv).centerCrop().transform(new CircleTransform(getActivity())).into(head_icon);
            }else {
                Glide.with(getActivity()).load(R.mipmap.pic_touxiang).centerCrop().transform(new CircleTransform(getActivity())).into(head_icon);
            }

        }else {
            ccserConfig.saveHeadUrl(url);
            Glide.with(getActivity()).load(url).centerCrop().transform(new CircleTransform(getActivity())).placeholder(R.mipmap.pic_touxiang).error(R.mipmap.pic_touxiang).into(head_icon);

        }
    }

    @Override
    public void TokenError()
    {
        ToastShow.getInstance(getActivity()).toastShow("您的登陆状态已过期，请重新登陆");
        ccserConfig.logout();
        initializeUserInfo();
    }

    @Override
    public void initdataFailed(String msg)
    {
        ToastShow.getInstance(getActivity()).toastShow(msg);
    }

    /**
     * 获取消息成功
     */
    @Override
    public void getReadSuccessed(int num) {
        if (num>0){
            tishi_text.setText(""+num);
            tishi_text.setVisibility(View.VISIBLE);
            tishi.setVisibility(View.VISIBLE);
        }else {
            tishi_text.setVisibility(View.INVISIBLE);
            tishi.setVisibility(View.INVISIBLE);

            Intent tishi_gone=new Intent();
            tishi_gone.setAction("update");
            tishi_gone.putExtra("status","2");
            getActivity().sendBroadcast(tishi_gone);

        }
    }

    @Override
    public void needUpdate(final String apkUrl, final String i_force, String i_ver) {
        String sbanben= null;
        //如果为1，强制更新
        if(i_force.equals("1"))
        {
            sbanben=getString(R.string.force_update);
        }else {
            sbanben="发现了新的版本V"+i_ver+"，是否立刻更新？";}
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(sbanben)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //打开新版本的下载链接
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(apkUrl);
                        intent.setData(content_url);
                        startActivity(intent);

                        if(i_force.equals("1"))//强制更新
                        {
                            getActivity().finish();
                        }
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(i_force.equals("1"))
                        {getActivity().finish();
                        }
                    }
                });
        Dialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser)
    {
        super.setMenuVisibility(isVisibleToUser);
        // 当Fragment对用户可见时，将Fragment的View的visibility设置为Visibility
        if(getView() != null)
        {
            getView().setVisibility(isVisibleToUser ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(NewMessageEvent event)
    {
        if (presenter!=null){
            presenter.getisReader();
        }
    }
}
