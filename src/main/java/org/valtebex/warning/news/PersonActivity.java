/*
 * Shows a user's profile page for the user id passed in the launching intent, with that user's
 * list of replies and buttons to like the user or send a flower. onCreate shows a progress dialog,
 * hides the main layout and calls getpersoninfo; on success InitView fills the header and stops
 * the dialog, and then getuserclue fetches the replies. The replies go into mDatas, which
 * HomeAdapter shows as rows that open the alert detail screen; if that request fails, the
 * empty-state view is shown instead. dotflower posts a like or a flower and, on success, raises
 * the shown counter by one without refetching the profile.
 */
package org.valtebex.warning.news;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.UserClue;
import org.valtebex.Bean.UserPerson;
import org.valtebex.Glide.CircleTransform;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.view.ShareDialog;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

/**
 * 显示个人主页
 */
public class PersonActivity extends BaseActivity implements View.OnClickListener {


    private CollapsingToolbarLayout toolbarLayout;
    private ImageView share_id;
    public final String TAG = "PersonActivity";
    private RecyclerView mRecyclerView;
    /**
     * Rows for HomeAdapter; InitDatas only appends to it and nothing clears it.
     */
    private List<UserClue> mDatas;
    private HomeAdapter mAdapter;
    private CoordinatorLayout main_layout; //主布局
    private TextView person_name;
    private TextView person_count;
    private ImageView person_head;
    private TextView dianzan;
    private TextView flower;
    private CCSERConfig ccserConfig;

    /**
     * Profile being shown, read from the intent's "id" extra; sent with every request and compared
     * with the logged-in id to block liking or flowering oneself.
     */
    private String uid = "";
    private String name;
    private String number;
    private String icon;
    private NestedScrollView nodongtai;
    private RelativeLayout dotliake;
    private RelativeLayout sendflower;
    /**
     * Like and flower counts parsed in InitView and kept in step locally after each successful
     * dotflower call.
     */
    private int dianzancout;
    private int flowercount;
    private TextView myid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGB_565);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_person);
        uid = getIntent().getStringExtra("id");
        MyLog.d(TAG, "传过来的数值" + uid);
        ccserConfig = CCSERConfig.getInstance(this);
        // The dialog stays up until InitView or a failed profile request stops it, and the layout
        // stays invisible so the empty header is not seen.
        startProgressDialog();
        main_layout = (CoordinatorLayout) findViewById(R.id.main_layout);
        main_layout.setVisibility(View.INVISIBLE);
        mDatas = new ArrayList<>();
        // Attached empty so the list exists before data arrives; InitDatas fills mDatas and
        // notifies.
        mAdapter = new HomeAdapter();
        mRecyclerView = (RecyclerView) findViewById(R.id.dongtai);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(PersonActivity.this));

        mRecyclerView.setAdapter(mAdapter);
        nodongtai = (NestedScrollView) findViewById(R.id.no_dongtai);

        share_id = (ImageView) findViewById(R.id.share_id);
        share_id.setOnClickListener(this);
        getpersoninfo();
        dotliake = (RelativeLayout) findViewById(R.id.dotlike);
        sendflower = (RelativeLayout) findViewById(R.id.sendflower);
        dotliake.setOnClickListener(this);
        sendflower.setOnClickListener(this);
        myid = (TextView) findViewById(R.id.myid);
    }


    /**
     * Runs only after a "10000" profile response; the counts must be integer strings, since
     * Integer.parseInt throws NumberFormatException otherwise.
     */
    private void InitView(UserPerson mUserPerson) {
        main_layout.setVisibility(View.VISIBLE);
        person_name = (TextView) findViewById(R.id.person_name);
        person_count = (TextView) findViewById(R.id.person_num);
        person_head = (ImageView) findViewById(R.id.person_icon);
        // Kept as ints so dotflower can add to them, e.g. a profile with "12" likes shows "13"
        // after one successful like.
        dianzancout = Integer.parseInt(mUserPerson.getDotlike());
        flowercount = Integer.parseInt(mUserPerson.getFlowers());
        dianzan = (TextView) findViewById(R.id.dianzan_num);
        flower = (TextView) findViewById(R.id.flower_num);
        myid.setText("ID:" + uid);
        person_name.setText(mUserPerson.getNickname());
        person_count.setText(mUserPerson.getIntegral());
        dianzan.setText(mUserPerson.getDotlike());
        flower.setText(mUserPerson.getFlowers());
        // Loads the avatar with the application context, center-cropped and passed through
        // CircleTransform; the default head image shows while loading and if loading fails.
        Glide.with(CcserApplication.context)
                .load(mUserPerson.getUser_logoy())
                .centerCrop()
                .transform(new CircleTransform(this))
                .placeholder(R.mipmap.pic_touxiang)
                .error(R.mipmap.pic_touxiang)
                .into(person_head);
        // The progress dialog opened in onCreate is stopped here on the success path.
        stopProgressDialog();

        toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // 设置toolbar.title
        toolbarLayout.setTitle("最新状态");
        // 展开的标题颜色颜色
        toolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.no_color));

    }

    /**
     * Switches from the empty-state view to the list and appends the non-null items; an empty
     * result still shows the list, just with no rows.
     */
    private void InitDatas(ArrayList<UserClue> datas) {
        mRecyclerView.setVisibility(View.VISIBLE);
        nodongtai.setVisibility(View.GONE);
        for (UserClue item : datas) {
            if (item != null) mDatas.add(item);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Called only from the reply request's onError; a non-"10000" reply code changes neither view.
     */
    private void nodongtai() {
        mRecyclerView.setVisibility(View.GONE);
        nodongtai.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the user id to the profile endpoint. On error or any code other than "10000" the
     * dialog is stopped but main_layout stays invisible. On success the reply list is requested
     * only after InitView, so it never loads for a profile that failed.
     */
    private void getpersoninfo() {
        Map<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("uid", uid);
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.warning-api.example/Api/Versionport/userpersonal", params, new OkHttpClientManager.ResultCallback<M_Bean<UserPerson>>() {

            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, "加载失败" + e.toString());
                stopProgressDialog();
                e.printStackTrace();
            }

            @Override
            public void onResponse(M_Bean<UserPerson> response) {
                switch (response.getCode()) {
                    case "10000":
                        InitView(response.getResultCode());
                        getuserclue();
                        MyLog.d(TAG, "打印返回数据" + response.toString());
                        break;
                    default:

                        stopProgressDialog();
                        MyLog.d("加载失败", response.getMessage());
                        break;
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dotlike:
                // The own-profile check comes first; the login check is inside dotflower, so a
                // logged-out visitor reaches it on any other profile.
                if (uid.equals(ccserConfig.getUserId())) {
                    ToastShow.getInstance(this).toastShow("不可以给自己点赞");
                } else {
                    // Type "1" requests a like and type "2" a flower; dotflower branches on the
                    // same values.
                    dotflower("1");
                }

                break;
            case R.id.sendflower:
                if (uid.equals(ccserConfig.getUserId())) {
                    ToastShow.getInstance(this).toastShow("不可以给自己送花");
                } else {
                    dotflower("2");
                }

                break;
            case R.id.share_id:
                // Shares a fixed title, text and app link, not this profile.
                ShareDialog sharepop = new ShareDialog(this, this, "失踪预警App分享", "CCSER儿童失踪预警平台，将失踪终止在第一时间", "http://a.app.qq.com/o/simple.jsp?pkgname=org.valtebex.warning", "");
                break;
        }

    }

    /**
     * Runs only from getpersoninfo's success branch; "10000" hands the items to InitDatas.
     */
    private void getuserclue() {
        Map<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("uid", uid);
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.warning-api.example/Api/Versionport/personage_warning_reply", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<UserClue>>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, "加载用户动态失败");
                nodongtai();
                e.printStackTrace();
            }

            @Override
            public void onResponse(M_Bean<ArrayList<UserClue>> response) {
                switch (response.getCode()) {
                    case "10000":
                        InitDatas(response.getResultCode());
                        break;
                    default:

                        MyLog.d("加载用户动态失败", response.getMessage());
                        break;
                }
            }
        });

    }

    private void dotflower(final String type) {
        // Liking and sending flowers need a logged-in user, whose token goes with the request;
        // otherwise only a toast is shown.
        if (!ccserConfig.getIsLogin()) {
            ToastShow.getInstance(this).toastShow("请在登录之后再进行该操作");
            return;

        }
        Map<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("uid", uid);
        params.put("type", type);
        params.put("token", ccserConfig.getToken());
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.warning-api.example/Api/Versionport/guardian_dotflo", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                // A network failure is only logged; the user sees no message and the counters stay
                // as they were.
                MyLog.d(TAG, "加载用户动态失败");
                e.printStackTrace();
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()) {
                    case "10000":
                        // Any type other than "1" is counted as a flower.
                        if (type.equals("1")) {
                            ToastShow.getInstance(PersonActivity.this).toastShow("点赞成功");
                            dianzancout = dianzancout + 1;
                            // The counter is updated locally from the value parsed in InitView;
                            // the server's own count is not read back.
                            dianzan.setText(dianzancout + "");
                        } else {
                            ToastShow.getInstance(PersonActivity.this).toastShow("送花成功");
                            flowercount = flowercount + 1;
                            flower.setText(flowercount + "");
                        }
                        break;
                    default:
                        // Non-success codes show the server's message as a toast; the counters are
                        // left unchanged.
                        ToastShow.getInstance(PersonActivity.this).toastShow(response.getMessage());

                        break;
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Leaving with back first clears the fullscreen flag set in onCreate, then finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            finish();
        }
        // Returns false for every key, including back, so no key is reported as handled here.
        return false;
    }

    /**
     * Reads mDatas directly, so it reflects whatever InitDatas appended once notifyDataSetChanged
     * runs.
     */
    class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(PersonActivity.this)
                    .inflate(R.layout.item_home, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            // Each row shows the reply's content; tapping it opens the alert detail screen with
            // the reply's wid as "id".
            holder.tv.setText(mDatas.get(position).getContent());
            holder.tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detial = new Intent(PersonActivity.this, AlertDetailInfoActivity.class);
                    detial.putExtra("id", mDatas.get(position).getWid());
                    startActivity(detial);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }


        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tv;

            public MyViewHolder(View view) {
                super(view);
                // id_num is the row's only view used; it holds the content text, not a number.
                tv = (TextView) view.findViewById(R.id.id_num);
            }


        }
    }
}
