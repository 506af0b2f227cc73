/*
 * Displays one missing-child alert with its clue list, acting as the view half of a presenter
 * pair. onCreate reads the alert id and extras from the launching intent and builds an
 * AlertDetialPresenter that calls back through the AlertDetialView methods. A successful detail
 * load fills the fields, reveals the hidden content and only then requests the first page of
 * clues; dragging to the bottom of the scroll view requests further pages while the list footer
 * shows progress. One onClick switch handles following, editing the description, sharing, dialing,
 * closing and reporting, and EventBus registration in onCreate is paired with unregister in
 * onDestroy.
 */
package org.valtebex.warning.AlertManger;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPagerActivity;

import org.valtebex.Adapter.ClueAdapter;
import org.valtebex.Bean.AlertDetial;
import org.valtebex.Bean.Clue;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.CloseAlertEvent;
import org.valtebex.event.ClueEvent;
import org.valtebex.view.AlertDetialPopWindow;
import org.valtebex.view.ShareDialog;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.LoginAndRegister.LoginActivity;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.setting.MessageActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Receives detail and clue results from the presenter through the AlertDetialView callbacks and
 * supplies it the alert id, owner flag and edited description on request.
 */
public class AlertDetailInfoActivity extends BaseActivity implements View.OnClickListener, AlertDetialView {

    public static final String TAG = "AlertDetailInfoActivity";


    /**
     * Intent extra keys read in onCreate; the list position and the optional "mid" extra use
     * literal keys instead.
     */
    public static final String ALERT_ID = "id";
    public static final String ALERT_NAME = "name";
    public static final String SOURCE = "source";


    /**
     * Returned by getWid to the presenter and passed as the "wid" extra to the comment, report and
     * find-address screens.
     */
    public String Wid;//查看过失踪人消息的ID
    private String child_name;//查看失踪信息失踪儿童的名字
    /**
     * Caller's list position, sent back in a CloseAlertEvent only when the source extra is
     * non-empty.
     */
    private int position;
    private String source;


    private EditText style;
    private TextView name, sex, age, palce, liveplace, loseplace, losetime;
    private ImageView pic, edit_icon, follow_alert, close_aLert;
    private RelativeLayout share, send_clue, follow;
    private RelativeLayout more, contact_parent, noClue;
    private TextView save, cancle, back, follow_num, mengban;
    private String link;
    /**
     * url holds the first picture entry or "", message is the share text, ctype is "1" for the
     * alert's owner, and number is the phone dialed by contact_parent.
     */
    private String url, message, ctype, number;
    /**
     * Snapshot of the description taken when editing starts, written back by the cancel button.
     */
    private String mendBeforeEdit;
    private LinearLayout detial_main, clue_content;
    private ScrollView mScrollView;
    private LinearLayout scrool_lin;

    /**
     * Counts ACTION_MOVE events during one touch and resets on ACTION_UP, so a plain tap with no
     * drag never triggers loading more clues.
     */
    private int index = 0;
    /**
     * When present, the launch came with a message id: all notifications are cancelled and the
     * presenter is asked to clear that id.
     */
    private String mid = null;


    private CCSERConfig ccserConfig;
    /**
     * True only after a non-empty first clue page arrives; the scroll listener loads more only
     * while it is set.
     */
    private boolean flag;


    private AlertDetialPresenter alertDetialPresenter;


    private AlertDialog noLogin;
    private UMShareAPI umShareAPI;
    private ClueAdapter clueAdapter;
    private ListView MyCluelistview;

    private ProgressBar bottom_bar;
    private TextView bottom_text;

    private View footview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so ClueEvents posted while this screen is alive reach
        // onEventMainThread.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_alert_detial);
        Intent intent = getIntent();
        MyLog.d(TAG, "onCreate");
        Wid = intent.getStringExtra(ALERT_ID);
        child_name = intent.getStringExtra(ALERT_NAME);
        source = intent.getStringExtra(SOURCE);
        position = intent.getIntExtra("position", 0);
        mid = intent.getStringExtra("mid");
        if (!GeneralUtil.isEmpty(mid)) {
            // cancelAll removes every notification this app has posted, not only the one for this
            // alert.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        ccserConfig = CCSERConfig.getInstance(this);


        // The detail request is issued before initlist and initview assign the views that
        // getAlertDetiaSuccessed writes into.
        alertDetialPresenter = new AlertDetialPresenter(this, this);
        alertDetialPresenter.getAlertDetial();
        if (!GeneralUtil.isEmpty(mid))
            alertDetialPresenter.clear(mid);
        umShareAPI = UMShareAPI.get(this);


        initlist();
        initview();


    }


    @TargetApi(Build.VERSION_CODES.M)
    private void initlist() {
        MyCluelistview = (ListView) findViewById(R.id.my_clue_list);
        MyCluelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alertDetialPresenter.reply(position);

            }
        });
        mScrollView = (ScrollView) findViewById(R.id.scrool);
        scrool_lin = (LinearLayout) findViewById(R.id.scrool_lin);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        index++;
                        break;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (index > 0) {
                        index = 0;
                        // Bottom test: with content 2000 px tall, viewport 800 px and scrollY
                        // 1200, 2000 <= 1200 + 800 holds, so the next clue page is requested.
                        if (((ScrollView) v).getChildAt(0).getMeasuredHeight() <= v.getScrollY() + v.getHeight())//滑到底部
                        {
                            if (flag) {
                                alertDetialPresenter.doLoadClue(false);
                                // Footer switches to its loading state now; LoadMoreClueList
                                // resets it through stop.
                                start();
                            }
                        }
                    }
                }
                // Returning false leaves the event to the ScrollView so it still scrolls normally.
                return false;
            }
        });
    }

    /**
     * Binds views and click handlers; the detail and clue sections stay invisible behind a
     * progress dialog until the detail callback reveals them.
     */
    private void initview() {


        mengban = (TextView) findViewById(R.id.mengban);
        mengban.setText("点击查看大图");
        cancle = (TextView) findViewById(R.id.cancle);
        save = (TextView) findViewById(R.id.save);
        back = (TextView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        more = (RelativeLayout) findViewById(R.id.more);
        more.setVisibility(View.VISIBLE);


        detial_main = (LinearLayout) findViewById(R.id.detaial_main);//详情界面的主要内容
        clue_content = (LinearLayout) findViewById(R.id.clue_content);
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
        send_clue = (RelativeLayout) findViewById(R.id.send_clue);
        follow = (RelativeLayout) findViewById(R.id.follow);


        follow_alert = (ImageView) findViewById(R.id.follow_alert);
        follow_num = (TextView) findViewById(R.id.follow_num);
        close_aLert = (ImageView) findViewById(R.id.close_alert);
        edit_icon = (ImageView) findViewById(R.id.edit_icon);
        contact_parent = (RelativeLayout) findViewById(R.id.contact_parent);


        noClue = (RelativeLayout) findViewById(R.id.no_clue);
        follow.setOnClickListener(this);
        cancle.setOnClickListener(this);
        save.setOnClickListener(this);
        back.setOnClickListener(this);
        send_clue.setOnClickListener(this);
        edit_icon.setOnClickListener(this);
        follow_alert.setOnClickListener(this);
        close_aLert.setOnClickListener(this);
        contact_parent.setOnClickListener(this);
        share.setOnClickListener(this);
        pic.setOnClickListener(this);
        more.setOnClickListener(this);

        // Built once and shared by follow, send_clue and the presenter's nologin callback;
        // confirming opens the login screen.
        noLogin = new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("您还没有登录，现在去登录吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AlertDetailInfoActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
    }

    @Override
    public String getWid() {
        return Wid;
    }


    @Override
    public void getAlertDetiaSuccessed(AlertDetial alertDetial) {

        MyLog.d("测试", "自动更新");

        name.setText(alertDetial.getName());
        setTitle(alertDetial.getName());
        // getBirth is shown directly as an age followed by the years unit.
        age.setText(alertDetial.getBirth() + "岁");
        liveplace.setText(alertDetial.getPlace());
        losetime.setText(alertDetial.getLosetime());
        loseplace.setText(alertDetial.getLoseress());
        style.setText(alertDetial.getMend().trim());
        style.setEnabled(false);
        // Prefers the fast-contact number when non-empty, otherwise the regular mobile.
        number = TextUtils.isEmpty(alertDetial.getFastmobile()) ? alertDetial.getMobile() : alertDetial.getFastmobile();
        link = alertDetial.getLink();
        // Rebuilt on every detail load; the picture click sends this list to the photo pager.
        reallist = new ArrayList<>();
        for (String pic_url : alertDetial.getPicy()) {
            reallist.add(pic_url);
        }
        if (alertDetial.getPicy().size() > 0) {
            // The view loads the large-size URL of the first picture, while url keeps the
            // unmodified first entry for sharing.
            Glide.with(getApplicationContext()).load(BitmapUtil.getlargeUrl(alertDetial.getPicy().get(0))).placeholder(R.mipmap.zhanweitu1).into(pic);
            url = alertDetial.getPicy().get(0);
        } else {
            url = "";
        }
        // Sex "1" shows male; any other value shows female.
        if (alertDetial.getSex().equals("1")) {
            sex.setText("男");
        } else {
            sex.setText("女");
        }

        // Share text uses the sex label just displayed, so it follows the same "1" mapping.
        message = alertDetial.getName() + " " + sex.getText().toString() + " " + alertDetial.getBirth() + "岁 于" + alertDetial.getLosetime() + "在" + alertDetial.getLoseress() + "丢失";
        ctype = alertDetial.getCtype();

        follow_num.setText(alertDetial.getFocus());
        if (alertDetial.getIsfocus().equals("1")) {
            follow_alert.setSelected(true);
        } else {
            follow_alert.setSelected(false);
        }

        // Only the owner gets the edit and close controls made visible; for others they keep their
        // layout visibility.
        if (ctype.equals("1")) {
            edit_icon.setVisibility(View.VISIBLE);
            close_aLert.setVisibility(View.VISIBLE);
            edit_icon.setSelected(true);
        } else {
            edit_icon.setSelected(false);
        }

        detial_main.setVisibility(View.VISIBLE);
        clue_content.setVisibility(View.VISIBLE);
        stopProgressDialog();
        // Clues load only after ctype is set, because ClueAdapter receives ctype when it is
        // created.
        alertDetialPresenter.doLoadClue(true);
    }

    @Override
    public void getAlertDetiaFailde() {
        stopProgressDialog();
        ToastShow.getInstance(this).toastShow("该预警不存在或者已关闭");
        finish();
    }

    @Override
    public String getctype() {
        return ctype;
    }

    @Override
    public String getMend() {
        return style.getText().toString();
    }

    @Override
    public void LoadNewClueList(ArrayList<Clue> arrayList) {
        if (arrayList.size() == 0) {
            noClue.setVisibility(View.VISIBLE);
            MyCluelistview.setVisibility(View.GONE);
            flag = false;
        } else {
            flag = true;
            MyCluelistview.setVisibility(View.VISIBLE);
            noClue.setVisibility(View.GONE);
            if (clueAdapter == null) {
                footview = View.inflate(this, R.layout.clue_bottom, null);
                bottom_bar = (ProgressBar) footview.findViewById(R.id.bottom_bar);
                bottom_text = (TextView) footview.findViewById(R.id.bottom_text);
                MyCluelistview.addFooterView(footview);
                clueAdapter = new ClueAdapter(this, arrayList, ctype);
                MyCluelistview.setAdapter(clueAdapter);
                // The list sits inside a ScrollView, so its height is set explicitly to show every
                // row.
                measureListViewHeight(MyCluelistview);
            } else {
                clueAdapter.notifyDataSetChanged();
                measureListViewHeight(MyCluelistview);
            }
        }
    }

    @Override
    public void LoadMoreClueList(ArrayList<Clue> arrayList) {
        clueAdapter.notifyDataSetChanged();
        measureListViewHeight(MyCluelistview);
        stop();
    }

    @Override
    public void ShowNoMoreClue() {
        bottom_text.setText("已经加载完毕了");
        footview.setOnClickListener(null);
        bottom_bar.setVisibility(View.GONE);
        ToastShow.getInstance(this).toastShow(getString(R.string.no_more_miss_clue));
    }

    @Override
    public void ShowSomeError(String msg) {
        ToastShow.getInstance(this).toastShow(msg);
    }

    @Override
    public void FollowFinish(String isfocus) {
        int focus = Integer.parseInt(follow_num.getText().toString());
        if (isfocus.equals("1")) {
            focus++;
            ToastShow.getInstance(this).toastShow("关注成功");
            follow_alert.setSelected(true);
        } else {
            focus--;
            ToastShow.getInstance(this).toastShow("取消关注");
            follow_alert.setSelected(false);
        }
        follow_num.setText("" + focus);

    }

    @Override
    public void updatesuccessed() {
        back.setVisibility(View.VISIBLE);
        more.setVisibility(View.VISIBLE);
        cancle.setVisibility(View.GONE);
        save.setVisibility(View.GONE);
        style.setEnabled(false);
        style.setCursorVisible(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void closeAlertSuccessed() {
        ToastShow.getInstance(this).toastShow("关闭预警成功");
        if (!GeneralUtil.isEmpty(source)) {
            EventBus.getDefault().post(new CloseAlertEvent(position));
        }
        finish();
    }

    @Override
    public void reply(String uid, String nickname) {
        Intent intent = new Intent();
        intent.putExtra("uid", uid);
        intent.putExtra("wid", getWid());
        intent.putExtra("nickname", nickname);
        intent.setClass(this, CommentActivity.class);
        startActivity(intent);
    }

    @Override
    public void nologin() {
        noLogin.show();
    }

    @Override
    public void FollowFailed() {
        stopProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // If MainActivity or MessageActivity is the root of a running task the screen just
                // closes; otherwise MainActivity is started first so the user lands on the main
                // screen instead of leaving the app.
                if (isExsitMianActivity(MainActivity.class)) {
                    finish();
                } else if (isExsitMianActivity(MessageActivity.class)) {
                    finish();
                } else {
                    MyLog.d(TAG, "MainActivity不存在");
                    Intent intent = new Intent();
                    intent.setClass(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.cancle:
                // Restores the snapshot taken when editing began and returns the toolbar to
                // normal.
                style.setText(mendBeforeEdit);
                style.setEnabled(false);
                cancle.setVisibility(View.GONE);
                save.setVisibility(View.GONE);
                back.setVisibility(View.VISIBLE);
                more.setVisibility(View.VISIBLE);
                break;
            case R.id.save:
                // The presenter reads getMend; edit mode ends only when updatesuccessed is called
                // back.
                alertDetialPresenter.updatemoremessage();
                break;
            case R.id.share_detial:
                new ShareDialog(this, this, "您附近有儿童失踪预警，请守护者行动起来", message, link, url, Wid);
                break;
            case R.id.detial_pic:
                // reallist is filled by the detail callback; with no pictures a toast is shown
                // instead of the pager.
                if (reallist.size() == 0) {
                    ToastShow.getInstance(this).toastShow("暂无照片");
                } else {
                    Intent intent = new Intent(this, PhotoPagerActivity.class);
                    intent.putExtra("current_item", 0);
                    intent.putStringArrayListExtra("photos", reallist);
                    startActivity(intent);
                }
                break;
            case R.id.follow:
            case R.id.follow_alert:
                // Following requires login; the presenter answers through FollowFinish or
                // FollowFailed.
                if (!ccserConfig.getIsLogin()) {
                    noLogin.show();
                } else {
                    alertDetialPresenter.addFollow();
                }
                break;
            case R.id.send_clue:
                if (ccserConfig.getIsLogin()) {
                    Intent intent1 = new Intent(this, CommentActivity.class);
                    intent1.putExtra("wid", getWid());
                    startActivity(intent1);
                } else {
                    noLogin.show();
                }

                break;
            case R.id.contact_parent:
                // ACTION_DIAL opens the dialer prefilled with the number without placing the call.
                Intent intent2 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                startActivity(intent2);
                break;
            case R.id.edit_icon:
                // Editing is allowed only for the owner; cursor goes to the end and the keyboard
                // is shown.
                if (ctype.equals("1")) {
                    more.setVisibility(View.GONE);
                    back.setVisibility(View.GONE);
                    cancle.setVisibility(View.VISIBLE);
                    save.setVisibility(View.VISIBLE);
                    mendBeforeEdit = style.getText().toString();
                    style.setEnabled(true);
                    style.setCursorVisible(true);
                    style.setSelection(style.getText().length());
                    style.setFocusable(true);
                    style.setFocusableInTouchMode(true);
                    style.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(style, 0);
                } else {
                    ToastShow.getInstance(this).toastShow("没有权限");
                }
                break;
            case R.id.close_alert:
                // Reset so an untouched dialog means item 0, the pre-checked one.
                choice = 1;
                String[] s1 = {"已找到", "其他原因"};
                new AlertDialog.Builder(this).setTitle("请选择关闭的原因").setSingleChoiceItems(s1, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item index 0 becomes reason 1 (found) and index 1 becomes reason 2
                        // (other).
                        choice = which + 1;
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Reason 1 goes to the screen for choosing where the child was found; only
                        // reason 2 closes the alert directly.
                        if (choice == 1) {
                            Intent intent = new Intent(AlertDetailInfoActivity.this, ChoseFindAddressActivity.class);
                            intent.putExtra("wid", Wid);
                            startActivity(intent);
                        } else {
                            alertDetialPresenter.closeAlert(choice);
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton("取消", null).show();

                break;
            case R.id.more:
                // A new popup is built on each tap; itemsOnClick dismisses it before acting.
                alertDetialPopWindow = new AlertDetialPopWindow(this, itemsOnClick);
                alertDetialPopWindow.showAsDropDown(findViewById(R.id.toolbar));
                break;
            default:
                break;
        }
    }

    /**
     * Reset to 1 each time the dialog opens, to match the pre-checked item 0.
     */
    private static int choice = 1;
    private AlertDetialPopWindow alertDetialPopWindow;
    private ArrayList<String> reallist;

    /**
     * Popup handler: marks the tapped row selected, then either opens sharing with its own
     * headline or the report screen for this alert.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            alertDetialPopWindow.dismiss();
            switch (v.getId()) {
                case R.id.rea_share:
                    alertDetialPopWindow.getShare().setSelected(true);
                    alertDetialPopWindow.getjubao().setSelected(false);

                    new ShareDialog(AlertDetailInfoActivity.this, AlertDetailInfoActivity.this, "您附近有儿童丢失，请留意！感谢对孩子的关爱。", message, link, url, Wid);


                    break;
                case R.id.rea_jubao:
                    alertDetialPopWindow.getShare().setSelected(false);
                    alertDetialPopWindow.getjubao().setSelected(true);

                    Intent intent = new Intent(AlertDetailInfoActivity.this, ReportActivity.class);
                    intent.putExtra("wid", Wid);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the sharing library receives outcomes of the screens it launched.
        umShareAPI.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Sizes a ListView to its full content: each row is measured at most window width with
     * unbounded height and the row heights are summed plus dividers between rows.
     */
    public void measureListViewHeight(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(GeneralUtil.getWindowWidth(this), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a footer attached, getAdapter returns the wrapping adapter, so the footer
            // counts as a row; three 100 px rows plus a 100 px footer with 2 px dividers give 400
            // + 2 * 3 = 406.
            View listItem = adapter.getView(i, null, list);
            // A spec of 0 is UNSPECIFIED, letting each row take its natural height.
            listItem.measure(widthSpec, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register in onCreate.
        EventBus.getDefault().unregister(this);


    }


    @Subscribe
    public void onEventMainThread(ClueEvent event) {
        if (event.getType().equals("1")) {
            closeAlertSuccessed();
        } else {
            alertDetialPresenter.doLoadClue(true);
        }

    }

    /**
     * Whether the given activity is the base activity of one of the running tasks.
     */
    private boolean isExsitMianActivity(Class<?> cls1) {
        boolean isExsit = false;
        Intent intent1 = new Intent(this, cls1);
        ComponentName componentName = intent1.resolveActivity(getPackageManager());
        if (componentName != null) {
            ActivityManager activtiyManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            // The platform may restrict this list to the calling app's own tasks.
            List<ActivityManager.RunningTaskInfo> taskInfos = activtiyManager.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
                if (taskInfo.baseActivity.equals(componentName)) {
                    isExsit = true;
                    break;
                }
            }

        }
        return isExsit;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key mirrors the toolbar back button and is handled here instead of by
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isExsitMianActivity(MainActivity.class)) {
                finish();
            } else if (isExsitMianActivity(MessageActivity.class)) {
                finish();
            } else {
                MyLog.d(TAG, "MainActivity不存在");
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            return false;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void start() {
        bottom_text.setText("正在加载中...");
        bottom_bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        bottom_text.setText("点击加载更多");
        bottom_bar.setVisibility(View.GONE);
    }


    @Override
    protected boolean isShowBacking() {
        return false;
    }
}
