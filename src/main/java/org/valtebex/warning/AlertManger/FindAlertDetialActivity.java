/*
 * Shows a found child's alert, identified by the wid passed in the intent bundle, together with a
 * paged list of clues. onCreate checks the wid, wires the list and views, then getAlertDetial
 * posts the request; its success callback fills the detail views, reveals them and calls
 * doLoadClue(true) for the first page of clues. Later pages come from tapping the list footer or
 * lifting a finger at the bottom of the scroll view, both calling doLoadClue(false). The clue
 * list, page counter, flag and ctype are shared between these requests and their callbacks, and
 * ctype is taken from the detail before any clue request is sent.
 */
package org.valtebex.warning.AlertManger;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Adapter.ClueAdapter;
import org.valtebex.Bean.AlertDetial;
import org.valtebex.Bean.Clue;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Glide.BlurTransformation;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.view.ShareDialog;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.LoginAndRegister.LoginActivity;
import org.valtebex.warning.R;

/**
 * 寻回儿童详情页
 */
public class FindAlertDetialActivity extends BaseActivity implements View.OnClickListener {
    //Intent 参数键
    public static final String FIND_BUNDLE = "bundle";
    /**
     * Key inside the FIND_BUNDLE bundle under which callers put the alert id; onCreate reads it
     * with an empty string as the default.
     */
    public static final String CHILDREN_WID = "wid";
    public static final String TAG = "FindAlertDetialActivity";

    private LinearLayout detial_main, clue_content;
    private TextView name, age, sex, liveplace, losetime, loseplace;//详情布局
    private EditText style;
    private ImageView pic;//详情布局
    private RelativeLayout share, send_clue;//底部
    private RelativeLayout contact_parent, noClue;//底部
    private ListView MyCluelistview;

    /**
     * message is the share text and link the share link, both filled from the detail; ctype is
     * copied from the detail and sent with every clue request.
     */
    private String message, link, ctype;

    private CCSERConfig ccserConfig;
    /**
     * Holds the full address of the first picture, or an empty string when the detail has none.
     */
    private String url;//大图url
    private ImageView follow_alert;//是否关注
    private TextView follow_num;//关注数
    private RelativeLayout follow;//关注按钮

    /**
     * Page number of the last clue request; doLoadClue resets it to 1 for a fresh load and
     * increments it before each further page.
     */
    private int page = 1;
    private AlertDialog noLogin;

    /**
     * Set by LoadNewClueList: true when the first page returned clues. Cleared when the server
     * reports no more clues. It gates loading on scroll, but tapping the footer is not gated.
     */
    private boolean flag;//是否还可以继续加载线索
    private ClueAdapter clueAdapter;
    /**
     * One list object shared with ClueAdapter: doLoadClue clears and appends to it in place, so
     * the adapter sees changes once notifyDataSetChanged is called.
     */
    private ArrayList<Clue> list;
    private ProgressBar bottom_bar;
    private TextView bottom_text;
    /**
     * Counts ACTION_MOVE events since the last finger lift, so a plain tap on the scroll view
     * never triggers loading.
     */
    private int index;
    private ScrollView mScrollView;
    public String wid;
    /**
     * Filled from the detail's pictures through GeneralUtil.getRealUrl, one entry per picture in
     * the same order.
     */
    private ArrayList<String> reallist;//真实的图片地址
    private TextView palce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_detial);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra(FIND_BUNDLE);
        if (bundle != null) {
            wid = bundle.getString(CHILDREN_WID, "");
        }
        // When no usable wid was passed the screen closes at once, before any view or request is
        // set up, so later methods can rely on wid.
        if (GeneralUtil.isEmpty(wid)) {
            ToastShow.getInstance(this).toastShow("该预警不存在或者已关闭");
            finish();
            return;
        }
        ccserConfig = CCSERConfig.getInstance(this);
        list = new ArrayList<>();
        index = 0;
        setTitle("");
        // initlist runs before initview and getAlertDetial runs last, because the request callback
        // writes into the views that both of them look up.
        initlist();
        initview();
        getAlertDetial();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initlist() {
        MyCluelistview = (ListView) findViewById(R.id.my_clue_list);
        MyCluelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is added after the clue rows, so its position equals the number of
                // clues; a tap there loads the next page.
                if (position == list.size()) {
                    start();
                    doLoadClue(false);
                }
            }
        });
        mScrollView = (ScrollView) findViewById(R.id.scrool);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_MOVE) {
                    index++;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (index > 0) {
                        index = 0;
                        ScrollView view = (ScrollView) v;
                        // Bottom test compares the content height with the scroll offset plus the
                        // visible height: content 2000 px, view 800 px and scrollY 1200 px give
                        // 2000 <= 2000, so the next page is requested.
                        int measuredHeight = view.getChildAt(0).getMeasuredHeight();
                        int scrollY = v.getScrollY();
                        int height = v.getHeight();
                        // 滑到底部时加载更多线索
                        if (measuredHeight <= scrollY + height) {
                            if (flag) {
                                start();
                                doLoadClue(false);
                            }
                        }
                    }
                }
                // Returning false leaves the event to the ScrollView, so normal scrolling keeps
                // working.
                return false;
            }
        });
    }

    private void initview() {
        detial_main = (LinearLayout) findViewById(R.id.detaial_main);
        clue_content = (LinearLayout) findViewById(R.id.clue_content);
        // The progress dialog and the hidden detail and clue sections stay until the detail
        // request answers; success reveals them, failure closes the screen.
        startProgressDialog();
        detial_main.setVisibility(View.INVISIBLE);
        clue_content.setVisibility(View.INVISIBLE);
        name = (TextView) findViewById(R.id.detial_name);
        age = (TextView) findViewById(R.id.detial_age);
        sex = (TextView) findViewById(R.id.detial_sex);
        liveplace = (TextView) findViewById(R.id.detial_place);
        losetime = (TextView) findViewById(R.id.detial_losetime);
        loseplace = (TextView) findViewById(R.id.detial_loseplace);
        style = (EditText) findViewById(R.id.detial_style);
        pic = (ImageView) findViewById(R.id.detial_pic);

        share = (RelativeLayout) findViewById(R.id.share_detial);
        share.setVisibility(View.VISIBLE);
        send_clue = (RelativeLayout) findViewById(R.id.send_clue);
        follow = (RelativeLayout) findViewById(R.id.follow);
        follow_alert = (ImageView) findViewById(R.id.follow_alert);
        follow_num = (TextView) findViewById(R.id.follow_num);
        contact_parent = (RelativeLayout) findViewById(R.id.contact_family);
        noClue = (RelativeLayout) findViewById(R.id.no_clue);

        follow.setOnClickListener(this);
        follow_alert.setOnClickListener(this);
        //不显示联系家长按钮
        contact_parent.setVisibility(View.GONE);

        send_clue.setVisibility(View.GONE);//不发布线索

        share.setOnClickListener(this);

        pic.setOnClickListener(this);

        // Built once and reused by onClick and nologin; the positive button opens LoginActivity,
        // the negative one only dismisses the dialog.
        noLogin = new AlertDialog.Builder(this).setTitle("提示").setMessage("您还没有登录，现在去登录吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(FindAlertDetialActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create();
    }

    /**
     * Called from the detail request callback on success. It fills the views, keeps the data
     * needed for sharing and for clue requests, and only then starts the first clue load.
     */
    public void getAlertDetiaSuccessed(AlertDetial detial) {
        name.setText(detial.getName());
        age.setText(detial.getBirth() + "岁");
        setTitle(detial.getName());
        liveplace.setText(detial.getPlace());
        losetime.setText(detial.getLosetime());
        // Only the first three characters of the loss place are shown, followed by six asterisks:
        // "ABCDEFG" becomes "ABC******", and a value shorter than three characters is shown whole
        // before the asterisks.
        loseplace.setText(detial.getLoseress().substring(0, Math.min(3, detial.getLoseress().length())) + "******");
        style.setText(detial.getMend().trim());
        style.setEnabled(false);
        link = detial.getLink();

        reallist = new ArrayList<>();
        for (String url : detial.getPicy()) {
            reallist.add(GeneralUtil.getRealUrl(url));
        }
        // The first picture is shown at medium size with a blur of radius 8, and its full address
        // is kept in url.
        if (detial.getPicy().size() > 0) {
            Glide.with(CcserApplication.context)
                    .load(BitmapUtil.getMediumUrl(detial.getPicy().get(0)))
                    .bitmapTransform(new BlurTransformation(CcserApplication.context, 8))
                    .placeholder(R.mipmap.zhanweitu1)
                    .into(pic);
            url = GeneralUtil.getRealUrl(detial.getPicy().get(0));
        } else {
            url = "";
        }
        // Sex code "1" shows as male; any other value shows as female.
        if (detial.getSex().equals("1")) {
            sex.setText("男");
        } else {
            sex.setText("女");
        }

        // Share text built from the same fields, using the unmasked loss place.
        message = detial.getName() + " " + sex.getText().toString() + " " + detial.getBirth() + "岁" + " 于" + detial.getLosetime() + "在" + detial.getLoseress() + "丢失";
        // ctype is set here, before doLoadClue(true) below sends it with the clue request.
        ctype = detial.getCtype();
        follow_num.setText(detial.getFocus());
        if (detial.getIsfocus().equals("1")) {
            follow_alert.setSelected(true);
        } else {
            follow_alert.setSelected(false);
        }

        detial_main.setVisibility(View.VISIBLE);
        clue_content.setVisibility(View.VISIBLE);
        stopProgressDialog();

        doLoadClue(true);
    }

    /**
     * Shows the result of a first-page load; every caller passes the shared list as the parameter.
     * With no clues the empty-state view replaces the list; otherwise the footer and adapter are
     * created on the first call and only refreshed on later calls.
     */
    public void LoadNewClueList(ArrayList<Clue> list) {
        if (list.size() == 0) {
            //如果没有线索
            flag = false;
            noClue.setVisibility(View.VISIBLE);
            MyCluelistview.setVisibility(View.GONE);
        } else {
            flag = true;
            MyCluelistview.setVisibility(View.VISIBLE);
            noClue.setVisibility(View.GONE);
            if (clueAdapter == null) {
                // The footer is added before setAdapter, which older ListView versions require;
                // bottom_bar and bottom_text exist only from here on, so start and stop depend on
                // this branch having run.
                View foot = View.inflate(this, R.layout.clue_bottom, null);
                bottom_bar = (ProgressBar) foot.findViewById(R.id.bottom_bar);
                bottom_text = (TextView) foot.findViewById(R.id.bottom_text);
                MyCluelistview.addFooterView(foot);
                clueAdapter = new ClueAdapter(this, list, ctype);
                MyCluelistview.setAdapter(clueAdapter);
                // The ListView sits inside a ScrollView, so its height is set explicitly from its
                // rows after each data change.
                measureListViewHeight(MyCluelistview);
            } else {
                clueAdapter.notifyDataSetChanged();
                measureListViewHeight(MyCluelistview);
            }
            stop();
        }

    }

    /**
     * Clues were already appended to the shared list in doLoadClue, so refreshing the adapter and
     * the height is enough. Only later-page loads reach here, and those start only after the
     * footer and adapter exist.
     */
    public void LoadMoreClueList(ArrayList<Clue> list) {

        clueAdapter.notifyDataSetChanged();
        measureListViewHeight(MyCluelistview);
        stop();
    }

    public void FollowFinish(String status) {
        // Adjusts the shown count locally instead of reloading: status "1" means now followed, so
        // 12 becomes 13; any other status means unfollowed, so 12 becomes 11. The label must hold
        // a plain integer for the parse.
        int num = Integer.parseInt(follow_num.getText().toString());
        if (status.equals("1")) {
            num++;
            follow_alert.setSelected(true);
        } else {
            num--;
            follow_alert.setSelected(false);
        }
        follow_num.setText("" + num);
    }

    public void nologin() {
        noLogin.show();
    }

    /**
     * start and stop change only the footer label and spinner.
     */
    public void start() {
        bottom_text.setText("正在加载中...");
        bottom_bar.setVisibility(View.VISIBLE);
    }

    public void stop() {
        bottom_text.setText("点击加载更多");
        bottom_bar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.follow:
            case R.id.follow_alert:
                // Following needs a logged-in user; otherwise the login prompt is shown and no
                // request is sent.
                if (!ccserConfig.getIsLogin()) {
                    noLogin.show();
                    break;
                }
                addFollow();
                break;
            case R.id.share_detial:
                ShareDialog shareDialog = new ShareDialog(this, this, "儿童已经找到！感谢对孩子的关爱。", message, link, "");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on to UMShareAPI so a share flow started from ShareDialog can
        // complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sizes the list to show every row at once. Each row, including the footer that the wrapped
     * adapter reports, is measured no wider than the window; three rows of 100 px with a 2 px
     * divider give 300 + 2 × 2 = 304.
     */
    public void measureListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        int width = GeneralUtil.getWindowWidth(this);
        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // A height spec of 0 is UNSPECIFIED with size 0, so each row takes its natural height.
            listItem.measure(makeMeasureSpec, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // 获取分隔线的总高度
        int dividerHeights = listView.getDividerHeight() * (adapter.getCount() - 1);
        params.height = totalHeight + dividerHeights;
        listView.setLayoutParams(params);
    }

    /**
     * Requests the alert detail for wid. Success hands the result to getAlertDetiaSuccessed; a
     * transport error or any other code closes the screen with the same message.
     */
    public void getAlertDetial() {
        Map<String, String> map = new HashMap<>();
        map.put("token", ccserConfig.getToken());
        map.put("tokenid", ccserConfig.getTokenId());
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("wid", wid);
        map.put("v", "1");
        OkHttpClientManager.postAsyn("https://app.alert-service.example/Api/Versionport/missingSingle", map, new OkHttpClientManager.ResultCallback<M_Bean<AlertDetial>>() {

            @Override
            public void onError(Request request, Exception e) {
                stopProgressDialog();
                ToastShow.getInstance(FindAlertDetialActivity.this).toastShow("该预警不存在或者已关闭");
                finish();
            }

            @Override
            public void onResponse(M_Bean<AlertDetial> bean) {
                String code = bean.getCode();
                // Only code "10000" counts as success. Other codes are logged and close the screen.
                if (code.equals("10000")) {
                    getAlertDetiaSuccessed(bean.getResultCode());
                } else {
                    MyLog.d("AlertDetailInfoActivity", bean.getMessage());
                    stopProgressDialog();
                    ToastShow.getInstance(FindAlertDetialActivity.this).toastShow("该预警不存在或者已关闭");
                    finish();
                }
            }
        });
    }

    /**
     * Loads one page of five clues. A fresh load empties the shared list and asks for page 1; a
     * further load increments page first, so the second further load after a fresh one asks for
     * page 3, the clues numbered 11 to 15.
     */
    public void doLoadClue(final boolean isNew) {
        if (isNew) {
            list.clear();
            page = 1;
        } else {
            page++;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", ccserConfig.getToken());
        map.put("tokenid", ccserConfig.getTokenId());
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("wid", wid);
        map.put("ctype", ctype);
        map.put("p", "" + page);
        map.put("ps", "5");
        OkHttpClientManager.postAsyn("https://app.alert-service.example/Api/Warning/replyWlist", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Clue>>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG, e.toString());
                // A failed first load still goes through LoadNewClueList so the list or empty
                // state is shown; a failed later load puts the finished text on the footer.
                if (isNew) {
                    LoadNewClueList(list);
                } else {
                    bottom_text.setText("已经加载完毕了");
                    bottom_bar.setVisibility(View.GONE);
                    ToastShow.getInstance(FindAlertDetialActivity.this).toastShow(getString(R.string.no_more_miss_clue));
                }
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Clue>> arrayListM_Bean) {
                String code = arrayListM_Bean.getCode();
                switch (code) {
                    case "10000":
                        // New clues are appended to the shared list rather than replacing it, so
                        // the adapter keeps the same object.
                        for (Clue clue : arrayListM_Bean.getResultCode()) {
                            list.add(clue);
                        }
                        if (isNew) {
                            LoadNewClueList(list);
                        } else {
                            LoadMoreClueList(list);
                        }
                        break;

                    // Code 20000 means no more clues: scroll loading stops, and a first load with
                    // nothing shows the empty state.
                    case "20000":
                        flag = false;
                        if (isNew) {
                            LoadNewClueList(list);
                        } else {
                            stop();
                        }
                        ToastShow.getInstance(FindAlertDetialActivity.this).toastShow(getString(R.string.no_more_miss_clue));
                        break;
                    // Any other code is logged; a first load then shows the empty state, since the
                    // list was cleared, and a later load returns the footer to idle.
                    default:
                        if (isNew) {
                            LoadNewClueList(list);
                        } else {
                            stop();
                        }
                        MyLog.d("加载失败", arrayListM_Bean.getMessage());
                        break;
                }
            }
        });
    }

    /**
     * Toggles following of this alert on the server; the status in the response, not the current
     * selection, decides the new state in FollowFinish. Errors and failure codes only close the
     * progress dialog.
     */
    public void addFollow() {
        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("wid", wid);
        map.put("token", ccserConfig.getToken());
        map.put("tokenid", ccserConfig.getTokenId());
        map.put("v", "1");
        OkHttpClientManager.postAsyn("https://app.alert-service.example/Api/Versionport/focusWarningseek", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                stopProgressDialog();
            }

            @Override
            public void onResponse(M_Bean<String> bean) {
                String code = bean.getCode();
                if (code.equals("10000")) {
                    String status = bean.getResultCode();
                    FollowFinish(status);
                } else {
                    stopProgressDialog();
                }
            }
        });
    }
}
